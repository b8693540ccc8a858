/*
 * Wraps one or more Oracle check constraints on a table, taking dictionary data and SQL text from
 * OraConUtil and, for getProp and drop, from OrConUtil. getAlterSqls yields one ALTER TABLE ...
 * ADD statement per name in objNames with store info turned off, while getProp and drop act only
 * on the first name.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.base.AbsCK;
import com.hh.frame.dbobj2.util.OrConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OraCK extends AbsCK {

    public OraCK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // The output list keeps the order of objNames, one statement per name.
        for (String objName : objNames) {
            sqls.add(
                    OraConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), false)
            );

        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(OraConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }

    @Override
    public String getCondition(String ckName) throws SQLException {
        Map<String, String> objProMap = OraConUtil.getConstraintPropMap(conn, schema, ckName);
        // Appending "" turns a missing search_condition into the text null instead of a null
        // reference.
        return objProMap.get("search_condition") + "";
    }

    public Map<String, String> getProp() throws SQLException {
        return OrConUtil.getConstraintPropMap(conn, null, objNames.get(0));
    }


    public void drop() throws SQLException {
        OrConUtil.dropCons(conn, tabName, objNames.get(0));
    }

}
