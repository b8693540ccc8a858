/*
 * Reads whether one SQL Server schema object exists and rebuilds its CREATE statement from the
 * catalog views. exist and getCreateSql both branch on objType: tables go to SqlTable,
 * user-defined types to sys.types, sequences to sys.sequences, synonyms to sys.synonyms, and the
 * remaining types to sys.objects and sys.sql_modules. Every query goes through selectMapList,
 * which binds string parameters in order and returns rows as maps keyed by lower-case column
 * label, so the builders read columns by their aliases. Each builder returns null when no row
 * matches.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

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
 * <p>
 * SQL SERVER每个模式下的对象
 * </p>
 * objType must be a SqlSessionEnum. Names in the generated DDL are double-quoted like
 * sqlserver.tab.SqlTable does, without the schema.
 */
public class SqlSessionObj extends AbsSessionObj {

    public SqlSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    @Override
    public Boolean exist() throws SQLException {
        // Table existence is decided by SqlTable for the same schema and name.
        if (objType == SqlSessionEnum.table) {
            return new SqlTable(conn, schema, objName).exist();
        }
        // User-defined types are looked up in sys.types, matching how SqlSession lists them, so
        // alias and table types are both found by their own name.
        if (objType == SqlSessionEnum.type) {
            String sql = "select t.name from sys.types t inner join sys.schemas s on t.schema_id = s.schema_id "
                    + "where t.is_user_defined = 1 and s.name = ? and t.name = ?";
            // Any matching row means the object exists; an empty result gives false.
            return selectMapList(conn, sql, schema, objName).size() > 0;
        }
        String sql = "select o.name from sys.objects o inner join sys.schemas s on o.schema_id = s.schema_id "
                + "where o.type = ? and s.name = ? and o.name = ?";
        // Parameters follow the placeholder order: type code, schema, name.
        return selectMapList(conn, sql, ((SqlSessionEnum) objType).getDbType(), schema, objName).size() > 0;
    }

    /**
     * Returns null when the object is not found.
     */
    @Override
    public String getCreateSql() throws SQLException {
        // A non-SqlSessionEnum objType fails here with a ClassCastException.
        SqlSessionEnum type = (SqlSessionEnum) objType;
        switch (type) {
            case table:
                return new SqlTable(conn, schema, objName).getCreateSql();
            case sequence:
                return getSequenceCreateSql();
            case synonym:
                return getSynonymCreateSql();
            case type:
                return getTypeCreateSql();
            default:
                // view, function, procedure, trigger and rule keep their CREATE text in
                // sys.sql_modules.
                return getModuleCreateSql(type);
        }
    }

    /**
     * The definition as sys.sql_modules holds it, which is the CREATE statement as it was run. An
     * encrypted module has a null definition.
     */
    private String getModuleCreateSql(SqlSessionEnum type) throws SQLException {
        // The left join on sys.sql_modules keeps an object that has no module row, so its
        // definition comes back as null.
        String sql = "select m.definition\n" +
                "from sys.objects o\n" +
                "         left join sys.sql_modules m on o.object_id = m.object_id\n" +
                "         left join sys.schemas s on s.schema_id = o.schema_id\n" +
                "where o.type = ?\n" +
                "  and s.name = ?\n" +
                "  and o.name = ?";
        List<Map<String, String>> list = selectMapList(conn, sql, type.getDbType(), schema, objName);
        if (list.size() > 0) {
            // Only the first matching row is read.
            return list.get(0).get("definition");
        }
        return null;
    }

    private String getSequenceCreateSql() throws SQLException {
        // start_value, increment, minimum_value and maximum_value are sql_variant, so they are
        // converted to text here.
        String sql = "select type_name(q.user_type_id) as type_name, q.[precision],\n" +
                "       convert(varchar(40), q.start_value) as start_value,\n" +
                "       convert(varchar(40), q.increment) as increment,\n" +
                "       convert(varchar(40), q.minimum_value) as minimum_value,\n" +
                "       convert(varchar(40), q.maximum_value) as maximum_value,\n" +
                "       cast(q.is_cycling as int) as is_cycling, cast(q.is_cached as int) as is_cached, q.cache_size\n" +
                "from sys.sequences q\n" +
                "         inner join sys.schemas s on s.schema_id = q.schema_id\n" +
                "where s.name = ?\n" +
                "  and q.name = ?";
        // Parameters bind schema first, then sequence name.
        List<Map<String, String>> list = selectMapList(conn, sql, schema, objName);
        if (list.size() == 0) {
            return null;
        }
        Map<String, String> map = list.get(0);
        String typeName = map.get("type_name");
        StringBuilder sb = new StringBuilder();
        // The name is quoted without its schema, e.g. seq"1 becomes "seq""1".
        sb.append("create sequence ").append(quote(objName));
        sb.append(" as ").append(typeName);
        // decimal and numeric sequences have scale 0, so only the precision is written.
        if (StringUtils.equalsAnyIgnoreCase(typeName, "decimal", "numeric")) {
            sb.append("(").append(map.get("precision")).append(")");
        }
        sb.append(" start with ").append(map.get("start_value"));
        sb.append(" increment by ").append(map.get("increment"));
        sb.append(" minvalue ").append(map.get("minimum_value"));
        sb.append(" maxvalue ").append(map.get("maximum_value"));
        // is_cycling and is_cached are cast to int in the query, so the text compared here is "1"
        // or "0".
        sb.append("1".equals(map.get("is_cycling")) ? " cycle" : " no cycle");
        // A cached sequence with cache_size 50 yields " cache 50"; a non-cached one yields " no
        // cache".
        if ("1".equals(map.get("is_cached"))) {
            // cache_size is null when the sequence was created with CACHE and no size.
            sb.append(" cache");
            if (map.get("cache_size") != null) {
                sb.append(" ").append(map.get("cache_size"));
            }
        } else {
            sb.append(" no cache");
        }
        // Example result: create sequence "s" as bigint start with 1 increment by 1 minvalue 1
        // maxvalue 100 no cycle cache 50.
        return sb.toString();
    }

    private String getSynonymCreateSql() throws SQLException {
        // base_object_name is the target as it was given, e.g. [db].[dbo].[tab].
        String sql = "select n.base_object_name from sys.synonyms n inner join sys.schemas s on s.schema_id = n.schema_id "
                + "where s.name = ? and n.name = ?";
        List<Map<String, String>> list = selectMapList(conn, sql, schema, objName);
        if (list.size() == 0) {
            return null;
        }
        // base_object_name is appended unquoted, e.g. create synonym "syn" for [db].[dbo].[tab].
        return "create synonym " + quote(objName) + " for " + list.get(0).get("base_object_name");
    }

    /**
     * An alias type becomes CREATE TYPE ... FROM base type, a table type CREATE TYPE ... AS TABLE
     * with its columns (name, type, nullability).
     */
    private String getTypeCreateSql() throws SQLException {
        // system_type_id resolves to the system base type, which an alias type needs for its FROM
        // clause.
        String sql = "select cast(t.is_table_type as int) as is_table_type, cast(t.is_nullable as int) as is_nullable,\n" +
                "       type_name(t.system_type_id) as base_type, t.max_length, t.[precision], t.scale\n" +
                "from sys.types t\n" +
                "         inner join sys.schemas s on t.schema_id = s.schema_id\n" +
                "where t.is_user_defined = 1\n" +
                "  and s.name = ?\n" +
                "  and t.name = ?";
        List<Map<String, String>> list = selectMapList(conn, sql, schema, objName);
        if (list.size() == 0) {
            return null;
        }
        Map<String, String> map = list.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("create type ").append(quote(objName));
        // A row that is not a table type is an alias type and is finished in this branch.
        if (!"1".equals(map.get("is_table_type"))) {
            // For example an alias of nvarchar with max_length 100 and is_nullable 0 becomes
            // create type "t" from nvarchar(50) not null.
            sb.append(" from ").append(getTypeText(map.get("base_type"), map.get("max_length"), map.get("precision"), map.get("scale")));
            sb.append("1".equals(map.get("is_nullable")) ? " null" : " not null");
            return sb.toString();
        }
        // Columns come from the hidden table behind the table type, ordered by column_id so the
        // DDL keeps the declared column order.
        String colSql = "select c.name, type_name(c.user_type_id) as type_name, c.max_length, c.[precision], c.scale,\n" +
                "       cast(c.is_nullable as int) as is_nullable\n" +
                "from sys.table_types tt\n" +
                "         inner join sys.schemas s on tt.schema_id = s.schema_id\n" +
                "         inner join sys.columns c on c.object_id = tt.type_table_object_id\n" +
                "where s.name = ?\n" +
                "  and tt.name = ?\n" +
                "order by c.column_id";
        List<Map<String, String>> colList = selectMapList(conn, colSql, schema, objName);
        sb.append(" as table (\n");
        for (int i = 0; i < colList.size(); i++) {
            Map<String, String> col = colList.get(i);
            // A separator goes before every column except the first, so no trailing comma is
            // written.
            if (i > 0) {
                sb.append(",\n");
            }
            sb.append(quote(col.get("name"))).append(" ");
            sb.append(getTypeText(col.get("type_name"), col.get("max_length"), col.get("precision"), col.get("scale")));
            sb.append("1".equals(col.get("is_nullable")) ? " null" : " not null");
        }
        // With no column rows the result is just the name, "as table (", a blank line and ")".
        sb.append("\n)");
        return sb.toString();
    }

    /**
     * The type as written in DDL. max_length counts bytes (-1 for max), so the n-types get half
     * of it, e.g. nvarchar with max_length 100 is nvarchar(50).
     */
    private static String getTypeText(String typeName, String maxLength, String precision, String scale) {
        if (StringUtils.equalsAnyIgnoreCase(typeName, "char", "varchar", "binary", "varbinary")) {
            // Byte length equals character length for these types, e.g. varchar with max_length 20
            // gives varchar(20), and -1 gives varchar(max).
            return typeName + "(" + ("-1".equals(maxLength) ? "max" : maxLength) + ")";
        }
        if (StringUtils.equalsAnyIgnoreCase(typeName, "nchar", "nvarchar")) {
            // The byte count is halved because each n-type character takes two bytes, e.g. nchar
            // with max_length 20 gives nchar(10).
            return typeName + "(" + ("-1".equals(maxLength) ? "max" : String.valueOf(Integer.parseInt(maxLength) / 2)) + ")";
        }
        if (StringUtils.equalsAnyIgnoreCase(typeName, "decimal", "numeric")) {
            // Both parts are written, e.g. precision 10 and scale 2 give decimal(10,2).
            return typeName + "(" + precision + "," + scale + ")";
        }
        if (StringUtils.equalsAnyIgnoreCase(typeName, "datetime2", "time", "datetimeoffset")) {
            // For these types scale holds the fractional-second digits, e.g. datetime2 with scale
            // 7 gives datetime2(7).
            return typeName + "(" + scale + ")";
        }
        if (StringUtils.equalsIgnoreCase(typeName, "float")) {
            // For float the precision is the mantissa bit count, e.g. 53 gives float(53).
            return typeName + "(" + precision + ")";
        }
        // Every other type, such as int or bit, is written bare.
        return typeName;
    }

    // double-quoted identifier, inner double quotes doubled
    private static String quote(String name) {
        // The quote is not a regex metacharacter, so replaceAll here doubles each double quote
        // literally.
        return "\"" + name.replaceAll("\"", "\"\"") + "\"";
    }

    /**
     * Rows of a query whose values are given as parameters; keys are the column labels in lower
     * case, values the getString text.
     */
    public static List<Map<String, String>> selectMapList(Connection conn, String sql, String... params) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes are 1-based, so params[0] fills the first placeholder.
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Lower-casing the labels lets callers read aliases like type_name
                        // whatever case the driver reports; a SQL NULL is stored as a null value.
                        map.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
                    }
                    list.add(map);
                }
            }
        }
        // A query with no rows returns an empty list, never null.
        return list;
    }
}
