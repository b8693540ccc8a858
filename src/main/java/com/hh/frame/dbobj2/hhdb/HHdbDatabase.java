/*
 * Reads catalog metadata for one database and lists the schemas, extensions and databases of a
 * PostgreSQL-style server whose catalog names begin with a configurable prefix. Each query is
 * built by string concatenation, with the prefix placed in front of names such as _database,
 * _namespace and _extension, so the same code serves either prefix family. getCreateSql builds on
 * getProp to produce a CREATE DATABASE script. The listing methods stand alone and return rows as
 * string maps keyed by the column aliases. getAllExtension also merges a bundled JSON list of
 * extensions with the installed ones.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsObj;
import com.hh.frame.json.Json;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class HHdbDatabase extends AbsObj
{
    /**
     * Name of the database this object describes; super is given an empty name, so the queries use
     * this field.
     */
    private final String objName;
    
    /**
     * Its string form is joined in front of catalog names, so the queries read <prefix>_database,
     * <prefix>_namespace and so on.
     */
    private final HHdbPgsqlPrefixEnum prefix;
    
    public HHdbDatabase(Connection conn, String objName, HHdbPgsqlPrefixEnum prefix)
    {
        super(conn, "");
        this.objName = objName;
        this.prefix = prefix;
    }
    
    public Map<String, String> getProp()
        throws SQLException
    {
        // The %s slot has no quotes of its own, so the quoted value from dealSingleQuote goes in
        // as it stands. Left joins keep the database row when it has no tablespace or shared
        // description, and those keys are then null. Map keys are the aliases, such as table_space
        // and comment.
        String sql = "select dat.oid oid,dat.datname as database_name," + prefix
            + "_get_userbyid(dat.datdba) as owner," + prefix
            + "_encoding_to_char(dat.encoding) as encoding,dat.datcollate as character_sort,dat.datctype as character_classify,dat.datconnlimit as connection_limit,t.spcname as table_space, descr.description as comment  FROM "
            + prefix + "_database dat " + "left join " + prefix + "_tablespace t on dat.dattablespace=t.oid "
            + "LEFT JOIN " + prefix + "_shdescription descr on dat.oid=descr.objoid " + "where dat.datname=%s";
        
        return SqlQueryUtil.selectOneStrMap(true,
            conn,
            String.format(sql, SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), objName)));
    }
    
    public String getCreateSql()
        throws SQLException
    {
        // Every clause is filled from getProp; a null value is appended by StringBuilder as the
        // text null.
        Map<String, String> valueMap = getProp();
        String tableSpace = valueMap.get("table_space");
        String charSort = valueMap.get("character_sort");
        String charClassify = valueMap.get("character_classify");
        String dataConnLimit = valueMap.get("connection_limit");
        String owner = valueMap.get("owner");
        String comment = valueMap.get("comment");
        
        StringBuilder sb = new StringBuilder();
        // The DROP line is written as a SQL comment, so running the script only creates. ENCODING
        // is always written as UTF8, whatever getProp returned.
        sb.append("-- DROP DATABASE \"").append(objName).append("\"\n");
        sb.append("\n");
        sb.append("CREATE DATABASE \"").append(objName).append("\"\n");
        sb.append(" WITH OWNER = ").append(owner).append("\n");
        sb.append(" ENCODING = 'UTF8'\n");
        sb.append(" TABLESPACE = ").append(tableSpace).append("\n");
        sb.append(" LC_COLLATE = '").append(charSort).append("'\n");
        sb.append(" LC_CTYPE = '").append(charClassify).append("'\n");
        sb.append(" CONNECTION LIMIT = ").append(dataConnLimit).append(";\n");
        
        // The comment clause is added only for a non-empty comment; double quotes in the name and
        // single quotes in the text are doubled, so it's becomes it''s.
        if (comment != null && !"".equals(comment))
        {
            sb.append("\n");
            sb.append("COMMENT ON DATABASE \"").append(objName.replaceAll("\"", "\"\"")).append("\"");
            sb.append(" IS '").append(comment.replace("'", "''")).append("'");
        }
        return sb.toString();
    }
    
    /**
     * All schemas
     * 
     * @return All schemas
     */
    public List<Map<String, String>> getAllSchema()
        throws SQLException
    {
        // Owners are read from the roles, as the user view lists only roles that can log in (the
        // public schema's owner cannot). Leaves out information_schema, the catalog and toast
        // schemas, and temp schemas. "\\\\_"
        // in Java is \\_ in the E'' string, which LIKE reads as a literal underscore. So
        // "pg_temp_3" is excluded, but "pgXtempX3" is not.
        String sql = "SELECT nspname as name,\n" + "       oid     as id,\n" + "       usename as owner\n" + "FROM "
            + prefix + "_namespace,\n" + "(SELECT oid AS usesysid, rolname AS usename FROM " + prefix + "_roles) u\n" + "WHERE nspowner = u.usesysid\n"
            + "  AND nspname NOT\n" + "    IN\n" + "      ('information_schema', '" + prefix + "_catalog', '" + prefix
            + "_toast')\n" + "  AND nspname NOT LIKE E'" + prefix + "\\\\_temp\\\\_%'\n" + "  AND nspname NOT LIKE E'"
            + prefix + "\\\\_toast_temp\\\\_%'\n" + "ORDER BY nspname";
        
        // Each row maps name, id and owner.
        return SqlQueryUtil.selectStrMapList(conn, sql);
    }
    
    /**
     * All extensions
     *
     * @return All extensions
     */
    
    public List<Map<String, String>> getAllExtension()
        throws SQLException
    {
        String sql = "select extname as name, extowner, extnamespace, " + "extrelocatable, extversion, extconfig, "
            + "extcondition from " + prefix + "_extension";
        // Only the names of installed extensions are used, to mark the matching entries of the
        // bundled file.
        List<Map<String, String>> dbRes = SqlQueryUtil.selectStrMapList(conn, sql);
        List<String> activeExtensionList = dbRes.stream()
            .map(item -> item.get("name"))
            .collect(Collectors.toList());
        List<Map<String, String>> resList = new ArrayList<>();
        try
        {
            // The list file is read relative to the working directory, hh_ext.json for the hh
            // prefix and pg_ext.json for any other. Each entry gives extension_name, comment and
            // is_install, which is "true" only when an installed extension has that name.
            // Installed extensions missing from the file are not listed.
            String fileName = prefix == HHdbPgsqlPrefixEnum.hh ? "hh_ext.json" : "pg_ext.json";
            String extStr = FileUtils.readFileToString(new File("etc/extension/" + fileName), StandardCharsets.UTF_8);
            JsonArray extJsonObj = Json.parse(extStr).asArray();
            for (JsonValue jsonValue : extJsonObj)
            {
                String name = jsonValue.asObject().getString("name");
                // The map is an anonymous HashMap subclass filled in its instance initializer,
                // which is why it declares its own serialVersionUID.
                resList.add(new HashMap<String, String>(3)
                {
                    
                    private static final long serialVersionUID = 9121910298900190007L;
                    
                    {
                        put("extension_name", name);
                        put("comment", jsonValue.asObject().getString("comment"));
                        put("is_install", String.valueOf(activeExtensionList.contains(name)));
                    }
                });
            }
        }
        catch (IOException e)
        {
            // A missing or unreadable file is printed and an empty list is returned, since the
            // read fails before any entry is built.
            e.printStackTrace();
        }
        return resList;
    }
    
    
    public Map<String, String> getExtensionInfo(String extensionName)
        throws SQLException
    {
        // For the named extension's oid, collects the descriptions of every catalog object
        // recorded as a member of it (deptype 'e') and joins them with ' ;'. status is always
        // empty, and extension_name echoes the argument.
        String sql =
            "SELECT refobjid as extension_id,\n" + "       string_agg(" + prefix + "_catalog." + prefix
                + "_describe_object(classid, objid, 0), ' ;') AS \"extension_content\",\n"
                + "       ''                                                                    status,\n"
                + "       '%s'                                                                    extension_name\n"
                + "FROM " + prefix + "_catalog." + prefix + "_depend\n" + "WHERE refclassid = '" + prefix
                + "_catalog." + prefix + "_extension'::" + prefix + "_catalog.regclass\n"
                + "  AND refobjid in (SELECT e.oid\n" + "                   FROM " + prefix + "_catalog." + prefix
                + "_extension e\n" + "                   WHERE e.extname = '%s'\n"
                + "                   ORDER BY 1)\n" + "  AND deptype = 'e'\ngroup by refobjid;";
        
        // the name is placed inside single-quoted literals
        String escapedName = extensionName == null ? null : extensionName.replace("'", "''");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapedName, escapedName));
    }
    
    public List<Map<String, String>> getAllDatabase()
        throws SQLException
    {
        // Left joins keep a database whose owner role or tablespace has no match, with owner or
        // table_space null.
        String sql = "select db.datname as database_name,\n" + "       ro.rolname as owner,\n" + "       " + prefix
            + "_encoding_to_char(db.encoding) as encoding,\n"
            + "       db.datconnlimit                  as conn_limit,\n"
            + "       ts.spcname                       as table_space\n" + "from " + prefix + "_database db\n"
            + "         left join " + prefix + "_roles ro on db.datdba = ro.oid\n" + "         left join " + prefix
            + "_tablespace ts on db.dattablespace = ts.oid;\n";
        return SqlQueryUtil.selectStrMapList(conn, sql);
    }
}
