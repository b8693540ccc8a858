/*
 * Supplies DB2 foreign-key details and DDL for one table by delegating each query to Db2ConUtil,
 * using the connection, schema, table name and constraint names held by AbsFK.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Db2FK extends AbsFK {

    public Db2FK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public String getRefTabName(String objName) throws SQLException {
        // Only the table name is returned; the referenced schema in the same map is dropped here.
        return Db2ConUtil.getFkeyReftable(conn, schema, tabName, objName).get("REFTABNAME");
    }

    @Override
    public List<String> getRefTabColNames(String objName) throws SQLException {
        return Db2ConUtil.getFkeyRefCol(conn, schema, tabName, objName);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            sqls.add(Db2ConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        // The result is copied into a new ArrayList, so the caller gets a modifiable list in key
        // order.
        return new ArrayList<>(Db2ConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }
}
