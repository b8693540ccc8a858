/*
 * Reads DB2 catalog views for one schema-qualified table and returns constraints, unique indexes,
 * columns, indexes and NOT NULL columns as string maps. Each query is a fixed SQL template filled
 * by String.format, with every single quote in schema, table and object names doubled, so O'Hara
 * becomes O''Hara inside its literal. Unique keys come from SYSCAT.INDEXES and the other
 * constraint kinds from SYSCAT.TABCONST, using a TYPE code chosen by getType. Check keys are built
 * from columns marked NOT NULL rather than read from a constraint view. The single-object lookups
 * append one name filter to the list templates, so list rows and single rows share the same column
 * aliases.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the connection and the two names and keeps no cache, so every call runs its query
 * again on the shared connection.
 */
public class Db2Table {

    /**
     * 数据库连接
     */
    private final Connection conn;

    /**
     * schema名
     */
    private final String schemaName;

    /**
     * 表名
     */
    private final String tableName;

    /**
     * 唯一键
     */
    private static final String GET_ALL_UNIQUE_KEY = "select INDNAME   as constraint_name,\n" +
            "       INDSCHEMA as schema_name,\n" +
            "       TABNAME   as table_name,\n" +
            "       OWNER,\n" +
            "       COLNAMES   as column_name,\n" +
            "       REMARKS   as comment\n" +
            "from SYSCAT.INDEXES\n" +
            "where TABSCHEMA = '%s'\n" +
            "  AND TABNAME = '%s'\n" +
            "  AND UNIQUERULE = 'U' ";

    /**
     * 主键\唯一键\check索引\外键
     */
    private static final String GET_ALL_CONSTRAINT = "select CONSTNAME as constraint_name,\n" +
            "       TABSCHEMA as schema_name,\n" +
            "       TABNAME   as table_name,\n" +
            "       OWNER,\n" +
            "       DEFINER,\n" +
            "       REMARKS   as comment\n" +
            "from SYSCAT.TABCONST\n" +
            "where TABSCHEMA = '%s'\n" +
            " and TABNAME = '%s'\n" +
            "  and TYPE = '%s' ";

    /**
     * columns
     */
    private static final String GET_ALL_COLUMN = "select colname   as column_name,\n" +
            "       TABNAME   as table_name,\n" +
            "       TABSCHEMA as table_schema,\n" +
            "       TYPENAME  as column_type,\n" +
            "       LENGTH,\n" +
            "       scale,\n" +
            "       COLNO as col_no,\n" +
            "       DEFAULT as default_value,\n" +
            "       nulls     as is_null_value,\n" +
            "       REMARKS   as comment\n" +
            "from SYSCAT.COLUMNS\n" +
            "where TABSCHEMA = '%s'\n" +
            "  and TABNAME = '%s'";

    /**
     * indexs
     */
    private static final String GET_ALL_INDEX = "select indname  as index_name,\n" +
            "       OWNER,\n" +
            "       TABNAME  as table_name,\n" +
            "       COLNAMES as column_name,\n" +
            "       CREATE_TIME,\n" +
            "       DEFINER,\n" +
            "       REMARKS  as comment\n" +
            "from SYSCAT.INDEXES\n" +
            "where TABSCHEMA = '%s'\n" +
            "  and TABNAME = '%s'";

    public Db2Table(Connection conn, String schemaName, String tableName) {
        this.conn = conn;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /**
     * Builds one map per NOT NULL column, using the quoted text from getNotNullColNames as
     * constraint_name plus the stored schema and table. For example, columns ID and NAME that are
     * both NOT NULL in table T give two entries, "T"."ID" and "T"."NAME".
     */
    public List<Map<String, String>> getAllCheckKey() throws SQLException {
        List<Map<String, String>> resList = new ArrayList<>();
        // The anonymous HashMap subclass fills itself in its instance initializer and declares a
        // serialVersionUID because HashMap is Serializable.
        getNotNullColNames().forEach(item -> resList.add(new HashMap<String, String>(3) {
            private static final long serialVersionUID = 2559402315411783205L;

            {
                put("constraint_name", item);
                put("schema_name", schemaName);
                put("table_name", tableName);
            }
        }));
        return resList;
    }

    /**
     * Runs the full NOT NULL query again and compares constraint_name exactly, so the name must be
     * in the quoted "TABLE"."COLUMN" form; no match returns an empty map, not null.
     */
    public Map<String, String> getCheckKeyProp(String name) throws SQLException {
        for (Map<String, String> item : getAllCheckKey()) {
            if (item.get("constraint_name").equals(name)) {
                return item;
            }
        }
        return new HashMap<>(0);
    }

    public List<Map<String, String>> getAllConstraint(TreeMrType type) throws SQLException {
        // Only UNIQUE_KEY_GROUP reads SYSCAT.INDEXES with UNIQUERULE 'U'; every other type reads
        // SYSCAT.TABCONST filtered by the TYPE code from getType.
        if (type == TreeMrType.UNIQUE_KEY_GROUP) {
            return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_UNIQUE_KEY, escapeLiteral(schemaName), escapeLiteral(tableName)));
        } else {
            return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_CONSTRAINT, escapeLiteral(schemaName), escapeLiteral(tableName), getType(type)));
        }
    }

    /**
     * 获取非空约束
     *
     * @return
     */
    public List<String> getNotNullColNames() throws SQLException {
        // NULLS = 'N' keeps only columns declared NOT NULL.
        String sql = "SELECT TABNAME,COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND NULLS = 'N'";
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(schemaName), escapeLiteral(this.tableName)));
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // This local variable shadows the field and holds the table name taken from each row.
            String tableName = row.get("tabname");
            String colName = row.get("colname");
            // For example, a row with table T and column ID gives "T"."ID".
            String name = "\"" + tableName + "\".\"" + colName + "\"";
            names.add(name);
        }
        return names;
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        // GET_ALL_COLUMN has no ORDER BY, so rows come back in whatever order the database returns
        // them.
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_COLUMN, escapeLiteral(schemaName), escapeLiteral(tableName)));
    }

    public Map<String, String> getColumnProp(String name) throws SQLException {
        // The template's two %s slots and the appended clause's %s take the schema, table and
        // column name in that order, each with its quotes doubled.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_COLUMN + " and colname = '%s'", escapeLiteral(schemaName), escapeLiteral(tableName), StringUtils.replace(name, "'", "''")));

    }

    public List<Map<String, String>> getAllIndex() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_INDEX, escapeLiteral(schemaName), escapeLiteral(tableName)));
    }

    public Map<String, String> getIndexProp(String name) throws SQLException {
        // Uses the same appended-filter pattern as getColumnProp, matching on INDNAME.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_INDEX + " and indname = '%s'", escapeLiteral(schemaName), escapeLiteral(tableName), StringUtils.replace(name, "'", "''")));
    }

    /**
     * 主键\唯一键\check索引\外键 的属性
     *
     * @param type
     * @param name
     * @return
     * @throws SQLException
     */
    public Map<String, String> getConstraintProp(TreeMrType type, String name) throws SQLException {
        // Here unique keys are recognised by UNIQUE_KEY, while getAllConstraint tests
        // UNIQUE_KEY_GROUP; every other type, UNIQUE_KEY_GROUP included, goes to SYSCAT.TABCONST.
        if (type == TreeMrType.UNIQUE_KEY) {
            return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_UNIQUE_KEY + " and INDNAME = '%s'", escapeLiteral(schemaName), escapeLiteral(tableName), StringUtils.replace(name, "'", "''")));
        } else {
            // Four arguments fill the slots: schema, table, TYPE code, then constraint name.
            return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_CONSTRAINT + " and CONSTNAME = '%s'", escapeLiteral(schemaName), escapeLiteral(tableName), getType(type), StringUtils.replace(name, "'", "''")));
        }
    }

    /**
     * Maps each group type and its single-object type to the DB2 code that TabObjEnum gives for
     * primary, check, foreign or unique keys.
     */
    private String getType(TreeMrType type) {
        switch (type) {
            case PRIMARY_KEY_GROUP:
            case PRIMARY_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.PK, DBTypeEnum.db2);
            case CHECK_KEY_GROUP:
            case CHECK_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.CK, DBTypeEnum.db2);
            case FOREIGN_KEY_GROUP:
            case FOREIGN_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.FK, DBTypeEnum.db2);
            case UNIQUE_KEY_GROUP:
            case UNIQUE_KEY:
                return TabObjEnum.getDBTypeName(TabObjEnum.UK, DBTypeEnum.db2);
        }
        // Any other TreeMrType falls through to null, which String.format writes into the SQL as
        // the text null.
        return null;
    }

    /**
     * Doubles each single quote, so ab'c becomes ab''c; StringUtils.replace returns null for null
     * input.
     */
    private static String escapeLiteral(String value) {
        return StringUtils.replace(value, "'", "''");
    }
}
