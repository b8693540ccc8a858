package com.hh.frame.sqlwin.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the maker's framework: the session's current schema (on mysql the current
 * database), in stored case, as the driver reports it.
 */
public class SqlWinUtil {

    public static String getCurrSchema(Connection conn) throws SQLException {
        String schema = conn.getSchema();
        return schema != null ? schema : conn.getCatalog();
    }
}
