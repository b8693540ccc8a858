/*
 * Implements AbsSession for one Dameng schema, giving object names and counts, the session id and
 * whether a transaction is open. getSubObjNames sends tables, tablespaces and schemas to their own
 * queries and every other type to DmObjSqlUtil.getObjNameSql. getStat calls it once per listed
 * type and adds the schema size from DmObjSqlUtil.getDBTotalSize. The schema set in the
 * constructor is read by the later schema-scoped queries.
 */
package com.hh.frame.dbobj2.dm;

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
import org.apache.commons.lang3.StringUtils;

public class DmSession extends AbsSession {
	public DmSession(Connection conn, String schema) {
		super(conn, schema);
		// A blank schema becomes the connection's user name, normalised for Dameng. If reading
		// metadata fails, the error is only printed and schema stays as passed.
		if (StringUtils.isBlank(this.schema)) {
			try {
				this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public DmSession(Connection conn) {
		this(conn, null);
	}

	@Override
	public Map<String, String> getStat() throws SQLException {
		// LinkedHashMap keeps insertion order for display. Each line runs a full name query, so
		// this costs twelve object queries plus the size query; domain, mviewlog, schema and
		// tab_space are not counted.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("表格", getSubObjNames(DmSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(DmSessionEnum.view).size() + "");
		map.put("包", getSubObjNames(DmSessionEnum.pack).size() + "");
		map.put("包体", getSubObjNames(DmSessionEnum.packbody).size() + "");
		map.put("类型", getSubObjNames(DmSessionEnum.type).size() + "");
		map.put("类型体", getSubObjNames(DmSessionEnum.typebody).size() + "");
		map.put("物化视图", getSubObjNames(DmSessionEnum.mview).size() + "");
		map.put("函数", getSubObjNames(DmSessionEnum.function).size() + "");
		map.put("存储过程", getSubObjNames(DmSessionEnum.procedure).size() + "");
		map.put("序列", getSubObjNames(DmSessionEnum.sequence).size() + "");
		map.put("触发器", getSubObjNames(DmSessionEnum.trigger).size() + "");
		map.put("同义词", getSubObjNames(DmSessionEnum.synonym).size() + "");

		Long total = DmObjSqlUtil.getDBTotalSize(conn, schema);
		if (total == null) {
			map.put("模式占用空间", "当前用户无访问dba视图权限");
		} else {
			// Integer division truncates: 5,767,168 bytes gives 5MB, and anything under 1,048,576
			// bytes gives 0MB.
			map.put("模式占用空间", (total / 1024 / 1024) + "MB");
		}
		return map;
	}

	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		if (subObjType == DmSessionEnum.table) {
			return getTableNames();
		} else if (subObjType == DmSessionEnum.tab_space) {
			return getTabSpaceNames();
		} else if (subObjType == DmSessionEnum.schema) {// 对于schema 查询当前用户拥有的schema
			return getUserSchemaNames();
		} else {
			// Any other type is cast to DmSessionEnum in getObjectSubObjNames, so only this enum's
			// values are accepted here.
			return getObjectSubObjNames(schema, subObjType);
		}
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// The LinkedHashSet keeps DmSessionEnum's declaration order.
		List<DmSessionEnum> sessionEnums = EnumUtils.getEnumList(DmSessionEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for (Enum<?> e : sessionEnums) {
			enums.add(e);
		}
		return enums;
	}

	private LinkedHashSet<String> getTabSpaceNames() throws SQLException {
		// This query is not filtered by schema; it lists the current user's tablespaces.
		String sql = "select tablespace_name from user_tablespaces";
		List<String> tabSpaceNameList = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<>(tabSpaceNameList);
	}

	/*** 获取 表名称list */
	private LinkedHashSet<String> getTableNames() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append(DmObjSqlUtil.getTableNameSql(schema));
		List<String> names = SqlQueryUtil.selectOneColumn(conn, sb.toString());
		return new LinkedHashSet<>(names);
	}

	/*** 除表格外 其他 对象的名称 */
	private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(DmObjSqlUtil.getObjNameSql(schema, (DmSessionEnum) subObjType));
		List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
		return new LinkedHashSet<>(objNameList);
	}

	/**
	 * 获取当前用户拥有的 schema 名称
	 */
	private LinkedHashSet<String> getUserSchemaNames() throws SQLException {
		// The user name is upper-cased before being compared exactly with owner.
		String user = conn.getMetaData().getUserName().toUpperCase();
		String sql = "SELECT object_name from all_objects where object_type='SCH' and owner='%s' ";
		List<String> schemaNames = SqlQueryUtil.selectOneColumn(conn, String.format(sql, user.replace("'", "''")));
		return new LinkedHashSet<>(schemaNames);
	}

	@Override
	public String getSessionId() throws SQLException {
		String sql = "SELECT SESSID() as sid";
		// get(0) expects the query to return at least one row.
		return SqlQueryUtil.selectOneColumn(conn, sql).get(0);
	}

	@Override
	public Boolean hasCommit() throws SQLException {
		String transactionId = SqlQueryUtil.selectOneColumn(conn, "select sys.dbms_transaction.local_transaction_id()")
				.get(0);
		// A blank result or the text null reads as no open transaction and returns false; any
		// other id returns true.
		if (StringUtils.isBlank(transactionId) || "null".equalsIgnoreCase(transactionId)) {
			return false;
		}
		return true;
	}
}
