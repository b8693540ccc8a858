/*
 * Builds existence checks and CREATE statements for objects of one schema in a PostgreSQL-style
 * database, reading catalog tables whose names start with prefix. The constructor resolves the
 * object id once into funId; exist and the function, trigger and sequence builders then query by
 * that id, while views, materialized views and types are looked up by schema and name. Tables are
 * handed to HHdbTable for both operations. Every query goes through selectList, which binds all
 * parameters as strings and returns rows as text maps, or through selectOne, which keeps the first
 * row or gives an empty map.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * PostgreSQL/HHDB 模式下的子对象(表、视图、物化视图、函数、存储过程、触发器、类型、序列)。
 * 系统表和系统函数名由 prefix 拼出:pg_ 或 hh_。
 */
public class HHdbSessionObj extends AbsSessionObj {

    /**
     * Catalog id of the object as text, bound later through "?::oid" casts; it stays null if the
     * id lookup threw, and the id-based checks and builders then give false or null.
     */
    protected String funId;

    /**
     * Its string form is joined with "_views", "_proc", "_class" and the other suffixes to build
     * every catalog table and function name used here.
     */
    protected HHdbPgsqlPrefixEnum prefix;

    /**
     * Looks up the object id from the catalogs. If the lookup throws, the stack trace is printed
     * and funId stays null.
     */
    public HHdbSessionObj(Connection conn, String schema, String objName, Enum<?> objType, HHdbPgsqlPrefixEnum prefix) {
        // The super call must come first: it sets objType, which getType reads during the id
        // lookup below.
        super(conn, schema, objType, objName);
        this.prefix = prefix;
        try {
            // Only SQLException is caught here, so an IllegalArgumentException from getType, for
            // an objType with no matching HHdbSessionEnum constant, leaves the constructor.
            this.funId = HHdbObjSqlUtil.getObjId(conn, schema, objName, getType(), prefix);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Another enum type is mapped by constant name. valueOf throws IllegalArgumentException when
     * no constant has that name.
     */
    private HHdbSessionEnum getType() {
        if (this.objType instanceof HHdbSessionEnum) {
            return (HHdbSessionEnum) this.objType;
        }
        return HHdbSessionEnum.valueOf(this.objType.name());
    }

    @Override
    public Boolean exist() throws SQLException {
        HHdbSessionEnum type = getType();
        String sql;
        // Tables, views and materialized views are checked by schema and name; the remaining kinds
        // choose a query by id and fall through to the shared funId test after the switch.
        switch (type) {
            case table:
                return new HHdbTable(conn, schema, objName, prefix).exist();
            case view:
                return !selectList("select viewname from " + prefix + "_views where schemaname = ? and viewname = ?", schema, objName).isEmpty();
            case mview:
                return !selectList("select matviewname from " + prefix + "_matviews where schemaname = ? and matviewname = ?", schema, objName).isEmpty();
            case function:
            case procedure:
                sql = "select proname from " + prefix + "_proc where oid = ?::oid";
                break;
            case trigger:
                sql = "select tgname from " + prefix + "_trigger where oid = ?::oid";
                break;
            case type:
                // A composite type's id is the oid of its class row.
                sql = "select typname from " + prefix + "_type where oid = ?::oid or typrelid = ?::oid";
                // The same id is bound to both placeholders, matching either the type's own oid or
                // the class oid of a composite type.
                return funId != null && !selectList(sql, funId, funId).isEmpty();
            case sequence:
                sql = "select relname from " + prefix + "_class where oid = ?::oid";
                break;
            default:
                return false;
        }
        // When funId is null the query is not run and the result is false.
        return funId != null && !selectList(sql, funId).isEmpty();
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Each kind has its own builder; a kind with no case returns null.
        switch (getType()) {
            case table:
                return new HHdbTable(conn, schema, objName, prefix).getCreateSql();
            case view:
                return getCreateViewSql();
            case mview:
                return getCreateMviewSql();
            case function:
            case procedure:
                return getCreateFunSql();
            case trigger:
                return getCreateTriggerSql();
            case type:
                return getTypeCreateSql();
            case sequence:
                return getCreateSequenceSql();
            default:
                return null;
        }
    }

    private String getCreateViewSql() throws SQLException {
        String sql = "select definition from " + prefix + "_views where schemaname = ? and viewname = ?";
        // A missing view gives an empty map from selectOne, so definition is null and
        // String.format writes the word null after AS.
        String definition = selectOne(sql, schema, objName).get("definition");
        // The view name is written without a schema prefix.
        return String.format("CREATE OR REPLACE VIEW %s AS %s", SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, objName), definition);
    }

    private String getCreateMviewSql() throws SQLException {
        String sql = "select definition from " + prefix + "_matviews where schemaname = ? and matviewname = ?";
        String definition = selectOne(sql, schema, objName).get("definition");
        return String.format("CREATE MATERIALIZED VIEW %s AS %s", SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, objName), definition);
    }

    /**
     * The database's own definition (name, arguments, result, language, attributes and body).
     * Null when funId is null or the function is gone.
     */
    private String getCreateFunSql() throws SQLException {
        if (funId == null) {
            return null;
        }
        // stripEnd with a null set removes trailing whitespace before the semicolon, e.g.
        // "...$function$\n" becomes "...$function$;".
        String def = selectOne("select " + prefix + "_get_functiondef(?::oid) as def", funId).get("def");
        return def == null ? null : StringUtils.stripEnd(def, null) + ";";
    }

    /**
     * The trigger's own definition. Null when funId is null or the trigger is gone.
     */
    private String getCreateTriggerSql() throws SQLException {
        if (funId == null) {
            return null;
        }
        String def = selectOne("select " + prefix + "_get_triggerdef(?::oid) as def", funId).get("def");
        return def == null ? null : def + ";";
    }

    /**
     * 获取序列创建语句
     */
    private String getCreateSequenceSql() throws SQLException {
        String name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, objName);
        String rel = SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, schema) + "." + name;
        Map<String, String> prop;
        if (versionBean.getBigVer() > 9) {
            // From version 10 the settings are kept in the sequence catalog; the relation holds
            // only last_value.
            String sql = "select format_type(seqtypid, null) as data_type, seqincrement as increment_by, seqmin as min_value, seqmax as max_value,"
                    + " seqcache as cache_value, seqcycle as is_cycled from " + prefix + "_sequence where seqrelid = ?::oid";
            // selectOne gives an empty map when no sequence row matches; putAll then adds
            // last_value to that same map.
            prop = selectOne(sql, funId);
            prop.putAll(selectOne("select last_value from " + rel));
        } else {
            // This query has no data_type column, so the AS line below is skipped for these
            // versions.
            prop = selectOne("select start_value, increment_by, max_value, min_value, last_value, cache_value, is_cycled from " + rel);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("CREATE SEQUENCE %s\n", name));
        if (prop.get("data_type") != null) {
            sb.append(String.format(" AS %s\n", prop.get("data_type")));
        }
        sb.append(String.format(" INCREMENT %s\n", prop.get("increment_by")));
        sb.append(String.format(" MINVALUE %s\n", prop.get("min_value")));
        sb.append(String.format(" MAXVALUE %s\n", prop.get("max_value")));
        // START takes last_value, not start_value, so a recreated sequence continues from its
        // current position.
        sb.append(String.format(" START %s\n", prop.get("last_value")));
        sb.append(String.format(" CACHE %s", prop.get("cache_value")));
        // getString gives "t" for a true boolean; CYCLE then closes the statement instead of the
        // plain semicolon. Example: increment 1, min 1, max 100, last_value 5, cache 1, cycled,
        // gives INCREMENT 1, MINVALUE 1, MAXVALUE 100, START 5, CACHE 1 and CYCLE on separate
        // lines.
        sb.append("t".equals(prop.get("is_cycled")) ? "\n CYCLE;\n" : ";\n");

        // Each extra statement is preceded by a "/" line and a header numbered name__0, name__1, ...
        int i = 0;
        // The column that owns the sequence (OWNED BY).
        String sql = "select c.relname as table_name, a.attname as column_name from " + prefix + "_depend d join " + prefix + "_class c on c.oid = d.refobjid"
                + " join " + prefix + "_attribute a on a.attrelid = d.refobjid and a.attnum = d.refobjsubid"
                + " where d.classid = '" + prefix + "_class'::regclass and d.objid = ?::oid and d.refobjsubid > 0 and d.deptype = 'a'";
        // Only column-level dependencies (refobjsubid above 0) with deptype 'a' are taken. The
        // counter i runs on into the next loop, so one OWNED BY line followed by one default gives
        // headers name__0 and name__1.
        for (Map<String, String> map : selectList(sql, funId)) {
            sb.append("\n/\n");
            sb.append(String.format("----------%s----------\n", objName + "__" + i++));
            sb.append(String.format("ALTER SEQUENCE %s OWNED BY %s.%s;", name, SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, map.get("table_name")),
                    SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, map.get("column_name"))));
        }

        // Column defaults of ordinary or partitioned tables that use the sequence.
        sql = "select c.relname, a.attname, " + prefix + "_get_expr(f.adbin, f.adrelid) as def from " + prefix + "_depend d join " + prefix + "_attrdef f on f.oid = d.objid"
                + " join " + prefix + "_class c on c.oid = f.adrelid join " + prefix + "_attribute a on a.attrelid = f.adrelid and a.attnum = f.adnum"
                + " where d.classid = '" + prefix + "_attrdef'::regclass and d.refobjid = ?::oid and c.relkind in ('r','p') order by c.relname, a.attnum";
        // Ordering by table name and column number fixes the output order; the table name is
        // written without a schema.
        for (Map<String, String> map : selectList(sql, funId)) {
            sb.append("\n/\n");
            sb.append(String.format("----------%s----------\n", objName + "__" + i++));
            sb.append(String.format("ALTER TABLE %s ALTER COLUMN %s SET DEFAULT %s;", SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, map.get("relname")),
                    SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, map.get("attname")), map.get("def")));
        }
        return sb.toString();
    }

    private String getTypeCreateSql() throws SQLException {
        // Composite types are matched through their class row, so the oid column holds the class
        // oid for kind 'c' and the type oid for every other kind.
        String sql = "SELECT t.typname as typname, t.typtype as typtype, c.oid as oid FROM " + prefix + "_type t, " + prefix + "_class c, " + prefix + "_namespace n"
                + " WHERE t.typnamespace = n.oid AND n.nspname = ? AND t.typname = ?"
                + " AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c'"
                + " UNION"
                + " SELECT d.typname as typname, d.typtype as typtype, d.oid as oid FROM " + prefix + "_type d, " + prefix + "_namespace n"
                + " WHERE d.typnamespace = n.oid AND n.nspname = ? AND d.typname = ? AND d.typtype IN ('d', 'e', 'r', 'p')";
        // schema and objName are bound twice, once for each half of the UNION. With no matching
        // row typeKind is null, no branch runs and the result stays empty.
        Map<String, String> typeMap = selectOne(sql, schema, objName, schema, objName);
        String typeKind = typeMap.get("typtype");
        String typeoid = typeMap.get("oid");
        String name = SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, objName);

        String result = "";
        if (StringUtils.equals(typeKind, "c")) {
            // type kind is "complex"
            String str = "SELECT a.attname, format_type(a.atttypid, a.atttypmod) as datatype FROM " + prefix + "_attribute a"
                    + " WHERE a.attrelid = ?::oid AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";
            List<String> atts = new ArrayList<>();
            // attnum above 0 leaves out system columns and attisdropped leaves out dropped ones,
            // so only live columns appear, in column order.
            for (Map<String, String> map : selectList(str, typeoid)) {
                atts.add("\t" + SqlStrUtil.dealDoubleQuote(DBTypeEnum.hhdb, map.get("attname")) + "\t" + map.get("datatype"));
            }
            result = "CREATE TYPE " + name + " AS ( \n" + StringUtils.join(atts, ",\n") + "\n)";
        } else if (StringUtils.equals(typeKind, "d")) {
            // type kind is domain
            String str = "SELECT format_type(t.typbasetype, t.typtypmod) as base_type,"
                    + " array_to_string(ARRAY(SELECT " + prefix + "_get_constraintdef(r.oid, true) FROM " + prefix + "_constraint r WHERE r.contypid = t.oid ORDER BY r.oid), ' ') as check,"
                    + " t.typdefault, t.typnotnull FROM " + prefix + "_type t WHERE t.oid = ?::oid";
            Map<String, String> map = selectOne(str, typeoid);
            // Each optional part becomes an empty string when absent, and the format still joins
            // all five parts with spaces, so a domain with no default, NOT NULL or check ends in
            // blank spaces.
            String defaultType = map.get("typdefault") != null ? "DEFAULT " + map.get("typdefault") : "";
            String isNotNull = "t".equals(map.get("typnotnull")) ? "NOT NULL" : "";
            // array_to_string joins all constraint definitions of the domain with single spaces,
            // in constraint oid order.
            String check = map.get("check") != null ? map.get("check") : "";
            result = String.format("CREATE DOMAIN %s AS %s %s %s %s", name, map.get("base_type"), defaultType, isNotNull, check);
        } else if (StringUtils.equals(typeKind, "e")) {
            // type kind is "enum"; labels follow enumsortorder so the order is kept.
            String str = "SELECT enumlabel FROM " + prefix + "_enum WHERE enumtypid = ?::oid ORDER BY enumsortorder";
            List<String> enums = new ArrayList<>();
            for (Map<String, String> map : selectList(str, typeoid)) {
                // Single quotes inside a label are doubled to form a SQL literal, e.g. it's
                // becomes 'it''s'.
                enums.add("'" + map.get("enumlabel").replace("'", "''") + "'");
            }
            result = "CREATE TYPE " + name + " AS ENUM \n\t(" + StringUtils.join(enums, ",") + ")";
        } else if (StringUtils.equals(typeKind, "r")) {
            // type kind is "range"; "-" means no subtype_diff function.
            String str = "SELECT format_type(r.rngsubtype, null) as subtype, o.opcname, r.rngsubdiff FROM " + prefix + "_range r"
                    + " JOIN " + prefix + "_opclass o ON o.oid = r.rngsubopc WHERE r.rngtypid = ?::oid";
            Map<String, String> map = selectOne(str, typeoid);
            StringBuilder content = new StringBuilder();
            content.append("CREATE TYPE ").append(name).append(" AS RANGE (");
            content.append("SUBTYPE = ").append(map.get("subtype"));
            content.append(", SUBTYPE_OPCLASS = ").append(map.get("opcname"));
            if (!"-".equals(map.get("rngsubdiff"))) {
                content.append(", SUBTYPE_DIFF = ").append(map.get("rngsubdiff"));
            }
            result = content.append(")").toString();
        } else if (StringUtils.equals(typeKind, "p")) {
            // type kind is "pseudo" (shell type)
            result = "CREATE TYPE " + name;
        }
        // A kind not matched by any branch, or no such type, returns an empty string.
        return result;
    }

    /**
     * The whole result is fetched and only the first row kept; an empty map makes every get on it
     * return null.
     */
    private Map<String, String> selectOne(String sql, String... params) throws SQLException {
        List<Map<String, String>> list = selectList(sql, params);
        return list.isEmpty() ? new LinkedHashMap<>() : list.get(0);
    }

    /**
     * Rows as maps keyed by lower-case column label, values as getString text.
     */
    private List<Map<String, String>> selectList(String sql, String... params) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        // Try-with-resources closes the result set and statement even when a query fails;
        // parameters bind by position starting at 1, as JDBC requires.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Keys are lower-cased labels, so aliases such as "def" or "definition"
                        // are looked up in lower case; getString turns numbers and booleans into
                        // text.
                        map.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
                    }
                    list.add(map);
                }
            }
        }
        return list;
    }
}
