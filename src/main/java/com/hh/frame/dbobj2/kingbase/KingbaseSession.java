/*
 * Reports what one Kingbase schema holds, seen through a live connection. getSubObjNames resolves
 * the schema oid once per call and builds one catalog query for the requested object kind. getStat
 * runs that query for eleven kinds and reports their counts, along with the current database size.
 * Session helpers read this connection's backend pid, which hasCommit uses to look for transaction
 * locks. Two further methods list all functions with their argument signatures, and all triggers
 * with their tables.
 */
package com.hh.frame.dbobj2.kingbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class KingbaseSession extends AbsSession {

	public KingbaseSession(Connection conn, String schema) {
		super(conn, schema);
	}

	/**
	 * Each count runs a full getSubObjNames query, so one call makes at least eleven name queries
	 * and a size query. The values are strings, and the keys are display labels.
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String,String> map = new LinkedHashMap<>();
		map.put("表格", this.getSubObjNames(KingbaseSessionEnum.table).size()+"");
		map.put("视图", this.getSubObjNames(KingbaseSessionEnum.view).size()+"");
		map.put("函数", this.getSubObjNames(KingbaseSessionEnum.function).size()+"");
		map.put("存储过程", this.getSubObjNames(KingbaseSessionEnum.procedure).size()+"");
		map.put("触发器", this.getSubObjNames(KingbaseSessionEnum.trigger).size()+"");
		map.put("物化视图", this.getSubObjNames(KingbaseSessionEnum.mview).size()+"");
		map.put("序列", this.getSubObjNames(KingbaseSessionEnum.sequence).size()+"");
		map.put("类型", this.getSubObjNames(KingbaseSessionEnum.type).size()+"");
		map.put("同义词", this.getSubObjNames(KingbaseSessionEnum.synonym).size()+"");
		map.put("包", this.getSubObjNames(KingbaseSessionEnum.pack).size()+"");
		map.put("包体", this.getSubObjNames(KingbaseSessionEnum.packbody).size()+"");
		map.put("数据库占用空间", this.getBytes());
		return map;
	}

	/**
	 * Accepts any enum whose constant name matches a KingbaseSessionEnum constant. If none
	 * matches, valueOf throws IllegalArgumentException.
	 */
	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		KingbaseSessionEnum type;
		if(subObjType instanceof KingbaseSessionEnum) {
			type = (KingbaseSessionEnum)subObjType;
		}else {
			type = KingbaseSessionEnum.valueOf(subObjType.name());
		}
		// Most cases filter on this namespace oid. The trigger case filters on the schema name
		// instead, so it uses qSchema, with single quotes doubled.
		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn,schema);
		String qSchema = schema.replaceAll("'", "''");
		StringBuffer sql = new StringBuffer();
		switch (type) {
			case table:
				// Keeps relkind 'r' and 'p' rows, so both kinds are reported as tables.
				sql.append("select c.relname as name ").append("from sys_class c")
						.append(" LEFT JOIN sys_description d ").append(" ON c.oid = d.objoid AND d.objsubid = 0 ")
						.append("where c.relnamespace = '" + schemaOid + "' AND c.relkind IN ('r','p') ");
				break;
			case function:
			case procedure:
				sql.append("select p.proname as name from sys_proc p left join sys_language lng on lng.oid=p.prolang ")
				   .append("where lng.lanname not in ('INTERNAL','C') and  ") 
				   .append("p.pronamespace ='" + schemaOid + "' ");
				if(type == KingbaseSessionEnum.function) {
					sql.append("and p.protype = 'f'");
				}else {
					sql.append("and p.protype = 'p'");
				}
				break;
			case trigger:
				sql.append("select tgname as name from sys_triggers where schemaname = '" + qSchema + "' AND isinternal = false");
				break;
			case mview:
				sql.append("select c.relname as name from sys_class c ")
				   .append("where c.relnamespace = '" + schemaOid + "' AND c.relkind = 'm' ");
				break;
			case view:
				sql.append("select c.relname as name from sys_class c ")
				   .append("where  c.relnamespace = '" + schemaOid + "' AND c.relkind = 'v' ");
				break;
			case type:
				sql.append(
						"SELECT t.typname as name FROM sys_type t, sys_class c WHERE t.typnamespace ='" + schemaOid + "' ")
						.append("AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' ")
						.append("UNION SELECT d.typname as name FROM sys_type d  WHERE d.typnamespace = '" + schemaOid + "' ")
						.append("AND d.typtype IN ('d','n','v','e','r','p')");
				break;
			case sequence:
				sql.append("select c.relname as name from sys_class c ")
				   .append("where c.relnamespace = '" + schemaOid + "' AND c.relkind = 'S' ");
				break;
			case synonym:
				sql.append(
						"select synname as name from sys_synonym where synnamespace = '" + schemaOid + "' ");
				break;
			case pack:
				sql.append(
						"select pkgname as name from sys_package where pkgnamespace = '" + schemaOid + "'");
				break;
			case packbody:
				sql.append(
						"select pkgname as name from sys_package where pkgnamespace = '" + schemaOid + "' and pkgbodysrc is not null");
				break;
			default:
				break;
		}
		// The queries have no ORDER BY, so the order is whatever the server returns. The set also
		// drops duplicates: two overloaded functions that share a proname appear once, and getStat
		// counts them once.
		List<String> list = SqlQueryUtil.selectOneColumn(conn, sql.toString());
		return new LinkedHashSet<>(list);
	}

	/**
	 * Holds every KingbaseSessionEnum constant, in declaration order.
	 */
	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		List<KingbaseSessionEnum> sessionEnums = EnumUtils.getEnumList(KingbaseSessionEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for(Enum<?> e:sessionEnums) {
			enums.add(e);
		}
		return enums;
	}

	/**
	 * Returns the backend pid of this connection, or an empty string when no row comes back.
	 */
	@Override
	public String getSessionId() throws SQLException {
		String sql ="select sys_backend_pid() as pid";
		Map<String, String> map =SqlQueryUtil.selectOneStrMap(conn, sql);
		if(map!=null&&map.size()>0){
			return map.get("pid");
		}else{
			return "";
		}
	}

	/**
	 * The locks left out are AccessShareLock on relations and ExclusiveLock on a virtualxid or
	 * transactionid. A RowExclusiveLock taken by an uncommitted update, for example, is counted
	 * and makes the result true.
	 */
	@Override
	public Boolean hasCommit() throws SQLException {
		// Returns true when the sys_locks query counts at least one row of this backend (pid from
		// getSessionId) other than the locks every open session holds.
		int count = SqlQueryUtil.getCountSql(conn, String.format("select * from sys_locks where pid='%s' and ("
				+ " mode != 'ExclusiveLock' and mode!='AccessShareLock' "
				+ "or (mode='AccessShareLock' and locktype!='relation') or (mode='ExclusiveLock' and locktype!='virtualxid' and locktype!='transactionid'))",this.getSessionId()));
		if(count>0) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 查询该schema下的全部函数和参数类型
	 * @return
	 */
	public List<Map<String, String>> getAllFunction() throws SQLException {
		// Returns one row per routine, holding paramters (the identity argument list, or an empty
		// string through coalesce), proname and protype. Overloads therefore appear as separate
		// rows, unlike in getSubObjNames.
		String sql ="select coalesce(sys_catalog.sys_get_function_identity_arguments(p.oid), '') as paramters,\n" +
				"       p.proname,\n" +
				"       p.protype\n" +
				"from sys_proc p\n" +
				"         left join sys_language lng on lng.oid = p.prolang\n" +
				"where lng.lanname not in ('INTERNAL', 'C')\n" +
				"  and p.pronamespace in (select oid from sys_namespace where nspname = %s)";
		return SqlQueryUtil.selectStrMapList(conn,String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase,schema)));
	}

	public List<Map<String,String>> getAllTrigger() throws SQLException{

		// Reaches triggers through the namespace of their table, and tgisinternal 'f' drops
		// internally generated ones. table_name comes from a subquery on tgrelid.
		String triggerSql = "SELECT t.oid, t.tgname AS trigger_name,(select relname from sys_class where sys_class.oid= t.tgrelid) as table_name\n" +
				"FROM sys_namespace n LEFT JOIN  sys_class c ON (n.oid = c.relnamespace) INNER JOIN sys_trigger t ON (c.oid = t.tgrelid)\n" +
				"where  t.tgisinternal = 'f' and  nspname=%s";
		return  SqlQueryUtil.selectStrMapList(conn, String.format(triggerSql, SqlStrUtil.dealSingleQuote(DBTypeEnum.kingbase,schema)));
	}

	private String getBytes() throws SQLException {
		// Finds the current database through this backend's own row in sys_stat_activity, then
		// returns its size as formatted by sys_size_pretty.
		String sql = "select sys_size_pretty(sys_database_size(datname)) AS size from sys_stat_activity where pid in (select sys_backend_pid() as pid)";
		Map<String,Object> map = SqlQueryUtil.selectOne(conn, sql);
		return map.get("size").toString();
	}



}
