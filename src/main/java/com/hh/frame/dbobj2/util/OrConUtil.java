/*
 * Looks up one Oracle-style constraint by name with a bound prepared query, and drops a constraint
 * from a table. The first matching row is copied into a map keyed by column label, so the keys are
 * constraint_name, owner, type, deferrable and definition. The owner key holds the table_name
 * column.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.util.db.SqlExeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OrConUtil {
    public static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName)
            throws SQLException {
        StringBuilder sql = new StringBuilder("select constraint_name \"constraint_name\",");
        sql.append("table_name \"owner\",");
        sql.append("constraint_type \"type\",");
        sql.append("deferrable as \"deferrable\",");
        sql.append("search_condition \"definition\" from");
        // With a schema, the DBA-wide view is read for that owner, which needs access to
        // dba_constraints. Without one, only the current user's constraints are searched.
        boolean hasSchema = StringUtils.isNotBlank(schema);
        if (hasSchema) {
            sql.append(" dba_constraints where owner = ? and");
        } else {
            sql.append(" user_constraints where");// 查询本用户
        }
        sql.append(" Constraint_NAME = ? ");
        Map<String, String> map = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int i = 1;
            // Parameter positions shift with the schema: with a schema the owner is 1 and the name
            // is 2, and without one the name is 1.
            if (hasSchema) {
                ps.setString(i++, schema);
            }
            ps.setString(i, objName);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, and no match leaves the map empty. The LinkedHashMap
                // keeps the keys in select-list order.
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        map.put(md.getColumnLabel(c), rs.getString(c));
                    }
                }
            }
        }
        return map;
    }

    public static void dropCons(Connection conn,String tableName,String objName) throws SQLException{
        // The table name is not schema-qualified, so it resolves in the session's current schema.
        // Doubled double quotes keep a name such as a"b as one identifier.
        String sql = "alter table \"%s\" drop constraint \"%s\"";
        SqlExeUtil.executeUpdate(conn, String.format(sql,tableName.replaceAll("\"", "\"\""),objName.replaceAll("\"", "\"\"")));
    }
}
