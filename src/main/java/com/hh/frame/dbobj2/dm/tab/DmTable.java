/*
 * Reads one DM table's metadata from dictionary views and assembles its CREATE TABLE text.
 * getCreateSql joins three pieces: column definitions from DmColum, partition or nested-table text
 * from the parent class, and a storage clause built from all_tables. getSubObjNames maps each
 * TabObjEnum kind to a name set drawn from all_indexes, all_tab_columns or all_constraints. Most
 * queries filter on qConTabName and the escaped schema, while getProp, getAllColumn, getAllIndex,
 * getAllConstraint and the schema branch of getBytes use tabName.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class DmTable extends AbsDmTable {

    public DmTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    public DmTable(Connection conn, String tabName) {
        // Passes a null schema, so the schema used is whatever AbsDmTable sets when none is given.
        super(conn, null, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Either value can be null when the views return no row.
        map.put("BYTES", getBytes(schema));
        map.put("TAB_SPACE", getTabSpace(schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {

        // The branches compare by identity with TabObjEnum constants. Any type that matches none
        // of them, including a constant of another enum, reaches the final null.
        if (subObjType == TabObjEnum.INDEX) {
            return getIndexNameSet(schema);
        } else if (subObjType == TabObjEnum.COLUMN) {
            return getColumnNameList();
        } else if (subObjType == TabObjEnum.CK) {
            // The constraint type codes used here are C for check, R for foreign key and P for
            // primary key.
            return getConsNameSetByType(schema, "C");
        } else if (subObjType == TabObjEnum.FK) {
            return getConsNameSetByType(schema, "R");
        } else if (subObjType == TabObjEnum.PK) {
            return getConsNameSetByType(schema, "P");
        } else if (subObjType == TabObjEnum.UK) {
            // Unique keys are found with a join query instead of the plain type filter used for
            // the other constraints.
            return getUkNameSet(schema);
        }
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Returns every TabObjEnum constant in declaration order, and the LinkedHashSet keeps that
        // order.
        List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabObjEnums) {
            enums.add(e);
        }
        return enums;
    }
    @Override
    public String getCreateSql() throws SQLException {


        //建表语句
        DmColum dmColum = new DmColum(conn, schema, tabName);
        // The map goes from column name to definition text. Its insertion order is the column
        // order written into the DDL.
        LinkedHashMap<String, String> definedMap = dmColum.getDefMap();

        StringBuffer createSql = new StringBuffer();
        createSql.append(getTabCreateSql(definedMap, tabName));

        //分区或嵌套表信息
        createSql.append(getNestedTableOrPartitionInfo(schema, qConTabName));

        //表的其他信息
        StringBuffer otherInfo = new StringBuffer();
        Map<String, String> tableInfo = getTabInfo(schema, qConTabName);
        // The tablespace is written only when constainStoreInfo is set and all_tables gives a
        // non-blank name.
        if (constainStoreInfo && !StringUtils.isBlank(tableInfo.get("tablespace_name"))) {
            otherInfo.append(" on \"").append(tableInfo.get("tablespace_name")).append("\" ");
        }

        // NOBRANCH is added when iot_type is null or the text "NULL". For example, tablespace MAIN
        // with the flag on gives " storage( on \"MAIN\" ,NOBRANCH) ".
        if (tableInfo.get("iot_type") == null || ("NULL".equalsIgnoreCase(tableInfo.get("iot_type")))) {
            if (otherInfo.length() > 0) {
                otherInfo.append(",NOBRANCH");
            } else {
                otherInfo.append("NOBRANCH");
            }
        }
        // If nothing was collected, the storage clause is left out entirely.
        if (otherInfo.length() > 0) {
            createSql.append(" storage(").append(otherInfo.toString()).append(") ");
        }
        return createSql.toString();
    }

    /**
     * Only the table name and the column names are quoted, and the definitions are copied as
     * given. For example, {ID: "INT", NAME: "VARCHAR(10)"} with table T gives create table "T" (
     * \n"ID" INT,\n"NAME" VARCHAR(10)\n).
     */
    private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("create table \"%s\" ( \n", tableName));
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            // The counter places a comma before every entry except the first, so there is no
            // trailing comma.
            if (num > 0) {
                sb.append(",\n");
            }
            sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
            num++;
        }
        sb.append("\n)");
        return sb.toString();
    }

    private Map<String, String> getTabInfo(String schema, String qConTabName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Every column of all_tables is selected. getCreateSql reads only the tablespace_name and
        // iot_type keys.
        sql.append(" select * from all_tables  where owner='" + escapeLiteral(schema) + "'");
        sql.append(" and table_name ='" + qConTabName + "'");
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());

    }

    private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select a.constraint_name from all_constraints a ");
        sql.append(" join all_cons_columns b on a.constraint_name = b.constraint_name ");
        // The joins repeat one constraint name once per column. The group by collapses a
        // multi-column key to a single row, and the owner filter is applied to all_cons_columns.
        sql.append(" join all_tab_columns  c on b.column_name = c.COLUMN_NAME and b.table_name = c.TABLE_NAME ");
        sql.append(String.format(" where a.table_name='%s'", qConTabName));
        sql.append(" and a.constraint_type = 'U'");
        sql.append(String.format(" and b.owner='%s'", escapeLiteral(schema)));
        sql.append(" group by a.constraint_name");

        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        return set;
    }

    /*
        获取表字段列表
     */
    public LinkedHashSet<String> getColumnNameList() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select COLUMN_NAME  FROM all_tab_columns ");
        sb.append(" where table_name='%s'");
        sb.append(" AND OWNER='" + escapeLiteral(schema) + "'");
        sb.append(" order by column_id");
        // Ordering by column_id makes the set follow the table's column order.
        List<String> dataList = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), qConTabName));
        return new LinkedHashSet<>(dataList);
    }

    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select INDEX_NAME from all_indexes ");
        sql.append(String.format(" where table_name='%s'", qConTabName));
        sql.append(String.format(" and owner='%s'", escapeLiteral(schema)));

        LinkedHashSet<String> result = new LinkedHashSet<>();

        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());

        for (Map<String, String> map : mapList) {
            String value = map.get("index_name");
            result.add(value);
        }

        // A null type returns every constraint name of the table. As a result, indexes that share
        // a constraint's name are reported only through the PK, UK, FK and CK lists.
        LinkedHashSet<String> conSet = getConsNameSetByType(schema, null);
        // 去除与约束名一致的索引
        for (String str : conSet) {
            result.remove(str);
        }
        return result;
    }

    private LinkedHashSet<String> getConsNameSetByType(String schema, String consType) throws SQLException {
        StringBuffer sql = new StringBuffer("select CONSTRAINT_NAME from all_constraints ");
        sql.append(String.format(" where table_name='%s'", qConTabName));
        // A null consType skips the type filter altogether.
        if (consType != null) {
            sql.append(String.format(" and CONSTRAINT_TYPE='%s'", escapeLiteral(consType)));
        }
        sql.append(String.format(" and owner='%s'", escapeLiteral(schema)));

        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        return set;
    }

    private String getBytes(String schema) throws SQLException {
        // Only the first row is read. Null when the segments view has no TABLE row for the name.
        // With a schema, dba_segments is read for that owner; without one, the current user's.
        if (schema != null) {
            // Schema and tabName are bound as parameters here, not formatted into the text.
            String sql = "select bytes from dba_segments where segment_type = 'TABLE' and owner = ? and segment_name = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema);
                ps.setString(2, tabName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
        // Without a schema, only the current user's segments are searched, and the search is by
        // name alone.
        String sql = "select bytes from user_segments where segment_type = 'TABLE' and segment_name = '%s' ";
        List<String> sizes = SqlQueryUtil.selectOneColumn(conn, String.format(sql, qConTabName));
        if (sizes.size() > 0) {
            return sizes.get(0);
        }
        return null;
    }

    private String getTabSpace(String schema) throws SQLException {
        String sql = "select tablespace_name from all_tables where table_name='%s' and owner='%s'";
        // Returns the first row's tablespace, or null when the table is not found for this owner.
        List<String> spaceNames = SqlQueryUtil.selectOneColumn(conn, String.format(sql, qConTabName, escapeLiteral(schema)));
        if (spaceNames.size() > 0) {
            return spaceNames.get(0);
        }
        return null;
    }

    /**
     * 检查表是否存在
     */
    @Override
    public Boolean exist() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT table_name from all_tables t ");
        sb.append(" where table_name='%s' ");
        sb.append(" and owner = '" + escapeLiteral(schema) + "'  ");
        List<String> names = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), qConTabName));
        // Any returned row counts as existing.
        if (names.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取表注释
     */
    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT t.comments FROM all_tab_comments t ");
        sb.append(" where table_name = '%s'");
        sb.append(" and owner = '" + escapeLiteral(schema) + "'  ");

        Map<String, String> commentofTableMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), qConTabName));

        // Only the comments key is read from the single row.
        return commentofTableMap.get("comments");
    }

    /**
     * @Description 查询表的属性
     */
    public Map<String, String> getProp() throws SQLException {
        String sql = "select owner,table_name as name from all_tables  where owner=%s and table_name=%s";
        // The database type comes from the connection, and dealSingleQuote formats both values.
        // The SQL text adds no quotes of its own.
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        return SqlQueryUtil.selectOneStrMap(false, conn, String.format(sql, SqlStrUtil.dealSingleQuote(dbTypeEnum, schema), SqlStrUtil.dealSingleQuote(dbTypeEnum, tabName)));
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        StringBuffer sb = new StringBuffer();
        // The left join pulls each column's comment. The select aliases rename nullable and
        // data_default to is_null_value and default_value.
        sb.append("select a.column_name,a.data_type,a.nullable as is_null_value,a.data_default as default_value,b.comments from ");
        sb.append(" all_tab_columns a left join all_col_comments b");
        sb.append(" on a.table_name=b.table_name and a.column_name=b.column_name");
        sb.append(" where a.table_name='%s' ");
        sb.append(" and b.schema_name='%s' ");
        sb.append(" and a.owner='%s' ");
        sb.append(" order by a.column_id ");
        return SqlQueryUtil.selectStrMapList(conn, String.format(sb.toString(), escapeLiteral(tabName), escapeLiteral(schema), escapeLiteral(schema)));
    }


    /**
     * @Description 根据表名查询表的索引
     */
    public List<Map<String, String>> getAllIndex() throws SQLException {
        // Rows are numbered with ROWNUM as oid. The column names of each index are combined with
        // WM_CONCAT from user_ind_columns, which covers the current user's indexes.
        String sql = "SELECT ROWNUM           oid,\n" +
                "       i.index_name  as \"index_name\",\n" +
                "       i.table_name  as \"table_name\",\n" +
                "       i.uniqueness  as \"type\",\n" +
                "       t.column_name as \"column_name\"\n" +
                "FROM ALL_INDEXES i\n" +
                "         LEFT JOIN\n" +
                "     (SELECT WM_CONCAT(column_name) column_name, index_name\n" +
                "      FROM user_ind_columns\n" +
                "      GROUP BY index_name) t ON i.INDEX_NAME = t.INDEX_NAME\n" +
                "WHERE i.TABLE_OWNER = '%s'\n" +
                "  AND i.table_name = '%s'";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(schema), escapeLiteral(tabName)));
    }

    /**
     * @Description 根据表查询表的约束
     */
    public List<Map<String, String>> getAllConstraint() throws SQLException {
        String sql = "SELECT ac.constraint_name  as \"constraint_name\",\n" +
                "       ac.constraint_type  AS \"type\",\n" +
                "       ac.deferrable       AS \"deferrable\",\n" +
                "       ac.search_condition AS \"condition\"\n" +
                "FROM all_constraints ac\n" +
                "WHERE ac.OWNER = '%s'\n" +
                "  and ac.table_name = '%s'";
        // One row is returned per constraint, with its type, deferrable flag and search condition.
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(schema), escapeLiteral(tabName)));
    }

    private static String escapeLiteral(String value) {
        // Single quotes are doubled, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
