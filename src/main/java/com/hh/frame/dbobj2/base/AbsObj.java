/*
 * Root of every database object wrapper. It holds the connection and schema, and it reads the
 * database version once in the constructor.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;

/**
 * 对象的抽象
 */
public abstract class AbsObj {

    protected Connection conn;


    protected String schema;

    protected VersionBean versionBean;

    public AbsObj(Connection conn, String schema) {

        this.conn = conn;

        this.schema = schema;
        //获取数据库版本信息
        versionBean = VersionUtil.getDbVersion(conn);
    }

    /**
     * Only the connection is replaced; versionBean keeps the version read from the connection
     * given at construction.
     */
    public void setConn(Connection conn) {
        this.conn = conn;
    }

}
