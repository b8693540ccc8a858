/*
 * Produces the DDL, existence check and status properties of one named MySQL or MariaDB object in
 * a schema, using the connection, schema, object kind and name held by AbsSessionObj. Tables are
 * handed to MysqlTable, while the other kinds are answered with SHOW CREATE, SHOW ... STATUS or
 * information_schema queries built for each kind. The DEFINER clause is split out of SHOW CREATE
 * output, so the returned DDL names no definer account. Identifiers are quoted with backticks,
 * with any inner backticks doubled.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MysqlSessionObj extends AbsSessionObj {
    public MysqlSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }

    /**
     * Tables are checked through MysqlTable; every other kind by the names the MySQL session lists.
     */
    @Override
    public Boolean exist() throws SQLException {
        if (objType == com.hh.frame.dbobj2.mysql.MysqlSessionEnum.table) {
            return new com.hh.frame.dbobj2.mysql.tab.MysqlTable(conn, schema, objName).exist();
        }
        return new MysqlSession(conn, schema).getSubObjNames(objType).contains(objName);
    }

    @Override
    public String getCreateSql() throws SQLException {
        if (objType == com.hh.frame.dbobj2.mysql.MysqlSessionEnum.table) {
            return new MysqlTable(conn, schema, objName).getCreateSql();
        } else if (objType == com.hh.frame.dbobj2.mysql.MysqlSessionEnum.tab_space) {
            // Tablespaces yield null rather than an empty string, while kinds the switch below
            // does not cover yield an empty string.
            return null;
        } else {
            // The cast requires objType to be a MysqlSessionEnum; an objType of any other enum
            // type throws ClassCastException here.
            return getCreateSql(conn, (com.hh.frame.dbobj2.mysql.MysqlSessionEnum) objType, objName);
        }
    }

    private String getCreateSql(Connection conn, com.hh.frame.dbobj2.mysql.MysqlSessionEnum mysqlObj, String objName) throws SQLException {
        switch (mysqlObj) {
            case procedure:
                // The procedure branch reads the name from the objName field instead of a
                // parameter; coming from getCreateSql, both hold the same value.
                return getProCreateSql(conn);
            case view:
                return getViewCreateSql(conn, objName);
            case trigger:
                return getTriggerCreateSql(conn, objName);
            case function:
                return getFunCreateSql(conn, objName);
            case job:
                return getJobCreateSql(conn, objName);
            case sequence:
                return getSeqCreateSql(conn, objName);
            default:
                return "";
        }
    }

    private String getViewCreateSql(Connection conn, String vName) throws SQLException {
        String sql = "SHOW CREATE VIEW `%s`.`%s`";
        // Doubling backticks keeps each name inside its own backtick quotes, e.g. a`b is sent as
        // `a``b`.
        String schName = schema.replaceAll("`", "``");
        String viewName = vName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, viewName));
        String text = map.get("create view");
        // Splitting on the DEFINER clause drops it along with the whitespace around it: CREATE
        // ALGORITHM=UNDEFINED DEFINER=`root`@`localhost` SQL SECURITY DEFINER VIEW `v` AS select 1
        // splits into CREATE ALGORITHM=UNDEFINED and SQL SECURITY DEFINER VIEW `v` AS select 1.
        String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        StringBuilder createSql = new StringBuilder();
        for (String s : split) {
            // The piece starting with CREATE, checked case-insensitively, gets OR REPLACE, so the
            // first piece above becomes CREATE OR REPLACE ALGORITHM=UNDEFINED; the pieces are
            // rejoined with one space each, which leaves a trailing space.
            if (s.toUpperCase().startsWith("CREATE ")) {
                s = "CREATE OR REPLACE " + s.substring("CREATE ".length());
            }
            createSql.append(s).append(" ");
        }
        return createSql.toString();
    }

    private String getTriggerCreateSql(Connection conn, String triName) throws SQLException {
        String sql = "show create trigger `%s`.`%s`";
        String schName = schema.replaceAll("`", "``");
        String triggerName = triName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, triggerName));
        String text = map.get("sql original statement");
        // Uses the same DEFINER removal as views, but the statement keeps its plain CREATE and is
        // not made replaceable.
        String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        StringBuilder createSql = new StringBuilder();
        for (String s : split) {
            createSql.append(s).append(" ");
        }
        return createSql.toString();
    }

    public String getFunCreateSql(Connection conn, String funName) throws SQLException {
        String sql = "show create function `%s`.`%s`";
        String schName = schema.replaceAll("`", "``");
        String funcName = funName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, funcName));
        String text = map.get("create function");
        // A null create function value returns an empty string before split is reached.
        if (text == null) {
            return "";
        }
        String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        StringBuilder createSql = new StringBuilder();
        for (String s : split) {
            createSql.append(s).append(" ");
        }
        return createSql.toString();
    }

    /**
     * Takes its name from the objName field rather than a parameter, so it only ever describes
     * this object; null and DEFINER handling match getFunCreateSql.
     */
    private String getProCreateSql(Connection conn) throws SQLException {
        String sql = "show create procedure `%s`.`%s`";
        String schName = schema.replaceAll("`", "``");
        String procName = objName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, procName));
        String text = map.get("create procedure");
        if (text == null) {
            return "";
        }
        String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        StringBuilder createSql = new StringBuilder();
        for (String s : split) {
            createSql.append(s).append(" ");
        }
        return createSql.toString();
    }

    private String getJobCreateSql(Connection conn, String jName) throws SQLException {
        // Jobs are read as MySQL events through the create event column, with the same DEFINER
        // removal and the same empty-string result on null.
        String sql = "show create EVENT `%s`.`%s`";
        String schName = schema.replaceAll("`", "``");
        String jobName = jName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, jobName));
        String text = map.get("create event");
        if (text == null) {
            return "";
        }
        String[] split = text.split("\\sDEFINER=`.*`@`([^`]*)`\\s");
        StringBuilder createSql = new StringBuilder();
        for (String s : split) {
            createSql.append(s).append(" ");
        }
        return createSql.toString();
    }

    /**
     * MariaDB 序列的建立语句，SHOW CREATE SEQUENCE 在 "create table" 列给出
     */
    private String getSeqCreateSql(Connection conn, String seqName) throws SQLException {
        String sql = "show create sequence `%s`.`%s`";
        String schName = schema.replaceAll("`", "``");
        String sName = seqName.replaceAll("`", "``");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, sName));
        // Returned as read: no DEFINER splitting is applied, and a null column value passes
        // straight through.
        return map.get("create table");
    }

    /**
     * 获取除SQL外的其他属性
     */
    public Map<String, String> getProp() throws SQLException {
        // The cast runs before the switch, so an objType that is not a MysqlSessionEnum throws
        // ClassCastException; only procedure, view, table and function are supported, and every
        // other kind throws IllegalStateException naming its database type.
        com.hh.frame.dbobj2.mysql.MysqlSessionEnum type = (com.hh.frame.dbobj2.mysql.MysqlSessionEnum) objType;
        switch (type) {
            case procedure:
                return getProcedure();
            case view:
                return getViewProp();
            case table:
                return getTableProp();
            case function:
                return getFunctionProp();
            default:
                throw new IllegalStateException("Unexpected value: " + ((com.hh.frame.dbobj2.mysql.MysqlSessionEnum) objType).getDbType());
        }
    }

    // Escapes a value placed inside a single-quoted MySQL string literal
    private static String escapeStr(String s) {
        // Quotes and backslashes are both doubled, so O'Re\x becomes O''Re\\x; neither replacement
        // creates input for the other, so their order does not change the result.
        return s == null ? null : s.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    }

    private Map<String, String> getFunctionProp() throws SQLException {
        String sql = "SHOW FUNCTION STATUS WHERE NAME = ? AND Db = ?";
        // Name and schema are bound in that order to match the NAME and Db placeholders; with no
        // row an empty map comes back, and with several rows only the first is kept.
        List<Map<String, String>> rows = SqlSessionObj.selectMapList(conn, sql, objName, schema);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    private Map<String, String> getProcedure() throws SQLException {
        // Follows the same binding and first-row-or-empty rule as getFunctionProp, for stored
        // procedures.
        String sql = "SHOW PROCEDURE STATUS WHERE NAME = ? AND Db = ?";
        List<Map<String, String>> rows = SqlSessionObj.selectMapList(conn, sql, objName, schema);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    private Map<String, String> getViewProp() throws SQLException {
        // Aliases rename schema, name and definition to schema_name, view_name and define; the
        // schema and view name are inlined as escaped string literals rather than bound.
        String sql = "SELECT TABLE_SCHEMA as schema_name " +
                ", TABLE_NAME AS view_name" +
                ", VIEW_DEFINITION as define" +
                ", CHARACTER_SET_CLIENT" +
                ", COLLATION_CONNECTION" +
                ", IS_UPDATABLE" +
                ", DEFINER\n" +
                "FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA='%s' AND TABLE_NAME='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapeStr(schema), escapeStr(objName)));
    }

    private Map<String, String> getTableProp() throws SQLException {
        // Reads the single information_schema.tables row for this schema and name, with both
        // values inlined through escapeStr.
        String sql = "SELECT TABLE_SCHEMA,TABLE_NAME,TABLE_TYPE,ENGINE,TABLE_ROWS,DATA_LENGTH,CREATE_TIME,TABLE_COLLATION,TABLE_COMMENT\n" +
                "FROM information_schema.tables WHERE TABLE_SCHEMA = '%s' AND TABLE_NAME='%s';";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapeStr(schema), escapeStr(objName)));
    }
}
