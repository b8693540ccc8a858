/*
 * Unique-key table object that inherits all Db2Pk behaviour and differs only by reporting its type
 * as TabObjEnum.UK.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

public class Db2UK extends Db2Pk {
    public Db2UK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public TabObjEnum getTabObjType(){
        return TabObjEnum.UK;
    }

}
