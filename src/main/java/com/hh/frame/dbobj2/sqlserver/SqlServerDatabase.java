/*
 * Reads database and schema metadata from SQL Server catalog views over a caller-supplied
 * Connection and builds CREATE DATABASE and CREATE SCHEMA scripts. Each query method sends one SQL
 * string through SqlQueryUtil and gets rows back as string maps. The schema methods share one
 * template whose %s slot takes an optional WHERE clause. getProp and getCreateSql read the
 * database name given at construction.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 数据库

 */
public class SqlServerDatabase {
    private final Connection conn;
    private String databaseName;
    private static final String GET_ALL_DATABASES =
            "select dbid     as id,\n" +
                    "       name     as database_name,\n" +
                    "       status,\n" +
                    "       crdate   as create_time,\n" +
                    "       cmptlevel,\n" +
                    "       filename ,\n" +
                    "       version\n" +
                    "from sys.sysdatabases ";

    /**
     * The %s slot sits between the join and ORDER BY, so a caller passes either an empty string or
     * a whole WHERE clause. The join matches principal_id to sysusers.uid to get the owner name.
     */
    private static final String GET_ALL_SCHEMA =
            "select s.name      as schema_name,\n" +
                    "       s.schema_id as id,\n" +
                    "       u.name      as owner\n" +
                    "from sys.schemas s\n" +
                    "         inner join sys.sysusers u\n" +
                    "                    on u.uid = s.principal_id %s \n" +
                    "order by schema_id;\n";

    /**
     * Leaves databaseName null, and getProp and getCreateSql both read it; use the two-argument
     * form before calling them.
     */
    public SqlServerDatabase(Connection conn){
        this.conn = conn;
    }
    public SqlServerDatabase(Connection conn,String databaseName){
        this.conn = conn;
        this.databaseName = databaseName;
    }

    public List<Map<String, String>> getAllDatabase() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_DATABASES);
    }

    public Map<String, String> getProp() throws SQLException {
        final String sql =
                "select dbid     as id,\n" +
                        "       name     as database_name,\n" +
                        "       status,\n" +
                        "       crdate   as create_time,\n" +
                        "       cmptlevel,\n" +
                        "       filename ,\n" +
                        "       version\n" +
                        "from sys.sysdatabases ";

        // The format adds no quotes around %s, so the whole literal comes from
        // SqlStrUtil.dealSingleQuote.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql+" where name =%s", SqlStrUtil.dealSingleQuote(DBTypeEnum.sqlserver,this.databaseName)));
    }

    public List<Map<String, String>> getAllSchema() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_SCHEMA,""));
    }
    public Map<String, String> getSchemaProp(String schemaName) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_SCHEMA," where s.name = '"+SqlServerObjSqlUtil.escapeQuote(schemaName)+"'"));
    }
    public String getSchemaCreateSql(String schemaName){
        return String.format("create schema %s\ngo",schemaName);
    }
    public List<Map<String, String>> getUserSchema() throws SQLException {
        // The brackets make the underscore literal, so db_owner-style schemas are dropped while a
        // name such as dbx is kept. The % wildcard causes no trouble because it sits in a format
        // argument, not in the format string.
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_SCHEMA," where s.NAME not LIKE 'db[_]%' and s.NAME not in ('sys','INFORMATION_SCHEMA') "));
    }

    public String getCreateSql() throws SQLException {
        // The stored name goes in unquoted, followed by a go batch separator on its own line.
        return String.format("create database %s\ngo",this.databaseName);
    }

}
