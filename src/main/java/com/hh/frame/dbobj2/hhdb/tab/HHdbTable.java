/*
 * Reads one table's metadata from system catalogs whose names are built from prefix, for example
 * prefix + "_class", and turns it into property maps, sub-object name sets and DDL text. Many
 * lookups key on the table's oid, which comes from the schema oid plus the table name. The oid
 * field is filled once, when the object is built. getIndexs, getConstraints and getTriggerNameSet
 * instead look the oid up again on each call. getCreateSql gives a bare CREATE TABLE or PARTITION
 * OF statement. getDetailedCreateSql adds constraints, indexes, comments and owner by combining
 * getConstraints, getIndexs, getComment, HHdbColumn's maps and getOwner.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;
import com.hh.frame.dbobj2.version.VersionBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class HHdbTable extends AbsHHTable {
    /**
     * Field initializers run after the superclass constructor, so this catalog query runs during
     * construction. It stays null if the lookup fails or finds no row. getAllIndex, getAllTrigger,
     * getAllRule, getAllConstraint and getAllPartitionTable read this field, so they see the oid
     * as it was at construction.
     */
    private String oid = getOid();//表oid


    public HHdbTable(Connection conn, String schema, String tabName, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName, prefix);
    }

    /**
     * versionBean is assigned only after the delegated constructor has finished, so it is not yet
     * set while the oid field is being filled; getProp reads it.
     */
    public HHdbTable(Connection conn, String schema, String tabName, HHdbPgsqlPrefixEnum prefix, VersionBean versionBean) {
        this(conn, schema, tabName, prefix);
        this.versionBean = versionBean;
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // The LinkedHashMap keeps BYTES before OWNER_NAME; OWNER_NAME is an empty string when the
        // tables view has no row for this table.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", getBytes());
        map.put("OWNER_NAME", getOwner());
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Index names come from getIndexs, which leaves out indexes of primary-key and unique constraints. The
        // constraint kinds map to contype codes c, f, p and u. Any other type returns null rather
        // than an empty set.
        if (subObjType == TabObjEnum.INDEX) {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            List<Map<String, String>> mapList = getIndexs();
            // Each index row's relname becomes one name, and the set drops any repeat.
            for (Map<String, String> map : mapList) {
                String value = map.get("relname");
                result.add(value);
            }
            return result;
        } else if (subObjType == TabObjEnum.COLUMN) {
            //获取所有字段名
            return new LinkedHashSet<>(getColumnNameList());
        } else if (subObjType == TabObjEnum.CK) {
            return getConsNameSet("c");
        } else if (subObjType == TabObjEnum.FK) {
            return getConsNameSet("f");
        } else if (subObjType == TabObjEnum.PK) {
            return getConsNameSet("p");
        } else if (subObjType == TabObjEnum.UK) {
            return getConsNameSet("u");
        } else {
            return null;
        }
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // EnumUtils.getEnumList returns the constants in declaration order and the LinkedHashSet
        // keeps it, so every TabObjEnum type is reported whether or not the table has such
        // objects.
        List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabObjEnums) {
            enums.add(e);
        }
        return enums;
    }

    @Override
    public Boolean exist() throws SQLException {
        // Single quotes are doubled before the names go inside the literals, so a table named
        // O'Brien is matched as 'O''Brien'; the result is true when the tables view has a row.
        String sql = "select tablename from "+prefix+"_tables where schemaname='%s' and tablename='%s'";
        return SqlQueryUtil.existData(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
    }

    @Override
    public String getComment() throws SQLException {
        // The schema oid is resolved first because class rows are matched by namespace oid plus
        // name; if it is not found, or no class row matches, an empty string comes back.
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema,prefix);
        if (schemaOid != null) {
            String sql = "select obj_description(oid,'"+prefix+"_class') as comment from "+prefix+"_class c  where relname='%s'and relnamespace='%s'";
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, tabName.replaceAll("'", "''"), schemaOid));
            if (map != null && map.size() > 0) {
                return map.get("comment");
            }
        }
        return "";
    }

    /**
     * Resolves the schema oid, then the class row with that namespace and name. A SQLException is
     * printed and swallowed, so callers get null both when a query fails and when no row matches.
     */
    public String getOid() {
        try {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema,prefix);
        String sql = "select oid from "+prefix+"_class where relname='%s' and  relnamespace='%s' ";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, tabName.replaceAll("'", "''"), schemaOid));
            if (map != null && map.size() > 0) {
                return map.get("oid");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public LinkedHashSet<String> getColumnNameList() throws SQLException {
        // The information_schema rows are ordered by ordinal_position and the LinkedHashSet keeps
        // that order, so the names follow the table's column order.
        String sql = "select column_name from information_schema.columns where table_schema='%s' and table_name = '%s' order by ordinal_position";
        return new LinkedHashSet<>(SqlQueryUtil.selectOneColumn(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"))));
    }

    @Override
    public String getCreateSql() throws SQLException {
        StringBuffer sb = new StringBuffer();
        String tableOid = getOid();
        // The type code picks the case: 0 is a plain table and 1 a partitioned table; 2 or 3 is a
        // partition of another table, and 2 is also partitioned itself. Any other value leaves
        // only the CREATE TABLE header.
        int type = isTableNormal();
        // Only the table name is written, without the schema, with its quoting handled by
        // dealDoubleQuote.
        sb.append(String.format("CREATE TABLE %s ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, tabName)));
        if(type==0||type==1){
            HHdbColumn col = new HHdbColumn(conn, schema, tabName,prefix);
            LinkedHashMap<String, String> definedMap = col.getDefMap();
            sb.append("( \n");
            int num = 0;
            // Each entry of HHdbColumn's definition map becomes one quoted column line, and num
            // puts a comma before every line but the first. Columns a int and b text give "a"
            // int,\n"b" text.
            for (Map.Entry<String, String> entry : definedMap.entrySet()) {
                if (num > 0) {
                    sb.append(",\n");
                }
                sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
                num++;
            }
            sb.append("\n");
            //判断类型为正常表
            if(type==0){
                sb.append(");");
                //判断类型为分区表
            }else if(type==1){
                // getPartkeydef supplies the partition key text that follows PARTITION BY.
                sb.append(") PARTITION BY " + getPartkeydef(tableOid)+";");
            }
        }else if(type==2||type==3){
            //子分区表
            Map<String, Object> map = getParent(tableOid);
            // The parent's relname from getParent is written without a schema.
            sb.append("PARTITION OF \"" + map.get("relname") + "\" ");
            // 该表的分区描述: relpartbound as written, "FOR VALUES ..." or "DEFAULT".
            try (PreparedStatement ps = conn.prepareStatement("select " + prefix + "_get_expr(relpartbound, oid) from " + prefix + "_class where oid = ?::oid")) {
                // The oid travels as a string and is cast by ?::oid in the statement; when no row
                // comes back nothing is appended.
                ps.setString(1, tableOid);
                try (ResultSet rs = ps.executeQuery()) {
                    sb.append(rs.next() ? rs.getString(1) : "");
                }
            }
            if(type==2){
                // Type 2 partitions are themselves partitioned, so they also need their own key
                // clause.
                sb.append("PARTITION BY " + getPartkeydef(tableOid) + ";");
            }else{
                sb.append(";");
            }
        }
        return sb.toString();

    }

    /**
     * 生成包含约束、索引、注释和属主的完整建表语句
     *
     * @return
     * @throws SQLException
     */
    public String getDetailedCreateSql() throws SQLException {
        String cstDesc = "";
        String indexDesc = "";
        StringBuffer sb = new StringBuffer();
        // The DROP line is emitted as a SQL comment, so running the script drops nothing.
        sb.append("-- DROP TABLE \"" + tabName.replace("\"", "\"\"") + "\";\n");
        sb.append("\n");
        sb.append("CREATE TABLE \"" + schema + "\"" + "." + "\"" + tabName + "\"" + "(\n");
        HHdbColumn column = new HHdbColumn(conn, schema, tabName,prefix);
        LinkedHashMap<String, String> definedMap = column.getDefMap();
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            if (num > 0) {
                sb.append(",\n");
            }
            sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
            num++;
        }
        // This comma parts the last column from the constraints; with no constraint it is the one
        // removed below.
        sb.append(",\n");
        // Each constraint becomes a CONSTRAINT line from its server-side definition. Any
        // description is kept aside in cstDesc, so its COMMENT statement is written only after the
        // table statement.
        for (Map<String, String> cst : getConstraints()) {
            if (cst.get("description") != null) {
                cstDesc += String.format("COMMENT ON CONSTRAINT \"%s\" ON \"%s\".\"%s\" IS '%s';\n", cst.get("name").replace("\"", "\"\""), schema.replaceAll("\"", "\"\""), tabName.replace("\"", "\"\""), cst.get("description").replace("'", "''"));

            }
            sb.append(String.format("  CONSTRAINT %s %s , \n", "\"" + cst.get("name").replace("\"", "\"\"") + "\"", cst.get("condef")));

        }
        // The last comma in the buffer is the one after the final constraint, or after the last
        // column.
        if (sb.indexOf(",") > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        sb.append(");\n");

        sb.append("\n");

        // Indexes of primary-key and unique constraints are excluded by getIndexs; their definitions already come out
        // as constraints above.
        for (Map<String, String> index : getIndexs()) {
            // indexdef is a complete CREATE INDEX statement, so it only needs a semicolon; index
            // comments are again gathered to be written after all indexes.
            sb.append(index.get("indexdef") + ";\n");
            if (index.get("obj_description") != null) {
                indexDesc += String.format("COMMENT ON index \"%s\".\"%s\" IS '%s';\n", schema.replace("\"", "\"\""), index.get("relname").replace("\"", "\"\""), index.get("obj_description").replace("'", "''"));
            }
        }
        String tableComment = getComment();
        // The table comment is written only when it is non-blank, with single quotes doubled.
        if (!StringUtils.isBlank(tableComment)) {
            sb.append(String.format("COMMENT ON TABLE \"%s\".\"%s\"  IS '%s';\n", schema.replace("\"", "\"\""), tabName.replace("\"", "\"\""), tableComment.replace("'", "''")) + "\n");
        }
        //获取所有字段名
        List<String> columnNames = new ArrayList<>(getColumnNameList());
        // Column comments come from HHdbColumn's comment map, looked up by name in column order; a
        // column without a non-blank comment gets no statement.
        LinkedHashMap<String, String> commentMap = column.getCommentMap();
        for (int i = 0; i < columnNames.size(); i++) {
            if (StringUtils.isNotBlank(commentMap.get(columnNames.get(i)))) {
                sb.append(String.format("COMMENT ON COLUMN \"%s\".\"%s\".\"%s\" IS '%s';\n", schema, tabName, columnNames.get(i), commentMap.get(columnNames.get(i)).replace("'", "''")));
            }
        }
        // Constraint comments and then index comments follow the column comments, each block only
        // when something was gathered.
        if (cstDesc != "") {
            sb.append(cstDesc + "\n");
        }
        if (indexDesc != "") {
            sb.append(indexDesc + "\n");
        }
        // The owner text from getOwner is inserted as it is, without quoting.
        sb.append("\n" + String.format("ALTER TABLE \"%s\".\"%s\"  OWNER TO %s;\n\n", schema.replace("\"", "\"\""), tabName.replace("\"", "\"\""), getOwner()));
        return sb.toString();
    }





    public List<Map<String, String>> getIndexs() throws SQLException {
        // Excludes the indexes of primary-key, unique and exclusion constraints. The oid is looked up again on each call rather
        // than taken from the field.
        String sql = "SELECT  ci.relname,ind.tablename,ind.indexdef,obj_description(i.indexrelid,'" + prefix + "_class') FROM " + prefix + "_index i LEFT JOIN " + prefix + "_class ci ON ci.oid = i.indexrelid," + prefix + "_indexes ind WHERE ind.indexname=ci.relname and ind.schemaname = '%s' and ind.tablename = '%s' and i.indrelid ='%s'  AND i.indisprimary = FALSE AND i.indexrelid NOT IN (SELECT conindid FROM " + prefix + "_constraint WHERE contype IN ('p', 'u', 'x')) ;";

        // Rows carry relname, indexdef and the index comment under the obj_description column
        // name; getDetailedCreateSql and getSubObjNames read these keys.
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"), getOid()));
    }

    private List<Map<String, String>> getConstraints() throws SQLException {
        // Rows are matched by table oid only. Each row carries name, condef (the server's
        // pretty-printed definition) and description, the three fields getDetailedCreateSql uses.
        String sql = "SELECT DISTINCT conname as name, contype, condeferrable, condeferred, ci.relname AS indexname,ct.relname AS tablename,ri.rolname AS indexowner,cn.confdeltype, cn.confupdtype,"+prefix+"_get_constraintdef(cn.oid, TRUE) AS condef,cn.oid,cn.oid as id,de.description FROM " + prefix + "_class ct," + prefix + "_constraint cn LEFT OUTER JOIN " + prefix + "_depend d ON (cn.oid = d.refobjid) LEFT OUTER JOIN " + prefix + "_class ci ON (d.objid = ci.oid) LEFT OUTER JOIN " + prefix + "_roles ri ON (ci.relowner = ri.oid) LEFT OUTER JOIN " + prefix + "_description de ON (de.objoid = cn.oid) WHERE cn.conrelid = ct.oid AND ct.oid ='%s'";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,getOid()));
    }

    private String getOwner() throws SQLException {
        // An empty string comes back when no row matches.
        String sql = "select tableowner from "+prefix+"_tables where schemaname='%s' and tablename='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
        if (map != null && map.size() > 0) {
            return map.get("tableowner");
        }
        return "";
    }


    private String getBytes() throws SQLException {
        // The name is built as "schema"."table" inside a SQL literal, so double quotes are doubled
        // for the identifier and single quotes for the literal. Schema public and table a"b give
        // '"public"."a""b"'.
        String sql = "select "+prefix+"_relation_size('%s.%s') as size";
        Map<String, Object> map = SqlQueryUtil.selectOne(conn, String.format(sql, "\"" + schema.replace("\"", "\"\"").replace("'", "''") + "\"", "\"" + tabName.replace("\"", "\"\"").replace("'", "''") + "\""));
        return map.get("size").toString();
    }

    private LinkedHashSet<String> getConsNameSet(String type) throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema,prefix);
        // Constraints are matched by namespace oid, table name and the contype code passed in (c,
        // f, p or u from getSubObjNames). The LinkedHashSet drops duplicate names and keeps the
        // query order.
        String sql = "select cons.conname as ck_name from  "+prefix+"_constraint cons inner join "+prefix+"_class  c on cons.conrelid = c.oid where c.relnamespace='%s' and c.relname = '%s' and  cons.contype='%s' ";
        List<String> conNames = SqlQueryUtil.selectOneColumn(conn, String.format(sql, schemaOid, tabName.replaceAll("'", "''"), type));
        return new LinkedHashSet<>(conNames);
    }


    public Map<String, String> getProp() throws SQLException {

        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn, schema,prefix);

        // The partition condition column is added only when versionBean reports a major version
        // above 9. The left join ties the tables view row to its class row by name inside the
        // resolved schema. The %s slots carry no quotes of their own, so the values from
        // dealSingleQuote must be complete literals.
        String sql = "select c.oid oid,"+prefix+"_size_pretty("+prefix+"_table_size(c.oid)) as size, schemaname as schema_name,tablename as table_name,tableowner as owner,tablespace as table_space, hasrules as exist_rule,obj_description(c.oid,'"+prefix+"_class') as comment"+(versionBean.getBigVer() > 9 ? ","+prefix+"_get_partition_constraintdef(c.oid) as condition" : "") + " from "+prefix+"_tables left join "+prefix+"_class c on tablename = relname and relnamespace = '" + schemaOid + "'  where schemaname=%s and tablename=%s";
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, SqlStrUtil.dealSingleQuote(dbTypeEnum, schema), SqlStrUtil.dealSingleQuote(dbTypeEnum, tabName)));
        Set<String> set = getTriggerNameSet();
        // exist_trigger and exist_index use t and f, the text form PostgreSQL gives booleans, so
        // they match the other flag columns.
        map.put("exist_trigger", set.isEmpty() ? "f" : "t");
        map.put("exist_index", getIndexs().isEmpty() ? "f" : "t");
        return map;
    }

    private Set<String> getTriggerNameSet() throws SQLException {
        // Internal triggers, such as those the server creates for foreign keys, are left out, so
        // only user-defined triggers count.
        String sql = "select tgname from "+prefix+"_trigger where tgrelid='%s' and tgisinternal='false'";
        List<String> triggerList = SqlQueryUtil.selectOneColumn(conn, String.format(sql, getOid()));
        return ListUtil.toSet(triggerList);
    }

	public List<Map<String, String>> getAllColumn() throws SQLException {
		// The oid is looked up afresh through getTableOid instead of being taken from the field,
		// and it is placed in the SQL without quotes.
		String oid = HHdbObjSqlUtil.getTableOid(conn,schema,tabName,prefix);
        // attnum > 0 skips system columns, NOT attisdropped hides dropped ones, and defaults are
        // cut to 128 characters. primary_key tests whether the column number is among the primary
        // key's conkey, and distribution_key is always FALSE.
        String sql = "SELECT a.attname                                       AS column_name,\n" +
                prefix+"_catalog.format_type(a.atttypid, a.atttypmod) AS type,         --数据类型\n" +
                "       a.attnotnull                                    AS is_null_value,         --可空的\n" +
                "       a.attnum                                        AS id,               -- ID\n" +
                "       (SELECT SUBSTRING("+prefix+"_catalog."+prefix+"_get_expr(d.adbin, d.adrelid)\n" +
                "                         FOR 128) AS default_value\n" +
                "        FROM "+prefix+"_catalog."+prefix+"_attrdef d\n" +
                "        WHERE d.adrelid = a.attrelid\n" +
                "          AND d.adnum = a.attnum\n" +
                "          AND a.atthasdef)                             AS default_value,    --默认值\n" +
                "       EXISTS\n" +
                "           (SELECT 1\n" +
                "            FROM (SELECT unnest(conkey) attnum\n" +
                "                  FROM "+prefix+"_constraint\n" +
                "                  WHERE conrelid = a.attrelid\n" +
                "                    AND contype = 'p') c\n" +
                "            WHERE c.attnum = a.attnum)                 AS primary_key,      --主键\n" +
                "       FALSE                                           AS distribution_key, --外键\n" +
                "       d.description                                   AS COMMENT           --注释\n" +
                "FROM "+prefix+"_attribute a\n" +
                "         LEFT OUTER JOIN "+prefix+"_description d\n" +
                "                         ON (a.attrelid = d.objoid AND d.objsubid = a.attnum)"+
                "WHERE a.attrelid = %s --表ID\n" +
                "  AND a.attnum > 0\n" +
                "  AND NOT a.attisdropped\n" +
                "ORDER BY a.attnum;";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,oid));
	}

	public List<Map<String, String>> getAllIndex() throws SQLException {
        // Unlike getIndexs, this lists every index on the table, primary-key and unique ones
        // included, keyed to the oid field captured at construction.
        String sql="SELECT ci.oid                               AS oid,\n" +
						"       ci.relname                           AS index_name,\n" +
						"       ct.relname                           AS table_name,\n" +
						"       am.amname                            as index_function,\n" +
						"       i.indexrelid                        as index_id,\n" +
						"       i.indisunique                        as is_unique,\n" +
						"       i.indisclustered                     as cluster,\n" +
						"       i.indisprimary                       as primary,\n" +
						"       i.indkey,\n" +
						"       i.indclass,\n" +
						"       obj_description(indexrelid)          as definition,\n" +
						"       i.indnatts as index_field,\n" +
						"       "+prefix+"_get_expr(indpred, indrelid, TRUE) AS indconstraint,\n" +
						"       pa.rolname                           AS owner\n" +
						"FROM "+prefix+"_index i\n" +
						"         LEFT JOIN "+prefix+"_class ct ON ct.oid = i.indrelid\n" +
						"         LEFT JOIN "+prefix+"_class ci ON ci.oid = i.indexrelid\n" +
						"         LEFT JOIN "+prefix+"_namespace tns ON tns.oid = ct.relnamespace\n" +
						"         LEFT JOIN "+prefix+"_namespace ins ON ins.oid = ci.relnamespace\n" +
						"         LEFT JOIN "+prefix+"_am am ON ci.relam = am.oid\n" +
						"         LEFT JOIN "+prefix+"_depend dep ON dep.classid = ci.tableoid\n" +
						"    AND dep.objid = ci.oid\n" +
						"    AND dep.refobjsubid = '0'\n" +
						"         LEFT JOIN "+prefix+"_constraint con ON con.tableoid = dep.refclassid\n" +
						"    AND con.oid = dep.refobjid\n" +
						"         LEFT JOIN "+prefix+"_roles pa ON pa.oid = ci.relowner\n" +
						"WHERE ct.oid= '%s'\n" +
						"ORDER BY ct.relname, ins.nspname, ci.relname";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,oid));
	}

	public List<Map<String, String>> getAllTrigger() throws SQLException {
        // ORDER BY 1, 2 sorts by trigger oid, then by name; internal triggers are excluded as in
        // getTriggerNameSet.
        String sql="SELECT t.oid                          AS id,\n" +
                "       t.tgname                       AS trigger_name,       --触发器名称\n" +
                "       c.relname as table_name,                                    --表名称\n" +
                "       "+prefix+"_get_triggerdef(t.oid, TRUE) AS definition, --定义\n" +
                "       obj_description(t.oid, '"+prefix+"_trigger')          --注释\n" +
                "FROM "+prefix+"_trigger t,\n" +
                "     "+prefix+"_class c\n" +
                "WHERE t.tgrelid = c.oid\n" +
                "  AND t.tgisinternal = FALSE\n" +
                "  AND c.oid = '%s'\n" +
                "ORDER BY 1, 2";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,oid));
	}

	public List<Map<String, String>> getAllRule() throws SQLException {
        // The _RETURN rule is skipped because it is the rule the server keeps for views, not one a
        // user wrote.
        String sql="SELECT r.oid                       AS id,\n" +
                "       r.rulename                  AS rule_name,   --规则名称\n" +
                "       c.relname                   AS table_name,       --表名称\n" +
                "       r.ev_type                   AS type,       --类型\n" +
                "       r.ev_enabled                AS enabled,    --启用\n" +
                "       r.is_instead                AS instead,    --代替\n" +
                "       "+prefix+"_get_ruledef(r.oid, TRUE) AS definition, --定义\n" +
                "       obj_description(r.oid, '"+prefix+"_rewrite')       --注释\n" +
                "FROM "+prefix+"_rewrite r,\n" +
                "     "+prefix+"_class c\n" +
                "WHERE r.ev_class = c.oid\n" +
                "  AND r.rulename <> '_RETURN'\n" +
                "  AND c.oid = '%s'\n" +
                "ORDER BY 1, 2";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,oid));
	}

	public List<Map<String, String>> getAllConstraint() throws SQLException {
        // Uses the same joins as getConstraints but selects no index or owner columns, keyed to
        // the oid field; constraint_definition holds the printable definition.
        String sql="SELECT DISTINCT conname                            as constraint_name, --约束名称\n" +
                "                contype,                                    --类型\n" +
                "                condeferrable as condefer_able,                              --可延期的\n" +
                "                condeferred,                                --递延\n" +
                "                ct.relname                         AS tablename,\n" +
                "                cn.confdeltype,\n" +
                "                cn.confupdtype,\n" +
                "                "+prefix+"_get_constraintdef(cn.oid, TRUE) AS constraint_definition,\n" +
                "                cn.oid,\n" +
                "                cn.oid                             as id,\n" +
                "                de.description\n" +
                "FROM "+prefix+"_class ct,\n" +
                "     "+prefix+"_constraint cn\n" +
                "         LEFT OUTER JOIN "+prefix+"_depend d ON (cn.oid = d.refobjid)\n" +
                "         LEFT OUTER JOIN "+prefix+"_class ci ON (d.objid = ci.oid)\n" +
                "         LEFT OUTER JOIN "+prefix+"_roles ri ON (ci.relowner = ri.oid)\n" +
                "         LEFT OUTER JOIN "+prefix+"_description de ON (de.objoid = cn.oid)\n" +
                "WHERE cn.conrelid = ct.oid\n" +
                "  AND ct.oid = '%s'";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,oid));
	}

	public List<Map<String, String>> getAllPartitionTable() throws SQLException {
        // The tables directly under this one, each with its partition bound as written (null for
        // a plain inheritance child).
        String sql = "SELECT c.oid AS oid, c.relname AS table_name, " + prefix + "_get_expr(c.relpartbound, c.oid) AS condition FROM "
                + prefix + "_inherits i JOIN " + prefix + "_class c ON c.oid = i.inhrelid WHERE i.inhparent = ?::oid ORDER BY c.relname";
        // Rows are copied into fresh LinkedHashMaps so their keys keep the order oid, table_name,
        // condition.
        List<Map<String, String>> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The oid field is bound as a string and cast by ?::oid; a null field binds null, and
            // then no row matches.
            ps.setString(1, oid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("oid", rs.getString("oid"));
                    map.put("table_name", rs.getString("table_name"));
                    map.put("condition", rs.getString("condition"));
                    list.add(map);
                }
            }
        }
        return list;
	}

}
