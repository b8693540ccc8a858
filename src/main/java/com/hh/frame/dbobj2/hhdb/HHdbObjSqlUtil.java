/*
 * Looks up catalog oids by name for schemas, tables, sequences and other schema objects, using a
 * catalog prefix supplied by the caller. Most lookups build a SQL string with single quotes
 * doubled, run it through SqlQueryUtil.selectOneStrMap and return the oid column, or null when no
 * row comes back. getSequenceOid first resolves the schema oid with getSchemaId, getTableOid
 * delegates to HHdbTable, and trigger lookups in getObjId use a prepared statement with bound
 * names.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class HHdbObjSqlUtil
{
    public static String getSchemaId(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix)
        throws SQLException
    {
        // Uses prefix.name() for the catalog name; a schema such as o'x becomes o''x inside the
        // literal, and schema must not be null.
        String sql = "SELECT oid  FROM " + prefix.name() + "_namespace where nspname='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''")));
        if (map.size() > 0)
        {
            return map.get("oid");
        }
        return null;
    }
    
    public static String getTableOid(Connection conn, String schemaName, String tableName, HHdbPgsqlPrefixEnum prefix)
        throws SQLException
    {
        HHdbTable table = new HHdbTable(conn, schemaName, tableName, prefix);
        // Delegates the lookup entirely to HHdbTable.getOid.
        return table.getOid();
    }
    
    public static String getSequenceOid(Connection conn, String schemaName, String seqName, HHdbPgsqlPrefixEnum prefix)
        throws SQLException
    {
        // The schema is resolved to its oid first, since relnamespace holds the oid, not the name.
        String schemaOid = getSchemaId(conn, schemaName, prefix);
        
        // The relname slot is unquoted and takes the quoted value from dealSingleQuote, while the
        // schema oid is wrapped in quotes here.
        String sql = "select oid from " + prefix + "_class where relname=%s and relnamespace='%s'";
        
        Map<String, String> map =
            SqlQueryUtil.selectOneStrMap(conn, String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, seqName), schemaOid));
        if (map.size() > 0)
        {
            return map.get("oid");
        }
        return null;
    }

    /**
     * Returns the oid of a function, trigger, procedure, materialized view, view, type or
     * sequence. Any other kind, or no match, gives null.
     */
    public static String getObjId(Connection conn, String schema, String objName, Enum<?> hhdbObj, HHdbPgsqlPrefixEnum prefix)
        throws SQLException
    {
        if (hhdbObj == HHdbSessionEnum.trigger) {
            // Internal triggers are excluded, and the schema is matched through the trigger's
            // table; if the name occurs on several tables in that schema, the first row returned
            // is used.
            String trgSql = "select t.oid from " + prefix + "_trigger t join " + prefix + "_class c on c.oid = t.tgrelid join " + prefix
                + "_namespace n on n.oid = c.relnamespace where not t.tgisinternal and n.nspname = ? and t.tgname = ?";
            try (PreparedStatement ps = conn.prepareStatement(trgSql)) {
                ps.setString(1, schema);
                ps.setString(2, objName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
        StringBuffer sql = new StringBuffer();
        
        // both names are placed inside single-quoted literals
        schema = schema == null ? null : schema.replace("'", "''");
        objName = objName == null ? null : objName.replace("'", "''");
        
        if (hhdbObj == HHdbSessionEnum.function || hhdbObj == HHdbSessionEnum.procedure){
            String versionText = (String) SqlQueryUtil.select(conn, "select version();").get(0).get("version");
            // Only functions and procedures read the server version. For text such as "PostgreSQL
            // 12.4 on ...", the part between the first space and the first dot is "12".
            String majorVersion = versionText.substring(versionText.indexOf(" ") + 1, versionText.indexOf("."));

            sql.append("select p.oid,p.proname as name from " + prefix + "_proc p left join " + prefix + "_language lng on lng.oid=p.prolang ");
            // Both kinds exclude routines written in language c.
            sql.append("where lng.lanname not in ('c') and  p.pronamespace IN (select oid from " + prefix + "_namespace where nspname='" + schema + "') and p.proname='"+objName+"' ");
            if (hhdbObj == HHdbSessionEnum.function){
                // Functions that return trigger are left out.
                sql.append("and " + prefix + "_get_function_result(p.oid) not in ('trigger')");
            }else {
                // Procedures need major version 11 or later, or version text containing 9.4.5;
                // major "10" with any other text returns null without running a query.
                if(Integer.parseInt(majorVersion) < 11 && !versionText.contains("9.4.5")){
                    return null;
                }
                sql.append("and p.prokind = 'p'");
            }
        }else if (hhdbObj == HHdbSessionEnum.mview){
            sql.append("select c.oid,c.relname as name from "+prefix+"_class c, "+prefix+"_namespace nsp ");
            sql.append("where nsp.nspname='"+schema+"' AND c.relnamespace = nsp.oid AND c.relkind = 'm' and c.relname='"+objName+"' ");
        }else if (hhdbObj == HHdbSessionEnum.view){
            sql.append("select c.oid,c.relname as name from "+prefix+"_class c, "+prefix+"_namespace nsp ");
            sql.append("where nsp.nspname='"+schema+"' AND c.relnamespace = nsp.oid AND c.relkind = 'v' and c.relname='"+objName+"' ");
        }else if (hhdbObj == HHdbSessionEnum.type){
            // Types cover composite types, whose oid comes from their class row, plus domain,
            // enum, range and pseudo types from the type catalog, combined by UNION.
            sql.append("SELECT c.oid,t.typname as name FROM "+prefix+"_type t, "+prefix+"_class c WHERE t.typnamespace IN (select oid from "+prefix+"_namespace where nspname='"+schema+"') AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' and t.typname='"+objName+"' ");
            sql.append("UNION SELECT d.oid,d.typname as name FROM "+prefix+"_type d  WHERE d.typnamespace IN (select oid from "+prefix+"_namespace where nspname='"+schema+"') AND d.typtype IN ('d', 'e','r','p') and d.typname='"+objName+"'");
        }else if (hhdbObj == HHdbSessionEnum.sequence){
            sql.append("select c.oid,c.relname as name from "+prefix+"_class c, "+prefix+"_namespace nsp ");
            sql.append("where nsp.nspname='"+schema+"' AND c.relnamespace = nsp.oid AND c.relkind = 'S' and c.relname='"+objName+"' ");
        }

        // An object kind not handled above builds no SQL and gives null.
        if (sql.length() == 0) return null;

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map.size() > 0){
            return map.get("oid");
        }
        return null;

    }
    
}
