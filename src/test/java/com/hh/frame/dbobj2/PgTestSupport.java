package com.hh.frame.dbobj2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Statements and catalog checks shared by the PostgreSQL tests.
 */
final class PgTestSupport {

    private PgTestSupport() {
    }

    static void exec(Connection conn, String... sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Each row of the queries (separated by ';') as its values joined by '|'. */
    static List<String> rows(Connection conn, String sql) throws SQLException {
        List<String> list = new ArrayList<>();
        try (Statement st = conn.createStatement()) {
            for (boolean more = st.execute(sql); more || st.getUpdateCount() != -1; more = st.getMoreResults()) {
                if (!more) {
                    continue;
                }
                try (ResultSet rs = st.getResultSet()) {
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= n; i++) {
                            sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                        }
                        list.add(sb.toString());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Drops the object, runs the returned statements (blocks split on the library's "/" lines) and
     * checks the catalog rows are unchanged; all of it rolled back.
     */
    static void assertRecreates(Connection conn, String checkSql, String drop, String... creates) throws SQLException {
        List<String> before = rows(conn, checkSql);
        assertFalse(checkSql, before.isEmpty());
        conn.setAutoCommit(false);
        try {
            exec(conn, drop);
            for (String create : creates) {
                exec(conn, create.split("\n/\n"));
            }
            assertEquals(String.join("\n", creates), before, rows(conn, checkSql));
        } finally {
            conn.rollback();
            conn.setAutoCommit(true);
        }
    }
}
