/*
 * Supplies table-level metadata and DDL for one table. getCreateSql assembles a create table
 * statement from the column definitions that CirrColum.getDefMap produces, and appends the
 * tablespace from all_tables when constainStoreInfo is set. getSubObjNames routes INDEX and COLUMN
 * requests to name queries, and the index names exclude any name that is also a constraint name on
 * the table. exist checks all_objects, and getComment reads all_tab_comments.
 */
package com.hh.frame.dbobj2.cirrodata.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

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

public class CirrTable extends AbsTab {

    public CirrTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        // No statistics are gathered, so callers always get an empty map.
        return new LinkedHashMap<String, String>();
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Only INDEX and COLUMN have name queries; any other type yields an empty set.
        if (subObjType == TabObjEnum.INDEX) {
            return getIndexNameSet(schema);
        } else if (subObjType == TabObjEnum.COLUMN) {
            return getColumnNameList();
        }
        return new LinkedHashSet<String>();
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // EnumUtils lists the constants in declaration order, and the LinkedHashSet keeps that
        // order.
        List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<Enum<?>>();
        for (Enum<?> e : tabObjEnums) {
            enums.add(e);
        }
        return enums;
    }

    @Override
    public String getCreateSql() throws SQLException {
        String createSql = "";
        /**############################获取建表语句############################**/
        Map<String, String> tableNormalMap = null;
        if (tableNormalMap == null || tableNormalMap.size() == 0) {
            // Column definitions come back in column_id order, which becomes the column order of
            // the statement.
            CirrColum cirrColum = new CirrColum(conn, schema, tabName);
            LinkedHashMap<String, String> definedMap = cirrColum.getDefMap();
            createSql = getTabCreateSql(definedMap, tabName);
        }

        if (!constainStoreInfo) {
            return createSql;
        }
        Map<String, String> tableInfo = getTabInfo(schema, qConTabName);
        // Without a tablespace_name in the all_tables row, the statement is returned with no
        // storage clause.
        if (tableInfo.get("tablespace_name") == null) {
            return createSql;
        }
        /**############################添加表空间############################**/
        StringBuffer otherInfo = new StringBuffer(" ");
        otherInfo.append(" tablespace ").append(tableInfo.get("tablespace_name"));
        // The clause goes after the closing parenthesis, giving for example "\n)  tablespace
        // USERS" at the end.
        return createSql + otherInfo.toString();
    }

    private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) {
        StringBuffer sb = new StringBuffer();
        // For table T with columns ID NUMBER(10,0) and NAME VARCHAR2(20), this produces create
        // table "T" ( followed by "ID" NUMBER(10,0), and "NAME" VARCHAR2(20) on separate lines,
        // then a closing parenthesis. The comma goes before every entry except the first, and an
        // empty map gives just the opening and closing lines.
        sb.append(String.format("create table %s ( \n", "\"" + tableName + "\""));
        int num = 0;
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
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
        sql.append("select * from ");//加schema
        sql.append(" all_tables  where owner='" + StringUtils.replace(schema, "'", "''") + "'");//加schema
        sql.append(" and table_name ='" + qConTabName + "'");
        return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
    }

    public LinkedHashSet<String> getColumnNameList() throws SQLException {
        // Reads column names from V$USER_TAB_COLUMNS rather than all_tab_columns, keeping only
        // rows whose COLUMN_TYPE is COLUMN.
        String sql = "SELECT COLUMN_NAME FROM V$USER_TAB_COLUMNS WHERE COLUMN_TYPE='COLUMN' AND TABLE_NAME='%s' AND SCHEMA_NAME='%s'";
        List<String> dataList = SqlQueryUtil.selectOneColumn(conn, String.format(sql, qConTabName, StringUtils.replace(schema, "'", "''")));
        return new LinkedHashSet<String>(dataList);
    }

    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select a.INDEX_NAME from ");//加schema
        sql.append("all_indexes a ");
        sql.append(" join ");
        sql.append(" all_ind_columns b ");
        // all_ind_columns gives one row per indexed column, and the join with all_tab_columns
        // keeps only columns found there. An index therefore repeats once per column, and the
        // LinkedHashSet collapses those repeats.
        sql.append(" on a.index_name = b.index_name and a.owner = b.index_owner ");
        sql.append(" join ");
        sql.append(" all_tab_columns c ");
        sql.append(" on b.column_name = c.column_name and b.table_name = c.table_name and b.index_owner = c.owner ");
        sql.append(String.format(" where a.table_name='%s'", this.qConTabName));
        // Indexes of type LOB are left out.
        sql.append(" and a.index_type <> 'LOB'");
        sql.append(String.format(" and a.owner='%s'", StringUtils.replace(schema, "'", "''")));//加schema
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            String value = map.get("index_name");
            result.add(value);
        }
        // 排除与约束同名的索引
        LinkedHashSet<String> conSet = getConsNameSetByType(schema, null);
        for (String str : conSet) {
            result.remove(str);
        }
        return result;
    }

    private LinkedHashSet<String> getConsNameSetByType(String schema, String consType) throws SQLException {
        StringBuffer sql = new StringBuffer(String.format("select CONSTRAINT_NAME from "));
        sql.append(" all_constraints");//~加schema
        sql.append(String.format(" where table_name='%s'", this.qConTabName));
        // A null consType means no filter on constraint type.
        if (consType != null) {
            sql.append(String.format(" and CONSTRAINT_TYPE='%s'", StringUtils.replace(consType, "'", "''")));
        }
        sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));//加schema
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        return set;
    }

    @Override
    public Boolean exist() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT object_name from all_objects t ");
        sb.append(" where object_type='TABLE' and object_name='%s' ");
        if (StringUtils.isNotBlank(schema)) {
            // The whole string later passes through String.format, so a % in the schema is doubled
            // to stay literal, while the %s placeholder receives qConTabName.
            sb.append(" and owner = '" + StringUtils.replace(schema, "'", "''").replace("%", "%%") + "'  ");//加schema
        }
        List<String> names = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), qConTabName));
        if (names.size() > 0) {
            return true;
        }
        return false;
    }


    /**
     * 获取table注释信息, 与 CirrColum 的列注释同源(all_tab_comments), 无注释或无此表时返回null
     */
    @Override
    public String getComment() throws SQLException {
        String sql = "SELECT comments FROM all_tab_comments WHERE owner = ? AND table_name = ?";
        // Bound parameters take schema and tabName as given, so no quote doubling is needed, and
        // only the first row's value is returned.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

}
