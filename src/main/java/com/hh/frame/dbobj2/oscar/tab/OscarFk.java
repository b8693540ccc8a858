/*
 * Supplies foreign-key details for one table through OscarConUtil: the referenced table, the
 * columns on both sides, and the ALTER TABLE statements that recreate each key.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OscarFk extends AbsFK {
    public OscarFk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn,schema,tabName,objNames);
    }

    @Override
    public String getRefTabName(String objName) throws SQLException {
        return OscarConUtil.getFkeyReftable(conn,schema,tabName,objName);
    }

    @Override
    public List<String> getRefTabColNames(String objName) throws SQLException {
        // Passing false reads confkey, so the names come from the referenced table in its own
        // schema. getBindColumNames passes true and reads this table's conkey.
        return new ArrayList<>(OscarConUtil.getColumnNameList(conn,schema,tabName,objName,getTabObjType(),false));
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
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
