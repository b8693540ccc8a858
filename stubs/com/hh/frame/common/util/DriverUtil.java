package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's framework: tells the database type of a connection from the JDBC URL's
 * sub-protocol (the word after "jdbc:"), see the table in README.md. A PostgreSQL URL is hhdb when
 * the server's catalog is named with the hh prefix (a table hh_class exists), pgsql otherwise.
 */
public class DriverUtil {

    private static final Map<String, DBTypeEnum> SUB_PROTOCOLS = new LinkedHashMap<>();

    static {
        SUB_PROTOCOLS.put("oracle", DBTypeEnum.oracle);
        SUB_PROTOCOLS.put("sqlserver", DBTypeEnum.sqlserver);
        SUB_PROTOCOLS.put("jtds", DBTypeEnum.sqlserver);
        SUB_PROTOCOLS.put("mysql", DBTypeEnum.mysql);
        SUB_PROTOCOLS.put("mariadb", DBTypeEnum.mariadb);
        SUB_PROTOCOLS.put("hive2", DBTypeEnum.hive);
        SUB_PROTOCOLS.put("postgresql", DBTypeEnum.pgsql);
        SUB_PROTOCOLS.put("hhdb", DBTypeEnum.hhdb);
        SUB_PROTOCOLS.put("db2", DBTypeEnum.db2);
        SUB_PROTOCOLS.put("oscar", DBTypeEnum.oscar);
        SUB_PROTOCOLS.put("dm", DBTypeEnum.dm);
        SUB_PROTOCOLS.put("kingbase8", DBTypeEnum.kingbase);
        SUB_PROTOCOLS.put("informix-sqli", DBTypeEnum.informix);
        SUB_PROTOCOLS.put("cirrodata", DBTypeEnum.cirrodata);
        SUB_PROTOCOLS.put("oceanbase", DBTypeEnum.oceanbase);
        SUB_PROTOCOLS.put("mongodb", DBTypeEnum.mongodb);
        SUB_PROTOCOLS.put("hsqldb", DBTypeEnum.hsql);
    }

    /**
     * The type of a URL, or null when its sub-protocol is not in the table.
     */
    private static DBTypeEnum getDbType(String url) {
        if (url == null || !url.startsWith("jdbc:")) {
            return null;
        }
        String rest = url.substring("jdbc:".length());
        int end = rest.indexOf(':');
        return SUB_PROTOCOLS.get((end < 0 ? rest : rest.substring(0, end)).toLowerCase());
    }

    public static DBTypeEnum getDbType(JdbcBean jdbc) {
        return getDbType(jdbc.getUrl());
    }

    public static DBTypeEnum getDbType(Connection conn) throws SQLException {
        String url = conn.getMetaData().getURL();
        DBTypeEnum type = getDbType(url);
        if (type == null) {
            throw new SQLException("Unsupported JDBC URL: " + url);
        }
        if (type == DBTypeEnum.pgsql) {
            try (ResultSet rs = conn.getMetaData().getTables(null, null, "hh_class", null)) {
                if (rs.next()) {
                    return DBTypeEnum.hhdb;
                }
            }
        }
        return type;
    }

    /**
     * The compatibility mode of an OceanBase tenant: oracle or mysql.
     */
    public static DBTypeEnum getOceanBaseMode(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SHOW VARIABLES LIKE 'ob_compatibility_mode'")) {
            return rs.next() && "ORACLE".equalsIgnoreCase(rs.getString(2)) ? DBTypeEnum.oracle : DBTypeEnum.mysql;
        }
    }
}
