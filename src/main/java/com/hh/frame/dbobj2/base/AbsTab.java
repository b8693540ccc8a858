/*
 * Abstract table wrapper. It stores the table name and a quote-doubled copy for SQL literals, plus
 * a flag for whether create statements include storage details. Subclasses answer existence, the
 * create statement and the table comment.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 表的抽象
 */
public abstract class AbsTab extends AbsParent {


    /**
     * 表的名称
     */
    protected String tabName;


    /**
     * 表名称转义后的
     */
    protected String qConTabName;

    /**
     * 创建sql是否启用存储结构信息
     */
    protected boolean constainStoreInfo;


    public AbsTab(Connection conn,
                  String schema,
                  String tabName) {
        super(conn, schema);

        this.tabName = tabName;

        // tabName must be non-null or this throws NullPointerException; the regex "'" has no
        // special characters, so it simply doubles every single quote.
        this.qConTabName = this.tabName.replaceAll("'", "''");


    }

    /**
     * constainStoreInfo starts false, so it must be set before getCreateSql for storage details to
     * be included.
     */
    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }


    /**
     * 表是否存在
     *
     * @return
     */
    public abstract Boolean exist() throws SQLException;

    /**
     * 获取创建表的SQL语句
     *
     * @return
     * @throws SQLException
     */
    public abstract String getCreateSql() throws SQLException;


    /**
     * 获取表注释
     *
     * @return
     * @throws SQLException
     */
    public abstract String getComment() throws SQLException;
}
