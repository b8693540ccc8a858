/*
 * Produces one random SQL literal for a MySQL column definition, taking its values from
 * RandomUtil. ranData reads the precision from the text before any DEFAULT clause and upper-cases
 * the type. It then walks an ordered chain of prefix checks, so the order of the branches decides
 * which type wins. trim strips surrounding quote characters from SET and ENUM members. An
 * unmatched type gives the text null.
 */
package com.hh.frame.dbobj2.util.data;

import com.hh.frame.common.util.RandomUtil;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MysqlDataUtil {
    /**
     * 产生随机数据
     *
     * @param colDefine 列定义
     */
    public static String ranData(String colDefine) {
        // Used only for FLOAT or DOUBLE without a precision.
        int max_precision = 38;
        // Precision is read before the DEFAULT clause, so "datetime DEFAULT current_timestamp()" has none.
        String precision = StringUtils.substringBetween(StringUtils.substringBefore(colDefine, " DEFAULT "), "(", ")");
        // Upper-casing happens after the precision is read, so SET and ENUM members keep their
        // case.
        colDefine = colDefine.toUpperCase().trim();
        // 支持的数据类型
        // bit，tinyInt，smallInt,mediumInt,int,bigint
        // char(l),varchar(l)
        // date,time,datatime，timestamp,year
        // TinyText,Text,mediumText,LongText
        // TinyBlob,blob,MediumBlob,LongBlob
        // set,enum
        // float
        // decimal
        if (colDefine.startsWith("TINYINT")) {
            return RandomUtil.getInt(1, 4) + "";
        } else if (colDefine.startsWith("SMALLINT")) {
            return RandomUtil.getInt(1, 12) + "";
        } else if (colDefine.startsWith("MEDIUMINT")) {
            return RandomUtil.getInt(1, 20) + "";
        } else if (colDefine.startsWith("INT")) {
            // Comes after TINYINT, SMALLINT and MEDIUMINT, which also contain INT; "INTEGER"
            // matches here, and BIGINT is reached because it does not start with INT.
            return RandomUtil.getInt(1, 28) + "";
        } else if (colDefine.startsWith("BIGINT")) {
            return RandomUtil.getInt(1, 60) + "";
        } else if (StringUtils.startsWithAny(colDefine, new String[] { "TEXT", "TINYTEXT", "MEDIUMTEXT", "LONGTEXT", "BLOB", "TINYBLOB", "MEDIUMBLOB", "LONGBLOB" })) {
            return "'" + RandomUtil.getEngNumStr(20) + "'";
        } else if (StringUtils.startsWithAny(colDefine, new String[] { "TIMESTAMP", "DATETIME" })) {
            // Must precede the DATE and TIME checks, because DATETIME starts with DATE and
            // TIMESTAMP starts with TIME.
            return ((precision == null) ? ("'" + RandomUtil.getTimestamp(0) + "'") : ("'" + RandomUtil.getTimestamp(Integer.parseInt(precision)) + "'"));
        } else if (colDefine.startsWith("DATE")) {
            return "'" + RandomUtil.getDate() + "'";
        } else if (colDefine.startsWith("TIME")) {
            return "'" + RandomUtil.getTime() + "'";
        } else if (colDefine.startsWith("YEAR")) {
            // Quoted year in the range given to getInt, 1901 to 2155.
            return "'" + String.valueOf(RandomUtil.getInt(1901, 2155)) + "'";
        } else if (colDefine.startsWith("BIT")) {
            // Written as a bit literal; "BIT(4)" gives b'' around getBit(4).
            return (precision == null) ? ("b'" + RandomUtil.getBit(1) + "'") : ("b'" + RandomUtil.getBit(Integer.parseInt(precision)) + "'");
        } else if (StringUtils.startsWithAny(colDefine, new String[] { "DECIMAL", "FLOAT", "DOUBLE" })) {
            if (precision == null) {
                // DECIMAL without a precision gets getNumStr(10, true); FLOAT and DOUBLE get
                // getDecimal(38).
                return (colDefine.startsWith("DECIMAL")) ? RandomUtil.getNumStr(10, true) : RandomUtil.getDecimal(max_precision);
            }
            // For example, "DECIMAL(10,2)" gives p=10, s=2 and getNumber(10, 2); a single number
            // uses getNumStr(p, true).
            String[] split = precision.split(",");
            int p = Integer.parseInt(split[0]);
            if (split.length == 1) {
                return RandomUtil.getNumStr(p, true);
            }
            int s = Integer.parseInt(split[1]);
            return RandomUtil.getNumber(p, s);
        } else if (StringUtils.startsWithAny(colDefine, new String[] { "VARCHAR", "CHAR", "BINARY", "VARBINARY" })) {
            // "VARCHAR(20)" gives 20 characters; a type without a length gives one.
            int len = (precision == null) ? 1 : Integer.parseInt(precision);
            return "'" + RandomUtil.getEngNumStr(len) + "'";
        } else if (StringUtils.startsWithAny(colDefine, new String[] { "SET", "ENUM" })) {
            // The parenthesised text is the member list: "ENUM('a','b')" gives "'a','b'", which
            // splits into "'a'" and "'b'" and is trimmed to a and b.
            String[] charArr = precision.split(",");
            Object[] objects = Arrays.stream(charArr).map(c -> trim(c, "'")).toArray();
            return "'" + RandomUtil.getStr(objects) + "'";
        }
        return "null";
    }

    /**
     * Returns null and "" unchanged. Each pass drops one leading and one trailing character when
     * they match element, so it suits one-character elements such as the quote: "''a''" becomes
     * "'a'" and then "a".
     */
    public static String trim(String str, String element) {
        if (str == null || str.equals(""))
            return str;
        boolean beginIndexFlag = true, endIndexFlag = true;
        do {
            int beginIndex = (str.indexOf(element) == 0) ? 1 : 0;
            int endIndex = (str.lastIndexOf(element) + 1 == str.length()) ? str.lastIndexOf(element) : str.length();
            str = str.substring(beginIndex, endIndex);
            beginIndexFlag = (str.indexOf(element) == 0);
            endIndexFlag = (str.lastIndexOf(element) + 1 == str.length());
        } while (!str.isEmpty() && (beginIndexFlag || endIndexFlag));
        return str;
    }
}
