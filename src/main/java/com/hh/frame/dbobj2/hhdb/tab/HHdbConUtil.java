/*
 * Shared lookups for a table's check, foreign, primary and unique constraints.
 * getConstraintPropMap fetches one constraint row by schema oid, table, type letter and name, and
 * the other methods build on it. getConSql turns that row into ADD CONSTRAINT text,
 * getColumnNameList maps conkey or confkey positions to column names, and getFkeyReftable finds
 * the table a foreign key points to.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class HHdbConUtil {

    /**
     * 获取约束的SQL
     * 
     * @param conn
     * @param tableSchema 表的schema
     * @param tabName 表
     * @param objName 对象名，约束名
     * @param enumType 约束类型
     * @return 取得SQL
     * @throws SQLException
     */
    protected static String getConSql(Connection conn, String tableSchema, String tabName,
            String objName, TabObjEnum enumType, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String sql;
        // The session's current schema decides whether the statement names the schema.
        String sessionSchema = SqlWinUtil.getCurrSchema(conn);
        Map<String, String> map = getConstraintPropMap(conn, tableSchema, tabName, objName, enumType,
            prefix);

        // For example, with the session in public, the table public.t and constraint c give ALTER
        // TABLE "t" ADD CONSTRAINT "c"; the table s.t gives "s"."t" instead.
        if (sessionSchema.equals(tableSchema)) {
            sql = String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" ", tabName,
                map.get("conname"));

        } else {
            sql = String.format("ALTER TABLE \"%s\".\"%s\" ADD CONSTRAINT \"%s\" ", tableSchema,
                tabName, map.get("conname"));
        }
        // constraintdef comes from get_constraintdef(oid, TRUE), which is the pretty-printed form.
        return sql + map.get("constraintdef");
    }

    /**
     * 取得列名
     * 
     * @param conn
     * @param schema
     * @param objName 约束名
     * @param enumType 约束类型
     * @param isRefConPostion true-可以根据条件找到表，false-不能根据约束名找到表
     * @return 列名
     * @throws SQLException
     */
    protected static LinkedHashSet<String> getColumnNameList(Connection conn, String schema,
            String tabName, String objName, TabObjEnum enumType, HHdbPgsqlPrefixEnum prefix,
            boolean isRefConPostion) throws SQLException {
        // true looks up columns in this table by conkey. false looks them up in the referenced
        // table, in its own schema, by confkey.
        String tab = isRefConPostion ? tabName
                : getFkeyReftable(conn, schema, tabName, objName, prefix);// 得到列关联表

        Map<String, String> map = getConstraintPropMap(conn, schema, tabName, objName, enumType,
            prefix);

        // The key arrives as array text, such as {2,1}.
        String conkey = isRefConPostion ? map.get("conkey") : map.get("confkey");
        if (conkey != null) {
            StringBuffer sb = new StringBuffer();
            // Braces become parentheses and double quotes are dropped, so {2,1} becomes the IN
            // list (2,1). For the ordering, the list becomes ",2,1,", where strpos finds ",2," at
            // 1 and ",1," at 3.
            conkey = conkey.replace("{", "(");
            conkey = conkey.replace("}", ")");
            for (int i = 0; i < conkey.length(); i++) {
                if (conkey.charAt(i) != '"') {
                    sb.append(conkey.charAt(i));
                }
            }
            // Rows follow the key position, so a key on (b,a) yields b, a.
            List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, String.format(
                "select column_name from information_schema.columns where table_schema='%s' and table_name='%s' and ordinal_position in %s order by strpos('%s', ','||ordinal_position||',')",
                String.valueOf(isRefConPostion ? schema : map.get("refschema")).replace("'", "''"), String.valueOf(tab).replace("'", "''"), sb, sb.toString().replace('(', ',').replace(')', ',')));

            // The set keeps the query's order and drops repeated names.
            LinkedHashSet<String> set = new LinkedHashSet<>();
            for (String columnName : columnNames) {
                set.add(columnName);
            }
            return set;
        } else {
            // A null key, such as confkey on a constraint that is not a foreign key, gives an
            // empty set.
            return new LinkedHashSet<>();
        }
    }

    /**
     * 获得外键关联表
     * 
     * @param conn
     * @param schema
     * @param objName
     * @return 外键关联表
     * @throws SQLException
     */
    protected static String getFkeyReftable(Connection conn, String schema, String tabName,
            String objName, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);

        String tableOid = HHdbObjSqlUtil.getTableOid(conn, schema, tabName, prefix);

        // The constraint is found by schema oid, table oid and name, and relname is the name of
        // the class that confrelid joins to.
        String sql = "select relname from " + prefix + "_constraint c left join " + prefix
            + "_class h on c.confrelid=h.oid " + " where connamespace='%s' and conrelid='%s' and conname='%s'  ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn,
            String.format(sql, schemaOid, tableOid, String.valueOf(objName).replace("'", "''")));
        return map.get("relname");
    }

    /**
     * 获取约束属性
     *
     * @param conn
     * @param schema
     * @param objName
     * @param enumType 约束类型
     * @return map
     * @throws SQLException
     */
    protected static Map<String, String> getConstraintPropMap(Connection conn, String schema,
            String tabName, String objName, TabObjEnum enumType, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema, prefix);

        // consrc strips an outer CHECK ( ) with a regex; a definition that does not match is
        // returned unchanged. refschema is the schema of the class confrelid points to, and it is
        // null when no class matches.
        String sql = "select cons.conname,cons.conkey,cons.confkey," + prefix
            + "_get_constraintdef(cons.oid, TRUE) as constraintdef,(select nspname from " + prefix + "_namespace n, " + prefix
            + "_class r where r.oid = cons.confrelid and n.oid = r.relnamespace) as refschema"+",regexp_replace("+ prefix+ "_get_constraintdef(cons.oid), 'CHECK \\((.*)\\)', '\\1') as consrc from "
            + prefix + "_constraint cons inner join " + prefix
            + "_class  c on cons.conrelid = c.oid where c.relnamespace='%s' and c.relname = '%s' and  cons.contype='%s' and cons.conname = '%s' ";

        // Any enumType other than CK, FK, PK and UK skips the query and returns this empty map.
        Map<String, String> map = new HashMap<>();
        // The letters c, f, p and u are contype codes for check, foreign key, primary key and
        // unique.
        if (enumType == TabObjEnum.CK) {
            map = SqlQueryUtil.selectOneStrMap(conn,
                 String.format(sql, schemaOid, tabName.replaceAll("'", "''"), "c", String.valueOf(objName).replace("'", "''")));

        } else if (enumType == TabObjEnum.FK) {
            map = SqlQueryUtil.selectOneStrMap(conn,
                 String.format(sql, schemaOid, tabName.replaceAll("'", "''"), "f", String.valueOf(objName).replace("'", "''")));

        } else if (enumType == TabObjEnum.PK) {
            map = SqlQueryUtil.selectOneStrMap(conn,
                 String.format(sql, schemaOid, tabName.replaceAll("'", "''"), "p", String.valueOf(objName).replace("'", "''")));

        } else if (enumType == TabObjEnum.UK) {
            map = SqlQueryUtil.selectOneStrMap(conn,
                 String.format(sql, schemaOid, tabName.replaceAll("'", "''"), "u", String.valueOf(objName).replace("'", "''")));
        }
        return map;
    }

}
