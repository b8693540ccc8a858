package com.hh.frame.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

/**
 * Stand-in for the maker's framework: the connection settings of the main programs. Each setting
 * is read from a system property, else from an environment variable, else a default that points
 * at this machine (see README.md):
 * db.type / DB_TYPE (mysql), db.host / DB_HOST (127.0.0.1), db.url / DB_URL (built from type and
 * host), db.user / DB_USER, db.password / DB_PASSWORD, db.schema / DB_SCHEMA.
 */
public class FrameTestUtil {

    private static String setting(String property, String def) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property.toUpperCase().replace('.', '_'));
        }
        return value == null ? def : value;
    }

    /**
     * The settings for the type db.type names.
     */
    public static JdbcBean getJdbcBean() {
        return getJdbcBean(DBTypeEnum.valueOf(setting("db.type", "mysql")));
    }

    /**
     * The settings for the given type.
     */
    public static JdbcBean getJdbcBean(DBTypeEnum type) {
        String host = setting("db.host", "127.0.0.1");
        String url;
        String user = "root";
        String schema = null;
        switch (type) {
            case mysql:
            case mariadb:
                url = "jdbc:" + type.name() + "://" + host + ":3306/test";
                schema = "test";
                break;
            case pgsql:
                url = "jdbc:postgresql://" + host + ":5432/test";
                user = "postgres";
                schema = "public";
                break;
            case oracle:
                url = "jdbc:oracle:thin:@" + host + ":1521/orcl";
                user = "system";
                break;
            case dm:
                url = "jdbc:dm://" + host + ":5236";
                user = "SYSDBA";
                break;
            default:
                url = null;
        }
        return new JdbcBean(setting("db.url", url), setting("db.user", user),
                setting("db.password", ""), setting("db.schema", schema));
    }
}
