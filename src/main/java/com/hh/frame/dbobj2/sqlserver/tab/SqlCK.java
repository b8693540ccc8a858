package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Check constraints of one table. Each name may also resolve to a bound rule, a column's DEFAULT
 * constraint, a bound default or a "table.column" NOT NULL column, so getAlterSqls can yield
 * non-CHECK statements.
 */
public class SqlCK extends AbsCK {


    public SqlCK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            sqls.add(SqlConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
        }
        return sqls;
    }

    /**
     * 获取绑定的列名
     */
    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(SqlConUtil.getColumnNameList(getTabObjType(), conn, schema, tabName, keyName));
    }


    @Override
    public String getCondition(String ckName) throws SQLException {
        Map<String, String> objProMap = SqlConUtil.getConstraintPropMap(conn, schema, ckName);
        // The rule is looked up by schema and constraint name only, not by table.
        return objProMap.get("check_rule") + "";
    }

}
