/*
 * Supplies check-constraint details for one table through OscarConUtil; each method reads the
 * constraint row that matches the name and this object's constraint type.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OscarCk extends AbsCK {
    public OscarCk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn,schema,tabName,objNames);
    }

    @Override
    public String getCondition(String ckName) throws SQLException {
        // consrc is the constraint definition with an outer CHECK (...) wrapper stripped, so CHECK
        // (a > 0) yields a > 0.
        Map<String,String> map =  OscarConUtil.getConstraintPropMap(conn,schema,tabName,ckName,getTabObjType());
        return map.get("consrc");
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Builds one ALTER TABLE ... ADD CONSTRAINT statement per name in objNames, in list order.
        for (String objName : objNames) {
            sqls.add(OscarConUtil.getConSql(conn,schema,tabName,objName,getTabObjType()));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(OscarConUtil.getColumnNameList(conn,schema,tabName,keyName,getTabObjType(),true));
    }
}
