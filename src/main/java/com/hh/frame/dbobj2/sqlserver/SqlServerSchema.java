/*
 * Lists and describes the objects inside one SQL Server schema, chosen by a TreeMrType tree node.
 * Tables, user-defined types and other objects each have their own catalog query template. For the
 * other kinds, getSqlServerObjType picks a SqlSessionEnum whose getDbType code fills the type slot
 * of the shared templates. CREATE text comes from sys.sql_modules, except for sequences, synonyms
 * and types, which go to SqlSessionObj. The schema and every name pass through escapeQuote before
 * they are placed between quotes.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 模式

 */
public class SqlServerSchema {
    private final Connection conn;
    private final String schemaName;

    /**
     * The first %s is the object type code and the second is the schema; getChildProp appends an
     * obj.name filter after the schema test.
     */
    private static final String GET_ALL_CHILD =
            "select obj.id,\n" +
                    "       obj.name      as name,\n" +
                    "       s.name        as schema_name,\n" +
                    "       u.name        as owner,\n" +
                    "       o.create_date as create_time,\n" +
                    "       o.modify_date as alter_time\n" +
                    "from sys.sysobjects obj\n" +
                    "         left join sys.objects o on obj.id = o.object_id\n" +
                    "         left join sys.schemas s on o.schema_id = s.schema_id\n" +
                    "         left join sys.sysusers u on obj.uid = u.uid\n" +
                    "where xtype = '%s' and s.name='%s'";

    /**
     * Joining sysindexes with indid 0 or 1 keeps one row per table, either the heap row or the
     * clustered index row, and its rows count sorts the largest tables first. The second %s takes
     * an optional extra AND filter.
     */
    private static final String GET_ALL_TABLE =
            "SELECT obj.id,\n" +
                    "       obj.name      as name,\n" +
                    "       s.name        as schema_name,\n" +
                    "       u.name        as owner,\n" +
                    "       o.create_date as create_time,\n" +
                    "       o.modify_date as alter_time\n" +
                    "FROM sysobjects obj\n" +
                    "         LEFT JOIN sys.objects o ON obj.name = o.name\n" +
                    "    AND obj.id = o.object_id\n" +
                    "         LEFT JOIN sys.sysusers u ON obj.uid = u.uid\n" +
                    "         LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id\n" +
                    "         INNER JOIN sysindexes AS i on obj.id = i.id\n" +
                    "WHERE obj.xtype = 'U'\n" +
                    "  AND (i.indid IN (0, 1))\n" +
                    "  AND s.NAME = '%s' %s \n" +
                    "ORDER BY i.rows DESC;";


    /**
     * Thanks to the left joins, an object with no sys.sql_modules row gives a null definition
     * instead of no row. The slots are type code, schema and name.
     */
    private static final String GET_DEFINE =
            "select m.definition\n" +
                    "from sys.objects o\n" +
                    "         left join sys.sql_modules m on o.object_id = m.object_id\n" +
                    "         left join sys.schemas s on s.schema_id = o.schema_id\n" +
                    "where o.type = '%s'\n" +
                    "  and s.name = '%s'\n" +
                    "  and o.name = '%s'";

    /**
     * Only user-defined types are listed; the %s is the schema, and getTypeProp appends a name
     * filter.
     */
    private static final String GET_ALL_TYPE =
            "SELECT t.user_type_id                              as id,\n" +
                    "       t.name                                      as type_name,\n" +
                    "       s.name                                      as schema_name,\n" +
                    "       t.max_length                                as length,\n" +
                    "       t.precision,\n" +
                    "       t.is_nullable                               as is_null_value,\n" +
                    "       t.is_user_defined                           as is_user_defined\n" +
                    "FROM sys.types t\n" +
                    "         LEFT JOIN sys.SCHEMAS s ON t.schema_id = s.schema_id\n" +
                    "WHERE t.is_user_defined = 1\n" +
                    "  and s.name = '%s' ";


    public SqlServerSchema(Connection conn, String schemaName) {
        this.conn = conn;
        this.schemaName = schemaName;
    }


    /**
     * Only TABLE_GROUP takes the table query and TYPE_GROUP the type list. Every other type,
     * including TABLE, goes through getSqlServerObjType and throws if unmapped.
     */
    public List<Map<String, String>> getAllChild(TreeMrType type) throws Exception {
        if (type == TreeMrType.TABLE_GROUP) {
            return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_TABLE, SqlServerObjSqlUtil.escapeQuote(schemaName), ""));
        } else if (type == TreeMrType.TYPE_GROUP) {
            // A table type's sysobjects row ('TT') has a generated name and an alias type has none,
            // so types come from sys.types; name repeats type_name as in the other groups' rows.
            List<Map<String, String>> types = getAllType();
            types.forEach(map -> map.put("name", map.get("type_name")));
            return types;
        } else {
            // For example, VIEW_GROUP maps to SqlSessionEnum.view, whose type code fills the xtype
            // filter.
            return SqlQueryUtil.selectStrMapList(conn
                    , String.format(GET_ALL_CHILD
                            , getSqlServerObjType(type).getDbType(), SqlServerObjSqlUtil.escapeQuote(schemaName)));
        }
    }

    public List<Map<String, String>> getAllType() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_TYPE, SqlServerObjSqlUtil.escapeQuote(schemaName)));
    }


    public String getChildCreateSql(TreeMrType type, String name) throws Exception {
        // sys.sql_modules holds no sequences, synonyms or types; SqlSessionObj builds their CREATE.
        SqlSessionEnum objType = getSqlServerObjType(type);
        if (objType == SqlSessionEnum.sequence || objType == SqlSessionEnum.synonym || objType == SqlSessionEnum.type) {
            return new SqlSessionObj(conn, schemaName, objType, name).getCreateSql();
        }
        // getSqlServerObjType is evaluated again here to fill the type slot, and only the
        // definition column of the single row is returned.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_DEFINE, getSqlServerObjType(type).getDbType(), SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(name))).get("definition");
    }

    public Map<String, String> getChildProp(TreeMrType type, String name) throws Exception {
        // TABLE uses the table query so that its properties match the TABLE_GROUP listing;
        // getSqlServerObjType would throw for a TABLE node.
        if (type == TreeMrType.TABLE) {
            return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_TABLE, SqlServerObjSqlUtil.escapeQuote(schemaName), "AND obj.name = '" + SqlServerObjSqlUtil.escapeQuote(name) + "'"));
        } else {
            // Other kinds reuse the child template with a name filter; the format arguments run
            // type code, schema, name, in slot order.
            return SqlQueryUtil.selectOneStrMap(conn
                    , String.format(GET_ALL_CHILD + " and obj.name = '%s'"
                            , getSqlServerObjType(type).getDbType(), SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(name)));
        }
    }

    public Map<String, String> getTypeProp(String name) throws SQLException {
        // The schema fills the template's slot and the name fills the appended one. A type that
        // lies outside this schema, or is not user-defined, is not found.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_TYPE + " and t.name ='%s'", SqlServerObjSqlUtil.escapeQuote(schemaName), SqlServerObjSqlUtil.escapeQuote(name)));
    }


    /**
     * Each group node and its item node map to the same kind, so the listing and the single-object
     * calls agree. Any other node, such as TABLE, TABLE_GROUP or a key node, throws type not
     * found.
     */
    private SqlSessionEnum getSqlServerObjType(TreeMrType type) throws Exception {
        switch (type) {
            case VIEW_GROUP:
            case VIEW:
                return SqlSessionEnum.view;
            case FUNCTION_GROUP:
            case FUNCTION:
                return SqlSessionEnum.function;
            case PROCEDURE_GROUP:
            case PROCEDURE:
                return SqlSessionEnum.procedure;
            case SEQUENCE_GROUP:
            case SEQUENCE:
                return SqlSessionEnum.sequence;
            case TRIGGER_GROUP:
            case TRIGGER:
                return SqlSessionEnum.trigger;
            case TYPE_GROUP:
            case TYPE:
                return SqlSessionEnum.type;
            case RULE_GROUP:
            case RULE:
                return SqlSessionEnum.rule;
            case SYNONYM_GROUP:
            case SYNONYM:
                return SqlSessionEnum.synonym;
            default:
                throw new Exception("type not found");
        }
    }


}
