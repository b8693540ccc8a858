/*
 * Package-private parent for session and table wrappers. Subclasses report a statistics map, the
 * set of child object types, and the child names for each type.
 */
package com.hh.frame.dbobj2.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 数据库用户,数据库 抽象的父类
 */
abstract class AbsParent extends AbsObj {


    public AbsParent(Connection conn,
                     String schema) {
        super(conn, schema);
    }


    public abstract Map<String, String> getStat() throws SQLException;


    /**
     * Callers pass one of the values returned by getSubObjTypes.
     */
    public abstract LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException;


    public abstract Set<Enum<?>> getSubObjTypes() throws SQLException;


}
