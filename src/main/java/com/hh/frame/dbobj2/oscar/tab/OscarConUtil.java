/*
 * Shared static helpers that turn constraint catalog rows into SQL text and column lists for the
 * PK, FK and check classes in this package. getConstraintPropMap is the base lookup. getConSql
 * renders its definition as an ALTER TABLE statement, and getColumnNameList turns its key arrays
 * into column names, calling getFkeyReftable for the referenced side. Every call goes to the
 * database; nothing is cached between calls.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.oscar.OscarObjSqlUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class OscarConUtil {
    protected static String getConSql(Connection conn,String schema, String tabName, String objName, TabObjEnum enumType) throws SQLException {
        Map<String,String> map = getConstraintPropMap(conn,schema,tabName,objName,enumType);
        String sql;
        String sessionSchema = SqlWinUtil.getCurrSchema(conn);
        // The table is schema-qualified only when the session's current schema differs from the
        // constraint's schema.
        if(!sessionSchema.equals(schema)){
            sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT \"%s\" ",
                    SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar,schema),
                    SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar,tabName),map.get("conname"));
        }else{
            sql = String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" ",
                    SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar,tabName),map.get("conname"));
        }
        // Any session-schema prefix, quoted or not, is then cut from the definition: with session
        // schema S1, REFERENCES "S1".T2(ID) becomes REFERENCES T2(ID).
        return sql + map.get("constraintdef").replaceAll("[\"]?"+sessionSchema+"[\"]?\\.","");
    }

    /**
     * With isRefConPostion true, reads conkey against this table. With false, it reads confkey
     * against the referenced table, in that table's schema. Returns an empty set when the key is
     * null.
     */
    protected static LinkedHashSet<String> getColumnNameList(Connection conn,String schema, String tabName, String objName, TabObjEnum enumType, boolean isRefConPostion) throws SQLException {
        String tab = isRefConPostion ? tabName : getFkeyReftable(conn,schema,tabName,objName);
        Map<String,String> map = getConstraintPropMap(conn,schema,tabName,objName,enumType);
        String conkey = isRefConPostion ? map.get("conkey") : map.get("confkey");
        if(conkey != null){
            StringBuffer sb=new StringBuffer();
            // A key array such as {2,1} becomes (2,1): braces turn into parentheses and double
            // quotes are dropped, giving a list for the IN clause.
            conkey=conkey.replace("{","(");
            conkey=conkey.replace("}",")");
            for (int i = 0; i < conkey.length(); i++) {
                if(conkey.charAt(i)=='"'){
                    continue;
                }
                sb.append(conkey.charAt(i));
            }
            String tabSchema = isRefConPostion ? schema : map.get("refschema");
            String qSchema = tabSchema == null ? null : tabSchema.replaceAll("'","''");
            String qTab = tab == null ? null : tab.replaceAll("'","''");
            // Names come back in key position order. The set drops duplicates and keeps that order.
            List<String> columnNames = SqlQueryUtil.selectOneColumn(conn,String.format("select column_name from info_schem.columns where table_schem='%s' and table_name='%s' and ordinal_position in %s order by position(','||ordinal_position||',' in '%s')",qSchema,qTab,sb,sb.toString().replace('(', ',').replace(')', ',')));
            LinkedHashSet<String> set=new LinkedHashSet<>();
            for (String columnName:columnNames){
                set.add(columnName);
            }
            return set;
        }else{
            return new LinkedHashSet<>();
        }
    }

    protected static Map<String,String> getConstraintPropMap(Connection conn,String schema, String tabName, String objName,TabObjEnum enumType) throws SQLException {
        String schemaOid = OscarObjSqlUtil.getSchemaId(conn,schema);
        // Matches one constraint by schema oid, table name, the type code TabObjEnum gives for
        // Oscar, and constraint name. consrc strips an outer CHECK (...) wrapper from the
        // definition. refschema is the schema of the referenced table, and is null when confrelid
        // matches no class.
        String sql = "select cons.conname,cons.conkey,cons.confkey,sys_get_constraintdef(cons.oid) as constraintdef," +
                "regexp_replace(sys_get_constraintdef(cons.oid), 'CHECK \\((.*)\\)', '\\1') as consrc," +
                "(select n.nspname from sys_class r inner join sys_namespace n on r.relnamespace = n.oid where r.oid = cons.confrelid) as refschema " +
                "from sys_constraint cons inner join sys_class  c on cons.conrelid = c.oid where c.relnamespace='%s' and c.relname = '%s' and  cons.contype='%s' and cons.conname = '%s' ";
        return SqlQueryUtil.selectOneStrMap(conn,String.format(sql,schemaOid,tabName.replaceAll("'","''"), TabObjEnum.getDBTypeName(enumType,DBTypeEnum.oscar),objName.replaceAll("'","''")));

    }

    protected static String getFkeyReftable(Connection conn,String schema, String tabName, String objName) throws SQLException {
        String schemaOid = OscarObjSqlUtil.getSchemaId(conn,schema);
        String tableOid = OscarObjSqlUtil.getTableOid(conn,schema,tabName);
        // The left join keeps the constraint row even when confrelid matches no class; in that
        // case relname comes back null.
        String sql = "select relname from sys_constraint c left join sys_class h on c.confrelid=h.oid  where connamespace='%s' and conrelid='%s' and conname='%s'  ";
        Map<String,String> map = SqlQueryUtil.selectOneStrMap(false,conn,String.format(sql,schemaOid,tableOid,objName.replaceAll("'","''")));
        return map.get("relname");
    }

}
