package com.hh.frame.dbobj2.util;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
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
        // With a schema, the DBA-wide view is read, which needs access to dba_constraints. Without
        // one, only the current user's constraints are searched.
        if (StringUtils.isNotBlank(schema)) {
            sql.append(" dba_constraints");
        } else {
            sql.append(" user_constraints");// 查询本用户
        }
        sql.append(" where Constraint_NAME='%s' ");
        String conName = objName == null ? null : objName.replace("'", "''");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), conName));
    }

    public static void dropCons(Connection conn,String tableName,String objName) throws SQLException{
        // The table name is not schema-qualified, so it resolves in the session's current schema.
        // Doubled quotes keep names case-exact.
        String sql = "alter table \"%s\" drop constraint \"%s\"";;
        SqlExeUtil.executeUpdate(conn, String.format(sql,tableName.replaceAll("\"", "\"\""),objName.replaceAll("\"", "\"\"")));
    }
}
