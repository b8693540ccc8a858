/*
 * Abstract wrapper for one named object inside a schema, such as a table or view. The constructor
 * keeps the raw name and a quote-doubled copy for use inside single-quoted SQL literals, together
 * with the object type. Subclasses implement existence checks and create statements on top of
 * these fields.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库用户 子对象
 */
public abstract class AbsSessionObj extends AbsObj {

    /**
     * 子对象名称
     */
    protected String objName;

    /**
     * 子对象名称 加转义单引号了
     */
    protected String qCondObjName;

    /**
     *  子对象类型枚举
     */
    protected Enum<?> objType;


    public AbsSessionObj(Connection conn,
                         String schema,
                         Enum<?> objType,
                         String objName) {
        super(conn, schema);

        this.objName = objName;

        // A null or blank name leaves qCondObjName null; otherwise each quote is doubled, e.g. a'b
        // becomes a''b.
        if (StringUtils.isNotBlank(objName)) {
            this.qCondObjName = objName.replaceAll("'", "''");
        }

        this.objType = objType;

    }

    /**
     * 判断是否存在该对象
     *
     * @return
     * @throws SQLException
     */
    public abstract Boolean exist() throws SQLException;


    /**
     * 获取创建该子对象的SQL
     *
     * @return
     * @throws SQLException
     */
    public abstract String getCreateSql() throws SQLException;


    /**
     * 对象类型
     *
     * @return
     */
    public Enum<?> getObjType(String keyName) {
        // keyName is ignored; the type given at construction is always returned.
        return objType;
    }

}
