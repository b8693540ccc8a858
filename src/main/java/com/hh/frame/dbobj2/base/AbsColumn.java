/*
 * Abstract column accessor for one table. It reports the COLUMN object type and leaves subclasses
 * to return the default-value and comment data as string maps that keep insertion order.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * 列得抽象，不让继承自AbsIndex
 */
public abstract class AbsColumn extends AbsTabObj {


    public AbsColumn(Connection conn,
                     String schema,
                     String tabName) {

        // Columns pass null for objNames, so AbsTabObj skips its sort and getObjNames returns null
        // for every column object.
        super(conn,
                schema,
                tabName,
                null);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.COLUMN;
    }

    /**
     * 默认值关系表
     *
     * @return
     */
    public abstract LinkedHashMap<String, String> getDefMap() throws SQLException;


    /**
     * 注释
     *
     * @return
     */
    public abstract LinkedHashMap<String, String> getCommentMap() throws SQLException;
}
