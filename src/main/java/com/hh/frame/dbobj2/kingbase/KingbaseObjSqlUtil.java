/*
 * Static helpers that look up Kingbase catalog oids: a schema's oid, a table's oid within a
 * schema, and the oid of a named object of a given kind. Each one builds a query with single
 * quotes doubled inside quoted literals, reads one row through SqlQueryUtil.selectOneStrMap, and
 * returns its oid column. When no row comes back, each returns null.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class KingbaseObjSqlUtil {
    /**
     * 获取schema oid
     */
    public static String getSchemaId(Connection conn,String schema) throws SQLException{
        // A null or empty result map gives null.
        String sql = "SELECT oid  FROM sys_namespace where nspname='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql,schema.replaceAll("'", "''")));
        if(map!=null&&map.size()>0){
            return map.get("oid");
        }else{
            return null;
        }
    }

    /**
     * 获取所在模式下的表的oid
     */
    public static String getTableOid(Connection conn,String tableName,String schemaName) throws SQLException{
        // The schema is matched through a subquery on sys_namespace. A null schemaName is
        // formatted as the text null, so the query compares nspname with 'null'.
        String sql = "select oid from sys_class where relname='%s' and  relnamespace= (SELECT OID FROM sys_namespace WHERE nspname = '%s') ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql,tableName.replaceAll("'", "''"),
                schemaName == null ? null : schemaName.replaceAll("'", "''")));
        if(map!=null&&map.size()>0){
            return map.get("oid");
        }else{
            return null;
        }
    }
    

    /**
     * getObjId:获取对象在表中存储的oid
     */
    public static String getObjId(Connection conn, String schema, String objName, Enum<?> kbObj) throws SQLException {
        // Each case writes a query that selects oid and name for one object kind and leaves %s for
        // the schema. It also records in colName the column that the name filter appended later
        // must use.
        StringBuffer sql = new StringBuffer();
        // If kbObj is not a KingbaseSessionEnum, this cast throws ClassCastException.
        KingbaseSessionEnum kingbaseObj = (KingbaseSessionEnum) kbObj;
        String colName = "";
        switch (kingbaseObj) {
        case function:
        case procedure:
            sql.append(
                    "select p.oid,p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ")
                    .append("where lng.lanname not in ('INTERNAL','C') and  ")
                    .append("p.pronamespace IN (select oid from sys_namespace where nspname='%s') ");
            // Functions and procedures share one sys_proc query, which skips INTERNAL and C
            // language routines. Only the protype code, 'f' or 'p', tells them apart.
            if (kingbaseObj == KingbaseSessionEnum.function) {
                sql.append("and p.protype = 'f'");
            } else {
                sql.append("and p.protype = 'p'");
            }
            colName = "p.proname";
            break;
        case trigger:
            sql.append(
                    "select trioid as oid,tgname as name from sys_triggers where schemaname = '%s' AND isinternal = false");
            colName = "tgname";
            break;
        case mview:
            sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ")
                    .append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'm' ");
            colName = "c.relname";
            break;
        case view:
            sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ")
                    .append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'v' ");
            colName = "c.relname";
            break;
        case type:
            // Both branches give the sys_type oid; the name filter appended below applies to the
            // whole union through the outer select.
            sql.append(
                    "SELECT * FROM (SELECT t.oid,t.typname as name FROM sys_type t, sys_class c WHERE t.typnamespace IN (select oid from sys_namespace where nspname='%s') ")
                    .append("AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' ").append(
                            "UNION SELECT d.oid,d.typname as name FROM sys_type d  WHERE d.typnamespace IN (select oid from sys_namespace where nspname='"
                                    + schema.replaceAll("'", "''") + "') " + "AND d.typtype IN ('d','n','v','e','r','p')) u WHERE 1=1");
            // The filter compares name, the alias, because it lands on the outer select u. The
            // second branch builds its schema literal inline because the final String.format fills
            // only one %s.
            colName = "name";
            break;
        case sequence:
            sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ")
                    .append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ");
            colName = "c.relname";
            break;
        case synonym:
            sql.append(
                    "select oid,synname as name from sys_synonym where synnamespace IN (select oid from sys_namespace where nspname='%s') ");
            colName = "synname";
            break;
        case pack:
            sql.append(
                    "select oid, pkgname as name from sys_package where pkgnamespace in (select oid from sys_namespace where nspname='%s')");
            colName = "pkgname";
            break;
        case packbody:
            sql.append(
                    "select oid, pkgname as name from sys_package where pkgnamespace in (select oid from sys_namespace where nspname='%s') and pkgbodysrc is not null");
            colName = "pkgname";
            break;
        // A kind without a case leaves sql empty, and the method then returns null without
        // querying.
        default:
            break;
        }
        if (sql.length() == 0) {
            return null;
        } else {
            // Quotes in the name are doubled, so O'Brien becomes 'O''Brien'. A null objName
            // becomes the literal 'null'. After that, String.format puts the escaped schema into
            // the single %s.
            sql.append(" and ").append(colName).append("=")
                    .append("'" + (objName == null ? null : objName.replaceAll("'", "''")) + "'");
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
                    String.format(sql.toString(), schema.replaceAll("'", "''")));
            // The oid of the first row is returned; no matching row gives null.
            if (map.size() > 0) {
                return map.get("oid");
            } else {
                return null;
            }
        }
    }
}
