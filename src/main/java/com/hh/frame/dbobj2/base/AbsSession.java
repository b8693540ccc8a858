/*
 * Abstract database session wrapper. It adds to AbsParent's object listing a way to read the
 * current session's identifier and whether it has pending transaction work.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库用户,数据库 抽象的父类
 */
public abstract class AbsSession extends AbsParent {




    public AbsSession(Connection conn,
                      String schema) {
        super(conn, schema);
    }


    /**
     * 获取会话ID
     *
     * @return
     * @throws SQLException
     */
    public abstract String getSessionId() throws SQLException;

    /**
     * 会话是否有提交
     *
     * @return
     * @throws SQLException
     */
    public abstract Boolean hasCommit() throws SQLException;


}
