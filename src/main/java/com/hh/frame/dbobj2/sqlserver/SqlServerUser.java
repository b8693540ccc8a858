/*
 * Lists logins from sys.syslogins with their default database, language and status, and fetches
 * one login by name by adding a WHERE clause to the same query.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 用户

 */
public class SqlServerUser {
    private final Connection conn;
    private static final String GET_ALL_USER =
            "select name as user_name,\n" +
                    "       dbname as database_name,\n" +
                    "       language,\n" +
                    "       status from sys.syslogins";

    public SqlServerUser(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_USER);
    }

    public Map<String, String> getProp(String name) throws SQLException {
        // The name is quote-escaped before it is placed inside the '%s' literal.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_USER + " where name = '%s'", SqlServerObjSqlUtil.escapeQuote(name)));
    }
}
