/*
 * Unique-key variant of OscarPk that overrides only getTabObjType, returning UK, and passes its
 * constructor arguments straight to OscarPk.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

public class OscarUk extends OscarPk {

    public OscarUk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }

}
