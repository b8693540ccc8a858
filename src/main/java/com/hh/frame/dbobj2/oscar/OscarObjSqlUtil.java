/*
 * Builds and runs catalog queries that turn schema, sequence, type and other object names into the
 * oid strings kept in the database's sys_ system tables. Each lookup formats a SELECT, doubles the
 * single quotes of any name it splices in, runs it through SqlQueryUtil.selectOneStrMap and reads
 * one column of the returned row, giving null when no row matches. getSequenceOid first resolves
 * the schema oid with getSchemaId and filters on it, while getObjId chooses one query per
 * OscarSessionEnum kind and then appends a name filter. The methods are static, keep no state and
 * use the caller's open Connection.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class OscarObjSqlUtil {

	/**
	 * 获取schema的Id
	 *
	 * @param conn       连接对象
	 * @param schemaName schema名称
	 * @return schema的oid
	 * @throws SQLException 异常
	 */
	public static String getSchemaId(Connection conn, String schemaName) throws SQLException {
		String sql = "SELECT oid  FROM sys_namespace where nspname='%s'";
		// The schema name is embedded as a quoted literal, so its quotes are doubled first: schema
		// O'K becomes nspname='O''K'.
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schemaName.replaceAll("'", "''")));
		// A null or empty map both mean no schema of that name, and the caller gets null rather
		// than an exception.
		if (map != null && map.size() > 0) {
			return map.get("oid");
		}
		return null;
	}

	/**
	 * 根据schema名和表名获取表id
	 *
	 * @param conn       连接对象
	 * @param schemaName schema名称
	 * @param tableName  表名
	 * @return 表id
	 * @throws SQLException 异常
	 */
	public static String getTableOid(Connection conn, String schemaName, String tableName) throws SQLException {
		// Delegates to OscarTable, built from the same connection and names; this class runs no
		// table query of its own.
		OscarTable table = new OscarTable(conn, schemaName, tableName);
		return table.getOid();
	}

	/**
	 * 根据sequence名获取Sequence的oid
	 *
	 * @param conn    连接对象
	 * @param scName  Schema名称
	 * @param seqName sequence名称
	 * @return sequence的oid
	 * @throws SQLException 异常
	 */
	public static String getSequenceOid(Connection conn, String scName, String seqName) throws SQLException {
		// The sequence is matched on the schema oid rather than by joining sys_namespace, so the
		// lookup runs two queries, and that oid is spliced as text into relnamespace='...'.
		String schemaOid = getSchemaId(conn, scName);
		// No relkind filter is applied, so any sys_class entry of that name in the schema matches,
		// not only sequences.
		String sql = "select oid from sys_class where relname='%s' and relnamespace='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, seqName.replaceAll("'", "''"), schemaOid));
		if (map != null && map.size() > 0) {
			return map.get("oid");
		}
		return null;
	}

	/**
	 * 根据Type的oid获取name
	 *
	 * @param conn connection connection对象
	 * @param oid  oid
	 * @return 类型
	 * @throws SQLException 异常
	 */
	public static String getTypeByOid(Connection conn, int oid) throws SQLException {
		// The oid is an int, so it is formatted bare with no quoting: oid 23 gives where oid = 23.
		String sql = "select typname from sys_type where oid = %s";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, oid));
		if (map != null && map.size() > 0) {
			return map.get("typname");
		}
		return null;
	}

	/**
	 * 获取对象id
	 *
	 * @param conn       连接对象
	 * @param schema     schema名称
	 * @param objName    对象名称
	 * @param objectType 对象枚举 枚举 {@link OscarSessionEnum}
	 * @return 返回id
	 * @throws SQLException 异常
	 */
	public static String getObjId(Connection conn, String schema, String objName, Enum<?> objectType) throws SQLException {
		StringBuffer sql = new StringBuffer();
		String colName = "";
		// The cast means objectType must itself be an OscarSessionEnum; unlike
		// OscarSession.getSubObjNames there is no fallback by constant name.
		OscarSessionEnum oscarObj = (OscarSessionEnum) objectType;
		switch (oscarObj) {
			// Tables build no query, so the empty-buffer check below returns null for them; table
			// ids come from getTableOid instead.
			case table:
				break;
			case view:
				// Views, materialized views, sequences and synonyms share this sys_class query
				// shape and differ only by relkind: 'v', 'm', 'S' and 'y'.
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'v' ");
				colName = "c.relname";
				break;
			case mviewlog:
				// Materialized view logs are named by their master table, so the name filter
				// compares m.mastername while the oid returned is the log's own sys_class oid.
				sql.append("select c.oid,m.mastername as name from sys_class c, sys_namespace nsp,SYS_MLOGS m ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid and m.mlogoid = c.oid AND c.relkind = 'l' ");
				colName = "m.mastername";
				break;
			case mview:
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'm' ");
				colName = "c.relname";
				break;
			case function:
			case procedure:
				// Functions and procedures share one query and are told apart by proisfunc;
				// procedures whose names start with Trig_ are left to the trigger branch, the %%
				// becoming a single % in the LIKE pattern after String.format.
				sql.append("select p.oid,p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ");
				sql.append("where lng.lanname not in ('c','internal') and  p.pronamespace IN (select oid from sys_namespace where nspname='%s') ");
				if (objectType == OscarSessionEnum.function) {
					sql.append("and p.proisfunc = 1");
				} else {
					sql.append("and p.proname not like 'Trig_%%' and p.proisfunc = 0");
				}
				colName = "p.proname";
				break;
			case trigger:
				// Triggers are found through their Trig_ procedures in the schema, and the oid
				// returned is that of the joined sys_trigger row.
				sql.append("select t.oid,t.tgname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang left join sys_trigger t on t.tgfoid = p.oid where lng.lanname not in ('c','internal') and  p.pronamespace in (select oid from sys_namespace where nspname='%s')");
				sql.append(" and p.proname like 'Trig_%%' and p.proisfunc = 0");
				colName = "t.tgname";
				break;
			case sequence:
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ");
				colName = "c.relname";
				break;
			case type:
				sql.append("SELECT d.oid,d.typname as name FROM sys_type d  WHERE d.typnamespace IN (select oid from sys_namespace where nspname='%s') AND d.typtype != 'b'");
				colName = "d.typname";
				break;
			case typebody:
				// Only types with a TYPEBODY row in sys_source qualify; distinct removes the
				// repeats the join can produce.
				sql.append("SELECT distinct d.oid,d.typname as name FROM sys_type d,sys_source s  WHERE d.oid = s.oid and s.type = 'TYPEBODY' and d.typnamespace IN (select oid from sys_namespace where nspname='%s') AND d.typtype != 'b'");
				colName = "d.typname";
				break;
			case pack:
				// The package id is aliased to oid so that map.get("oid") below reads it like
				// every other kind.
				sql.append("select distinct packid as oid, pack_name as name from sys_package where schema in (select oid from sys_namespace where nspname='%s')");
				colName = "pack_name";
				break;
			case packbody:
				sql.append("select distinct p.packid as oid, p.pack_name as name from sys_package p,sys_source s  where p.packid = s.oid and s.type = 'PACKAGEBODY' and schema in (select oid from sys_namespace where nspname='%s')");
				colName = "pack_name";
				break;
			case job:
				// Jobs carry the job number in both columns, so objName is matched against it, and
				// the schema argument is compared with schema_user.
				sql.append("select job as oid,job as name from stagent.sys_jobs where schema_user = '%s'");
				colName = "job";
				break;
			case dblink:
				// This query has no %s, so String.format ignores the schema argument; it is scoped
				// to current_user, and its oid column holds the owner name.
				sql.append("select owner as oid,db_link as name from sys_dblinks where owner = current_user");
				colName = "db_link";
				break;
			case synonym:
				sql.append("select c.oid,c.relname as name from sys_class c, sys_namespace nsp ");
				sql.append("where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'y' ");
				colName = "c.relname";
				break;
		}
		// Only the table case leaves the buffer empty, since every other constant appends a query.
		if (sql.length() == 0) {
			return null;
		}
		// quotes escaped for SQL, percent signs escaped for String.format below
		sql.append(" and ").append(colName).append("=").append("'" + String.valueOf(objName).replace("'", "''").replace("%", "%%") + "'");

		// The name filter passes through format too: objName a%b is appended as 'a%%b' and reaches
		// the database as 'a%b', leaving the schema as the only placeholder.
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), schema.replaceAll("'", "''")));
		if (map.size() > 0) {
			return map.get("oid");
		}
		return null;
	}

}
