package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the maker's framework: opens and closes JDBC connections.
 */
public class ConnUtil {

    /**
     * A new connection to the bean's URL; the driver is found by its service entry.
     */
    public static Connection getConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException {
        return DriverManager.getConnection(jdbc.getUrl(), jdbc.getUser(), jdbc.getPassword());
    }

    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }
}
