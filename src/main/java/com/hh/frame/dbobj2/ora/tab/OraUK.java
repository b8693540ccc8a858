/*
 * Unique-key variant of OraPk: it reports the UK type and hands property lookup and drop for the
 * first name in objNames to OrConUtil.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.util.OrConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class OraUK extends OraPk {
    public OraUK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }

    @Override
    public Map<String, String> getProp() throws SQLException{
        // Only objNames.get(0) is used; an empty list throws IndexOutOfBoundsException.
        return OrConUtil.getConstraintPropMap(conn,schema,objNames.get(0));
    }

    @Override
    public void drop() throws SQLException {
        OrConUtil.dropCons(conn,tabName,objNames.get(0));
    }
}
