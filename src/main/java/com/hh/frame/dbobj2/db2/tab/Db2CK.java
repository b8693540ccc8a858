/*
 * Builds DB2 ALTER TABLE ... ADD CONSTRAINT ... CHECK statements for named check constraints and
 * reads the columns each check references. The connection, schema, table and names come from the
 * AbsCK base. The check text and the trailing constraint options come from Db2ConUtil.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ckey
 */

public class Db2CK extends AbsCK {

    public Db2CK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Produces one statement per name in objNames, in list order.
        for (String objName : objNames) {
            String sql = "ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" CHECK(%s) %s";
            String condition = getCondition(objName);
            String consInfo = Db2ConUtil.getConsInfo(conn, schema, tabName, objName);
            // For example, table T, name CK1, condition SALARY > 0 and empty option text give
            // ALTER TABLE "T" ADD CONSTRAINT "CK1" CHECK(SALARY > 0) followed by one space; the
            // table name is not qualified by schema.
            sqls.add(String.format(sql, tabName, objName, condition, consInfo));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        // KEYCOLUSE holds only key columns; COLCHECKS lists the columns a check references.
        String sql = "SELECT COLNAME FROM SYSCAT.COLCHECKS WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ? AND USAGE = 'R'";
        List<String> names = new ArrayList<>();
        // The parameters are bound, so the names need no quote escaping here; try-with-resources
        // closes both the statement and the result set.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            ps.setString(3, keyName);
            try (ResultSet rs = ps.executeQuery()) {
                // Column names are added in the order the database returns them, since the query
                // has no ORDER BY.
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }

    @Override
    public String getCondition(String ckName) throws SQLException {
        // The constraint's property map from Db2ConUtil supplies its TEXT entry as the check
        // condition.
        Map<String, String> objProMap = Db2ConUtil.getConstraintPropMap(conn, schema, tabName, ckName);
        // Concatenating with "" means the method never returns a Java null; a missing TEXT entry
        // gives the text null.
        return objProMap.get("TEXT") + "";
    }
}
