/*
 * Answers, for one named object of a given CirrSessionEnum type in a schema, whether it exists and
 * what statement creates it. Tables are delegated to CirrTable. Views, functions, procedures and
 * database links are read from catalog views, with the name embedded through the quote-doubled
 * qCondObjName from AbsSessionObj and the schema through escapeLiteral. Routine source is rebuilt
 * by joining ALL_SOURCE text in line order after a create-or-replace prefix. Existence of views
 * and routines relies on CirrSession's name lists, so it depends on the same catalog queries.
 */
package com.hh.frame.dbobj2.cirrodata;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.cirrodata.tab.CirrTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * CirroData对象比如表格，视图等，还有人叫子表
 */
public class CirrSessionObj extends AbsSessionObj {


    public CirrSessionObj(Connection conn,
                          String schema,
                          Enum<?> objType,
                          String objName) {
        super(conn,
                schema,
                objType,
                objName);

    }


    @Override
    public Boolean exist() throws SQLException {
        // Table goes to CirrTable and dblink to V$DBLINK_TABLE; view, function and procedure are
        // checked against CirrSession's name list.
        if (objType == CirrSessionEnum.table) {
            return new CirrTable(this.conn, this.schema, this.objName).exist();
        } else if (objType == CirrSessionEnum.dblink) {
            return existsDbLinkSubObj(this.schema);
        }
        return existsSubObj(this.schema);
    }

    @Override
    public String getCreateSql() throws SQLException {
        // The cast throws ClassCastException if objType is not a CirrSessionEnum, and a null
        // objType throws NullPointerException at the switch.
        CirrSessionEnum type = (CirrSessionEnum) objType;
        switch (type) {
            case table:
                return new CirrTable(this.conn, this.schema, this.objName).getCreateSql();
            case view:
                return getViewSql();
            case dblink:
                return getDbLinkCreateSql(this.schema);
            case function:
            case procedure:
                return getFuncAndProCreateSql();
            default://触发器等
                return getCommonObjCreateSql(this.schema);
        }
    }


    /**
     * 获取方法和存储过程的创建语句
     * @return
     * @throws SQLException
     */
    private String getFuncAndProCreateSql() throws SQLException {
        // Stays empty when no source rows are found, so the method returns "" rather than a bare
        // prefix.
        StringBuilder result = new StringBuilder();
        String sql = "SELECT "
                + " A.TEXT "
                + "FROM ALL_SOURCE  A "
                + "WHERE  A.TYPE IN ( 'PROCEDURE', 'FUNCTION' ) "
                + "AND A.name='" + this.qCondObjName + "' "
                + "and A.owner ='" + escapeLiteral(this.schema) + "' "
                + "ORDER BY A.NAME, A.LINE";
        List<Map<String, Object>> mapList = SqlQueryUtil.select(true, this.conn, sql);
        if (mapList != null && mapList.size() > 0) {
            // The prefix is added only once rows exist; TEXT values are appended with no
            // separator, in the NAME, LINE order the query gives, and a null TEXT would throw.
            result = new StringBuilder("CREATE OR REPLACE ");
            for (Map<String, Object> map : mapList) {
                result.append(map.get("TEXT").toString());
            }
        }
        return result.toString();
    }

    /**
     * 获取视图的创建语句
     * @return
     * @throws SQLException
     */
    private String getViewSql() throws SQLException {
        StringBuilder result = new StringBuilder();
        // The view's statement is taken from the REMARKS column of its LOCAL VIEW row in
        // v$user_tables.
        String sql = "select REMARKS from v$user_tables " +
                "where table_name='" + this.qCondObjName + "' " +
                " and type_name='LOCAL VIEW' " +
                "and owner ='" + escapeLiteral(this.schema) + "'";
        List<Map<String, Object>> mapList = SqlQueryUtil.select(true, this.conn, sql);
        if (mapList != null && mapList.size() > 0) {
            // Every matching row's REMARKS is appended; no rows yield "".
            for (Map<String, Object> map : mapList) {
                result.append(map.get("REMARKS").toString());
            }
        }
        return result.toString();
    }

    /**
     * 获取DBLINK的创建
     * @param schema
     * @return
     * @throws SQLException
     */
    private String getDbLinkCreateSql(String schema) throws SQLException {

        String sql = "select *  "
                + String.format(" from all_db_links where   owner='%s' ", escapeLiteral(schema))
                + String.format(" and db_link='%s'", this.qCondObjName);
        // Values are read by the lower-case keys username and host.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
        if (map.size() > 0) {
            String userName = map.get("username");
            String host = map.get("host");
            // objName is placed raw inside double quotes, while host goes inside single quotes.
            return "create database link \"" + this.objName + "\" connect to " + userName + " identified by abc using '" + host + "'";
        }
        // A missing link returns null, unlike the "" returned by the other builders when nothing
        // is found.
        return null;
    }

    /**
     * 获取通用对象的创建语句
     * @param schema
     * @return
     * @throws SQLException
     */
    private String getCommonObjCreateSql(String schema) throws SQLException {

        // The prefix is set before querying, which is why the empty check below must return ""
        // explicitly.
        StringBuilder content = new StringBuilder("create or replace ");

        String sql = "select text "
                + String.format(" from all_source where  owner='%s' ", escapeLiteral(schema))
                + String.format(" and type = '%s'", ((CirrSessionEnum) this.objType).getDbType())
                + String.format(" and name='%s'", this.qCondObjName)
                + " order by NAME, LINE";

        List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql);

        if (sqlList.size() == 0) {
            return "";
        }

        for (String s : sqlList) {
            content.append(s);
        }
        return content.toString();

    }

    /**
     * 判断dblink是否存在
     * @param schema
     * @return
     * @throws SQLException
     */
    private boolean existsDbLinkSubObj(String schema) throws SQLException {
        // Matches DBLINK_NAME alone across V$DBLINK_TABLE; any returned row counts as existing.
        String sql = String.format("select * from V$DBLINK_TABLE where  DBLINK_NAME='%s'",this.qCondObjName);
        List<String> dbLinkList = SqlQueryUtil.selectOneColumn(this.conn, sql);
        return dbLinkList.size() > 0;
    }

    /**
     * 判断视图、函数、存储过程是否存在: 在 CirrSession 列出的同类对象名称中查找
     * @param schema
     * @return
     * @throws SQLException
     */
    private Boolean existsSubObj(String schema) throws SQLException {
        // Creates a new CirrSession, which reads the database version again in AbsObj, and tests
        // exact, case-sensitive membership of the raw objName.
        return new CirrSession(this.conn, schema).getSubObjNames(this.objType).contains(this.objName);
    }

    /**
     * Same quote doubling as in CirrSession; null passes through unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
