/*
 * Unique-key variant of DmPk. It changes only the reported object type to UK, which
 * DmPk.getAlterSqls passes on when building constraint SQL. Properties and drop still act on the
 * first name through DmConUtil.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DmUK extends DmPk{

    public DmUK(Connection conn, String schema, String tabName, List<String> objNames) {
        // Schema defaulting comes from DmPk's constructor.
        super(conn, schema, tabName, objNames);
    }

    public DmUK(Connection conn, String tabName, List<String> objNames) {
        this(conn, null, tabName, objNames);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }

    @Override
    public Map<String, String> getProp() throws SQLException {
        // Same lookup as DmPk, keyed by the first constraint name.
        return DmConUtil.getConstraintProp(conn, schema, objNames.get(0));
    }

    @Override
    public void drop() throws SQLException {
        DmConUtil.dropCons(conn, schema, tabName, objNames.get(0));

    }
}
