/*
 * Reads the columns, indexes and constraints of one table, named by the schema and table given at
 * construction, from SQL Server catalog views. The column and constraint queries are templates
 * with slots for schema, table and an optional extra filter, shared by the list method and the
 * single-item method. Indexes take two passes: one query lists the named indexes, then one query
 * per index fetches its columns and folds them into a comma-separated column_name. Constraint
 * queries add a type filter chosen from the TreeMrType node.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表
 
 */
public class SqlServerTable {
    private final Connection conn;
    private final String schemaName;
    private final String tableName;
    /**
     * Joining types on both system_type_id and user_type_id gives an alias type its own name
     * instead of its base type's name. The third %s is an optional AND filter.
     */
    private static final String GET_ALL_COLUMN =
            "SELECT c.column_id   as id,\n" +
                    "       c.name        as column_name,\n" +
                    "       c.max_length as length,\n" +
                    "       c.precision,\n" +
                    "       c.scale,\n" +
                    "       c.is_nullable as is_null_value,\n" +
                    "       t.name        as column_type\n" +
                    "FROM sys.columns c\n" +
                    "         LEFT JOIN sys.objects o ON c.object_id = o.object_id\n" +
                    "         LEFT JOIN sys.types t ON c.system_type_id = t.system_type_id AND c.user_type_id = t.user_type_id\n" +
                    "         LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id\n" +
                    "WHERE s.name = '%s'\n" +
                    "  AND o.name = '%s' %s\n" +
                    "ORDER BY c.column_id;";

    /**
     * Same text as the base query built in getConstraintSql, without the type filter; the slots
     * are schema, then table.
     */
    private static final String GET_ALL_CONSTRAINT =
            "select b.name,\n" +
                    "       a.name        as table_name,\n" +
                    "       s.name        as schema_name,\n" +
                    "       b.create_date as create_time,\n" +
                    "       b.modify_date as alter_time\n" +
                    "from sys.sysobjects a,\n" +
                    "     sys.objects b\n" +
                    "         LEFT JOIN sys.schemas s ON s.schema_id = b.schema_id\n" +
                    "where a.ID = b.parent_object_id\n" +
                    "  and s.name = '%s'\n" +
                    "  AND a.name = '%s' AND b.name is not null\n";

    public SqlServerTable(Connection conn, String schemaName, String tableName) {
        this.conn = conn;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_COLUMN, SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(tableName), ""));
    }

    public Map<String, String> getColumnProp(String name) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_COLUMN, SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(tableName), " AND c.name ='" + SqlServerObjSqlUtil.escapeQuote(name) + "'"));
    }


    public List<Map<String, String>> getAllIndex() throws SQLException {
        // Unlike the other templates, this one takes the table name first and the schema second;
        // IS NOT NULL drops the unnamed heap entry.
        final String sql =
                "select a.object_id,\n" +
                        "       b.index_id         as id,\n" +
                        "       b.name             as index_name,\n" +
                        "       b.is_unique        as is_unique,\n" +
                        "       b.is_disabled      as is_disabled,\n" +
                        "       b.allow_row_locks  as allow_row_locks,\n" +
                        "       b.allow_page_locks as allow_page_locks\n" +
                        "from sys.indexes b\n" +
                        "         left join sys.objects a on a.object_id = b.object_id\n" +
                        "         left join sys.schemas s on a.schema_id = s.schema_id\n" +
                        "where a.name = '%s'\n" +
                        "  and s.name = '%s'\n" +
                        "  and b.name IS NOT NULL";
        // object_id and index_id are numbers and go into the query unquoted.
        final String columnSql =
                "select cl.name as column_name\n" +
                        "from sys.index_columns ic\n" +
                        "         left join sys.columns cl on ic.column_id = cl.column_id and cl.object_id = ic.object_id\n" +
                        "where ic.object_id = %s\n" +
                        "  and ic.index_id = %s";
        // The arguments follow this template's order: table, then schema.
        List<Map<String, String>> indexList = SqlQueryUtil.selectStrMapList(conn, String.format(sql, SqlServerObjSqlUtil.escapeQuote(tableName), SqlServerObjSqlUtil.escapeQuote(schemaName)));
        for (Map<String, String> index : indexList) {
            String tableId = index.get("object_id");
            String indexId = index.get("id");
            List<Map<String, String>> colList = SqlQueryUtil.selectStrMapList(conn, String.format(columnSql, tableId, indexId));
            // comma-separated list of the index's columns
            StringBuilder stringBuilder = new StringBuilder();
            colList.forEach(item -> stringBuilder.append(item.get("column_name")).append(","));
            // The last character is cut to drop the trailing comma, so columns a and b build
            // "a,b," and return "a,b".
            index.put("column_name", stringBuilder.substring(0, stringBuilder.length() - 1));
            // object_id is needed only for the column lookup, so it is removed from the returned
            // row.
            index.remove("object_id");
        }
        return indexList;
    }

    public Map<String, String> getIndexProp(String name) throws SQLException {
        // Re-runs the full index listing, with one column query per index, and returns the first
        // exact, case-sensitive name match, or an empty map when nothing matches.
        for (Map<String, String> index : getAllIndex()) {
            if (index.get("index_name").equals(name)) {
                return index;
            }
        }
        return new HashMap<>();
    }

    public List<Map<String, String>> getAllConstraint(TreeMrType type) throws SQLException {
        // The type picks the constraint-kind filter; the schema and table fill the two slots.
        return SqlQueryUtil.selectStrMapList(conn, String.format(getConstraintSql(type), SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(tableName)));
    }

    public Map<String, String> getConstraintProp(TreeMrType type, String name) throws SQLException {
        // The name filter comes after the type filter that getConstraintSql appends, and its slot
        // is the third.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(getConstraintSql(type) + " AND b.name = '%s'", SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(tableName), SqlServerObjSqlUtil.escapeQuote(name)));
    }

    private String getConstraintSql(TreeMrType type) {
        String sql =
                "select b.name,\n" +
                        "       a.name        as table_name,\n" +
                        "       s.name        as schema_name,\n" +
                        "       b.create_date as create_time,\n" +
                        "       b.modify_date as alter_time\n" +
                        "from sys.sysobjects a,\n" +
                        "     sys.objects b\n" +
                        "         LEFT JOIN sys.schemas s ON s.schema_id = b.schema_id\n" +
                        "where a.ID = b.parent_object_id\n" +
                        "  and s.name = '%s'\n" +
                        "  AND a.name = '%s' AND b.name is not null\n";
        // Check nodes cover three object types, C, R and D, which sys.objects uses for check
        // constraints, rules and defaults.
        if (type == TreeMrType.CHECK_KEY_GROUP || type == TreeMrType.CHECK_KEY) {
            sql += "  AND b.type in ('C', 'R', 'D')";
        } else {
            // Other nodes use the code from getType; for a node that getType does not map, null is
            // concatenated as the text null.
            sql += " AND b.type = '" + getType(type) + "'";
        }
        return sql;
    }

    /**
     * The group and item nodes for primary, foreign and unique keys share a code taken from
     * TabObjEnum for SQL Server; every other node returns null.
     */
    private String getType(TreeMrType type) {
        switch (type) {
            case PRIMARY_KEY_GROUP:
            case PRIMARY_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.PK, DBTypeEnum.sqlserver);
            case FOREIGN_KEY_GROUP:
            case FOREIGN_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.FK, DBTypeEnum.sqlserver);
            case UNIQUE_KEY_GROUP:
            case UNIQUE_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.UK, DBTypeEnum.sqlserver);
            default:
                return null;
        }
    }


}
