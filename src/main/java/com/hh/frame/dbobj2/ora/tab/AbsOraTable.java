/*
 * Builds the Oracle-specific tail of a table's DDL by querying data dictionary views through
 * SqlQueryUtil and joining the results as text. getNestedTableOrPartitionInfo is the entry point:
 * it appends NESTED TABLE ... STORE AS clauses from all_nested_tables, then a PARTITION BY clause
 * built from all_part_tables, the partition-key views, all_tab_partitions and
 * all_tab_subpartitions. The connection, schema and table name come from the AbsTab superclass,
 * and the constainStoreInfo flag decides whether tablespace clauses are written for partitions and
 * subpartitions.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle 表对象的公共部分: 嵌套表和分区信息的 sql 拼装
 */
abstract class AbsOraTable extends AbsTab {


    public AbsOraTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * Doubles single quotes so a value can sit inside a '...' SQL literal, e.g. O'HARA becomes
     * O''HARA; null stays null, which String.format then renders as the text null.
     */
    private static String escapeQuote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Uses the tabName field rather than a parameter and returns the single matching
     * all_object_tables row, whose table_type is only present for object tables.
     */
    protected Map<String, String> getTableNormalMap(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(String.format("select table_type from all_object_tables where owner = '%s' and table_name='%s'", escapeQuote(schema), escapeQuote(tabName)));
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
    }

    /**
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    protected String getNestedTableOrPartitionInfo(String schema, String qConTabName) throws SQLException {
        // Nested-table clauses come first and the partition clause second; each part is skipped
        // when its lookup yields an empty string, so the result is empty when the table has
        // neither.
        StringBuffer sb = new StringBuffer();
        //获取nested table 信息
        String nestedInformation = this.getNestedInformation(schema, qConTabName);
        if (StringUtils.isNotEmpty(nestedInformation)) {
            sb.append(nestedInformation);
        }
        //获取partition 信息
        String partitionInfo = this.getPartitionInfo(schema, qConTabName);
        if (StringUtils.isNotEmpty(partitionInfo)) {
            sb.append(partitionInfo);
        }
        return sb.toString();
    }

    /**
     * 获取嵌套表的信息
     *
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private String getNestedInformation(String schema, String qConTabName) throws SQLException {
        // Keys are read in lowercase here, matching the two-argument selectStrMapList call, while
        // the partition lists below read uppercase keys from calls that pass true.
        StringBuffer sql = new StringBuffer();
        sql.append("select * from all_nested_tables");
        sql.append(String.format(" where parent_table_name = '%s'", qConTabName));
        sql.append(String.format(" and owner='%s'", escapeQuote(schema)));
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        //处理返回的结果
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> map = mapList.get(i);
            String nestedTableName = map.get("table_name");
            String parentTableColumn = map.get("parent_table_column");
            // One clause per row, comma-joined with no trailing comma, e.g. two rows give NESTED
            // TABLE "C1" STORE AS "N1",NESTED TABLE "C2" STORE AS "N2"; no rows gives an empty
            // string.
            sb.append("NESTED TABLE ").append("\"" + parentTableColumn + "\"")
                    .append(" STORE AS ").append("\"" + nestedTableName + "\"");
            if (i != mapList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 获取分区的相关信息
     *
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private String getPartitionInfo(String schema, String qConTabName) throws SQLException {
        // 返回值
        StringBuffer sb = new StringBuffer();
        // 查询当前分区的基本信息
        List<Map<String, String>> mapList = getPartitionType(schema, qConTabName);
        // A table with no all_part_tables row is not partitioned, so no partition clause is
        // produced at all.
        if (mapList.size() == 0) {
            return sb.toString();
        }
        sb.append(" partition by ");
        // Only the first row is read for the partitioning type, interval and subpartitioning type.
        Map<String, String> partitionType = mapList.get(0);
        // 分区类型
        String partitionTypeName = partitionType.get("partitioning_type");
        sb.append(partitionTypeName);
        // 分区键名
        String partitionKeyName = getPartitionKeyName(schema, qConTabName, false);
        if (StringUtils.isNoneBlank(partitionKeyName)) {
            sb.append("(").append(partitionKeyName).append(")");
        }
        // 然后判断是不是interval分区,拼装intervals分区
        if (partitionType.get("interval") != null) {
            // 证明是interval分区,
            sb.append(" interval(").append(partitionType.get("interval")).append(")");
        }
        // 获取子分区类型, NONE 表示没有子分区
        String subPartitionTypeName = partitionType.get("subpartitioning_type");
        // A null subpartitioning_type or NONE in any case means the table is not
        // composite-partitioned, so no SUBPARTITION BY is written.
        if (subPartitionTypeName != null && !subPartitionTypeName.equalsIgnoreCase("NONE")) {
            sb.append("\n subpartition by ").append(subPartitionTypeName);
            // 子分区键名
            String subPartitionKeyName = getPartitionKeyName(schema, qConTabName, true);
            if (StringUtils.isNoneBlank(subPartitionKeyName))
                sb.append("(").append(subPartitionKeyName).append(")");
        }
        // Partitions are listed inside these parentheses; the delimiter is empty before the first
        // entry and ",\n" before each later one, so no trailing comma appears.
        sb.append("\n(\n");
        // 获取当前的分区的列表
        List<Map<String, String>> mapObjList = getPartitionList(schema, qConTabName);
        String delimiter = "";
        for (Map<String, String> partTabInfo : mapObjList) {
            String partitionName = partTabInfo.get("PARTITION_NAME");
            sb.append(delimiter);
            sb.append("partition " + "\"" + partitionName + "\"");
            // range分区
            if (partitionTypeName.equals("RANGE")) {
                sb.append(" values less than ");
                sb.append(" (" + partTabInfo.get("HIGH_VALUE") + ")");
                if (constainStoreInfo)
                    sb.append(getPartTabStoreInfo(partTabInfo));
                // 拼装子分区的语句
                if (subPartitionTypeName != null && !subPartitionTypeName.equalsIgnoreCase("NONE")) {
                    // Subpartition lists are written only inside this RANGE branch; under LIST or
                    // HASH partitions no subpartition entries are emitted.
                    List<Map<String, String>> subPartitionList = getSubPartitionList(schema, qConTabName, partitionName);
                    sb.append("\n(\n");
                    String subDelimiter = "";
                    for (Map<String, String> subPartInfo : subPartitionList) {
                        // 子分区名
                        String subPartitionName = subPartInfo.get("SUBPARTITION_NAME");
                        sb.append(subDelimiter);
                        sb.append("subpartition " + "\"" + subPartitionName + "\"");
                        // The bound follows the subpartition type: RANGE gives values less than,
                        // LIST gives values, and HASH writes only the name.
                        if (subPartitionTypeName.equals("RANGE")) {
                            sb.append(" values less than ");
                            sb.append(" (" + subPartInfo.get("HIGH_VALUE") + ")");
                        } else if (subPartitionTypeName.equals("LIST")) {
                            sb.append(" values ");
                            sb.append(" (" + subPartInfo.get("HIGH_VALUE") + ")");
                        } else if (subPartitionTypeName.equals("HASH")) {
                        }

                        if (constainStoreInfo) {
                            // Unlike getPartTabStoreInfo, this checks that the tablespace value
                            // itself is non-null before writing it.
                            if (subPartInfo.get("TABLESPACE_NAME") != null)
                                sb.append(" tablespace ").append(subPartInfo.get("TABLESPACE_NAME"));
                        }
                        subDelimiter = ",\n";
                    }
                    sb.append("\n)\n");
                }
            } else if (partitionTypeName.equals("LIST")) {
                // For LIST partitions HIGH_VALUE holds the literal value list, so it is wrapped as
                // values  (...).
                sb.append(" values ");
                sb.append(" (" + partTabInfo.get("HIGH_VALUE") + ")");
                if (constainStoreInfo) {
                    sb.append(getPartTabStoreInfo(partTabInfo));
                }
            } else if (partitionTypeName.equals("HASH")) {
                // HASH partitions carry no bound, only an optional tablespace.
                if (constainStoreInfo) {
                    if (partTabInfo.get("TABLESPACE_NAME") != null) {
                        sb.append(" tablespace ").append(partTabInfo.get("TABLESPACE_NAME"));
                    }
                }
            }
            delimiter = ",\n";
        }

        // Closes the partition list opened above, even when the partition query returns no rows.
        sb.append(")");
        return sb.toString();
    }


    private String getPartTabStoreInfo(Map<String, String> partTabInfo) {
        // Checks only that the key is present, and returns an empty string when it is not.
        if (!partTabInfo.containsKey("TABLESPACE_NAME"))
            return "";
        StringBuffer otherInfo = new StringBuffer("");
        otherInfo.append(" tablespace ").append(partTabInfo.get("TABLESPACE_NAME"));
        return otherInfo.toString();
    }

    /**
     * 获取当前的分区键或者子分区键
     *
     * @param schema
     * @param tableName
     * @param isSubPartition 是否查询子分区键
     * @return
     * @throws SQLException
     */
    private String getPartitionKeyName(String schema, String tableName, Boolean isSubPartition) throws SQLException {
        // A non-blank schema selects the all_* key-column views filtered by owner; a blank schema
        // selects the user_* views, which cover only the session user's tables, and drops the
        // owner filter. isSubPartition is unboxed, so it must not be null.
        StringBuffer sql = new StringBuffer();
        sql.append("select column_name");
        if (StringUtils.isNotBlank(schema)) {
            if (isSubPartition) {
                sql.append(" from all_subpart_key_columns");
            } else {
                sql.append(" from all_part_key_columns");
            }
        } else {
            if (isSubPartition) {
                sql.append(" from user_subpart_key_columns");
            } else {
                sql.append(" from user_part_key_columns");
            }
        }


        sql.append(String.format(" where name = '%s'", tableName));
        if (StringUtils.isNotBlank(schema)) {
            sql.append(String.format(" and owner='%s'", escapeQuote(schema)));
        }
        // Ordering by column_position keeps multi-column keys in their defined order.
        sql.append(" order by column_position");
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        StringBuffer res = new StringBuffer();
        // No key columns yields an empty string, which getPartitionInfo treats as no key list.
        if (mapList == null || mapList.size() == 0) {
            return res.toString();
        }
        String delimiter = "";
        // Each name is wrapped in double quotes and comma-joined, e.g. Y and M give "Y","M".
        for (Map<String, String> part : mapList) {
            res.append(delimiter).append("\"").append(part.get("column_name")).append("\"");
            delimiter = ",";
        }
        return res.toString();

    }

    /**
     * 获取一条分区类型
     *
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private List<Map<String, String>> getPartitionType(String schema, String qConTabName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // All matching rows are returned; the caller uses only the first.
        sql.append("select * from all_part_tables");
        sql.append(String.format(" where table_name = '%s'", qConTabName));
        sql.append(String.format(" and owner='%s'", escapeQuote(schema)));
        return SqlQueryUtil.selectStrMapList(conn, sql.toString());

    }

    /**
     * 获取当前的所有分区的列表
     *
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private List<Map<String, String>> getPartitionList(String schema, String qConTabName) throws SQLException {
        StringBuffer sql = new StringBuffer("select * ");
        sql.append(String.format(" from all_tab_partitions"));
        sql.append(String.format(" where table_name = '%s'", qConTabName));
        sql.append(String.format(" and table_owner='%s'", escapeQuote(schema)));
        // Ordering by partition_position writes partitions in their defined order, which keeps
        // RANGE bounds ascending as Oracle DDL requires.
        sql.append(" order by partition_position");
        return SqlQueryUtil.selectStrMapList(true, conn, sql.toString());

    }

    /**
     * 获取当前的子分区的列表
     *
     * @param schema
     * @param qConTabName
     * @param mainPartitionName
     * @return
     * @throws SQLException
     */
    private List<Map<String, String>> getSubPartitionList(String schema, String qConTabName, String mainPartitionName) throws SQLException {
        StringBuffer sql = new StringBuffer("select *");
        sql.append(String.format(" from all_tab_subpartitions"));
        sql.append(String.format(" where table_name = '%s'", qConTabName));
        // Rows are limited to the one parent partition and ordered by subpartition_position so
        // subpartitions keep their defined order.
        sql.append(String.format(" and PARTITION_NAME = '%s'", mainPartitionName.replaceAll("'", "''")));
        sql.append(String.format(" and table_owner='%s'", escapeQuote(schema)));
        sql.append(" order by subpartition_position");
        return SqlQueryUtil.selectStrMapList(true, conn, sql.toString());

    }
}
