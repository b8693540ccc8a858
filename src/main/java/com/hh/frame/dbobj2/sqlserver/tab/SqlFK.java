/*
 * Foreign keys of one table. Every lookup delegates to SqlConUtil with this table's schema and
 * name, and getAlterSqls yields one getConSql statement per name, in objNames order.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqlFK extends AbsFK {

    public SqlFK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    /**
     * 获取外键引用表名
     *
     * @param objName 外键名
     */
    @Override
    public String getRefTabName(String objName) throws SQLException {
        // Only the table name is returned; the referenced schema read in the same row is dropped.
        return SqlConUtil.getFkeyReftable(conn, schema, objName).get("table_name");
    }

    /**
     * 获取外键引用字段
     *
     * @param objName 外键名
     */
    @Override
    public List<String> getRefTabColNames(String objName) throws SQLException {
        // Referenced columns, in the order of the referenced key.
        return SqlConUtil.getFkeyRefCol(conn, schema, objName);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            sqls.add(SqlConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(SqlConUtil.getColumnNameList(getTabObjType(), conn, schema, tabName, keyName));
    }

}
