/*
 * Abstract check-constraint accessor. It passes the connection, schema, table name and constraint
 * names up to AbsKey and reports the CK object type, so subclasses only supply each constraint's
 * condition text.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 检查约束类抽象
 */
public abstract class AbsCK extends AbsKey {


    public AbsCK(Connection conn,
                 String schema,
                 String tabName,
                 List<String> objNames) {

        super(conn,
                schema,
                tabName,
                objNames);
    }


    /**
     * 获取过滤条件
     *
     * @param keyName
     * @return
     */
    public abstract String getCondition(String keyName) throws SQLException;


    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.CK;
    }
}
