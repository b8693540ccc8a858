/*
 * Reads version facts from a JDBC connection's DatabaseMetaData. getDbVersion puts the major
 * version and the product version text into a VersionBean. isMariaDB and isTiDB instead search one
 * lowercased string, built by serverText from the product name, a space and the product version,
 * for a marker word, so the match ignores case and succeeds whether the marker is in the name or
 * in the version. Unlike getDbVersion, these two checks pass a metadata failure on to the caller
 * as SQLException.
 */
package com.hh.frame.dbobj2.version;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * 读取连接所连数据库的版本信息
 */
public class VersionUtil {

    /**
     * 数据库的主版本号与完整版本文本，取自驱动的元数据；读取失败时为版本 0 与空文本
     */
    public static VersionBean getDbVersion(Connection conn) {
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            return new VersionBean(metaData.getDatabaseMajorVersion(), metaData.getDatabaseProductVersion());
        } catch (SQLException e) {
            return new VersionBean(0, "");
        }
    }

    /**
     * 服务端是否为 MariaDB（不论使用哪个驱动）
     */
    public static boolean isMariaDB(Connection conn) throws SQLException {
        return serverText(conn).contains("mariadb");
    }

    /**
     * 服务端是否为 TiDB（以 mysql 类型连接）
     */
    public static boolean isTiDB(Connection conn) throws SQLException {
        return serverText(conn).contains("tidb");
    }

    private static String serverText(Connection conn) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        return (metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion()).toLowerCase();
    }
}
