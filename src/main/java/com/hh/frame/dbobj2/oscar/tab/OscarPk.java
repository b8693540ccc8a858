/*
 * Supplies primary-key details for one table through OscarConUtil: one ALTER TABLE ... ADD
 * CONSTRAINT statement per name in objNames, and the key's columns read from conkey in key order.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OscarPk extends AbsPK {
    public OscarPk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn,schema,tabName,objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            sqls.add(OscarConUtil.getConSql(conn,schema,tabName,objName,getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        // The set drops duplicate names before the list is built.
        return new ArrayList<>(OscarConUtil.getColumnNameList(conn,schema,tabName,keyName,getTabObjType(),true));
    }
}
