/*
 * Reads one DB2 table's metadata from the SYSCAT catalog views and SYSIBMADM.ADMINTABINFO and
 * rebuilds its CREATE TABLE statement. The create path fetches the table's SYSCAT.TABLES row once
 * and branches on TYPE: column definitions for a regular table, or an OF / UNDER / REF IS head for
 * a typed table. It then appends the tablespace, DISTRIBUTE BY and PARTITION BY RANGE clauses in
 * that order. Sub-object lookups for indexes, columns and constraints each run their own catalog
 * query, filtered by the inherited schema and table name. Most queries are built with
 * String.format and escape quotes by doubling them, while exist and the size query bind parameters
 * instead.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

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
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Relies on the inherited conn, schema, tabName, qConTabName and constainStoreInfo fields. The
 * sub-object queries that also double backslashes use tabName, while the create-statement queries
 * use qConTabName.
 */
public class Db2Table extends AbsTab {
    public Db2Table(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // A LinkedHashMap keeps BYTES ahead of OWNER_NAME when the map is iterated.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", getBytes());
        map.put("OWNER_NAME",schema);
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // The type is computed before any branch runs, so Enum.valueOf throws
        // IllegalArgumentException for an enum whose name is not a TabObjEnum constant, even for
        // INDEX or COLUMN. Only the CK, FK and PK branches use it.
        String type = TabObjEnum.getDBTypeName(TabObjEnum.valueOf(subObjType.name()), DBTypeEnum.db2);
        if (subObjType == TabObjEnum.INDEX) {
            return getIndexNameSet(schema);
        }
        if (subObjType == TabObjEnum.COLUMN) {
            return getColumnNameList(schema);
        }
        if (subObjType == TabObjEnum.CK) {
            return getConsNameSetByType(schema, type);
        }
        if (subObjType == TabObjEnum.FK) {
            return getConsNameSetByType(schema, type);
        }
        if (subObjType == TabObjEnum.PK) {
            return getConsNameSetByType(schema, type);
        }
        if (subObjType == TabObjEnum.UK) {
            // UK passes the literal catalog type "U" rather than the mapped name.
            return getUkNameSet(schema);
        }
        // Any other type yields null rather than an empty set, so callers must check for it.
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // getEnumList returns the constants in declaration order, and the LinkedHashSet keeps that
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
        StringBuffer sb = new StringBuffer();
        Map<String, String> tableInfo = getTabInfo(schema, qConTabName);
        String type = tableInfo.get("TYPE");
        String parentName = getParentTable(schema, qConTabName);
        // "T" is a regular table and "U" a typed table. For any other TYPE no CREATE TABLE head is
        // written, and only the trailing clauses, possibly none, are returned.
        if ("T".equals(type)) {
            Db2Colum db2Colum = new Db2Colum(conn, schema, tabName);
            LinkedHashMap<String, String> definedMap = db2Colum.getDefMap();
            sb.append(getTabCreateSql(definedMap, tabName));
        } else if ("U".equals(type)) {
            String rowTypeName = tableInfo.get("ROWTYPENAME");
            // For example, table EMP with row type EMP_T gives create table "EMP" of "EMP_T"
            // followed by a newline.
            sb.append(String.format("create table \"%s\" of \"%s\"\n", tabName,rowTypeName));
            if (StringUtils.isNotBlank(parentName)) {
                sb.append(String.format(" UNDER \"%s\" INHERIT SELECT PRIVILEGES", parentName));
            }
            // The REF IS clause is appended directly after the OF or UNDER text.
            String colName = getObjectTableRelTypeColumn(schema, qConTabName);
            if (StringUtils.isNotBlank(colName)) {
                sb.append(String.format("( REF IS \"%s\" USER GENERATED)", colName));
            }
        }
        //无父表情况下
        String tableSpace = tableInfo.get("TBSPACE");
        // The tablespace is written only when storage info is wanted, TBSPACE is non-null and the
        // table has no parent, so a subtable never gets an IN clause here.
        if (constainStoreInfo && tableSpace != null && StringUtils.isBlank(parentName)) {
          sb.append(String.format(" in \"%s\"", tableSpace));
        }
        //表分区信息
        String partitionMode = tableInfo.get("PARTITION_MODE");
        String property = tableInfo.get("PROPERTY");
        // Only partition mode "H" produces DISTRIBUTE BY; any other value skips the whole block.
        if ("H".equals(partitionMode)) {
            sb.append(" DISTRIBUTE BY ");
            // Only the flag at index 24 of PROPERTY decides the distribution kind: a 'Y' there
            // means RANDOM, anything else HASH, whatever the other flags hold.
            int index = property.length() > 24 && property.charAt(24) == 'Y' ? 24 : -1;
            switch (index) {
                case -1:
                    sb.append("HASH");
                    List<String> distributeHashCol = getDistributeHashCol(schema, qConTabName);
                    // For example, key columns C1 and C2 give ("C1","C2"), and an empty list gives
                    // ().
                    String cols = distributeHashCol.stream().map(col -> "\"" + col + "\"").collect(Collectors.joining(",", "(", ")"));
                    sb.append(cols);
                    break;
                case 24:
                    sb.append("RANDOM");
                    break;
            }
        }
        // getPartitionInfo returns "" for a non-partitioned table, so appending it adds nothing in
        // that case.
        sb.append(getPartitionInfo(schema,qConTabName));
        return sb.toString();
    }



    private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
        return getConsNameSetByType(schema, "U");
    }

    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException {
        List<String> list = new ArrayList<>();
        String sql ="SELECT COLNAME FROM SYSCAT.COLUMNS WHERE  TABSCHEMA='%s' AND TABNAME='%s' ORDER BY COLNO";
        // The regex \\ matches one backslash and the replacement writes two, so O'B\X becomes
        // O''B\\X.
        schema=schema.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
        String tabName=this.tabName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
        List<Map<String,String>> mapList=SqlQueryUtil.selectStrMapList(true,conn,String.format(sql,schema,tabName));
        for(Map<String,String> map:mapList){
            String columnName=map.get("COLNAME");
            list.add(columnName);
        }
        // The set keeps the COLNO order from the query and drops any repeated name.
        return new LinkedHashSet<>(list);
    }

    @Override
    public Boolean exist() throws SQLException {
        // The same TYPE 'T' and 'U' tables the DB2 session lists.
        String sql = "SELECT TABNAME FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TABNAME = ? AND TYPE IN ('T','U')";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns true exactly when at least one matching row exists.
                return rs.next();
            }
        }
    }

    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT REMARKS FROM SYSCAT.TABLES WHERE TABSCHEMA = '%s' AND TYPE = 'T' AND TABNAME = '%s' ");
        // Only TYPE 'T' rows match, unlike exist, which also accepts 'U'. Quotes are doubled here
        // but backslashes are not.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sb.toString(), schema.replaceAll("'", "''"), qConTabName.replaceAll("'", "''")));
        return  map.get("REMARKS");
    }

    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT INDNAME FROM SYSCAT.INDEXES ");
        sql.append(" WHERE TABSCHEMA = '%s'");
        sql.append(" AND TABNAME = '%s' ");
        // Only user-defined indexes are listed, sorted by name. Null names are skipped below.
        sql.append(" AND USER_DEFINED = 1 ORDER BY INDNAME");
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), schName, tabName));
        for (String name : list) {
            if (name != null) {
                set.add(name);
            }
        }
        return set;
    }



    private LinkedHashSet<String> getConsNameSetByType(String schema, String type) throws SQLException {
        schema = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String sql = "select CONSTNAME from SYSCAT.TABCONST where TABSCHEMA = '%s' and TABNAME = '%s' AND TYPE = '%s'";
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schema, tabName, type));
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> map : mapList) {
            // Names are added in the order the query returns them, and a repeated name is kept
            // once.
            set.add(map.get("CONSTNAME"));
        }
        return set;
    }
    private String getBytes() throws SQLException {
        // Physical sizes in KB of the table's data and index objects, as bytes.
        String sql = "SELECT SUM(DATA_OBJECT_P_SIZE + INDEX_OBJECT_P_SIZE + LONG_OBJECT_P_SIZE + LOB_OBJECT_P_SIZE + XML_OBJECT_P_SIZE) * 1024 AS BYTES"
                + " FROM SYSIBMADM.ADMINTABINFO WHERE TABSCHEMA = ? AND TABNAME = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            try (ResultSet rs = ps.executeQuery()) {
                // SUM over no rows returns a single SQL NULL, for which getLong gives 0, so a
                // missing table reports "0". A total of 40 KB reports "40960".
                return (rs.next() ? rs.getLong(1) : 0L) + "";
            }
        }
    }

    private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // For example, entries ID→INTEGER and NAME→VARCHAR(20) give create table "T" ( then "ID"
        // INTEGER, then "NAME" VARCHAR(20), one per line, then ). Definition values are appended
        // unchanged.
        sb.append(String.format("create table \"%s\" ( \n", tableName));
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            // The counter puts a comma only between entries. An empty map yields just the opening
            // and closing lines.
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
        sql.append("SELECT * FROM SYSCAT.TABLES WHERE 1=1");
        sql.append(String.format(" AND TABSCHEMA = '%s'", schema.replaceAll("'","''")));
        sql.append(String.format(" AND TABNAME = '%s'", qConTabName.replaceAll("'","''")));
        // SELECT * returns every SYSCAT.TABLES column keyed by name. The caller reads TYPE,
        // ROWTYPENAME, TBSPACE, PARTITION_MODE and PROPERTY from it.
        return SqlQueryUtil.selectOneStrMap(true, conn, sql.toString());
    }

    /**
     * 获取分区表特有的sql
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private String getPartitionInfo(String schema, String qConTabName)throws SQLException{
        //判断是否是分区表
        if (!Db2ConUtil.isPartitionTable(conn,schema,tabName)) {
            // The partition check uses tabName, while the catalog queries below use qConTabName.
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" PARTITION BY RANGE");
        //获取分区键属性
        String partitionKeyName = getPartitionKeyName(schema,qConTabName);
        //开始拼成最后的语句 PARTITION BY RANGE
        if (StringUtils.isNoneBlank(partitionKeyName)) {
            /**
             *      "COL_TIME" NULLS FIRST,
             *     "COL_STR" NULLS LAST
             */
            sb.append("(").append(partitionKeyName).append(")");
        }
        // When the key is blank, the key list is left out and the partition list follows PARTITION
        // BY RANGE directly.
        sb.append("\n(\n");
        List<Map<String, String>> mapObjList = getPartitionList(schema, qConTabName);
        String delimiter = "";
        for(Map<String, String> partTabInfo:mapObjList){
            sb.append(delimiter);
            // PART "PART_1"
            String partitionName = partTabInfo.get("DATAPARTITIONNAME");
            sb.append(String.format("PART \"%s\"",partitionName));
            // STARTING(2013, 1, 2013, 40)
            String lowinclusive = partTabInfo.get("LOWINCLUSIVE");
            // The STARTING bound is always written; an exclusive one (N) is followed by EXCLUSIVE.
            String lowValue = partTabInfo.get("LOWVALUE");
            // For example, LOWVALUE "2013, 1" with LOWINCLUSIVE "N" gives STARTING(2013, 1)
            // EXCLUSIVE. "Y" or any other value adds no suffix.
            String start = String.format(" STARTING(%s)%s",lowValue, "N".equals(lowinclusive) ? " EXCLUSIVE" : "");
            sb.append(start);
            // ENDING(MAXVALUE, 60, MAXVALUE, MAXVALUE)
            String highinclusive = partTabInfo.get("HIGHINCLUSIVE");
            // The ENDING bound follows the same rule.
            String highValue = partTabInfo.get("HIGHVALUE");
            String end = String.format(" ENDING(%s)%s",highValue, "N".equals(highinclusive) ? " EXCLUSIVE" : "");
            sb.append(end);

            /**
             * 表空间信息
             *      IN "TABLESPACE"  LONG IN "TABLESPACE"
             *
             */
            //获取表空间信息
            if(constainStoreInfo) {
                //普通表的表空间id
                if (partTabInfo.get("TBSPACEID") != null) {
                    // Each tablespace id is parsed as an int, so a non-numeric value throws
                    // NumberFormatException. A null id skips its clause.
                    String tbSpaceName = Db2ConUtil.getTableSpaceBySpaceid(conn, Integer.parseInt((partTabInfo.get("TBSPACEID"))));
                    sb.append(" IN \"").append(tbSpaceName).append("\"");
                }
                //索引表空间
                if (partTabInfo.get("INDEX_TBSPACEID") != null) {
                    String idxSpaceName = Db2ConUtil.getTableSpaceBySpaceid(conn, Integer.parseInt(partTabInfo.get("INDEX_TBSPACEID")));
                    sb.append(" INDEX IN \"").append(idxSpaceName).append("\"");
                }
                //大对象表空间
                if (partTabInfo.get("LONG_TBSPACEID") != null) {
                    String longSpaceName = Db2ConUtil.getTableSpaceBySpaceid(conn, Integer.parseInt((partTabInfo.get("LONG_TBSPACEID"))));
                    sb.append(" LONG IN \"").append(longSpaceName).append("\"");
                }
            }
           // The delimiter is set only after the first part, so ",\n" appears between parts and
           // never before the first one.
           delimiter = ",\n";
        }
        // Closes the partition list opened after PARTITION BY RANGE.
        sb.append(")");
        return sb.toString();
    }

    /**
     * 获取分区键信息
     * @param schema
     * @param tableName
     * @return
     * @throws SQLException
     */
    private String getPartitionKeyName(String schema,String tableName)throws SQLException{
        /**
         *SYSCAT.DATAPARTITIONEXPRESSION
         * DATAPARTITIONEXPRESSION为分区键
         * NULLSFIRST 为 NULLS FIRST 或者 NULLS LAST
         */
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DATAPARTITIONEXPRESSION ,NULLSFIRST FROM SYSCAT.DATAPARTITIONEXPRESSION WHERE 1=1 ");
        sql.append(String.format(" AND TABSCHEMA = '%s'", schema.replaceAll("'","''")));
        sql.append(String.format(" AND TABNAME = '%s'", tableName.replaceAll("'","''")));
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(true, conn, sql.toString());
        StringBuffer res = new StringBuffer();
        if (mapList != null && mapList.size() != 0) {
            /*
               1、process 0 :  "COL_TIME" NULLS FIRST
               2、process 1 :  ,"COL_STR" NULLS LAST
             */
            String delimiter = "";
            for (Map<String, String> part : mapList) {
                // "Y" means NULLS FIRST; any other value is written as NULLS LAST.
                String nullsFirst = part.get("NULLSFIRST").equals("Y")?"NULLS FIRST":"NULLS LAST";
                //结果：  "COLNAME" NULLS FIRST
                res.append(delimiter).append("\"").append(part.get("DATAPARTITIONEXPRESSION")).append("\" ").append(nullsFirst);
                delimiter = ",";
            }

        }
        // Returns "" when no key rows exist, which getPartitionInfo treats as blank.
        return res.toString();
    }

    /**
     * 获取分区表内的多个分区
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private List<Map<String, String>> getPartitionList(String schema, String qConTabName) throws SQLException {
        /**
         * SYSCAT.DATAPARTITIONS
         * "DATAPARTITIONNAME" => "PART_1"  ,  字段                  分区名字
         *  "STATUS" => "A"                                       分区状态        A:常规和可连接
         *  "LOWINCLUSIVE" => "Y"                                 起始值 是否包含   Y(包含改起始值)：STARTING(2013, 1, 2013, 40) INCLUSIVE,
         *  "LOWVALUE" => "2013, 1, 2013, 40"                     起始值：
         *  "HIGHINCLUSIVE" => "Y"                                结束值是否包含  N(不包含该结束值): ENDING(MAXVALUE, 60, MAXVALUE, MAXVALUE) EXCLUSIVE
         *  "HIGHVALUE" => "MAXVALUE, 60, MAXVALUE, MAXVALUE"     结束值：
         *  "TBSPACEID" => "2"                                    该分区使用的普通表表空间id   也是表空间表的#TSPACEID
         */
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DATAPARTITIONNAME,LOWINCLUSIVE,LOWVALUE,HIGHINCLUSIVE,HIGHVALUE,TBSPACEID ,INDEX_TBSPACEID ,LONG_TBSPACEID FROM SYSCAT.DATAPARTITIONS WHERE 1 = 1");
        sql.append(String.format(" AND TABSCHEMA = '%s'", schema.replaceAll("'","''")));
        sql.append(String.format(" AND TABNAME = '%s'", qConTabName.replaceAll("'","''")));
        // Ordering by SEQNO makes the PART clauses come out in partition sequence.
        sql.append(" ORDER BY SEQNO");
        return SqlQueryUtil.selectStrMapList(true,conn,sql.toString());
    }

    /**
     * 获取类型表的对象标识列(REF IS)名称
     * @param schema
     * @param qConTabName
     * @return
     * @throws SQLException
     */
    private String getObjectTableRelTypeColumn(String schema, String qConTabName) throws SQLException {
        // Keeps only columns with SPECIAL_PROPS 'YU' whose source schema and table equal the table
        // itself.
        String sql ="SELECT COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND SPECIAL_PROPS = 'YU'  AND SOURCE_TABNAME = TABNAME AND  SOURCE_TABSCHEMA = TABSCHEMA";
        List<String> list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''"),qConTabName.replaceAll("'","''")));
        if (!list.isEmpty()) {
            // Only the first matching column is used. "" is returned otherwise, which the caller's
            // isNotBlank check skips.
            return list.get(0);
        }
        return "";
    }
    /**
     * 查看当前创建的表的父表是否存在
     * @param schema
     * @param qConTabName
     * @return
     */
    private String getParentTable(String schema, String qConTabName) throws SQLException {
        // Reads METATYPE 'U' hierarchy rows. The result decides both the UNDER clause and whether
        // the tablespace clause is suppressed.
        String sql ="SELECT SUPER_NAME FROM SYSCAT.HIERARCHIES WHERE METATYPE = 'U' AND SUB_SCHEMA = '%s' AND SUB_NAME = '%s'";
        List<String> list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''"),qConTabName.replaceAll("'","''")));
        if (!list.isEmpty()) {
            // Only the first SUPER_NAME is used; "" means the table has no parent.
            return list.get(0);
        }
        return "";
    }
    /**
     * 获取hash分区图表的key值
     * @param schema
     * @param qConTabName
     * @return
     */
    private List<String> getDistributeHashCol(String schema, String qConTabName) throws SQLException {
        // Columns with a non-null, non-zero PARTKEYSEQ, ordered by it, give the HASH key columns
        // in key order.
        String sql ="SELECT COLNAME FROM SYSCAT.COLUMNS "+
                " WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND PARTKEYSEQ != 0 AND PARTKEYSEQ is NOT NULL ORDER BY PARTKEYSEQ";
        return SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''"),qConTabName.replaceAll("'","''")));
    }
}
