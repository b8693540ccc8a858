/*
 * Describes the check constraints of one table by passing every lookup to MysqlConUtil. It yields
 * one DDL statement per listed constraint name, the columns a constraint binds, and its check
 * condition.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlCK extends AbsCK {
    public MysqlCK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            // Statements come back in the order of objNames, one for each name.
            sqls.add(MysqlConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(MysqlConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }

    @Override
    public String getCondition(String ckName) throws SQLException {
        Map<String, String> objProMap = MysqlConUtil.getConstraintPropMap(conn, schema, ckName);
        // Appending an empty string turns a missing check_rule into the text null instead of a
        // null reference.
        return objProMap.get("check_rule") + "";
    }
}
