package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's framework: quoting of SQL literals and identifiers.
 */
public class SqlStrUtil {

    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");

    private static boolean isMysql(DBTypeEnum type) {
        return type == DBTypeEnum.mysql || type == DBTypeEnum.mariadb;
    }

    /**
     * The value for use inside an existing '...': quotes doubled (mysql: backslashes doubled too).
     */
    public static String toWhereStr(DBTypeEnum type, String value) {
        if (value == null) {
            return null;
        }
        String text = isMysql(type) ? value.replace("\\", "\\\\") : value;
        return text.replace("'", "''");
    }

    /**
     * A complete string literal, quotes included.
     */
    public static String dealSingleQuote(DBTypeEnum type, String value) {
        return value == null ? "null" : "'" + toWhereStr(type, value) + "'";
    }

    /**
     * A delimited identifier, delimiters included: back-ticks for mysql and mariadb, double quotes
     * otherwise.
     */
    public static String dealDoubleQuote(DBTypeEnum type, String name) {
        if (isMysql(type)) {
            return "`" + name.replace("`", "``") + "`";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * The name as the database stores an unquoted identifier (upper case for oracle, dm and db2,
     * lower case for pgsql and hhdb); a name that needs quoting comes back in double quotes.
     */
    public static String toProperDbObjName(String name, DBTypeEnum type) {
        if (name == null) {
            return null;
        }
        if (!PLAIN_NAME.matcher(name).matches()) {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }
        switch (type) {
            case oracle:
            case dm:
            case db2:
                return name.toUpperCase();
            case pgsql:
            case hhdb:
                return name.toLowerCase();
            default:
                return name;
        }
    }

    /**
     * The name without surrounding double quotes.
     */
    public static String removeQuote(String name) {
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
