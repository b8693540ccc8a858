/*
 * Handles a table's unique constraint through HHdbPk's constructor and state, but reports the UK
 * type and routes properties and dropping through ConsUtil.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HHdbUk extends HHdbPk {
    public HHdbUk(Connection conn, String schema, String tabName, List<String> objNames, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName, objNames, prefix);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Only the first name in objNames is used; an empty list throws IndexOutOfBoundsException.
        return ConsUtil.getConstraintPropMap(conn, schema, tabName, objNames.get(0), TabObjEnum.UK, prefix);
    }

    @Override
    public void drop() throws SQLException {
        ConsUtil.dropCons(conn, schema, tabName, objNames.get(0));
    }

}
