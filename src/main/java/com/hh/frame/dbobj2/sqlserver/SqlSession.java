package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * SQL SERVER数据库SESSION对象
 * <p>
 * schema is a schema of the current database (sys.schemas.name).
 */
public class SqlSession extends AbsSession {

	/**
	 * constructed.
	 *
	 * @param conn   connection from Db
	 * @param schema schema of the current database.
	 */
	public SqlSession(Connection conn, String schema) {
		super(conn, schema);
	}

	/**
	 * sql server统计
	 *
	 * @throws SQLException
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		// LinkedHashMap keeps the entries in insertion order.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("表格", getSubObjNames(SqlSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(SqlSessionEnum.view).size() + "");
		map.put("函数", getSubObjNames(SqlSessionEnum.function).size() + "");
		map.put("存储过程", getSubObjNames(SqlSessionEnum.procedure).size() + "");
		map.put("序列", getSubObjNames(SqlSessionEnum.sequence).size() + "");
		map.put("触发器", getSubObjNames(SqlSessionEnum.trigger).size() + "");
		map.put("类型", getSubObjNames(SqlSessionEnum.type).size() + "");
		map.put("规则", getSubObjNames(SqlSessionEnum.rule).size() + "");
		map.put("同义词", getSubObjNames(SqlSessionEnum.synonym).size() + "");

		// The sizes of the PRIMARY filegroup of the current database, already in MB. A null map
		// means the query failed (the helper prints the exception).
		Map<String, Long> spaceMap = SqlServerObjSqlUtil.getDBFreeSpaceSize(conn);
		if (spaceMap == null) {
			map.put("可用空间", "统计异常！");
			map.put("已用空间", "统计异常！");
		} else {
			// availableSpace is -1 when a file of the filegroup may grow without limit.
			long availableSpace = spaceMap.get("availableSpace");
			map.put("可用空间", availableSpace == -1 ? "无限制" : availableSpace + "MB");
			map.put("已用空间", spaceMap.get("usedSpace") + "MB");
		}
		return map;
	}

	/**
	 * Tables and types have their own queries; every other type is looked up in sys.objects by
	 * its type code. subObjType must be a SqlSessionEnum.
	 */
	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		if (subObjType == SqlSessionEnum.table) {
			return getTableNames(schema);
		}
		if (subObjType == SqlSessionEnum.type) {
			return getTypeNames(schema);
		}
		return getObjectSubObjNames(schema, (SqlSessionEnum) subObjType);
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// Returns every enum constant in declaration order.
		List<SqlSessionEnum> sqlEnums = EnumUtils.getEnumList(SqlSessionEnum.class);
		return new LinkedHashSet<>(sqlEnums);
	}

	// 表名,按名称排序
	private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
		String sql = "select o.name from sys.objects o inner join sys.schemas s on o.schema_id = s.schema_id "
				+ "where o.type = ? and s.name = ? order by o.name";
		return selectNames(sql, SqlSessionEnum.table.getDbType(), schema);
	}

	// 用户定义类型(别名类型与表类型),不在sys.objects中以类型名出现,从sys.types读取
	private LinkedHashSet<String> getTypeNames(String schema) throws SQLException {
		String sql = "select t.name from sys.types t inner join sys.schemas s on t.schema_id = s.schema_id "
				+ "where t.is_user_defined = 1 and s.name = ? order by t.user_type_id desc";
		return selectNames(sql, schema);
	}

	private LinkedHashSet<String> getObjectSubObjNames(String schema, SqlSessionEnum subObjType) throws SQLException {
		// The newest objects come first, since a higher object_id means created later. A DML
		// trigger carries the schema of its table.
		String sql = "select o.name from sys.objects o inner join sys.schemas s on o.schema_id = s.schema_id "
				+ "where o.type = ? and s.name = ? order by o.object_id desc";
		return selectNames(sql, subObjType.getDbType(), schema);
	}

	private LinkedHashSet<String> selectNames(String sql, String... params) throws SQLException {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}

	@Override
	public String getSessionId() throws SQLException {
		// 当前会话的 spid
		return SqlQueryUtil.selectOneColumn(conn, "select @@SPID as spid").get(0);
	}

	@Override
	public Boolean hasCommit() throws SQLException {
		// True when this session holds a lock that only uncommitted work keeps: every session
		// holds a shared lock on its database, and read locks (S, IS, Sch-S) are what a plain
		// query takes.
		int count = SqlQueryUtil.getCountSql(conn, "select * from sys.dm_tran_locks where request_session_id = @@SPID"
				+ " and request_mode not in ('S', 'IS', 'Sch-S')");
		return count > 0;
	}
}
