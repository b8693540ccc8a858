package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Stand-in for the maker's framework: runs statements verbatim on the caller's session, without
 * commit or close.
 */
public class SqlExeUtil {

    public static int executeUpdate(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    public static int[] batchExecute(Connection conn, List<String> sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.addBatch(sql);
            }
            return st.executeBatch();
        }
    }
}
