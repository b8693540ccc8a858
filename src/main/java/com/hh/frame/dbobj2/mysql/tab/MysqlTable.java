/*
 * Reads a MySQL table's metadata from information_schema over the JDBC connection and schema/table
 * names held by AbsTab, and builds a CREATE TABLE script from column definitions. Most queries
 * fill %s placeholders with values escaped by doubling single quotes and backslashes; exist uses
 * bound parameters instead. getSubObjNames sends each sub-object kind to the index, column or
 * constraint lookup, and for CHECK it also adds one table.column entry per NOT NULL column.
 * getCreateSql takes column definitions from MysqlColum and joins them in map order.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

import java.math.BigDecimal;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Works on the table named by the schema and tabName fields inherited from AbsTab; every query
 * below filters on both.
 */
public class MysqlTable extends AbsTab {
    public MysqlTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException{
        // LinkedHashMap keeps the keys in insertion order BYTES, OWNER_NAME, TAB_SPACE; TAB_SPACE
        // holds whatever getTabSpace returns, which is null.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("BYTES", getBytes());
        map.put("OWNER_NAME", this.schema);
        map.put("TAB_SPACE", getTabSpace(schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {

        // Enum.valueOf throws IllegalArgumentException when the passed enum's constant name has no
        // TabObjEnum counterpart, so this line can fail before any branch is chosen.
        String type = TabObjEnum.getDBTypeName(TabObjEnum.valueOf(subObjType.name()), DBTypeEnum.mysql);
        // Kinds not matched below, including any other TabObjEnum constant, get null rather than
        // an empty set, so callers must check for null.
        if(subObjType == TabObjEnum.INDEX){
            return getIndexNameSet(schema);
        }else if(subObjType == TabObjEnum.COLUMN){
            return getColumnNameList(schema);
        }else if (subObjType == TabObjEnum.CK) {
            return getConsNameSetByType(schema, type);
        } else if (subObjType == TabObjEnum.FK) {
            return getConsNameSetByType(schema, type);
        } else if (subObjType == TabObjEnum.PK) {
            return getConsNameSetByType(this.schema, type);
        } else if (subObjType == TabObjEnum.UK) {
            return getUkNameSet(this.schema, type);
        }else {
            return null;
        }
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // getEnumList returns the constants in declaration order, and the LinkedHashSet keeps that
        // order for callers.
        List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabObjEnums) {
            enums.add(e);
        }
        return enums;
    }

    @Override
    public String getCreateSql() throws SQLException {
        // The definition map's keys become column names and its values the column definitions, in
        // the map's iteration order.
        MysqlColum mysqlColum = new MysqlColum(conn, schema, tabName);
        LinkedHashMap<String, String> definedMap = mysqlColum.getDefMap();
        return getTabCreateSql(definedMap,tabName);
    }

    private LinkedHashSet<String> getUkNameSet(String schema, String type) throws SQLException {
        // Uniqueness constraints are looked up like the other constraint kinds, by the type string
        // resolved in getSubObjNames.
        return getConsNameSetByType(schema, type);
    }

    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException {
        List<String> list = new ArrayList<>();
        // ORDER BY ORDINAL_POSITION plus the LinkedHashSet returned below keep columns in table
        // order; a duplicate name would be kept once.
        String sql = "SELECT COLUMN_NAME from information_schema.`COLUMNS` where  TABLE_SCHEMA='%s' AND TABLE_NAME ='%s' ORDER BY ORDINAL_POSITION";
        // Quotes are doubled and each backslash doubled before the name is spliced into a quoted
        // literal; for example O'B\x becomes O''B\\x.
        schema = schema.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql, schema,tabName));
        for (Map<String, String> map : mapList) {
            String columnName = map.get("column_name");
            list.add(columnName);
        }
        return new LinkedHashSet<>(list);
    }

    @Override
    public Boolean exist() throws SQLException {
        // Bound parameters avoid manual escaping here; the TABLE_TYPE filter makes views report
        // false.
        String sql = "select TABLE_NAME from information_schema.`TABLES` where TABLE_SCHEMA = ? and TABLE_NAME = ? and TABLE_TYPE = 'BASE TABLE'";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            try (ResultSet rs = ps.executeQuery()) {
                // True as soon as one matching row exists; no row means the table is absent.
                return rs.next();
            }
        }
    }

    @Override
    public String getComment() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append(" select table_comment from information_schema.`TABLES` where  TABLE_SCHEMA='%s' and table_type='BASE TABLE' and table_name='%s' ");
        // Only single quotes are escaped here, unlike the other queries, and the table name comes
        // from the inherited qConTabName field.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), schema.replaceAll("'", "''"),qConTabName.replaceAll("'", "''")));
        return map.get("table_comment");
    }

    private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        StringBuffer sql = new StringBuffer();
        // Indexes whose names appear as a constraint name anywhere in the schema's
        // KEY_COLUMN_USAGE are left out, so primary, unique and foreign-key backing indexes are
        // not listed as plain indexes.
        sql.append("select DISTINCT  i.INDEX_NAME  ")
                .append("from INFORMATION_SCHEMA.STATISTICS  i where i.TABLE_SCHEMA= '%s' and i.TABLE_NAME='%s'")
                .append(" and  i.INDEX_NAME not in (SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE ")
                .append(" TABLE_SCHEMA = '%s' )  ")
                .append(" group by  i.index_name ");
        schema = schema.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), schema, tabName,schema));
        for (String name : list) {
            // Null names from the query are skipped so the set holds only real index names.
            if(name!=null)
                set.add(name);
        }
        return set;
    }
    private LinkedHashSet<String> getConsNameSetByType(String schema, String type) throws SQLException {
        schema = schema.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        String sql = "SELECT  CONSTRAINT_NAME FROM information_schema.`TABLE_CONSTRAINTS` WHERE CONSTRAINT_SCHEMA='%s'  and TABLE_NAME='%s' and CONSTRAINT_TYPE = '%s'";
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
        // Results come back as one row per constraint, keyed by the lowercase label read below.
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql,schema, tabName,type));
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Map<String, String> map : mapList) {
            set.add(map.get("constraint_name"));
        }
        // For the CHECK type, NOT NULL columns are also reported, as table.column entries.
        if(StringUtils.isNotBlank(type)&&type.equalsIgnoreCase("CHECK")){
            for(String conName:getNotNullConsName(schema)){
                set.add(conName);
            }
        }
        return set;
    }

    private String getBytes() throws SQLException {
        String sql = "select sum(DATA_LENGTH)+sum(INDEX_LENGTH) as bytes from information_schema.`TABLES` where table_schema='%s' AND table_name='%s' ";
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        Map<String,Object> map = SqlQueryUtil.selectOne(conn, String.format(sql, schName, tabName));
        // The sum of data and index length is read as BigDecimal and reduced to a whole byte
        // count, returned as a decimal string.
        long count = ((BigDecimal) map.get("bytes")).longValue();
        return count+"";
    }

    private String getTabCreateSql(LinkedHashMap<String, String> definedMap,String tableName) {
        StringBuffer sb = new StringBuffer();
        // Backticks inside identifiers are doubled so the name stays inside its quoting; a`b
        // becomes `a``b`.
        tableName=tableName.replaceAll("`","``");
        sb.append(String.format("create table `%s` ( \n",tableName));
        int num = 0;
        // num tells the first entry apart so commas go only between definitions; with id->int and
        // name->varchar(10) the result is create table `t` ( then `id` int, and `name` varchar(10)
        // on separate lines, closed by ).
        for (Map.Entry<String, String> entry : definedMap.entrySet()) {
            if (num > 0)
                sb.append(",\n");
            sb.append("`").append(entry.getKey().replaceAll("`","``")+"` ").append(entry.getValue());
            num++;
        }
        sb.append("\n)");
        return sb.toString();
    }
    /**
     * 获得表字段的非空限制名称
     **/
    private List<String> getNotNullConsName(String schema) throws SQLException {
        // Rows come only from NOT NULL columns of this table, so every name produced below stands
        // for a NOT NULL restriction.
        List<Map<String, Object>> tableColNotNullListMap = getTableColNotNullListMap(conn,schema);
        List<String> names = new ArrayList<>();
        for (Map<String, Object> tabCol : tableColNotNullListMap) {
            String tableName = tabCol.get("table_name") + "";
            String coment = null;
            // Null column values are kept apart from the string "null" that concatenating with ""
            // would produce.
            if( tabCol.get("column_comment") != null){
                coment = tabCol.get("column_comment") + "";
            }
            String columnName = tabCol.get("column_name") + "";
            String columnType = tabCol.get("column_type") + "";
            String characterSetName ="";
            if(tabCol.get("character_set_name")!=null){
                characterSetName=tabCol.get("character_set_name")+"";
            }
            String collationName ="";
            if(tabCol.get("collation_name")!=null){
                collationName=tabCol.get("collation_name")+"";
            }
            String isNullable ="";
            if(tabCol.get("is_nullable")!=null){
                isNullable=tabCol.get("is_nullable")+"";
            }
            String columnDefault=null;
            if(tabCol.get("column_default") != null){
                columnDefault=tabCol.get("column_default")+"";
            }
            String extra ="";
            if(tabCol.get("extra")!=null){
                extra=tabCol.get("extra")+"";
            }
            String nullSql;
//            是否空
            if(StringUtils.equalsIgnoreCase(isNullable,"YES")){
                nullSql=" NULL ";
            }else {
                nullSql=" NOT NULL ";
            }
            // COLUMN_TYPE must equal the type name exactly, ignoring case; a type such as
            // datetime(3) falls through to the last branch and gets a quoted default.
            if(StringUtils.equalsAnyIgnoreCase(columnType,"datetime","timestamp")){
                if(columnDefault!=null){
                    // The all-zero timestamp default is written as CURRENT_TIMESTAMP; a literal
                    // such as 2020-01-02 03:04:05 is quoted, and anything else, such as
                    // CURRENT_TIMESTAMP, stays unquoted as an expression.
                    if(columnDefault.equalsIgnoreCase("0000-00-00 00:00:00")){
                        nullSql+=" DEFAULT CURRENT_TIMESTAMP ";
                    }else {
                        Pattern pattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}");
                        Matcher m = pattern.matcher(columnDefault);
                        if(m.matches()){
                            nullSql+=" DEFAULT '" + columnDefault.replaceAll("'", "''") + "' ";
                        }else {
                            nullSql+=" DEFAULT "+columnDefault+" ";
                        }
                    }

                }
            }else if(StringUtils.equalsAnyIgnoreCase(columnType,"time")){
                if(columnDefault!=null){
                    // A 00:00:00 default adds no DEFAULT clause; other hh:mm:ss values are quoted
                    // and non-matching ones are written as is.
                    if(!columnDefault.equalsIgnoreCase("00:00:00")) {
                        Pattern pattern = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
                        Matcher m = pattern.matcher(columnDefault);
                        if(m.matches()){
                            nullSql+=" DEFAULT '" + columnDefault.replaceAll("'", "''") + "' ";
                        }else {
                            nullSql+=" DEFAULT "+columnDefault+" ";
                        }
                    }
                }
            }else if(StringUtils.equalsAnyIgnoreCase(columnType,"date")){
                if(columnDefault!=null) {
                    // A 0000-00-00 default adds no DEFAULT clause; yyyy-mm-dd values are quoted
                    // and other defaults are written as expressions.
                    if (!columnDefault.equalsIgnoreCase("0000-00-00") ) {
                            Pattern pattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
                            Matcher m = pattern.matcher(columnDefault);
                            if (m.matches()) {
                                nullSql += " DEFAULT '" + columnDefault.replaceAll("'","''") + "' ";
                            } else {
                                nullSql +=  " DEFAULT "+columnDefault+" ";
                            }
                        }
                }
            }else {
                if(columnDefault!=null){
                    // All other types always get a quoted default with quotes and backslashes
                    // escaped, so expression defaults appear as string literals.
                    nullSql+=" DEFAULT '" + columnDefault.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\") + "' ";
                }
            }
            nullSql+=extra;

            StringBuffer createSql = new StringBuffer();
            // The first two placeholders take table and column names, and the comment placeholder
            // is added only when a comment exists.
            createSql.append("alter table `%s` MODIFY column `%s` %s ");
            if(StringUtils.isNotBlank(characterSetName)){
                createSql.append(" CHARACTER SET "+characterSetName);
            }
            if(StringUtils.isNotBlank(collationName)){
                createSql.append(" COLLATE "+collationName);
            }
            createSql.append(nullSql);
            if(StringUtils.isNotBlank(coment)){
                createSql.append(" comment '%s' ");
            }
            createSql.append(";");
            // The returned entry is table.column, for example orders.id, which
            // getConsNameSetByType adds next to real CHECK constraint names.
            String name = tableName + "." + columnName ;
            names.add(name);
        }
        return names;
    }
    private String getTabSpace(String schema) throws SQLException {
        return null;
    }

    private List<Map<String, Object>> getTableColNotNullListMap(Connection conn,String schema) throws SQLException {
        StringBuffer sql =new StringBuffer("select TABLE_NAME,COLUMN_TYPE,COLUMN_COMMENT, COLUMN_NAME, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA from information_schema.`COLUMNS` where TABLE_SCHEMA='%s'");
        // The subquery limits columns to base tables of the schema, so view columns are excluded
        // even though the table-name filter below also applies.
        sql.append(" and table_name in (select table_name from information_schema.`TABLES` tt where tt.table_schema='%s' and tt.table_type='BASE TABLE')");
        sql.append(" and  IS_NULLABLE ='NO' ");
        sql.append(" and  TABLE_NAME ='%s' ");
        return SqlQueryUtil.select(conn, String.format(sql.toString(),  schema.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\"),schema.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\"),tabName.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\")));
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal; null stays null.
     */
    private static String escapeLiteral(String value) {
        // Applies the same escaping used throughout this class; for example a'b\c becomes a''b\\c.
        return value == null ? null : value.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        // Returns one row per column in ordinal order, with type, length, precision, charset,
        // extra and comment details as strings.
        String sql = "select TABLE_SCHEMA,\n" +
                "       TABLE_NAME,\n" +
                "       COLUMN_NAME,\n" +
                "       ORDINAL_POSITION,\n" +
                "       COLUMN_DEFAULT,\n" +
                "       IS_NULLABLE,\n" +
                "       DATA_TYPE,\n" +
                "       CHARACTER_MAXIMUM_LENGTH,\n" +
                "       CHARACTER_OCTET_LENGTH,\n" +
                "       NUMERIC_PRECISION,\n" +
                "       NUMERIC_SCALE,\n" +
                "       DATETIME_PRECISION,\n" +
                "       CHARACTER_SET_NAME,\n" +
                "       COLUMN_TYPE,\n" +
                "       EXTRA,\n" +
                "       COLUMN_COMMENT\n" +
                "FROM INFORMATION_SCHEMA.COLUMNS\n" +
                "WHERE TABLE_SCHEMA = '%s'\n" +
                "AND TABLE_NAME = '%s' \n" +
                "ORDER BY ORDINAL_POSITION;";
        return SqlQueryUtil.selectStrMapList(conn,String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }
    public List<Map<String, String>> getAllIndex() throws SQLException {
        // GROUP_CONCAT joins each index's backtick-quoted columns in SEQ_IN_INDEX order, for
        // example `a`,`b`; grouping also by COLLATION and INDEX_TYPE can split one index into
        // several rows if those differ per column.
        String sql = "select index_name,\n" +
                "       table_name,\n" +
                "       table_schema,\n" +
                "       index_schema,\n" +
                "       GROUP_CONCAT(DISTINCT CONCAT('`', column_name, '`') ORDER BY SEQ_IN_INDEX) as column_name,\n" +
                "       collation,\n" +
                "       index_type\n" +
                "from information_schema.STATISTICS\n" +
                "where TABLE_SCHEMA = '%s'\n" +
                "  and TABLE_NAME = '%s'\n" +
                "group by table_name, INDEX_NAME, TABLE_SCHEMA, INDEX_SCHEMA, COLLATION, INDEX_TYPE";
        return SqlQueryUtil.selectStrMapList(conn,String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }
    public List<Map<String, String>> getAllConstraint() throws SQLException {
        // Returns every constraint on this table with its name and type.
        String sql = "SELECT CONSTRAINT_SCHEMA,CONSTRAINT_NAME ,TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA='%s' AND TABLE_NAME='%s'";
        return SqlQueryUtil.selectStrMapList(conn,String.format(sql,escapeLiteral(schema),escapeLiteral(tabName)));
    }
    /**
     * Aliases give the trigger rows the lowercase keys trigger_name, table_name and definition.
     */
    private static final String GET_ALL_TRIGGER = "SELECT TRIGGER_NAME as trigger_name,EVENT_OBJECT_TABLE as table_name,ACTION_STATEMENT as definition FROM information_schema.`TRIGGERS` where   EVENT_OBJECT_SCHEMA='%s' and EVENT_OBJECT_TABLE = '%s' ";
    public List<Map<String, String>> getAllTrigger() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn,String.format(GET_ALL_TRIGGER,escapeLiteral(schema),escapeLiteral(tabName)));
    }
    public Map<String,String> getTriggerProp(String triggerName) throws SQLException {
        // The escaped trigger name is concatenated in before String.format fills the schema and
        // table placeholders, so the result is the single trigger with that name on this table.
        return SqlQueryUtil.selectOneStrMap(conn,String.format("SELECT TRIGGER_NAME as trigger_name,EVENT_OBJECT_TABLE as table_name,ACTION_STATEMENT as definition FROM information_schema.`TRIGGERS` where   EVENT_OBJECT_SCHEMA='%s' and EVENT_OBJECT_TABLE = '%s'  AND TRIGGER_NAME = '"+escapeLiteral(triggerName)+"'",escapeLiteral(schema),escapeLiteral(tabName)));
    }
}
