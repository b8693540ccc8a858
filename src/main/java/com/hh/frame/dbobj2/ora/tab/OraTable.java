/*
 * Reads an Oracle table's definition and metadata by formatting SQL against the data dictionary
 * views and running it on the connection held by the parent class, mostly through SqlQueryUtil.
 * getSubObjNames sends each sub-object kind to its own name query. getCreateSql builds DDL from
 * OraColum's column definitions and can add a tablespace clause taken from getTabInfo. The name
 * queries all read the inherited schema, tabName and qConTabName fields. Result rows are read with
 * lower-case keys such as constraint_name and index_name.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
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

/**
 * Oracle table read from the ALL_/DBA_/USER_ dictionary views. Every name put into SQL goes
 * through escapeLiteral first, so that it stays inside its quoted literal; qConTabName has its
 * quotes doubled already and goes in as it is.
 */
public class OraTable extends AbsOraTable {
    public OraTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * Collects size and tablespace under BYTES and TAB_SPACE in insertion order; either value is
     * null when its query finds no row.
     */
    @Override
    public Map<String, String> getStat() throws SQLException  {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", getBytes(schema));
        map.put("TAB_SPACE", getTabSpace(schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // CK, FK and PK share one constraint query and differ only by Oracle's type codes C, R and
        // P; UK uses its own query, and any kind not listed here yields null rather than an empty
        // set.
        if( subObjType==TabObjEnum.INDEX) {
            return getIndexNameSet(schema);
        }else if(subObjType== TabObjEnum.COLUMN){
            return getColumnNameList();
        }else if(subObjType==TabObjEnum.CK){
            return getConsNameSetByType(schema,"C");
        }else if(subObjType==TabObjEnum.FK){
            return getConsNameSetByType(schema,"R");
        }else if(subObjType==TabObjEnum.PK){
            return getConsNameSetByType(schema,"P");
        }else if(subObjType==TabObjEnum.UK){
            return getUkNameSet(schema);
        }
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // EnumUtils gives the constants in declaration order, and the LinkedHashSet keeps that
        // order for callers.
        List<TabObjEnum> oraTabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for(Enum<?> e:oraTabEnums){
            enums.add(e);
        }
        return enums;
    }

    @Override
    public String getCreateSql() throws SQLException {
        String createSql ="";
        // A non-empty map from getTableNormalMap switches to the OF form, which takes its type
        // from the table_type entry and lists no columns; otherwise the columns come from OraColum
        // and the nested-table or partition text is appended.
        Map<String, String> tableNormalMap = getTableNormalMap(schema);
        if(tableNormalMap!=null&&tableNormalMap.size()!=0){
            String format = "CREATE TABLE %s OF "+tableNormalMap.get("table_type");
            createSql = String.format(format, "\"" + tabName + "\"");

        }else{
            OraColum oc = new OraColum(conn, schema, tabName);
            LinkedHashMap<String, String> definedMap = oc.getDefMap();
            createSql = getTabCreateSql(definedMap, tabName)
                    + getNestedTableOrPartitionInfo(schema, qConTabName) ;
        }
        /*补充表空间和存储配置*/
        if(!constainStoreInfo){
            return createSql;
        }
        Map<String, String> tableInfo = getTabInfo(schema, qConTabName);
        if(tableInfo.get("tablespace_name")==null){
            return createSql;
        }
        // With tablespace USERS the result is createSql followed by "  tablespace USERS", two
        // spaces because the buffer starts with one and the append adds another.
        StringBuffer otherInfo = new StringBuffer(" ");
        otherInfo.append(" tablespace ").append(tableInfo.get("tablespace_name"));
        return createSql+otherInfo.toString();
    }
    /**
     * Each column name is put in double quotes and followed by its definition, with ",\n" between
     * entries. For {ID: "NUMBER", NAME: "VARCHAR2(10)"} the result is create table "T" ( \n"ID"
     * NUMBER,\n"NAME" VARCHAR2(10)\n). An empty map gives an empty column list.
     */
    public String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName){
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("create table %s ( \n","\"" + tableName + "\""));
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            if(num>0){
                sb.append(",\n");
            }
            sb.append( "\"" +entry.getKey() + "\" " + entry.getValue());
            num++;
        }
        sb.append("\n)");
        return sb.toString();
    }

    /**
     * 查询表的配置信息
     * @param schema
     * @param qConTabName
     * @return
     */
    public Map<String,String> getTabInfo(String schema,String qConTabName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Selects every all_tables column for the one owner and table row; getCreateSql reads only
        // tablespace_name from it.
        sql.append("select * from ")
                .append(" all_tables ")
                .append(" where owner='"+escapeLiteral(schema)+"'")
                .append(" and table_name ='"+qConTabName+"'");
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
    }

    /**
     * 获取唯一键 不包含主键
     * @param schema
     * @return
     */
    private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select a.constraint_name from ");

        // The joins produce one row per key column, so the group by collapses a multi-column
        // unique key to a single name. The type filter U leaves primary keys out.
        sql .append(" all_constraints a ")
                .append(" join ")
                .append(" all_cons_columns b ")
                .append(" on a.constraint_name = b.constraint_name ")
                .append(" join ")
                .append(" all_tab_columns  c ")
                .append(" on b.column_name = c.COLUMN_NAME and b.table_name = c.TABLE_NAME ");
        sql.append(String.format(" where a.table_name='%s'",qConTabName))
                .append(" and a.constraint_type = 'U'")
                .append(String.format(" and b.owner='%s'",escapeLiteral(schema)));
        sql.append(" group by a.constraint_name");
        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        return set;
    }

    /**
     * Names come back in column_id order, and the LinkedHashSet keeps that order.
     */
    public LinkedHashSet<String> getColumnNameList() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select COLUMN_NAME  FROM ");
        sb.append("all_tab_columns ");
        sb.append(" where table_name='%s'");
        sb.append(" AND OWNER='%s'");
        sb.append(" order by column_id");
        List<String> dataList = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(),qConTabName,escapeLiteral(schema)));
        return new LinkedHashSet<String>(dataList);
    }

    /**
     * 获取索引名称set集合
     * @param schema
     * @return
     */
    private LinkedHashSet<String>  getIndexNameSet(String  schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select a.INDEX_NAME from ");
        // Joining down to column rows returns an index name once per indexed column; the
        // LinkedHashSet drops the repeats. LOB indexes are filtered out.
        sql .append("all_indexes a ")
                .append(" join ")
                .append(" all_ind_columns b ")
                .append(" on a.index_name = b.index_name and a.owner = b.index_owner ")
                .append(" join ")
                .append(" all_tab_columns c ")
                .append(" on b.column_name = c.column_name and b.table_name = c.table_name and b.index_owner = c.owner ");
        sql.append(String.format(" where a.table_name='%s'",qConTabName))
                .append(" and a.index_type <> 'LOB'")
                .append(String.format(" and a.owner='%s'",escapeLiteral(schema)));
        LinkedHashSet<String> result =new LinkedHashSet<String>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            String value = map.get("index_name");
            result.add(value);
        }
        /*去除约束类型*/
        LinkedHashSet<String> conSet = getConsNameSetByType(schema,null);
        for(String str:conSet){
            result.remove(str);
        }
        return result;
    }

    /**
     * 按约束类型获取约束名称, consType为null时返回全部约束
     * @param schema
     * @param consType
     * @return
     */
    private LinkedHashSet<String> getConsNameSetByType(String schema, String consType) throws SQLException {
        StringBuffer sql = new StringBuffer(String.format("select CONSTRAINT_NAME from "));
        sql.append(" all_constraints")
                .append(String.format(" where table_name='%s'",qConTabName));
        // Without a type filter, every constraint on the table is returned; getIndexNameSet
        // depends on this.
        if(consType!=null){
            sql.append(String.format(" and CONSTRAINT_TYPE='%s'",escapeLiteral(consType)));
        }
        sql.append(String.format(" and owner='%s'",escapeLiteral(schema)));
        LinkedHashSet<String> set = new LinkedHashSet<>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        return set;
    }

    private String getBytes(String schema) throws SQLException {
        // With no schema, the query reads user_segments for the connected user. With a schema, it
        // reads dba_segments and binds the owner as a parameter. The table name is formatted into
        // the text in both cases. The result is the first row's bytes, or null when no segment row
        // exists.
        String sql = "select bytes from user_segments where segment_type = 'TABLE' and segment_name = '%s'";
        if(schema!=null){
            sql = "select bytes from dba_segments where segment_type = 'TABLE' and segment_name = '%s' and owner = ?";
        }
        try (PreparedStatement ps = conn.prepareStatement(String.format(sql, qConTabName))) {
            if (schema != null) {
                ps.setString(1, schema);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private String getTabSpace(String schema) throws SQLException {
        String sql = "select tablespace_name from all_tables where table_name='%s' and owner='%s'";
        List<String> tabSpaceNames = SqlQueryUtil.selectOneColumn(conn,String.format(sql, qConTabName,escapeLiteral(schema)));
        // Only the first tablespace name is returned; null when all_tables has no matching row.
        if(tabSpaceNames.size()>0){
            return tabSpaceNames.get(0);
        }
        return null;
    }

    @Override
    public Boolean exist() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT object_name from all_objects t ");
        sb.append(" where object_type='TABLE' and object_name='%1$s' ");
        // When schema is blank, the owner filter is left out, so a table of that name in any
        // visible schema counts as existing. The unused second format argument is then ignored by
        // String.format.
        if (StringUtils.isNotBlank(schema)) {
            sb.append(" and owner = '%2$s'  ");
        }
        List<String> names = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), qConTabName, escapeLiteral(schema)));
        if (names.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT t.comments FROM ");
        sb.append(" all_tab_comments t ");
        sb.append(" where table_name = '%1$s'");
        // Uses the same blank-schema rule as exist, so without an owner the first matching comment
        // row across schemas is read.
        if (StringUtils.isNotBlank(schema)) {
            sb.append(" and owner = '%2$s'  ");
        }
        Map<String, String> commentofTableMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), qConTabName, escapeLiteral(schema)));
        return commentofTableMap.get("comments");
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        // The quoted aliases fix the result map keys as written, and the left join keeps columns
        // that have no comment. This query escapes tabName itself instead of using qConTabName.
        String sql = "SELECT ut.COLUMN_NAME  as \"column_name\",\n" +
                "       ut.DATA_TYPE    as \"data_type\",\n" +
                "       ut.NULLABLE     as \"is_null_value\",\n" +
                "       ut.DATA_DEFAULT as \"default_value\",\n" +
                "       uc.COMMENTS     as \"comment\"\n" +
                "FROM all_tab_columns ut\n" +
                "         LEFT JOIN all_col_comments uc ON (ut.owner = uc.owner\n" +
                "    AND ut.COLUMN_NAME = uc.column_name AND ut.TABLE_NAME=uc.TABLE_NAME)\n" +
                "WHERE ut.owner = '%s'\n" +
                "  and ut.table_name = '%s'";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }

    public List<Map<String, String>> getAllIndex() throws SQLException {
        String sql11 = "SELECT ROWNUM           oid,\n" +
                "       i.index_name  as \"index_name\",\n" +
                "       i.table_name  as \"table_name\",\n" +
                "       i.uniqueness  as \"type\",\n" +
                "       t.column_name as \"column_name\"\n" +
                "FROM ALL_INDEXES i\n" +
                "         LEFT JOIN\n" +
                "     (SELECT listagg(column_name, ',') within GROUP ( ORDER BY column_position ) column_name, index_owner, index_name\n" +
                "      FROM all_ind_columns\n" +
                "      GROUP BY index_owner, index_name) t ON i.OWNER = t.INDEX_OWNER AND i.INDEX_NAME = t.INDEX_NAME\n" +
                "WHERE i.TABLE_OWNER = '%s'\n" +
                "  AND i.table_name = '%s'";
        String sql10 = "SELECT ROWNUM           oid,\n" +
                "       i.index_name  as \"index_name\",\n" +
                "       i.table_name  as \"table_name\",\n" +
                "       i.uniqueness  as \"type\",\n" +
                "       t.column_name as \"column_name\"\n" +
                "FROM ALL_INDEXES i\n" +
                "         LEFT JOIN\n" +
                "     (SELECT WM_CONCAT(column_name) column_name, index_owner, index_name\n" +
                "      FROM all_ind_columns\n" +
                "      GROUP BY index_owner, index_name) t ON i.OWNER = t.INDEX_OWNER AND i.INDEX_NAME = t.INDEX_NAME\n" +
                "WHERE i.TABLE_OWNER = '%s'\n" +
                "  AND i.table_name = '%s'";
        // When versionBean.getBigVer() is above 10 (for example 11), sql11 joins an index's
        // columns with listagg in column_position order. Otherwise sql10 uses WM_CONCAT, and the
        // query sets no order for the joined names. ROWNUM gives each row a running number as oid.
        String sql = versionBean.getBigVer()>10?sql11:sql10;
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }

    public List<Map<String, String>> getAllConstraint() throws SQLException {
        // search_condition carries the condition text of check constraints; the type column holds
        // the same one-letter codes used in getSubObjNames.
        String sql = "SELECT ac.constraint_name  as \"constraint_name\",\n" +
                "       ac.constraint_type  AS \"type\",\n" +
                "       ac.deferrable       AS \"deferrable\",\n" +
                "       ac.search_condition AS \"condition\"\n" +
                "FROM all_constraints ac\n" +
                "WHERE ac.OWNER = '%s'\n" +
                "  and ac.table_name = '%s'";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }
    public List<Map<String, String>> getAllPackage() throws SQLException {
        // Lists the owner's packages from DBA_objects, ordered by creation time. Only schema is
        // used, not the table name.
        String sql = "select\n" +
                "            object_id id,\n" +
                "            object_name package_name,\n" +
                "            owner,\n" +
                "            created create_time,\n" +
                "            last_ddl_time\n" +
                "    from DBA_objects\n" +
                "    where object_type = 'PACKAGE'\n" +
                "    and owner = '%s' order by created";
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql,escapeLiteral(schema)));
    }

    /**
     * Doubling single quotes keeps a value inside its '...' literal, so O'BRIEN becomes O''BRIEN.
     * A null value passes through, and String.format renders it as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
