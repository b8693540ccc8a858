/*
 * Lists and counts the schema objects of a CirroData database session and identifies the session
 * itself. getSubObjNames sends each CirrSessionEnum type to one query: tables and views come from
 * V$USER_TABLES by TYPE_NAME, database links from V$DBLINK_TABLE, and every other type from
 * V$USER_PROCEDURES. getStat calls it once per type to build counts. Each query embeds the schema
 * as a quoted literal after escapeLiteral doubles its quotes, and results are wrapped in
 * LinkedHashSet to keep query order and drop duplicates.
 */
package com.hh.frame.dbobj2.cirrodata;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * CirroData会话实现
 */
public class CirrSession extends AbsSession {

    public CirrSession(Connection conn, String schema) {
        super(conn, schema);
    }

    /**
     * Runs five listing queries, one per type, and stores each size as a string under a fixed
     * label in that insertion order; function and procedure go through getObjectSubObjNames.
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(CirrSessionEnum.table).size()+"");
        map.put("视图", getSubObjNames(CirrSessionEnum.view).size()+"");
        map.put("函数", getSubObjNames(CirrSessionEnum.function).size()+"");
        map.put("存储过程", getSubObjNames(CirrSessionEnum.procedure).size()+"");
        map.put("DBLINK", getSubObjNames(CirrSessionEnum.dblink).size()+"");
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Types compared by identity; anything other than table, view and dblink falls through to
        // the procedures view.
        if (subObjType == CirrSessionEnum.table) {
            return getTableNames(this.schema);
        } else if (subObjType == CirrSessionEnum.view) {
            return getViewNames(this.schema);
        } else if (subObjType == CirrSessionEnum.dblink) {
            return getDbLinkNames(this.schema);
        }
        // The OBJECT_TYPE filter uses the upper-cased enum constant name, not getDbType, e.g.
        // function gives 'FUNCTION' and procedure gives 'PROCEDURE'.
        return getObjectSubObjNames(this.schema, subObjType);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {

        // getEnumList returns declaration order, which the LinkedHashSet keeps: table, view,
        // function, procedure, dblink.
        List<CirrSessionEnum> sessionEnums = EnumUtils.getEnumList(CirrSessionEnum.class);

        return new LinkedHashSet<>(sessionEnums);
    }


    /**
     * 获取DBLINK
     *
     * @param schema
     * @return
     */
    private LinkedHashSet<String> getDbLinkNames(String schema) throws SQLException {
        // Filters by DBLINK_USER rather than an owner column, and has no ORDER BY, so the order is
        // whatever the database returns.
        String sql = "select DBLINK_NAME from V$DBLINK_TABLE where DBLINK_USER='" + escapeLiteral(schema) + "'";
        List<String> dblinkNames = SqlQueryUtil.selectOneColumn(this.conn, sql);
        return new LinkedHashSet<>(dblinkNames);
    }


    /**
     * 获取表
     *
     * @param schema
     * @return
     */
    private LinkedHashSet<String> getTableNames(String schema) throws SQLException {

        // Sorted by TABLE_NAME in SQL; the LinkedHashSet preserves that order.
        String sql = "SELECT TABLE_NAME FROM V$USER_TABLES WHERE OWNER='" + escapeLiteral(schema) + "'" +
                " AND TYPE_NAME='LOCAL TABLE' order by  TABLE_NAME";
        List<String> names = SqlQueryUtil.selectOneColumn(this.conn, sql);
        return new LinkedHashSet<>(names);

    }

    /**
     * 获取视图
     *
     * @param schema
     * @return
     */
    private LinkedHashSet<String> getViewNames(String schema) throws SQLException {
        String sql = "SELECT TABLE_NAME FROM V$USER_TABLES WHERE OWNER='" + escapeLiteral(schema) + "'" +
                " AND TYPE_NAME='LOCAL VIEW' order by  TABLE_NAME";
        List<String> names = SqlQueryUtil.selectOneColumn(this.conn, sql);
        return new LinkedHashSet<>(names);

    }

    /**
     * 获取函数、存储过程等对象
     *
     * @param schema
     * @param subObjType
     * @return
     */
    private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType) throws SQLException {
        String sql = "SELECT OBJECT_NAME FROM V$USER_PROCEDURES where SCHEMA_NAME='" + escapeLiteral(schema) + "' and OBJECT_TYPE='" + subObjType.name().toUpperCase() + "'";
        List<String> objNameList = SqlQueryUtil.selectOneColumn(this.conn, sql);
        return new LinkedHashSet<>(objNameList);
    }

    /**
     * Doubles single quotes so the value stays inside its literal; null passes through, and string
     * concatenation then writes the text null between the quotes.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String getSessionId() throws SQLException {
        // Returns sid and serial# joined by a comma, e.g. "12,345", for the session whose SID
        // V$MYSTAT reports.
        String sql = "SELECT (s.sid || ',' ||" +
                " s.serial#) as sid " +
                " FROM v$session s " +
                " WHERE  s.sid = (SELECT SID " +
                "FROM V$MYSTAT WHERE ROWNUM =1)";
        // get(0) throws IndexOutOfBoundsException if the query returns no row.
        return SqlQueryUtil.selectOneColumn(this.conn, sql).get(0);
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        // True when this session (sid from V$MYSTAT, as in getSessionId) has an open transaction.
        int count = SqlQueryUtil.getCountSql(this.conn, "select t.addr from v$transaction t, v$session s"
                + " where s.taddr = t.addr and s.sid = (SELECT SID FROM V$MYSTAT WHERE ROWNUM =1)");
        // Any counted row means the session holds a transaction address.
        return count > 0;
    }
}
