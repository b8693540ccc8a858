/*
 * Abstract unique-key accessor that only fixes the object type to UK, inheriting construction and
 * sorted key names from AbsKey.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

/**
 * 唯一键数据类抽象
 */
public abstract class AbsUK extends AbsKey {


    public AbsUK(Connection conn,
                 String schema,
                 String tabName,
                 List<String> objNames) {

        super(conn,
                schema,
                tabName,
                objNames);
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.UK;
    }
}
