/*
 * Produces one random SQL literal for a PostgreSQL-style column definition, taking its values from
 * RandomUtil. ranData strips NOT NULL and DEFAULT clauses, reads the text in the first parentheses
 * as precision, and upper-cases the type. It tries exact type names first, then prefix checks for
 * parameterised types. Strings, dates, network and geometric values come back single-quoted;
 * numbers and booleans come back unquoted. An unmatched type gives the text null.
 */
package com.hh.frame.dbobj2.util.data;

import com.hh.frame.common.util.RandomUtil;

import org.apache.commons.lang3.StringUtils;

public class HHPgDataUtil {
    /**
     * 产生随机数据
     *
     * @param colDefine 列定义
     */
    public static String ranData(String colDefine) {
        // Used only for DECIMAL or NUMERIC without a precision.
        int max_precision = 38;
        // The match is case-sensitive, so a lower-case "not null" stays in the text, and the
        // exact-name switch then misses.
        if (colDefine.contains(" NOT NULL")) {
            colDefine = colDefine.replaceAll(" NOT NULL", "");
        }
        // Everything from the first " DEFAULT " on is dropped; this is also case-sensitive.
        if (colDefine.contains(" DEFAULT ")) {
            colDefine = colDefine.substring(0, colDefine.indexOf(" DEFAULT "));
        }
        // Precision is taken from the type's parenthesised text, once the clauses are removed, so
        // "timestamp DEFAULT now()" has none.
        String precision = StringUtils.substringBetween(colDefine, "(", ")");
        // 支持的数据类型
        // smallint（int2）
        // int（int4）
        // bigint（int8）
        // decimal[(p,s)]
        // real
        // double
        // boolean
        // char[（n）]（character，bpchar）
        // varchar[(n)]（character）
        // text
        // bytea
        // time, timestamp
        // point,line,lseg,box,path,polygon
        // cidr,inet,macaddr
        // uuid,xml
        // json
        colDefine = colDefine.toUpperCase().trim();
        // Only bare type names match here; "VARCHAR(10)" or "TIMESTAMP(3)" falls through to the
        // prefix checks in default.
        switch (colDefine) {
            case "INT2":
            case "SMALLINT":
                return RandomUtil.getInt(1, 12) + "";
            case "INT4":
            case "INT":
            case "INTEGER":
                return RandomUtil.getInt(1, 28) + "";
            case "INT8":
            case "BIGINT":
                return RandomUtil.getInt(1, 60) + "";
            case "FLOAT4":
            case "REAL":
            case "MONEY":
                return RandomUtil.getDecimal(6);
            case "FLOAT8":
            case "DOUBLE":
            case "DOUBLE PRECISION":
                return RandomUtil.getDecimal(16);
            case "BOOL":
            case "BOOLEAN":
                return RandomUtil.getBool();
            case "DATE":
                return "'" + RandomUtil.getDate() + "'";
            case "TIMESTAMPTZ":
            case "ABSTIME":
                return "'" + RandomUtil.getTimestampZone(0) + "'";
            case "TIME":
                return "'" + RandomUtil.getTime() + "'";
            case "TIMETZ":
                return "'" + RandomUtil.getTimeZone() + "'";
            case "CIDR":
            case "INET":
                return "'" + RandomUtil.getIp() + "'";
            case "MACADDR":
                return "'" + RandomUtil.getMacaddr() + "'";
            case "TEXT":
            case "BYTEA":
            case "TSVECTOR":
            case "TSQUERY":
                return "'" + RandomUtil.getEngNumStr(20) + "'";
            case "POINT":
                return "'" + RandomUtil.getPoint() + "'";
            case "LINE":
            case "LSEG":
            case "BOX":
                return "'" + RandomUtil.getLine() + "'";
            case "PATH":
                // getBool returns text, and Boolean.valueOf turns it into true only for "true" in
                // any case, choosing an open or closed path.
                String isopen = RandomUtil.getBool();
                return "'" + RandomUtil.getPath(Boolean.valueOf(isopen).booleanValue()) + "'";
            case "POLYGON":
                // A polygon is produced as a closed path.
                return "'" + RandomUtil.getPath(false) + "'";
            case "CIRCLE":
                return "'" + RandomUtil.getCircle() + "'";
            case "UUID":
                return "'" + RandomUtil.getUUID() + "'";
            case "XML":
                return "'" + RandomUtil.getXml(RandomUtil.getInt(1, 10)) + "'";
            case "JSON":
                return "'" + RandomUtil.getJson() + "'";
            default:
                // For example, "NUMERIC(10,2)" gives ["10","2"] and getNumber(10, 2), while
                // "NUMERIC(5)" gives getNumStr(5, true).
                if (StringUtils.startsWithAny(colDefine, "DECIMAL", "NUMERIC")) {
                    if (precision == null) {
                        return RandomUtil.getDecimal(max_precision);
                    } else {
                        String[] split = precision.split(",");
                        if (split.length == 1) {
                            int p = Integer.parseInt(split[0]);
                            return RandomUtil.getNumStr(p, true);
                        } else {
                            int p = Integer.parseInt(split[0]);
                            int s = Integer.parseInt(split[1]);
                            return RandomUtil.getNumber(p, s);
                        }
                    }
                } else if (StringUtils.startsWithAny(colDefine, new String[] { "VARCHAR", "CHARACTER", "CHAR", "BPCHAR" })) {
                    int len = 1;
                    if (precision != null) {
                        // A precision that is not a plain integer throws NumberFormatException.
                        len = Integer.parseInt(precision);
                    }
                    return "'" + RandomUtil.getEngNumStr(len) + "'";
                } else if (StringUtils.startsWithAny(colDefine, new String[] {"BIT", "VARBIT"})) {
                    if (precision == null) {
                        return "'" + RandomUtil.getBit(1) + "'";
                    } else {
                        return "'" + RandomUtil.getBit(Integer.parseInt(precision)) + "'";
                    }
                } else if (StringUtils.startsWithAny(colDefine, new String[] { "TIMESTAMP", "TIME" })) {
                    // "WITHOUT TIME ZONE" does not contain "WITH TIME ZONE", so it takes the plain
                    // timestamp path.
                    if (colDefine.contains("WITH TIME ZONE")) {
                        if (precision == null) {
                            return "'" + RandomUtil.getTimestampZone(0) + "'";
                        } else {
                            return "'" + RandomUtil.getTimestampZone(Integer.parseInt(precision)) + "'";
                        }
                    } else {
                        if (precision == null) {
                            return "'" + RandomUtil.getTimestamp(0) + "'";
                        } else {
                            return "'" + RandomUtil.getTimestamp(Integer.parseInt(precision)) + "'";
                        }
                    }
                } else if (StringUtils.startsWithAny(colDefine, new String[] { "INTERVAL" })) {
                    // "INTERVAL DAY TO SECOND(3)" gives getInterval(1, 9, 3); without a precision
                    // the seconds part is 6. An interval without DAY gives getInterval(0, 8, 0).
                    if (colDefine.contains("DAY")) {
                        return "'" + RandomUtil.getInterval(1, 9, ((precision == null) ? 6 : Integer.parseInt(precision))) + "'";
                    }
                    return "'" + RandomUtil.getInterval(0, 8, 0) + "'";
                }
        }

        // Returned unquoted, so the caller inserts an SQL NULL for any unrecognised type.
        return "null";
    }
}
