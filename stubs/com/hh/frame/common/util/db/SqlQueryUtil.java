package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's framework: runs the query text it is given verbatim on the caller's
 * connection and returns the rows. It leaves the connection as it was and closes only its own
 * Statement and ResultSet. Map keys are the column labels in lower case, or exactly as the driver
 * gives them when the boolean argument is true; maps keep the select-list order.
 */
public class SqlQueryUtil {

    /**
     * Reads the rows of a query; a reader gets the result set and the labels.
     */
    private interface RowReader<T> {
        T read(ResultSet rs, List<String> labels) throws SQLException;
    }

    private static <T> T query(Connection conn, String sql, boolean keepCase, RowReader<T> reader) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String label = md.getColumnLabel(i);
                labels.add(keepCase ? label : label.toLowerCase());
            }
            return reader.read(rs, labels);
        }
    }

    private static List<Map<String, String>> strMaps(Connection conn, String sql, boolean keepCase, int max) throws SQLException {
        return query(conn, sql, keepCase, (rs, labels) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            while (rows.size() != max && rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < labels.size(); i++) {
                    row.put(labels.get(i), rs.getString(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static List<Map<String, Object>> objMaps(Connection conn, String sql, boolean keepCase, int max) throws SQLException {
        return query(conn, sql, keepCase, (rs, labels) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rows.size() != max && rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < labels.size(); i++) {
                    row.put(labels.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * The first row, or an empty map when there is none.
     */
    public static Map<String, String> selectOneStrMap(boolean keepCase, Connection conn, String sql) throws SQLException {
        List<Map<String, String>> rows = strMaps(conn, sql, keepCase, 1);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    public static Map<String, String> selectOneStrMap(Connection conn, String sql) throws SQLException {
        return selectOneStrMap(false, conn, sql);
    }

    public static List<Map<String, String>> selectStrMapList(boolean keepCase, Connection conn, String sql) throws SQLException {
        return strMaps(conn, sql, keepCase, -1);
    }

    public static List<Map<String, String>> selectStrMapList(Connection conn, String sql) throws SQLException {
        return selectStrMapList(false, conn, sql);
    }

    public static List<Map<String, Object>> select(boolean keepCase, Connection conn, String sql) throws SQLException {
        return objMaps(conn, sql, keepCase, -1);
    }

    public static List<Map<String, Object>> select(Connection conn, String sql) throws SQLException {
        return select(false, conn, sql);
    }

    /**
     * The first row, or an empty map when there is none.
     */
    public static Map<String, Object> selectOne(boolean keepCase, Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> rows = objMaps(conn, sql, keepCase, 1);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    public static Map<String, Object> selectOne(Connection conn, String sql) throws SQLException {
        return selectOne(false, conn, sql);
    }

    /**
     * The first column of each row.
     */
    public static List<String> selectOneColumn(Connection conn, String sql) throws SQLException {
        return query(conn, sql, true, (rs, labels) -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    /**
     * Row 0 holds the column labels, the data rows follow.
     */
    public static List<List<Object>> selectList(Connection conn, String sql) throws SQLException {
        return query(conn, sql, true, (rs, labels) -> {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(new ArrayList<>(labels));
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= labels.size(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Row 0 holds the column labels, the data rows follow as text.
     */
    public static List<List<String>> selectStrList(Connection conn, String sql) throws SQLException {
        return selectLinesStrList(true, conn, sql, -1);
    }

    /**
     * Row 0 holds the column labels (cased as the boolean says), then data rows as text: at most
     * maxRow rows in all, the header counted.
     */
    public static List<List<String>> selectLinesStrList(boolean keepCase, Connection conn, String sql, int maxRow) throws SQLException {
        return query(conn, sql, keepCase, (rs, labels) -> {
            List<List<String>> rows = new ArrayList<>();
            rows.add(new ArrayList<>(labels));
            while (rows.size() != maxRow && rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= labels.size(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * The number of rows the query yields.
     */
    public static int getCountSql(Connection conn, String sql) throws SQLException {
        return query(conn, sql, true, (rs, labels) -> {
            int count = 0;
            while (rs.next()) {
                count++;
            }
            return count;
        });
    }

    /**
     * Whether the query yields a row.
     */
    public static boolean existData(Connection conn, String sql) throws SQLException {
        return query(conn, sql, true, (rs, labels) -> rs.next());
    }
}
