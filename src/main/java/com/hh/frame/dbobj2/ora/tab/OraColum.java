/*
 * Reads Oracle column metadata from all_tab_columns and all_col_comments and turns it into
 * per-column DDL fragments and comments. getDefMap fetches rows positionally and hands them to
 * buildColDefine, which maps each column name to a type, size and default string such as
 * NUMBER(10,2) default 0; getCommentMap maps column names to comments. Both keep column_id order
 * by filling a LinkedHashMap. getProp returns one column's raw attributes under lowercase aliases.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OraColum extends AbsColumn {

    public OraColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    private static String escapeQuote(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select COLUMN_NAME, DATA_TYPE,DATA_LENGTH, DATA_PRECISION, DATA_DEFAULT,DATA_SCALE,NULLABLE,DATA_TYPE_OWNER from  ");
        sb.append(" all_tab_columns ");
        sb.append(" where table_name='%s' ");
        sb.append(" and owner='%s' ");
        sb.append(" order by column_id");
        // Placeholders are filled in select-list order, table name first and escaped schema
        // second; buildColDefine reads this positional result from index 1 onward.
        List<List<String>> dataList = SqlQueryUtil.selectStrList(conn, String.format(sb.toString(), qConTabName, schema.replaceAll("'", "''")));
        return buildColDefine(dataList);
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("select a.comments,a.column_name from ");
        sb.append(" all_col_comments a join all_tab_columns b");
        sb.append(" on a.table_name=b.table_name and a.column_name=b.column_name");
        sb.append(" where a.table_name='%s' ");
        sb.append(" and a.owner='%s' ");
        sb.append(" and b.owner='%s' ");
        sb.append(" order by b.column_id ");
        String schemaStr=schema.replaceAll("'","''");
        // Both sides are filtered by owner so that a same-named table in another schema adds no
        // rows, and keys are read in uppercase as the true flag yields.
        List<Map<String,String>> comList = SqlQueryUtil.selectStrMapList(true,conn,String.format(sb.toString(), qConTabName,schemaStr,schemaStr));
        LinkedHashMap<String,String> comMap = new LinkedHashMap<>();
        // Insertion follows column_id order from the query, so the map iterates in column order.
        comList.forEach(x->comMap.put(x.get("COLUMN_NAME"),x.get("COMMENTS")));
        return comMap;
    }

    /**
     * Positions follow getDefMap's select list: 0 name, 1 type, 2 length, 3 precision, 4 default,
     * 5 scale, 7 type owner; position 6, NULLABLE, is not used.
     */
    private LinkedHashMap<String, String> buildColDefine(List<List<String>> dataList) {
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        for (int i = 1; i < dataList.size(); i++) {
            List<String> data = dataList.get(i);
            String columnName = data.get(0);
            String dataType = data.get(1);
            String dataLen = data.get(2);
            String dataPreci = data.get(3);
            String dataDefv = data.get(4);
            String dataScale = data.get(5);
            String dataTypeOwner = data.get(7);
            String define = "";
            // NUMBER with neither precision nor scale stays bare NUMBER, no precision with scale 0
            // becomes INT, and otherwise a blank precision becomes *, e.g. precision blank and
            // scale 2 gives NUMBER(*,2), precision 10 and scale 2 give NUMBER(10,2).
            if (dataType.equals("NUMBER")) {
                if (StringUtils.isBlank(dataPreci) && StringUtils.isBlank(dataScale)) {
                    dataType = "NUMBER";
                    define = "";
                } else if (StringUtils.isBlank(dataPreci) && dataScale.equals("0")) {
                    //oracle number类型改为int
                    dataType = "INT";
                    define = "";
                } else {
                    dataType = "NUMBER";
                    if (StringUtils.isBlank(dataPreci)) {
                        dataPreci = "*";
                    }
                    define = String.format("(%s,%s)", dataPreci, dataScale);
                }
            }
            // The size is DATA_LENGTH as stored, e.g. VARCHAR2 with DATA_LENGTH 50 gives
            // VARCHAR2(50).
            if (dataType.equals("VARCHAR2") || dataType.equals("CHAR") || dataType.equals("RAW")) {
                define = String.format("(%s)", dataLen);
            }
            // E.g. NVARCHAR2 with DATA_LENGTH 40 gives NVARCHAR2(20); a non-numeric or null length
            // makes Integer.parseInt throw NumberFormatException.
            if (dataType.equals("NVARCHAR2") || dataType.equals("NCHAR")) {
                // DATA_LENGTH 为字节数, 按每字符两字节换算
                define = String.format("(%d)", Integer.parseInt(dataLen) / 2);
            }
            if (dataType.equals("FLOAT")) {
                define = String.format("(%s)", dataPreci);
                // 126 is Oracle's default binary precision for FLOAT, so that case is written as
                // plain FLOAT.
                if (define.equals("(126)")) {
                    define = "";
                }

            }
            // A non-blank DATA_TYPE_OWNER marks a user-defined type, whose name is quoted to keep
            // its exact case.
            if (StringUtils.isNotBlank(dataTypeOwner)) {
                dataType = "\"" + dataType + "\"";
            }
            StringBuffer colDefine = new StringBuffer();
            colDefine.append(String.format("%s%s ", dataType, define));
            if (StringUtils.isNotBlank(dataDefv)) {
                colDefine.append(String.format(" default %s", dataDefv));
            }
            // The trailing space from the format is trimmed, so a column with no size or default
            // maps to just its type, e.g. DATE.
            defMap.put(columnName, colDefine.toString().trim());
        }
        return defMap;
    }

    /**
     * 查询数据库单表的列属性
     *
     * @param columnName 字段名称
     * @return Map
     */
    public Map<String, String> getProp(String columnName) throws SQLException {
        String sql = "SELECT ut.COLUMN_NAME  as \"column_name\",\n" +
                "       ut.DATA_TYPE    as \"type\",\n" +
                "       ut.NULLABLE     as \"is_null_value\",\n" +
                "       ut.DATA_DEFAULT as \"default_value\",\n" +
                "       ut.DATA_PRECISION as \"precision\",\n" +
                "       ut.DATA_SCALE as \"scale\",\n" +
                "       ut.DATA_LENGTH as \"length\",\n" +
                "       uc.COMMENTS     as \"comment\"\n" +
                "FROM all_tab_columns ut\n" +
                "         INNER JOIN all_col_comments uc ON ut.OWNER = uc.owner AND ut.TABLE_NAME = uc.table_name\n" +
                "    AND ut.COLUMN_NAME = uc.column_name\n" +
                "WHERE ut.owner = '%s'\n" +
                "  and ut.table_name = '%s' and ut.COLUMN_NAME = '%s'";

        // Unlike getDefMap this uses the tabName field rather than qConTabName and escapes all
        // three values; the double-quoted aliases fix the result keys in lowercase.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapeQuote(schema), escapeQuote(tabName), escapeQuote(columnName)));
    }
}
