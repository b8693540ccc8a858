/*
 * Lists server-level roles from sys.server_principals and looks one up by name. Both methods share
 * one query, and the lookup appends a name filter to its WHERE clause.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 角色

 */
public class SqlServerRole {
    private final Connection conn;
    /**
     * iif turns is_disabled into the strings true or false, and type 'R' keeps only server roles.
     */
    private static final String GET_ALL_ROLE =
            "select principal_id                          as id,\n" +
                    "       name                                  as role_name,\n" +
                    "       iif(is_disabled = 1, 'true', 'false') as is_disabled,\n" +
                    "       create_date                           as create_time,\n" +
                    "       modify_date                           as alter_time\n" +
                    "from sys.server_principals\n" +
                    "where type = 'R'";

    public SqlServerRole(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllRole() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_ROLE);
    }

    public Map<String, String> getProp(String name) throws SQLException {
        // Appends with "and" because the base query already ends in a WHERE clause.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_ROLE + " and name = '%s'", SqlServerObjSqlUtil.escapeQuote(name)));
    }
}
