/*
 * Builds column definition text and comments for one MySQL or MariaDB table from
 * information_schema.columns. getColumnBeanList reads every column in ordinal order into
 * ColDefineBean objects. getDefMap then turns each bean into type, length, character set,
 * collation and DEFAULT text, keyed by column name in table order. Defaults are written by type
 * and by server: on MariaDB a value is used as read, and elsewhere it goes through
 * SqlStrUtil.dealSingleQuote. Schema, table and column names are inlined as string literals, with
 * quotes and backslashes doubled.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.base.ColDefineBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MysqlColum extends AbsColumn {
    public MysqlColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // The LinkedHashMap keeps the ordinal order from getColumnBeanList, so callers get the
        // columns in the order the table lists them.
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        List<ColDefineBean> list = getColumnBeanList();
        for (int i = 0; i < list.size(); i++) {
            StringBuffer sb = new StringBuffer();
            ColDefineBean colBean = list.get(i);
            // Type plus define rebuilds the full column type, e.g. varchar and (20) give
            // varchar(20) followed by a space; nullability, comment and extra are stored in the
            // bean but not written here.
            sb.append(String.format("%s%s ", colBean.getType(), colBean.getDefine()));

            // A clause is written only when the prop is present and not blank; getColumnBeanList
            // adds the prop only for non-null information_schema values.
            if (StringUtils.isNotBlank(colBean.getProp().get("characterSetName"))) {
                sb.append(" CHARACTER SET " + colBean.getProp().get("characterSetName"));
            }
            if (StringUtils.isNotBlank(colBean.getProp().get("collationName"))) {
                sb.append(" COLLATE " + colBean.getProp().get("collationName"));
            }

            // A null or blank default writes no DEFAULT clause at all.
            if (StringUtils.isNotBlank(colBean.getDefValue())) {
                String defValue = colBean.getDefValue();
                // Types compare case-insensitively; datetime, timestamp, date, time and bit follow
                // their own rules, and every other type falls to the final else.
                if (StringUtils.equalsAnyIgnoreCase(colBean.getType(), "datetime", "timestamp", "bit", "time", "date")) {
                    if (StringUtils.equalsAnyIgnoreCase(colBean.getType(), "datetime", "timestamp")) {
                        // The all-zero datetime default is replaced by CURRENT_TIMESTAMP instead
                        // of being copied.
                        if (defValue.equalsIgnoreCase("0000-00-00 00:00:00")) {
                            sb.append(" DEFAULT CURRENT_TIMESTAMP ");
                        } else if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}").matcher(defValue).matches()) {
                            if (VersionUtil.isMariaDB(conn)) {
                                sb.append(String.format(" DEFAULT %s", defValue));
                            } else {
                                sb.append(String.format(" DEFAULT %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, defValue)));
                            }
                        } else {
                            sb.append(" DEFAULT " + defValue + " ");
                        }
                    } else if (StringUtils.equalsAnyIgnoreCase(colBean.getType(), "date")) {
                        // A 0000-00-00 date default is dropped, so such a column gets no DEFAULT
                        // clause.
                        if (!defValue.equalsIgnoreCase("0000-00-00")) {
                            if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(defValue).matches()) {
                                if (VersionUtil.isMariaDB(conn)) {
                                    sb.append(String.format(" DEFAULT %s", defValue));
                                } else {
                                    sb.append(String.format(" DEFAULT %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, defValue)));
                                }
                            } else {
                                sb.append(" DEFAULT " + defValue + " ");
                            }
                        }
                    } else if (StringUtils.equalsAnyIgnoreCase(colBean.getType(), "time")) {
                        // Likewise, a 00:00:00 time default writes no DEFAULT clause.
                        if (!defValue.equalsIgnoreCase("00:00:00")) {
                            if (Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}").matcher(defValue).matches()) {
                                if (VersionUtil.isMariaDB(conn)) {
                                    sb.append(String.format(" DEFAULT %s", defValue));
                                } else {
                                    sb.append(String.format(" DEFAULT %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, defValue)));
                                }
                            } else {
                                sb.append(" DEFAULT " + defValue + " ");
                            }
                        }
                    } else {
                        // Only bit reaches this branch; its default is appended raw.
                        sb.append(String.format(" default %s", defValue));
                    }
                } else {
                    // Defaults of all other types follow the same server split as the date
                    // literals above.
                    if (VersionUtil.isMariaDB(conn)) {
                        sb.append(String.format(" DEFAULT %s", defValue));
                    } else {
                        sb.append(String.format(" DEFAULT %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, defValue)));
                    }
                }
            }
            defMap.put(colBean.getName(), sb.toString());
        }
        return defMap;
    }

    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        String sql = " select COLUMN_NAME,COLUMN_COMMENT from information_schema.columns where TABLE_SCHEMA='%s' AND table_name='%s' ";
        // Quotes are doubled before backslashes, e.g. a'b\c becomes a''b\\c; neither step creates
        // input for the other.
        String schName = schema.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        // Rows are read under COLUMN_NAME and COLUMN_COMMENT, in the case the SELECT uses, whereas
        // getColumnBeanList reads lower-case keys through the call without the leading true.
        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schName, tabName));
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        comList.forEach(x -> comMap.put(x.get("COLUMN_NAME"), x.get("COLUMN_COMMENT")));
        return comMap;
    }

    public Map<String, String> getProp(String columnName) throws SQLException {
        // Returns one column's raw attributes under lower-case aliases such as is_null_value and
        // default_value; the column name is escaped the same way as the schema and table.
        String sql = "SELECT ut.COLUMN_NAME  as \"column_name\",\n" +
                "       ut.COLUMN_TYPE    as \"type\",\n" +
                "       ut.IS_NULLABLE     as \"is_null_value\",\n" +
                "       ut.COLUMN_DEFAULT as \"default_value\",\n" +
                "       ut.COLUMN_COMMENT     as \"comment\",\n" +
                "       ut.EXTRA     as \"extra\"\n" +
                "FROM information_schema.`COLUMNS` ut\n" +
                "WHERE  ut.TABLE_SCHEMA = '%s' and ut.table_name = '%s' and ut.COLUMN_NAME = '%s'";
        String schName = schema.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        String colName = columnName.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, tabName, colName));
    }

    private List<ColDefineBean> getColumnBeanList() throws SQLException {
        List<ColDefineBean> list = new ArrayList<>();
        // ORDER BY ORDINAL_POSITION is what gives getDefMap its column order.
        String sql = "select COLUMN_NAME,DATA_TYPE,COLUMN_TYPE,COLUMN_DEFAULT,EXTRA,COLUMN_COMMENT,IS_NULLABLE,CHARACTER_SET_NAME,COLLATION_NAME,CHARACTER_SET_NAME,COLLATION_NAME from information_schema.`COLUMNS` where TABLE_SCHEMA='%s' AND table_name='%s' order by ORDINAL_POSITION";
        String schName = schema.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("\'", "\'\'").replaceAll("\\\\", "\\\\\\\\");
        List<Map<String, String>> allProp = SqlQueryUtil.selectStrMapList(conn, String.format(sql, schName, tabName));
        for (Map<String, String> map : allProp) {
            ColDefineBean colDefineBean = new ColDefineBean();
            String dataType = map.get("data_type");
            String columnType = map.get("column_type");
            String dataDefv = map.get("column_default");
            // define is column_type with data_type's length cut from the front: int and int(11)
            // unsigned give (11) unsigned, and enum with enum('a','b') gives ('a','b').
            String define = columnType.substring(dataType.length());
            String comment = map.get("column_comment");
            String characterSetName = map.get("character_set_name");
            String collationName = map.get("collation_name");
            colDefineBean.addProp("isNull", map.get("is_nullable"));

            // Columns without a character set or collation get no prop, so getDefMap writes
            // neither clause for them.
            if (characterSetName != null) {
                colDefineBean.addProp("characterSetName", characterSetName);
            }

            if (collationName != null) {
                colDefineBean.addProp("collationName", collationName);
            }

            colDefineBean.setName(map.get("column_name"));
            colDefineBean.setType(dataType);
            colDefineBean.setDefine(define);
            colDefineBean.setDefValue(dataDefv);
            colDefineBean.setComment(comment);
            colDefineBean.addProp("extra",map.get("extra"));
            list.add(colDefineBean);
        }
        return list;
    }
}
