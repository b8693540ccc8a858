/*
 * Abstract foreign-key accessor. It reuses AbsKey's construction and sorted key-name list and
 * reports the FK object type. Subclasses resolve, per key name, the referenced table and its
 * referenced column names.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 外键数据类抽象
 */
public abstract class AbsFK extends AbsKey {


    public AbsFK(Connection conn,
                 String schema,
                 String tabName,
                 List<String> objNames) {

        // objNames is sorted in place by AbsTabObj, so callers receive the key names back in
        // ascending order from getObjNames.
        super(conn,
                schema,
                tabName,
                objNames);
    }


    /**
     * 获取引用表名称
     *
     * @param keyName
     * @return
     */
    public abstract String getRefTabName(String keyName) throws SQLException;


    /**
     * 获取引用表的列名
     *
     * @param keyName
     * @return
     */
    public abstract List<String> getRefTabColNames(String keyName) throws SQLException;


    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.FK;
    }
}
