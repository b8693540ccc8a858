/*
 * Lists the objects of one database schema by kind, counts them together with the database size,
 * and reports the backend pid and whether the session holds locks that point to uncommitted work.
 * getSubObjNames maps an OscarSessionEnum kind to a catalog query, inserts the quote-escaped
 * schema and returns the names in query order. getStat calls it once per kind and appends
 * getBytes; hasCommit needs getSessionId to find this session's own rows in sys_locks. The conn
 * and schema used throughout are the fields AbsSession keeps from the constructor.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class OscarSession extends AbsSession {

	public OscarSession(Connection conn, String schema) {
		super(conn, schema);
	}

	/**
	 * Leaves schema null; of the listings only dblink, scoped to current_user, does not use it.
	 */
	public OscarSession(Connection conn) {
		super(conn, null);
	}

	/**
	 * Every kind is listed in full only to be counted, so building the statistics runs fifteen
	 * listing queries plus one size query, and the LinkedHashMap keeps the labels in this display
	 * order.
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("表格", getSubObjNames(OscarSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(OscarSessionEnum.view).size() + "");
		map.put("物化视图", getSubObjNames(OscarSessionEnum.mview).size() + "");
		map.put("函数", getSubObjNames(OscarSessionEnum.function).size() + "");
		map.put("序列", getSubObjNames(OscarSessionEnum.sequence).size() + "");
		map.put("类型", getSubObjNames(OscarSessionEnum.type).size() + "");
		map.put("类型体", getSubObjNames(OscarSessionEnum.typebody).size() + "");
		map.put("触发器", getSubObjNames(OscarSessionEnum.trigger).size() + "");
		map.put("存储过程", getSubObjNames(OscarSessionEnum.procedure).size() + "");
		map.put("物化视图日志", getSubObjNames(OscarSessionEnum.mviewlog).size() + "");
		map.put("包", getSubObjNames(OscarSessionEnum.pack).size() + "");
		map.put("包体", getSubObjNames(OscarSessionEnum.packbody).size() + "");
		map.put("DBLINK", getSubObjNames(OscarSessionEnum.dblink).size() + "");
		map.put("JOB", getSubObjNames(OscarSessionEnum.job).size() + "");
		map.put("同义词", getSubObjNames(OscarSessionEnum.synonym).size() + "");
		map.put("数据库占用空间", getBytes());
		return map;
	}


	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> objectType) throws SQLException {
		List<String> list = new ArrayList<>();
		OscarSessionEnum sessionEnum = null;
		if (objectType instanceof OscarSessionEnum) {
			sessionEnum = (OscarSessionEnum) objectType;
		} else {
			// An enum of another class is accepted when it has a constant of the same name;
			// otherwise valueOf throws IllegalArgumentException, e.g. a constant named TABLE fails
			// because these names are lowercase.
			sessionEnum = OscarSessionEnum.valueOf(objectType.name());
		}
		String sql = "";
		switch (sessionEnum) {
			// Tables come from the v_sys_tables view sorted by name; OscarObjSqlUtil.getObjId has
			// no table query to match this one.
			case table:
				sql = "select table_name as name from v_sys_tables where table_schem='%s' and table_type = 'TABLE' order by table_name";
				break;
			case function:
			case procedure:
				sql = "select p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang " +
						"where lng.lanname not in ('c','internal') and  p.pronamespace IN (select oid from sys_namespace where nspname='%s') ";
				if (sessionEnum == OscarSessionEnum.function) {
					sql +="and p.proisfunc = 1";
				} else {
					// After String.format the %% is a single %, so procedures named Trig_ followed
					// by any text are left to the trigger listing.
					sql +="and p.proname not like 'Trig_%%' and p.proisfunc = 0";
				}
				break;
			case pack:
				sql = "select distinct pack_name as name from sys_package where schema in (select oid from sys_namespace where nspname='%s')";
				break;
			case packbody:
				sql = "select distinct p.pack_name as name from sys_package p,sys_source s  where p.packid = s.oid and s.type = 'PACKAGEBODY' and schema in (select oid from sys_namespace where nspname='%s')";
				break;
			case type:
				// Types are read from SYS_PL_OBJ, newest ctime first, not from sys_type as the
				// type-body listing and OscarObjSqlUtil.getObjId do.
				sql = "select name from SYS_PL_OBJ where type = 0 and typnamespace in (select oid from sys_namespace where nspname='%s') order by ctime desc";
				break;
			case typebody:
				sql = "SELECT distinct d.typname as name FROM sys_type d,sys_source s  WHERE d.oid = s.oid and s.type = 'TYPEBODY' and d.typnamespace IN (select oid from sys_namespace where nspname='%s') AND d.typtype != 'b'";
				break;
			case sequence:
				sql = "select c.relname as name from sys_class c, sys_namespace nsp where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ";
				break;
			case view:
				sql = "select viewname as name from v_sys_views where schemaname='%s'";
				break;
			case synonym:
				sql = "select c.relname as name from sys_class c, sys_namespace nsp where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND " +
						"c.relkind = 'y'";
				break;
			case mview:
				sql = "select mviewname as name from sys_mviews where schemaname='%s'";
				break;
			case trigger:
				sql = "select t.tgname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang left join sys_trigger t on t.tgfoid = p.oid where lng.lanname not in ('c','internal') and  p.pronamespace in (select oid from sys_namespace where nspname='%s') and p.proname like 'Trig_%%' and p.proisfunc = 0";
				break;
			case dblink:
				// The only query without a placeholder: format leaves it unchanged, and the list
				// follows the connected user rather than the session schema.
				sql = "select db_link as name from sys_dblinks where owner = current_user";
				break;
			case mviewlog:
				sql = "SELECT M.MASTERNAME as name FROM SYS_CLASS C, SYS_NAMESPACE NSP,SYS_MLOGS M WHERE NSP.NSPNAME='%s' AND C.RELNAMESPACE = NSP.OID AND M.MLOGOID = C.OID AND C.RELKIND = 'l' ";
				break;
			case job:
				sql = "select job as name from stagent.sys_jobs where schema_user = '%s'";
				break;
		}

		// The LinkedHashSet keeps the query's order and drops repeated names, so same-named
		// overloads count once in getStat. A session without a schema (the one-argument
		// constructor) lists as getAllFunction does: the text null matches no ordinary schema.
		list = SqlQueryUtil.selectOneColumn(conn, String.format(sql, schema == null ? null : schema.replaceAll("'", "''")));
		return new LinkedHashSet<String>(list);
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// EnumUtils returns the constants in declaration order, which the LinkedHashSet keeps, so
		// callers see table first and job last.
		List<OscarSessionEnum> sessionEnums = EnumUtils.getEnumList(OscarSessionEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for (Enum<?> e : sessionEnums) {
			enums.add(e);
		}
		return enums;
	}

	@Override
	public String getSessionId() throws SQLException {
		// sys_backend_pid() reports the server process serving this connection; an empty string is
		// returned when no row comes back.
		String sql = "select sys_backend_pid() as pid";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
		if (map != null && map.size() > 0) {
			return map.get("pid");
		}
		return "";
	}

	/**
	 * Since AND binds tighter than OR, a sys_locks row counts if its mode is neither ExclusiveLock
	 * nor AccessShareLock, if it is an AccessShareLock on something other than a relation, or if
	 * it is an ExclusiveLock on something other than a virtualxid or transactionid. A session that
	 * has only run a SELECT, holding AccessShareLock on a table and ExclusiveLock on its
	 * virtualxid, counts 0 and gives false.
	 */
	@Override
	public Boolean hasCommit() throws SQLException {
		// Any sys_locks row of this session matching these lock-mode conditions makes the count
		// positive, which is reported as uncommitted work.
		int count = SqlQueryUtil.getCountSql(conn, String.format("select * from sys_locks where pid='%s' and (" +
				" mode != " + "'ExclusiveLock' and mode!='AccessShareLock' or (mode='AccessShareLock' and locktype!='relation') or " +
				"(mode='ExclusiveLock' and locktype!='virtualxid' and locktype!='transactionid'))", getSessionId()));
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取所有function 以及参数类型
	 *
	 * @return function列表
	 * @throws SQLException 异常
	 */
	public List<Map<String, Object>> getAllFunction() throws SQLException {
		// Each matching sys_proc row is returned with no distinct, so overloaded functions appear
		// once per signature along with their proargtypes.
		String sql = "select p.proname as name,proargtypes from sys_proc p left join sys_language lng on lng.oid=p.prolang where lng.lanname not in ('c','internal') and  p.pronamespace IN (select oid from sys_namespace where nspname='%s') and p.proisfunc = 1";
		return SqlQueryUtil.select(conn, String.format(sql, schema == null ? null : schema.replace("'", "''")));
	}

	/**
	 * Measures the database this connection's backend is attached to, found through its own
	 * sys_stat_activity row, and sys_size_pretty returns the size already formatted for display.
	 */
	private String getBytes() throws SQLException {
		String sql = "select sys_size_pretty(sys_database_size(datname)) AS size from sys_stat_activity where pid in (select sys_backend_pid() as pid)";

		Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql);
		return map.get("size").toString();
	}

}
