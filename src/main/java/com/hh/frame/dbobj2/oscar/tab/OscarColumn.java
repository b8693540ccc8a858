/*
 * Builds per-column DDL fragments and comments for one table from the sys_class, sys_attribute and
 * v_sys_columns catalogs. getDefMap joins catalog rows on table and column name and renders each
 * column's type with its length, scale or precision and any default. getCommentMap maps column
 * names to their comments. Both first resolve the schema to its oid through OscarObjSqlUtil and
 * return LinkedHashMaps keyed by column name.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OscarColumn extends AbsColumn{
    public OscarColumn(Connection conn, String schema, String tabName) {
        super(conn,schema,tabName);
    }

    @Override
    public LinkedHashMap<String,String> getDefMap() throws SQLException {
        LinkedHashMap<String,String> defMap = new LinkedHashMap<>();
        String schemaOid = OscarObjSqlUtil.getSchemaId(conn,schema);
        // For the two type ids tested in the CASE, interval_prec takes bits 8 to 15 of atttypmod:
        // an atttypmod of 0x0605 gives (0x0605 >> 8) & 255 = 6, and other types get null. Rows are
        // limited to the schema by oid on sys_class and by name on v_sys_columns, and are ordered
        // by ordinal_position.
        String sql = "select" +
                "    vc . * ," +
                "    case" +
                "         when (a . atttypid = (1186 )" +
                "                 or a . atttypid = (1188 ) ) then ((a . atttypmod >> 8 ) & 255 )" +
                "                    else null" +
                "                 end as interval_prec" +
                "             from" +
                "                 sys_class c ," +
                "                sys_attribute a ," +
                "                v_sys_columns vc" +
                "             where" +
                "                 c . oid = a . attrelid" +
                "                 and c . relname = vc . table_name" +
                "                 and vc . column_name = a . attname" +
                "                 and c . relnamespace = '%s'" +
                "                 and c . relname = '%s'" +
                "                 and vc . table_schem = '%s' and vc.ordinal_position > 0 order by vc.ordinal_position";
        List<Map<String,String>> list = SqlQueryUtil.selectStrMapList(conn,String.format(sql,schemaOid,tabName.replaceAll("'","''"),schema.replaceAll("'","''")));

        for (Map<String, String> map : list) {
            StringBuffer sb = new StringBuffer();
            String columnName = map.get("column_name");
            String typeName = map.get("type_name");
            String length = map.get("column_size");
            String dataScale = map.get("decimal_digits");
            String defaultValue = map.get("column_def");
            String interval_prec = map.get("interval_prec");

            String define = "";

            // Type names not listed get no suffix. For example, VARCHAR with column_size 20 gives
            // VARCHAR(20), NUMERIC with size 10 and decimal_digits 2 gives NUMERIC(10,2), and a
            // TIMESTAMP whose decimal_digits is -1 gets no precision.
            switch (typeName){
                case "VARCHAR" :
                case "BPCHAR" :
                case "BIT" :
                case "BINARY" :
                case "VARBINARY" :
                    define = String.format("(%s)",length);
                    break;
                case "NUMERIC" :
                    define = String.format("(%s,%s)",length,dataScale);
                    break;
                case "TIME" :
                case "TIME WITH TIME ZONE" :
                case "TIMESTAMP" :
                case "TIMESTAMP WITH TIME ZONE" :
                    if(!"-1".equals( dataScale)){
                        define = String.format("(%s)",dataScale);
                    }
                    break;
                case "INTERVALYTM" :
                    // The INTERVAL types are renamed to their full form only when interval_prec is
                    // present; otherwise the catalog name stays as it is.
                    if(StringUtils.isNotBlank(interval_prec)){
                        typeName = String.format("INTERVAL YEAR(%s) TO MONTH", interval_prec);
                    }
                    break;
                case "INTERVALDTS" :
                    if(StringUtils.isNotBlank(interval_prec)){
                        typeName = String.format("INTERVAL DAY(%s) TO SECOND", interval_prec);
                    }
                    break;
            }
            sb.append(String.format("%s%s ",typeName,define));
            // The type part ends in a space, so a default yields two spaces before DEFAULT.
            // Defaults containing NEXTVAL(' are dropped, so sequence-backed defaults do not appear
            // in the definition.
            if(StringUtils.isNotBlank(defaultValue) && !defaultValue.contains("NEXTVAL('")){
                sb.append(String.format(" DEFAULT %s",defaultValue));
            }

            defMap.put(columnName,sb.toString());
        }

        return defMap;
    }

    @Override
    public LinkedHashMap<String,String> getCommentMap() throws SQLException {
        String schemaOid = OscarObjSqlUtil.getSchemaId(conn,schema);
        // attnum > 0 limits the rows to positive attribute numbers, and the table name comes from
        // the inherited qConTabName.
        String sql = "SELECT col_description(a.attrelid,a.attnum) as comment,a.attname FROM sys_class as c,sys_attribute as a " +
                "where a.attrelid = c.oid and a.attnum>0 and c.relname = '%s' and c.relnamespace='%s'";

        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true,conn,String.format(sql,qConTabName,schemaOid));
        LinkedHashMap<String,String> comMap = new LinkedHashMap<>();
        // Keys are read as upper-case ATTNAME and COMMENT. A null comment is stored as a null
        // value, and a repeated name replaces the earlier value but keeps its first position.
        comList.forEach(x-> comMap.put(x.get("ATTNAME"),x.get("COMMENT")));
        return comMap;
    }
}
