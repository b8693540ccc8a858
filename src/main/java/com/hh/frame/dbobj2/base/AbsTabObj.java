/*
 * Shared state for objects that belong to one table: indexes, keys and columns. The constructor
 * stores the table name, a quote-doubled copy for SQL literals, and the object names sorted in
 * place. Subclasses report their object type through getTabObjType.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 表子对象（索引、键、列）抽象
 */
abstract class AbsTabObj extends AbsObj {

    /**
     * 表名称
     */
    protected String tabName;


    /**
     * 表名称，单引号已转义
     */
    protected String qConTabName;

    /**
     * 索引，键，列名称集合
     */
    protected List<String> objNames;

    /**
     * 创建sql是否启用存储结构信息
     */
    protected boolean constainStoreInfo;


    public AbsTabObj(Connection conn,
                     String schema,
                     String tabName,
                     List<String> objNames) {
        super(conn, schema);

        this.tabName = tabName;

        // A null tabName throws NullPointerException here.
        this.qConTabName = this.tabName.replaceAll("'", "''");

        // A null list leaves objNames null rather than empty.
        if (objNames != null) {
            // The caller's list is sorted in place, in natural case-sensitive String order, e.g.
            // "B" sorts before "a"; a null element makes compareTo throw.
            Collections.sort(objNames, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            this.objNames = objNames;
        }

    }

    public void setConstainStoreInfo(boolean constainStoreInfo) {
        this.constainStoreInfo = constainStoreInfo;
    }

    public String getTabName() {
        return tabName;
    }

    public List<String> getObjNames() {
        return objNames;
    }

    public abstract Enum<?> getTabObjType();


}
