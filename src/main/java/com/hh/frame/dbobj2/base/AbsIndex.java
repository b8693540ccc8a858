/*
 * Abstract index accessor for one table. It stores the connection, schema, table and sorted index
 * names through AbsTabObj, reports the INDEX type, and leaves subclasses to produce the create
 * statements.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 *  创建索引SQL的支持
 */
public abstract class AbsIndex extends AbsTabObj {



    public AbsIndex(Connection conn,
                    String schema,
                    String tabName,
                    List<String> objNames) {

        super(conn,
                schema,
                tabName,
                objNames);
    }

    /**
     * 获取创建索引语句
     * @return
     * @throws SQLException
     */
    public abstract List<String> getCreateSqls() throws SQLException;


    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.INDEX;
    }
}
