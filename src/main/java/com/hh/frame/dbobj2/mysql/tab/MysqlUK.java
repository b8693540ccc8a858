/*
 * Describes a unique constraint on a MySQL table, reusing the primary-key handling from MysqlPk
 * for everything except the reported object type and the property lookup. getProp reads one
 * constraint row from information_schema, keeping only rows whose type is UNIQUE.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlUK extends MysqlPk{
    public MysqlUK(Connection conn, String schema, String tabName) {
        // Starts with an empty, mutable list of object names.
        this(conn, schema, tabName, new ArrayList<>());
    }

    public MysqlUK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal; null stays null.
     */
    private static String escapeLiteral(String value) {
        // Doubles single quotes and backslashes; a'b becomes a''b.
        return value == null ? null : value.replaceAll("'", "''").replaceAll("\\\\","\\\\\\\\");
    }

    @Override
    public Map<String, String> getProp(String name) throws SQLException {
        // Restricting CONSTRAINT_TYPE to UNIQUE means a primary key or foreign key with the same
        // name is not returned.
        String sql = "SELECT CONSTRAINT_SCHEMA,CONSTRAINT_NAME,TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_TYPE FROM information_schema.`TABLE_CONSTRAINTS` WHERE CONSTRAINT_SCHEMA = '%s' AND TABLE_NAME = '%s' AND CONSTRAINT_NAME = '%s' AND CONSTRAINT_TYPE='UNIQUE'";
        return SqlQueryUtil.selectOneStrMap(conn,String.format(sql,escapeLiteral(schema),escapeLiteral(tabName),escapeLiteral(name)));
    }
}
