/*
 * Produces DB2 primary-key DDL and key columns by delegating to Db2ConUtil with the inherited
 * connection, schema, table and constraint names.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Db2Pk extends AbsPK {

    public Db2Pk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            // Builds one statement for each name, in objNames order, through getConSql with the
            // type getTabObjType reports.
            sqls.add(Db2ConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(Db2ConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }

}
