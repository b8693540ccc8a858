/*
 * Lists one Oracle schema's objects by type, reports package validity and reads recycle bin
 * contents over a shared connection. getChildList looks up the SQL template for the requested type
 * in GET_CHILD_SQL_MAP and fills its single owner slot with the escaped schema name. getAllTabName
 * and getAllViewName run that lookup and keep one column from each row. The schema name is
 * compared verbatim against dictionary owners, so it has to match their case.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OraSchema {

    /**
     * Used verbatim as the owner in every query; only its single quotes are escaped.
     */
    private final String schemaName;
    private final Connection conn;

    public OraSchema(Connection conn, String schemaName) {
        this.conn = conn;
        this.schemaName = schemaName;
    }

    /**
     * 查询子对象列表
     * @param childType 对像类别
     * @return 子对象列表
     */
    public List<Map<String, String>> getChildList(OraSessionEnum childType) throws SQLException {
        // A type with no map entry yields a null template, and String.format then throws
        // NullPointerException.
        return SqlQueryUtil.selectStrMapList(this.conn, String.format(this.GET_CHILD_SQL_MAP.get(childType), escapeQuote(this.schemaName)));
    }

    /**获取表名称列表
     * @return 表名称列表
     */
    public List<String> getAllTabName() throws SQLException {
        List<Map<String, String>> list = getChildList(OraSessionEnum.table);
        List<String> tabNames = new ArrayList<>();
        for (Map<String, String> map : list) {
            // Reads the table_name alias given in the table template, so the two must stay in
            // step.
            tabNames.add(map.get("table_name"));
        }
        return tabNames;
    }

    public List<String> getAllViewName() throws SQLException {
        List<Map<String, String>> list = getChildList(OraSessionEnum.view);
        List<String> viewNames = new ArrayList<>();
        for (Map<String, String> map : list) {
            // Likewise depends on the view_name alias in the view template.
            viewNames.add(map.get("view_name"));
        }
        return viewNames;
    }

    /**
     * Returns one row, with its STATUS, for each existing PACKAGE or PACKAGE BODY named objName;
     * an unknown name gives an empty list. Owner and name are both compared as given.
     */
    public List<Map<String, String>> queryIsVaild(String objName) throws SQLException {
        String sql = "SELECT OBJECT_TYPE TYPE, STATUS\n" +
                "  FROM DBA_OBJECTS\n" +
                " WHERE OWNER = '%s'\n" +
                "   AND OBJECT_TYPE in ('PACKAGE', 'PACKAGE BODY')\n" +
                "   and OBJECT_NAME = '%s'\n";
        return SqlQueryUtil.selectStrMapList(this.conn, String.format(sql, escapeQuote(this.schemaName), escapeQuote(objName)));
    }

    /**
     * Double-brace initialization: an anonymous HashMap subclass fills itself in an instance
     * initializer, hence the serialVersionUID. Each template holds exactly one %s, the owner.
     */
    private final Map<OraSessionEnum, String> GET_CHILD_SQL_MAP = new HashMap<OraSessionEnum, String>() {

        private static final long serialVersionUID = -5942071816905925031L;

        {
            // Excludes IOT overflow tables, nested tables, secondary tables and materialized-view
            // container tables; the (+) outer join keeps tables that have no comment row.
            this.put(OraSessionEnum.table, "SELECT T.TABLE_NAME as table_name, T.OWNER as owner, T.TABLESPACE_NAME as table_space, TC.COMMENTS as \"comment\"\n" +
                    "FROM SYS.ALL_ALL_TABLES T,\n" +
                    "     SYS.ALL_TAB_COMMENTS TC\n" +
                    "WHERE T.IOT_NAME IS NULL\n" +
                    "  AND T.NESTED = 'NO'\n" +
                    "  AND T.SECONDARY = 'N'\n" +
                    "  AND NOT EXISTS(SELECT 1 FROM SYS.ALL_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n" +
                    "  AND TC.OWNER(+) = T.OWNER\n" +
                    "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
                    "  AND T.OWNER = '%s'\n" +
                    "ORDER BY T.TABLE_NAME ");

            // The comment comes from a scalar subquery, which yields null for views without one.
            this.put(OraSessionEnum.view, "SELECT V.VIEW_NAME as                                                                                 view_name,\n" +
                    "    V.OWNER as owner,\n" +
                    "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) as \"comment\"\n" +
                    "FROM SYS.ALL_VIEWS V\n" +
                    "WHERE V.OWNER = '%s'\n" +
                    "ORDER BY V.OWNER, V.VIEW_NAME");

            // Unlike the other templates, this one labels the comment column COMMENTS.
            this.put(OraSessionEnum.mview, "SELECT MV.MVIEW_NAME as mview_name,        MV.OWNER as owner,        (SELECT MVC.COMMENTS         FROM ALL_MVIEW_COMMENTS MVC         WHERE MVC.OWNER = MV.OWNER AND MVC.MVIEW_NAME = MV.MVIEW_NAME) COMMENTS FROM ALL_MVIEWS MV WHERE MV.OWNER = '%s' ORDER BY MV.MVIEW_NAME ");

            this.put(OraSessionEnum.sequence, "SELECT SEQUENCE_NAME  sequence_name ,       SEQUENCE_OWNER owner FROM SYS.ALL_SEQUENCES WHERE SEQUENCE_OWNER = '%s' ORDER BY SEQUENCE_NAME ");

            // Procedures and functions share one list and are told apart by type. Objects whose id
            // appears as PURGE_OBJECT in RECYCLEBIN, the current user's recycle bin, are dropped.
            this.put(OraSessionEnum.function, "SELECT O.OBJECT_NAME as function_name, O.OBJECT_TYPE as type,O.OBJECT_ID as id\n" +
                    "FROM SYS.ALL_OBJECTS O\n" +
                    "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
                    "  AND O.OWNER = '%s'\n" +
                    "  AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n" +
                    "ORDER BY O.OBJECT_NAME  ");

            // id is the constant 1 for every trigger, and rows sort by base table rather than by
            // trigger name.
            this.put(OraSessionEnum.trigger, "SELECT AT.TRIGGER_NAME     as \"trigger_name\",        AT.OWNER            AS \"owner\",        AT.BASE_OBJECT_TYPE AS \"type\",        AT.TABLE_NAME       AS \"table_name\",        1                   as \"id\" FROM SYS.ALL_TRIGGERS AT WHERE AT.OWNER = '%s' ORDER BY AT.TABLE_NAME ");

            // TYPECODE, such as OBJECT or COLLECTION, is returned as type.
            this.put(OraSessionEnum.type, "SELECT T.OWNER owner, T.TYPE_NAME type_name, T.TYPECODE type\n" +
                    "FROM SYS.ALL_TYPES T\n" +
                    "WHERE T.OWNER = '%s'\n" +
                    "ORDER BY T.TYPE_NAME");

            // Only package specifications are listed, oldest first by creation time; OWNER has no
            // lowercase alias, unlike the other columns.
            this.put(OraSessionEnum.pack, "SELECT \n" +
                    "   O.OWNER, \n" +
                    "   O.OBJECT_NAME package_name, \n" +
                    "   O.OBJECT_ID id, \n" +
                    "   O.OBJECT_TYPE type \n" +
                    "FROM ALL_OBJECTS O \n" +
                    "WHERE O.OBJECT_TYPE = 'PACKAGE' \n" +
                    "AND O.OWNER = '%s'\n" +
                    "ORDER BY O.created");
        }
    };

    /**
     * Same query text as the table entry of GET_CHILD_SQL_MAP; the other GET_ALL_ constants
     * likewise repeat their map entries.
     */
    private static final String GET_ALL_TABLE = "SELECT T.TABLE_NAME as table_name, T.OWNER as owner, T.TABLESPACE_NAME as table_space, TC.COMMENTS as \"comment\"\n" +
            "FROM SYS.ALL_ALL_TABLES T,\n" +
            "     SYS.ALL_TAB_COMMENTS TC\n" +
            "WHERE T.IOT_NAME IS NULL\n" +
            "  AND T.NESTED = 'NO'\n" +
            "  AND T.SECONDARY = 'N'\n" +
            "  AND NOT EXISTS(SELECT 1 FROM SYS.ALL_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n" +
            "  AND TC.OWNER(+) = T.OWNER\n" +
            "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
            "  AND T.OWNER = '%s'\n" +
            "ORDER BY T.TABLE_NAME ";

    private static final String GET_ALL_VIEW = "SELECT V.VIEW_NAME as                                                                                 view_name,\n" +
            "    V.OWNER as owner,\n" +
            "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) as \"comment\"\n" +
            "FROM SYS.ALL_VIEWS V\n" +
            "WHERE V.OWNER = '%s'\n" +
            "ORDER BY V.OWNER, V.VIEW_NAME";

    private static final String GET_ALL_M_VIEW = "SELECT MV.MVIEW_NAME as mview_name,        MV.OWNER as owner,        (SELECT MVC.COMMENTS         FROM ALL_MVIEW_COMMENTS MVC         WHERE MVC.OWNER = MV.OWNER AND MVC.MVIEW_NAME = MV.MVIEW_NAME) COMMENTS FROM ALL_MVIEWS MV WHERE MV.OWNER = '%s' ORDER BY MV.MVIEW_NAME ";

    private static final String GET_ALL_FUNCTION = "SELECT O.OBJECT_NAME as function_name, O.OBJECT_TYPE as type,O.OBJECT_ID as id\n" +
            "FROM SYS.ALL_OBJECTS O\n" +
            "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
            "  AND O.OWNER = '%s'\n" +
            "  AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n" +
            "ORDER BY O.OBJECT_NAME  ";

    private static final String GET_ALL_SEQUENCE = "SELECT SEQUENCE_NAME  sequence_name ,       SEQUENCE_OWNER owner FROM SYS.ALL_SEQUENCES WHERE SEQUENCE_OWNER = '%s' ORDER BY SEQUENCE_NAME ";

    private static final String GET_ALL_TYPE = "SELECT T.OWNER owner, T.TYPE_NAME type_name, T.TYPECODE type\n" +
            "FROM SYS.ALL_TYPES T\n" +
            "WHERE T.OWNER = '%s'\n" +
            "ORDER BY T.TYPE_NAME";

    private static final String GET_ALL_TRIGGER = "SELECT AT.TRIGGER_NAME     as \"trigger_name\",        AT.OWNER            AS \"owner\",        AT.BASE_OBJECT_TYPE AS \"type\",        AT.TABLE_NAME       AS \"table_name\",        1                   as \"id\" FROM SYS.ALL_TRIGGERS AT WHERE AT.OWNER = '%s' ORDER BY AT.TABLE_NAME ";

    private static final String GET_ALL_PACKAGE = "SELECT \n" +
            "   O.OWNER, \n" +
            "   O.OBJECT_NAME package_name, \n" +
            "   O.OBJECT_ID id, \n" +
            "   O.OBJECT_TYPE type \n" +
            "FROM ALL_OBJECTS O \n" +
            "WHERE O.OBJECT_TYPE = 'PACKAGE' \n" +
            "AND O.OWNER = '%s'\n" +
            "ORDER BY O.created";

    /**
     * The user argument only decides which view is read. A user listed in V$PWFILE_USERS sees
     * every schema's dropped objects; anyone else sees the connected user's own recycle bin, not
     * that of the named user.
     */
    public List<Map<String, String>> getRecycleBinObjs(String user) throws SQLException {
        if (isDba(user)) {
            return SqlQueryUtil.selectStrMapList(this.conn, "select * from dba_recyclebin");
        }else {
            return SqlQueryUtil.selectStrMapList(this.conn, "select * from user_recyclebin");
        }
    }

    /**
     * A user counts as DBA when V$PWFILE_USERS has a row for that name, meaning it holds a
     * password-file privilege such as SYSDBA.
     */
    private boolean isDba(String user){
        try {
            String sql = "select * from V$PWFILE_USERS where username = '%s'";
            return SqlQueryUtil.selectStrMapList(this.conn, String.format(sql, escapeQuote(user))).size() > 0;
        } catch (SQLException throwables) {
            // An SQLException, such as lacking access to the V$ view, is printed and treated as
            // not DBA, so the caller falls back to user_recyclebin.
            throwables.printStackTrace();
        }
        return false;
    }

    //单引号转义,用于拼接到SQL字符串常量中
    private static String escapeQuote(String value) {
        // Doubling single quotes keeps the value inside the quoted literal; null stays null, and
        // String.format then prints it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

}
