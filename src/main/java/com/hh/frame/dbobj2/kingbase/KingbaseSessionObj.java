/*
 * Answers, for one named object in a Kingbase schema, whether it exists and which DDL recreates
 * it. Both public methods map objType onto a KingbaseSessionEnum constant and switch on it: tables
 * go to KingbaseTable, views and materialized views are matched by schema and name, and the other
 * kinds are matched by the catalog oid held in funId. funId is either passed in or resolved once
 * by the second constructor, and every oid-based query reuses it.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KingbaseSessionObj extends AbsSessionObj {

    /**
     * Catalog oid of the object as a string, spliced into or bound to the oid-based queries; stays
     * null when the lookup in the second constructor throws.
     */
    protected String funId;

    /**
     * For callers that already hold the oid; no query runs here.
     */
    public KingbaseSessionObj(Connection conn, String schema, String objName, String funId, Enum<?> objType) {
        super(conn, schema, objType, objName);
        this.funId = funId;
    }

    public KingbaseSessionObj(Connection conn, String schema, String objName, Enum<?> objType) {

        super(conn, schema, objType, objName);
        try {
            // Resolves the oid once so later oid-based queries need no lookup; a SQLException is
            // only printed, so construction still succeeds with funId null.
            this.funId = KingbaseObjSqlUtil.getObjId(conn, schema, objName, objType);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }


    @Override
    public Boolean exist() throws SQLException {
        StringBuffer sql = new StringBuffer();

        KingbaseSessionEnum type;

        // Accepts any enum whose constant name matches one here; valueOf throws
        // IllegalArgumentException for any other name, for example a constant named index.
        if (this.objType instanceof KingbaseSessionEnum) {
            type = (KingbaseSessionEnum) this.objType;
        } else {
            type = KingbaseSessionEnum.valueOf(this.objType.name());
        }

        switch (type) {
            case table:
                return new KingbaseTable(conn, schema, objName).exist();
            case view:
                // Views and materialized views need no oid: schema and name are bound as
                // parameters, in that order.
                return hasRow("select viewname from sys_views where schemaname = ? and viewname = ?", schema, objName);
            case mview:
                return hasRow("select matviewname from sys_matviews where schemaname = ? and matviewname = ?", schema, objName);
            case function:
            case procedure:
                // Function and procedure share sys_proc; the query is only built here and run
                // after the switch, behind the null check on funId.
                sql.append("select p.proname from sys_proc p where p.oid='" + funId + "'");
                break;
            case trigger:
                sql.append("select tgname from sys_trigger where oid='" + funId + "'");
                break;
            case type:
                sql.append("SELECT d.oid as oid FROM sys_type d  WHERE d.oid ='" + funId + "'");
                break;
            case sequence:
                sql.append("select relname from sys_class where oid = '" + funId + "'");
                break;
            case synonym:
                // The ?::oid cast turns the bound string into an oid so it can be compared with
                // the oid column.
                return hasRow("select synname from sys_synonym where oid = ?::oid", funId);
            case pack:
            case packbody:
                // Both kinds test the same sys_package row, so packbody counts as present whenever
                // the package row exists.
                return hasRow("select pkgname from sys_package where oid = ?::oid", funId);
            default:
                return false;
        }

        // Only the id lookups reach here; a name the lookup did not find does not exist.
        if (funId == null) {
            return false;
        }
        // Any returned row means the object exists; the column value itself is never inspected.
        List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
        if (objNameList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether the query, given params bound in order, yields a row.
     */
    private boolean hasRow(String sql, String... params) throws SQLException {
        // Binds params 1-based in the order given; try-with-resources closes the statement and the
        // result set even when the query throws.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Stops at the first row; no row gives false.
                return rs.next();
            }
        }
    }

    /**
     * Resolves the kind the same way as exist(); the default branch returns null.
     */
    @Override
    public String getCreateSql() throws SQLException {
        KingbaseSessionEnum type;
        if (this.objType instanceof KingbaseSessionEnum) {
            type = (KingbaseSessionEnum) this.objType;
        } else {
            type = KingbaseSessionEnum.valueOf(this.objType.name());
        }
        switch (type) {
            case table:
                return new KingbaseTable(conn, schema, objName).getCreateSql();
            case view:
                return getCreateViewSql();
            case mview:
                return getCreateMviewSql();
            case function:
            case procedure:

                return getCreateFunSql(type);
            case trigger:
                return getCreateTriSql();
            case type:
                return getTypeCreateSql();
            case sequence:
                return getCreateSequenceSql();
            case synonym:
                return getSynCreateSql();

            case pack:
            case packbody:
                return getCreatePackSql(type);
            default:
                return null;
        }
    }

    private String getCreateViewSql() throws SQLException {

        // Single quotes are doubled before formatting, so a name such as O'Brien becomes O''Brien
        // inside the literal.
        String sql = "select definition from sys_views where schemaname='%s' and  viewname='%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));
        String definition = map.get("definition");

        // Only the view name is double-quoted, with any embedded double quote doubled; the schema
        // does not appear in the generated statement.
        return String.format("CREATE OR REPLACE VIEW \"%s\" AS %s", objName.replaceAll("\"", "\"\""), definition);
    }


    private String getCreateMviewSql() throws SQLException {

        // Same lookup as for a view, but against sys_matviews.
        String sql = "select definition from sys_matviews where schemaname = '%s' and matviewname = '%s'";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));

        String definition = map.get("definition");

        return String.format("CREATE MATERIALIZED VIEW \"%s\" AS %s", objName.replaceAll("\"", "\"\""), definition);
    }

    private String getCreateFunSql(Enum<?> type) throws SQLException {

        // The catalog functions render the argument list and return type as text; the language
        // name comes through a left join on prolang.
        String sql = "select p.proname,sys_get_userbyid(p.proowner) proowner, sys_get_function_arguments(p.oid) arguments," +
                "p.prosrc,lng.lanname,sys_get_function_result(p.oid) result from sys_proc  p " +
                "left join sys_language lng on lng.oid=p.prolang where p.oid='%s' ";

        Map<String, String> prop = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));
        StringBuffer sb = new StringBuffer();
        // For a procedure named p with arguments "a integer" this yields CREATE OR REPLACE
        // PROCEDURE "p"(a integer).
        sb.append(String.format("CREATE OR REPLACE %s %s", type == KingbaseSessionEnum.procedure ? "PROCEDURE" : "FUNCTION", "\"" + prop.get("proname") + "\"(" + prop.get("arguments") + ")"));

        if (type != KingbaseSessionEnum.procedure) {
            sb.append(" RETURNS " + prop.get("result"));
        }
        // A procedure body follows AS directly; a function body is wrapped in $BODY$ quoting and
        // then closed with its LANGUAGE and VOLATILE.
        sb.append(type == KingbaseSessionEnum.procedure ? " AS " : " AS $BODY$\n");
        sb.append(prop.get("prosrc"));
        if (type == KingbaseSessionEnum.function) {
            sb.append("\n$BODY$ LANGUAGE " + prop.get("lanname") + " VOLATILE");
        }
        sb.append(";");

        return sb.toString();
    }

    private String getCreateTriSql() throws SQLException {
        // The full trigger definition is read by trigger oid.
        String sql = "SELECT tridef FROM sys_triggers WHERE trioid = '%s'";

        Map<String, String> triggerInfo = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));
        // Removes the schema prefix, quoted or not: with schema app, both "app".orders and
        // app.orders become orders.
        return triggerInfo.get("tridef").replaceAll("[\"]?" + schema + "[\"]?\\.", "");
    }

    private String getSynCreateSql() throws SQLException {

        // The oid is placed unquoted, so it is compared as a number.
        String sql = "select synname,refobjnspname,refobjname,refobjnspname from sys_synonym where oid = %s";

        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));

        // The schema public yields a PUBLIC SYNONYM, any other schema a plain one; the target is
        // always written as "schema"."name".
        if ("public".equalsIgnoreCase(schema)) {
            return String.format("CREATE OR REPLACE PUBLIC SYNONYM \"%s\" FOR \"%s\".\"%s\"", map.get("synname"), map.get("refobjnspname"), map.get("refobjname"));
        } else {
            return String.format("CREATE OR REPLACE SYNONYM \"%s\" FOR \"%s\".\"%s\"", map.get("synname"), map.get("refobjnspname"), map.get("refobjname"));
        }
    }

    /**
     * 获取序列创建语句
     *
     * @return
     * @throws SQLException
     */
    private String getCreateSequenceSql() throws SQLException {

        // Reads the sequence settings by selecting from the sequence relation itself; both
        // identifiers are double-quoted and any embedded double quotes doubled.
        String sql = "select sequence_name,start_value,increment_by,max_value,min_value,last_value,cache_value,is_cycled from  \"%s\".\"%s\" ";

        Map<String, String> prop = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("\"", "\"\""), objName.replaceAll("\"", "\"\"")));

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("CREATE SEQUENCE \"%s\"\n", objName.replaceAll("'", "''")));
        // Values are parsed as numbers before printing: increment and cache through Integer, the
        // bounds and start through Long, so a missing value or an increment beyond int range
        // throws NumberFormatException.
        sb.append(String.format(" INCREMENT %s\n", Integer.parseInt(prop.get("increment_by"))));
        sb.append(String.format(" MINVALUE %s\n", Long.parseLong(prop.get("min_value"))));
        sb.append(String.format(" MAXVALUE %s\n", Long.parseLong(prop.get("max_value"))));
        // START takes last_value, not start_value, so the recreated sequence resumes from the
        // current position.
        sb.append(String.format(" START %s\n", Long.parseLong(prop.get("last_value"))));
        sb.append(String.format(" CACHE %s;\n", Integer.parseInt(prop.get("cache_value"))));

        // Counts the extra statements appended after CREATE SEQUENCE; each gets a header such as
        // ----------seq1__0----------, numbered on across both sections below.
        int i = 0;
        // A sys_depend row with refobjsubid greater than 0 ties the sequence to a table column
        // (OWNED BY); refobjid is the table and refobjsubid the column number.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, "select refobjid,refobjsubid from sys_depend where objid='" + funId + "' and refobjsubid>0 ");
        String refobjid = map.get("refobjid");
        String refobjsubid = map.get("refobjsubid");

        if (refobjid != null && refobjsubid != null) {

            // The owning column is found by matching the table name in information_schema.columns
            // and the column number against ordinal_position.
            sql = "select b.column_name,b.table_name from sys_class a join information_schema.columns b on(a.relname=b.table_name) where a.oid='%s' and b.ordinal_position='%s' ";

            Map<String, String> ownedBy = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, refobjid, refobjsubid));

            if (!ownedBy.isEmpty()) {
                // Statements after the first are separated by a line holding only a slash.
                sb.append("\n/\n");
                sb.append(String.format("----------%s----------\n", objName.replaceAll("'", "''") + "__" + i++));
                sb.append("ALTER SEQUENCE \"" + objName.replaceAll("'", "''") + "\" OWNED  BY \"" + ownedBy.get("table_name") + "\".\"" + ownedBy.get("column_name") + "\" ;");
            }
        }

        // The schema oid limits the default-value search below to tables in this schema.
        String schemOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);

        // Finds columns of ordinary or partitioned tables ('r','p') whose default expression
        // contains the sequence call; for sequence seq1 the text searched for is
        // NEXTVAL('seq1'::REGCLASS).
        sql = "select  c.relname,a.attname,a.attnum from sys_class c left join sys_attribute  a  on a.attrelid = c.oid left join sys_attrdef f on f.adrelid = c.oid and f.adnum = a.attnum where  c.relnamespace = '"
                + schemOid + "' and a.attnum>0 and c.relkind in ('r','p') and position('NEXTVAL(''" + objName.replaceAll("'", "''") + "''::REGCLASS)' in sys_get_expr(f.adbin,f.adrelid)) >0";

        List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, sql);

        if (!list.isEmpty()) {
            // Each matching column gets an ALTER TABLE ... SET DEFAULT NEXTVAL statement with its
            // own numbered header.
            for (Map<String, String> column : list) {
                sb.append("\n/\n");
                sb.append(String.format("----------%s----------\n", objName.replaceAll("'", "''") + "__" + i++));
                sb.append("ALTER TABLE \"" + column.get("relname") + "\"  ALTER COLUMN \"" + column.get("attname") + "\" SET DEFAULT NEXTVAL('"
                        + objName.replaceAll("'", "''") + "');");
            }
        }

        return sb.toString();
    }

            /**
             * One query returns both the spec and the body source; type picks which one is
             * emitted.
             */
            private String getCreatePackSql(Enum<?> type) throws SQLException {

                String sql = "SELECT oid,pkgname,pkgspecsrc,pkgbodysrc FROM sys_package WHERE oid = '%s'";

                Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));

                if (type == KingbaseSessionEnum.pack) {

                    return String.format("CREATE OR REPLACE PACKAGE \"%s\" AS %s;", map.get("pkgname"), map.get("pkgspecsrc"));
                } else {
                    return String.format("CREATE OR REPLACE PACKAGE BODY \"%s\" AS %s;", map.get("pkgname"), map.get("pkgbodysrc"));
                }
            }


            private String getTypeCreateSql() throws SQLException {
                String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);
                // The first half finds composite types backed by a composite class and returns the
                // class oid; the second finds any other non-base, non-composite type and returns
                // the type oid; both filter by schema oid and name.
                String sql = "SELECT t.typname as typname, t.typtype as typtype, c.oid as oid FROM sys_type t, sys_class c" +
                        " WHERE t.typnamespace = '%s' AND t.typname='%s'" +
                        " AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c'" +
                        " UNION" +
                        " SELECT d.typname as typname, d.typtype as typtype, d.oid as oid FROM sys_type d " +
                        " WHERE d.typnamespace = '%s' AND d.typname='%s' AND d.typtype not in ('b', 'c') ORDER BY typname";
                // Overwrites the objName field, so later calls on this object see the
                // quote-doubled form: O'x becomes O''x, and a second call makes O''''x.
                objName = objName.replaceAll("'", "''");

                Map<String, String> typeMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid, objName, schemaOid, objName));
                // if typtype is "c" means "complex"
                String typeKind = typeMap.get("typtype");
                String name = typeMap.get("typname");
                // Holds the class oid for a composite and the type oid otherwise, which is what
                // each branch's query below expects.
                String typeoid = typeMap.get("oid");

                String result = "";
                if (StringUtils.equalsIgnoreCase(typeKind, "c")) { // type kind is "complex"
                    // Attributes come in attnum order; system columns (attnum <= 0) and dropped
                    // columns are left out.
                    String str = "SELECT a.attname, sys_catalog.format_type(a.atttypid, a.atttypmod) as datatype "
                                    + "FROM sys_type t, sys_class c, sys_attribute a "
                                    + "WHERE t.typrelid = c.oid AND c.reltype=t.oid AND c.oid = a.attrelid AND t.typtype = 'c' AND c.relkind = 'c' AND c.oid = '%s'"
                                    + " AND a.attnum > 0 AND NOT a.attisdropped "
                                    + "ORDER BY a.attnum";
                    String atts = "";
                    for (Map<String, Object> map : SqlQueryUtil.select(conn, String.format(str, typeoid))) {
                        atts += ("\t" + (String) map.get("attname") + "\t" + (String) map.get("datatype") + ",\n");
                    }
                    if (!atts.equals("")) {
                        // Cuts the final ",\n": "\ta\tint,\n\tb\ttext,\n" becomes
                        // "\ta\tint,\n\tb\ttext"; with no attributes the result stays empty.
                        atts = atts.substring(0, atts.length() - 2);
                        result += "CREATE TYPE \"" + name.replaceAll("\"", "\"\"") + "\" AS ( \n";
                        result += atts+"\n)";
                    }
                } else if (StringUtils.equalsIgnoreCase(typeKind, "d")) {
                    // type kind is domain
                    String str = "SELECT sys_catalog.format_type(t.typbasetype, t.typtypmod) as base_type,"
                                    + "sys_catalog.array_to_string(ARRAY(SELECT sys_catalog.sys_get_constraintdef(r.oid, true) FROM sys_catalog.sys_constraint r WHERE t.oid = r.contypid), ' ') as check, "
                                    + "typdefault, typnotnull,typndims "
                                    + "FROM sys_type t WHERE t.typtype in('d') AND t.oid = '%s'";
                    Map<String, Object> map = SqlQueryUtil.selectOne(conn, String.format(str, typeoid));
                    String baseType = map.get("base_type").toString();
                    // The unboxing cast expects typnotnull to arrive as a Boolean.
                    boolean is_not_null = (Boolean) map.get("typnotnull");
                    String isNotNull = is_not_null ? "NOT NULL": "";
                    String defaultType = (map.get("typdefault")) != null ? "DEFAULT "+(map.get("typdefault")).toString():"";
                    String check = (map.get("check")) != null ? map.get("check").toString() :"";
                    // Base integer, default 0, not null and no check gives CREATE DOMAIN "d" AS
                    // integer DEFAULT 0 NOT NULL with a trailing space, since empty parts still
                    // leave their separators.
                    result = String.format("CREATE DOMAIN \"%s\" AS %s %s %s %s", name, baseType, defaultType, isNotNull, check);
                } else if (StringUtils.equalsIgnoreCase(typeKind, "e")){
                    // type kind is "enum"
                    String str = "SELECT e.enumlabel FROM sys_type t, sys_enum e "
                                    + "WHERE t.oid = e.enumtypid AND t.typtype = 'e' AND t.oid = '%s' "
                                    + "ORDER BY e.enumsortorder ";
                    String enums = "";
                    for (Map<String, Object> map : SqlQueryUtil.select(conn, String.format(str, typeoid))) {
                        // Labels come in enumsortorder, each wrapped in single quotes.
                        enums += "'" + map.get("enumlabel") + "',";
                    }
                    if (!enums.equals("")) {
                        // Drops the final comma: 'a','b', becomes 'a','b'.
                        enums = enums.substring(0, enums.length() - 1);
                        result += "CREATE TYPE \"" + name.replaceAll("\"", "\"\"") + "\" AS ENUM \n";
                        result += "\t(" + enums + ")";
                    }
                } else if (StringUtils.equalsIgnoreCase(typeKind, "r")){
                    // type kind is "range"
                    String str = "SELECT t1.typname,r.rngsubdiff,o.opcname " +
                            " FROM sys_type t, sys_range r,sys_type t1,sys_opclass o " +
                            " WHERE t.oid = r.rngtypid AND o.oid = r.rngsubopc AND t.typtype = 'r' AND t1.oid = r.rngsubtype AND t.oid = '%s'";
                    StringBuilder content = new StringBuilder();
                    content.append("create type ").append("\""+ name.replaceAll("\"", "\"\"") +"\"").append(" as range (");
                    // Each returned row appends its SUBTYPE, SUBTYPE_OPCLASS and SUBTYPE_DIFF
                    // clauses; with no row the result is create type "x" as range ().
                    for (Map<String, Object> map : SqlQueryUtil.select(conn, String.format(str, typeoid))) {
                        content.append("SUBTYPE=").append(map.get("typname")).append(",");
                        content.append("SUBTYPE_OPCLASS = ").append(map.get("opcname")).append(",");
                        content.append("SUBTYPE_DIFF = ").append(map.get("rngsubdiff"));
                    }
                    result = content.append(")").toString();
                } else if (StringUtils.equalsIgnoreCase(typeKind, "p")){
                    // type kind is "pseudo"
                    result = "create type " + name;
                } else if (StringUtils.equalsIgnoreCase(typeKind, "n")){
                    // type kind is "嵌套表"
                    String str = "SELECT sys_catalog.format_type(t.typbasetype, t.typtypmod) as base_type,typnotnull FROM sys_type t "
                                    +"WHERE t.typtype in('n') AND t.oid = '%s'";
                    // A nested table is emitted as TABLE OF its formatted base type, with NOT NULL
                    // when typnotnull is set.
                    Map<String, Object> map = SqlQueryUtil.selectOne(conn, String.format(str, typeoid));
                    String baseType = map.get("base_type").toString();
                    boolean notNull = (Boolean) map.get("typnotnull");
                    String isNotNull = notNull ? "NOT NULL" : "";
                    result = String.format("CREATE TYPE \"%s\" AS TABLE OF %s %s", name, baseType, isNotNull);
                } else if (StringUtils.equalsIgnoreCase(typeKind, "v")){
                    // type kind is "VARRAY"
                    String str = "SELECT sys_catalog.format_type(t.typbasetype, t.typtypmod) as base_type, typnotnull,typndims FROM sys_type t "
                                + "WHERE t.typtype in('v') AND t.oid = '%s'";
                    Map<String, Object> map = SqlQueryUtil.selectOne(conn, String.format(str, typeoid));
                    String baseType = map.get("base_type").toString();
                    boolean notNull = (Boolean) map.get("typnotnull");
                    String isNotNull = notNull ? "NOT NULL" : "";
                    // typndims supplies the VARRAY bound: 10 gives AS VARRAY(10) OF followed by
                    // the base type.
                    String typndims = map.get("typndims").toString();
                    result = String.format("CREATE TYPE \"%s\" AS VARRAY(%s) OF %s %s", name, typndims, baseType, isNotNull);
                }
                // A kind not matched by any branch, or no row (a base type or a name not found),
                // returns an empty string.
                return result;
            }
}
