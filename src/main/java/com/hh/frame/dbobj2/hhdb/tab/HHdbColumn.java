/*
 * Reads column metadata for one table. getDefMap turns information_schema rows into a
 * type-definition string per column in ordinal order, getCommentMap maps column names to their
 * comments from the catalogs, and getProp reads one column's type, nullability, default,
 * primary-key flag and comment. The first two name the table through the inherited qConTabName,
 * while getProp resolves the table oid from schema and tabName.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HHdbColumn extends AbsColumn {

    /**
     * Holds hh until the constructor replaces it with its argument.
     */
    public HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.hh;

    /**
     * 表
     * 
     * @param conn
     * @param schema
     * @param tabName
     * @param prefix hh,pg
     */
    public HHdbColumn(Connection conn, String schema, String tabName, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName);
        this.prefix = prefix;
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        // The schema is escaped here by doubling its single quotes. qConTabName is inserted as it
        // is, so it must already be safe for use inside a string literal.
        String sql = "select column_name,udt_name,data_type,character_maximum_length,numeric_precision,numeric_scale,datetime_precision,is_nullable,ordinal_position,column_default  from "
            + "information_schema.columns where table_schema='%s' and table_name = '%s' order by ordinal_position";
        List<Map<String, String>> allProp = SqlQueryUtil.selectStrMapList(conn,
            String.format(sql, schema.replaceAll("'", "''"), qConTabName));

        for (Map<String, String> map : allProp) {
            StringBuffer sb = new StringBuffer();
            // This holds the length for character types, or precision and scale for numeric. For
            // example, varchar of 20 gives "varchar(20) ", numeric(10,2) gives "numeric(10,2) ",
            // while a blank length leaves just the udt_name.
            String define = "numeric".equals(map.get("udt_name")) && StringUtils.isNotBlank(map.get("numeric_precision"))
                ? map.get("numeric_precision") + "," + map.get("numeric_scale") : map.get("character_maximum_length");
            // time, timetz, timestamp, timestamptz and interval keep a precision other than the default 6.
            if (StringUtils.startsWithAny(map.get("udt_name"), "time", "interval") && !"6".equals(map.get("datetime_precision"))) {
                define = map.get("datetime_precision");
            }
            // The type is followed by one space. For example, varchar(20) not null becomes
            // "varchar(20)  NOT NULL", with two spaces.
            sb.append(String.format("%s%s ", map.get("udt_name"),
                StringUtils.isBlank(define) ? "" : "(" + define + ")"));

            if (StringUtils.isNotBlank(map.get("is_nullable")) && map.get("is_nullable").equals("NO")) {
                sb.append(" NOT NULL");
            }
            // Defaults that call nextval(' are left out, so sequence-backed columns show no
            // DEFAULT. Any other default is appended as the catalog text, for example 0 gives "
            // DEFAULT 0".
            if (StringUtils.isNotBlank(map.get("column_default"))
                    && !map.get("column_default").contains("nextval('")) {
                sb.append(String.format(" DEFAULT %s", map.get("column_default")));
            }

            // LinkedHashMap keeps the ordinal_position order of the query's rows.
            defMap.put(map.get("column_name"), sb.toString());
        }
        return defMap;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // The schema oid is compared with relnamespace, so that a table with the same name in
        // another schema is not matched.
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);
        // 获取注释
        String sql = "SELECT a.attname, col_description(a.attrelid,a.attnum) as comment FROM "
            + prefix + "_class as c," + prefix
            + "_attribute as a where a.attrelid = c.oid and a.attnum>0 and c.relname = '%s' and c.relnamespace='%s'";
        // attnum > 0 skips system columns. The query has no ORDER BY, so the map's order is the
        // order in which the rows arrive.
        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(conn,
            String.format(sql, qConTabName, schemaOid));
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        comList.forEach(x -> {
            comMap.put(x.get("attname"), x.get("comment"));
        });
        return comMap;

    }

    /**
     * 得到列属性
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public Map<String, String> getProp(String columnName) throws SQLException {
        // Resolves the table oid by casting schema.table to regclass, with each part passed
        // through dealDoubleQuote for identifier quoting.
        String getOidSql = "select '%s.%s'::regclass::oid";

        String oid = SqlQueryUtil.selectOneStrMap(conn, String.format(getOidSql,
            SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, schema),
            SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, tabName)))
            .get("oid");

        // sql处理，取得相关列属性信息
        String sql = "SELECT a.attname                                       AS column_name,\n"
            + prefix
            + "_catalog.format_type(a.atttypid, a.atttypmod) AS type,         --数据类型\n"
            + "       a.attnotnull                                    AS is_null_value,         --可空的\n"
            + "       a.attnum                                        AS id,               -- ID\n"
            + "       (SELECT SUBSTRING(" + prefix + "_catalog." + prefix
            + "_get_expr(d.adbin, d.adrelid)\n"
            + "                         FOR 128) AS default_value\n" + "        FROM " + prefix
            + "_catalog." + prefix + "_attrdef d\n" + "        WHERE d.adrelid = a.attrelid\n"
            + "          AND d.adnum = a.attnum\n" + "          AND a.atthasdef)                             AS default_value,    --默认值\n"
            + "       EXISTS\n" + "           (SELECT 1\n"
            + "            FROM (SELECT unnest(conkey) attnum\n" + "                  FROM " + prefix
            + "_constraint\n" + "                  WHERE conrelid = a.attrelid\n"
            + "                    AND contype = 'p') c\n"
            + "            WHERE c.attnum = a.attnum)                 AS primary_key,      --主键\n"
            + "       FALSE                                           AS foreign_key, --外键\n"
            + "       d.description                                   AS COMMENT           --注释\n"
            + "FROM " + prefix + "_attribute a\n" + "         LEFT OUTER JOIN " + prefix
            + "_description d ON (a.attrelid = d.objoid AND d.objsubid = a.attnum)\n"
            + " WHERE a.attrelid = %s --表ID\n" + "  AND a.attnum > 0\n"
            + " AND a.attname = %s  AND NOT a.attisdropped\n" + "ORDER BY a.attnum;";
        // The oid goes in bare, and the column name goes in as the quoted literal from
        // dealSingleQuote.
        return SqlQueryUtil.selectOneStrMap(conn,
            String.format(sql, oid, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, columnName)));
    }

}
