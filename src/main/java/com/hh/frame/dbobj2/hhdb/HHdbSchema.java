/*
 * Reads one schema's properties and child objects from the system catalogs named by the prefix,
 * and rebuilds a DDL script for the schema. The schema name, the connection and the versionBean
 * come from the AbsObj base. getCreateSql depends on getProp's map keys "owner" and "comment".
 * getChildList picks one catalog query per child kind, and the table and function queries vary
 * with server version. Every query fills its %s placeholders with the schema name as a quoted
 * literal, and rows come back as string maps keyed by column alias.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsObj;
import com.hh.frame.dbobj2.version.VersionBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HHdbSchema extends AbsObj {

    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbSchema(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema);
        this.prefix = prefix;
    }

    /**
     * The LEFT JOIN keeps a schema that has no description, and its comment value is then null.
     * The schema literal is quoted by dealSingleQuote, using the database type detected from the
     * connection.
     */
    public Map<String,String> getProp() throws SQLException{
        String sql = "select nsp.oid oid,nsp.nspname as schema_name," + prefix + "_get_userbyid(nspowner) as owner, des.description  as comment from " + prefix + "_namespace nsp LEFT JOIN " + prefix + "_description des ON des.objoid = nsp.oid  where  nsp.nspname=%s";
        return SqlQueryUtil.selectOneStrMap(true,conn, String.format(sql, SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn),schema)));
    }
    /**
     * The script starts with DROP SCHEMA, so running it replaces the existing schema. The owner
     * name from getProp is appended exactly as returned, with no quoting. A COMMENT statement is
     * written only when the comment is non-blank, so a null or whitespace-only comment adds
     * nothing.
     */
    public String getCreateSql() throws SQLException {
        Map<String,String> valueMap = getProp();
        StringBuilder sb = new StringBuilder();
        // The schema is an identifier, so it is double-quote handled for hhdb once here and reused
        // in every statement below.
        String tempSchema = SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb,schema);
        sb.append("DROP SCHEMA ").append(tempSchema).append(";\n");
        sb.append("CREATE SCHEMA ").append(tempSchema).append("\tAUTHORIZATION ").append(valueMap.get("owner")).append(";\n");
        sb.append("GRANT ALL ON SCHEMA ").append(tempSchema).append(" TO ").append(valueMap.get("owner")).append(";\n");
        // Grants go first to the owner and then to public, whatever grants the schema actually
        // has.
        sb.append("GRANT ALL ON SCHEMA ").append(tempSchema).append(" TO public;").append("\n");

        String comment = valueMap.get("comment");
        if (StringUtils.isNotBlank(comment)) {
            // The comment is text, not a name: only its single quotes are doubled.
            String realComment = comment.replace("'", "''");
            sb.append("COMMENT ON SCHEMA ").append(tempSchema);
            sb.append(" IS '").append(realComment).append("';").append("\n");
        }
        return sb.toString();
    }

    /**
     * Uses the inherited versionBean field. The table and function cases call methods on it, so it
     * must be set before those kinds are requested.
     */
    public List<Map<String,String>> getChildList(HHdbSessionEnum childType) throws SQLException {
        return getChildList(childType,versionBean);
    }

    public List<Map<String,String>> getChildList(HHdbSessionEnum childType,VersionBean versionBean) throws SQLException {
        String sql;
        // The schema is quoted once here and the same literal fills every placeholder.
        String newSchema = SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), schema);
        // The type query has two %s placeholders, one in each UNION branch, so it gets two copies
        // of the name; every other query has one. Fewer arguments than placeholders would make
        // String.format throw.
        String[] param = childType == HHdbSessionEnum.type ? new String[]{newSchema,newSchema} : new String[]{newSchema};
        switch (childType) {
            // Composite types, those with typtype 'c' and a class row with relkind 'c', report the
            // class oid as oid. Base, domain, enum and range types with typelem 0 report the type
            // oid instead. The rows are sorted by name.
            case type:
                sql = "SELECT k.name as type_name, k.type_kind as type, k.id as oid\n" +
                        "FROM (SELECT t.typname AS name, t.typtype AS type_kind, c.oid AS id\n" +
                        "      FROM " + prefix + "_type t,\n" +
                        "           " + prefix + "_class c,\n" +
                        "           " + prefix + "_namespace n\n" +
                        "      WHERE t.typnamespace = n.oid\n" +
                        "        AND n.nspname = %s\n" +
                        "        AND t.typrelid = c.oid\n" +
                        "        AND t.typtype = 'c'\n" +
                        "        AND c.relkind = 'c'\n" +
                        "      UNION\n" +
                        "      SELECT d.typname, d.typtype, d.oid\n" +
                        "      FROM "+ prefix +"_type d,\n" +
                        "           "+ prefix +"_namespace n\n" +
                        "      WHERE d.typnamespace = n.oid\n" +
                        "        AND n.nspname = %s\n" +
                        "        AND d.typtype IN ('b', 'd', 'e', 'r')\n" +
                        "        AND d.typelem = 0\n" +
                        "      ORDER BY name) as k";
                break;
            // Only object-level descriptions are joined (objsubid 0), so column comments never add
            // rows. table_type is always the constant 'R'.
            case view:
                sql = "SELECT c.relname                   AS view_name,\n" +
                        "       'R'                         AS table_type,\n" +
                        "       d.description               AS comment,\n" +
                        "       c.oid                       AS oid,\n" +
                        prefix+"_get_userbyid(c.relowner) AS owner\n" +
                        "FROM "+ prefix +"_class c\n" +
                        "         LEFT JOIN "+ prefix +"_description d ON c.oid = d.objoid AND d.objsubid = 0,\n" +
                        "     "+ prefix +"_namespace nsp\n" +
                        "WHERE nsp.nspname = %s\n" +
                        "  and c.relnamespace = nsp.oid\n" +
                        "  AND c.relkind = 'v'::char\n" +
                        "ORDER BY view_name";
                break;
            // This is the same shape as the view query, but it selects relkind 'm' and names the
            // column mview_name.
            case mview:
                sql = "SELECT c.relname                   AS mview_name,\n" +
                        "       'R'                         AS table_type,\n" +
                        "       d.description               AS comment,\n" +
                        "       c.oid                       AS oid,\n" +
                        "       "+ prefix +"_get_userbyid(c.relowner) AS owner\n" +
                        "FROM "+ prefix +"_class c\n" +
                        "         LEFT JOIN "+ prefix +"_description d ON c.oid = d.objoid AND d.objsubid = 0,\n" +
                        "     "+ prefix +"_namespace nsp\n" +
                        "WHERE nsp.nspname=%s\n" +
                        "  and c.relnamespace = nsp.oid\n" +
                        "  AND c.relkind = 'm'::char\n" +
                        "ORDER BY mview_name";
                break;
            case table:
                // With a major version above 10, rows carry partstrat and leave out tables where
                // relispartition is true. Otherwise, for example at version 10, partition children
                // are listed too and no row has a partstrat key. Both branches return plain and
                // partitioned parents (relkind 'r' or 'p').
                if (versionBean.getBigVer() > 10){
                    sql =  "SELECT c.relname                   AS table_name,\n" +
                            "       'R'                         AS type,\n" +
                            "       d.description               AS comment,\n" +
                            "       c.oid                       AS oid,\n" +
                            prefix+"_get_userbyid(c.relowner) AS owner,\n" +
                            "       c.relkind AS partition_type,\n" +
                            "       p.partstrat\n" +
                            "FROM "+ prefix +"_class c\n" +
                            "         LEFT JOIN "+ prefix +"_description d ON c.oid = d.objoid AND d.objsubid = 0\n" +
                            "         left join "+ prefix +"_partitioned_table p on c.oid = p.partrelid,\n" +
                            prefix+"_namespace nsp\n" +
                            "WHERE nsp.nspname = %s\n" +
                            "  and c.relnamespace = nsp.oid\n" +
                            "  AND c.relkind in ('r', 'p')\n" +
                            "  AND NOT c.relispartition\n" +
                            "ORDER BY c.relname";
                }else {
                    sql =  "SELECT c.relname                   AS table_name,\n" +
                            "       'R'                         AS type,\n" +
                            "       d.description               AS comment,\n" +
                            "       c.oid                       AS oid,\n" +
                            "       "+ prefix +"_get_userbyid(c.relowner) AS owner,\n" +
                            "       c.relkind                   AS partition_type\n" +
                            "FROM "+ prefix +"_class c\n" +
                            "         LEFT JOIN "+ prefix +"_description d ON c.oid = d.objoid AND d.objsubid = 0,\n" +
                            "     "+ prefix +"_namespace nsp\n" +
                            "WHERE nsp.nspname = %s\n" +
                            "  and c.relnamespace = nsp.oid\n" +
                            "  AND c.relkind in ('r', 'p')\n" +
                            "ORDER BY c.relname";
                }
                break;
            // This lists sequences (relkind 'S') with their owner and object-level comment.
            case sequence:
                sql = "SELECT c.relname                   AS sequence_name,\n" +
                        "       'R'                         AS table_type,\n" +
                        "       d.description               AS comment,\n" +
                        "       c.oid                       AS oid,\n" +
                        "       "+ prefix +"_get_userbyid(c.relowner) AS owner\n" +
                        "FROM "+ prefix +"_class c\n" +
                        "         LEFT JOIN "+ prefix +"_description d ON c.oid = d.objoid AND d.objsubid = 0,\n" +
                        "     "+ prefix +"_namespace nsp\n" +
                        "WHERE nsp.nspname = %s\n" +
                        "  and c.relnamespace = nsp.oid\n" +
                        "  AND c.relkind = 'S'::char\n" +
                        "ORDER BY sequence_name";
                break;
            // The SELECT list is built in pieces so that the prokind column can be added only on
            // some versions.
            case function:
                sql = "SELECT p.oid                                                          as oid,\n" +
                        "       p.proname                                                      as function_name,\n"+
                        "       COALESCE("+prefix+"_catalog."+prefix+"_get_function_identity_arguments(p.oid)) as arguments,\n"+
                        "       lanname,\n"+
                        "       "+prefix+"_get_userbyid(proowner)                                      as funcowner,\n"+
                        "       description,\n"+
                        "       typname\n";
                        // The prokind column is included when the major version is above 11, for
                        // example 12, or when the version text contains "9.4.5". At exactly 11 it
                        // is not included.
                        if (versionBean.getBigVer() > 11 || versionBean.getVersionText().contains("9.4.5")) {
                            sql+=" ,p.prokind\n";
                        }
                        // Return type and language are inner joins, so a function whose rettype or
                        // language row is missing drops out. The description join is restricted to
                        // descriptions of procs, and a function without one still appears with a
                        // null description. Overloads produce one row each, told apart by
                        // arguments.
                        sql+="FROM "+ prefix +"_proc p\n" +
                        "         JOIN\n" +
                        "     "+prefix+"_type typ ON typ.oid = prorettype\n" +
                        "         JOIN\n" +
                        "     "+prefix+"_language lng ON lng.oid = prolang\n" +
                        "         LEFT OUTER JOIN\n" +
                        "     "+prefix+"_description des ON (des.objoid = p.oid AND des.classoid = '"+prefix+"_proc'::regclass)\n" +
                        "WHERE p.pronamespace IN (select oid from "+prefix+"_namespace where nspname = %s)\n" +
                        "ORDER BY function_name";
                break;
            // trigger and procedure have no query here, so they return a new empty list.
            default:
                return new ArrayList<>();
        }
        // The cast passes the array itself as the varargs list, so each element fills one %s in
        // order.
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,(Object[]) param));
    }
}
