/*
 * Reads one named constraint of a table from the hh or pg system catalogs, and drops a constraint
 * by name. getConstraintPropMap first resolves the schema name to its namespace oid. It then fills
 * one query template, with the contype letter chosen by the constraint kind, and returns oid,
 * constraint_name, table_name, definition and comment as strings.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ConsUtil {
    public static Map<String,String> getConstraintPropMap(Connection conn,String schema,String tabName,String objName,TabObjEnum enumType,HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String schemaOid = HHdbObjSqlUtil.getSchemaId(conn,schema,prefix);
        // The prefix is put before every catalog name, so one template serves both catalog
        // families. The left join keeps constraints that have no comment. The dealSingleQuote
        // results go in with no quotes added here, while the template quotes the oid itself.
        String sql = "select cons.oid AS oid,cons.conname AS constraint_name,c.relname AS table_name," + prefix + "_get_constraintdef(cons.oid, TRUE) AS definition, de.description AS comment from "
                + prefix + "_constraint cons inner join " + prefix + "_class c on cons.conrelid = c.oid left join "
                + prefix + "_description de on de.objoid = cons.oid where c.relnamespace='%s' and c.relname = %s and  cons.contype='%s' and cons.conname = %s ";
        Map<String,String> map = new HashMap<>();
        String newTabName = SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb , tabName) ;
        String newConName = SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb , objName) ;
        // The kinds map to contype letters: CK to c, FK to f, PK to p and UK to u. Any other kind
        // skips the query and returns the empty map created above.
        switch(enumType) {
        case CK:
            map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid,newTabName,"c",newConName));
            break;
        case FK:
            map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid,newTabName,"f",newConName));
            break;
        case PK:
            map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid,newTabName,"p",newConName));
            break;
        case UK:
            map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaOid,newTabName,"u",newConName));
            break;
        default:
            break;
        }
        return map;
    }

    public static void dropCons(Connection conn,String schema,String tabName,String objName) throws SQLException{
        // Embedded double quotes are doubled so each name stays a single quoted identifier, for
        // example a"b becomes "a""b".
        String sql = "ALTER TABLE \"%s\".\"%s\" drop CONSTRAINT \"%s\"";
        SqlExeUtil.executeUpdate(conn, String.format(sql,schema.replaceAll("\"", "\"\""),tabName.replaceAll("\"", "\"\""),objName.replaceAll("\"", "\"\"")));
    }
}
