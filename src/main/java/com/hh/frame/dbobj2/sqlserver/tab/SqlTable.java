/*
 * Reads the definition and state of one SQL Server table through catalog queries on the connection
 * held by AbsTab. getStat gathers size, owner and storage location. getSubObjNames dispatches on a
 * TabObjEnum to the lookup for indexes, columns or constraints. getCreateSql turns the column
 * definitions from SqlColum into a CREATE TABLE statement. Constraint lookups choose their query
 * by versionBean.bigVer, and check-constraint lookups on the older path also add NOT NULL columns
 * as "table.column" names.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sql Server 表管理
 */
public class SqlTable extends AbsTab {

	public SqlTable(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String, String> map = new LinkedHashMap<>();
		// Keys are inserted in this order, and the LinkedHashMap keeps that order for callers.
		map.put("BYTES", getBytes());
		map.put("OWNER_NAME", schema);
		map.put("TAB_SPACE", getTabSpace(schema));
		return map;
	}

	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		// Maps each sub-object type to a sys.objects type code: CK to check-like objects, FK to F,
		// PK to PK and UK to UQ. Any other value, including one from another enum type, returns
		// null.
		if (subObjType == TabObjEnum.INDEX) {
			return getIndexNameSet(schema);
		} else if (subObjType == TabObjEnum.COLUMN) {
			return getColumnNameList(schema);
		} else if (subObjType == TabObjEnum.CK) {
			return getConsNameSetByType(schema, "CK");
		} else if (subObjType == TabObjEnum.FK) {
			return getConsNameSetByType(schema, "F");
		} else if (subObjType == TabObjEnum.PK) {
			return getConsNameSetByType(schema, "PK");
		} else if (subObjType == TabObjEnum.UK) {
			return getUkNameSet(schema);
		}
		return null;
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() {
		// Every TabObjEnum constant, in declaration order, is reported as a sub-object type.
		List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for (Enum<?> e : tabObjEnums) {
			enums.add(e);
		}
		return enums;
	}

	@Override
	public String getCreateSql() throws SQLException {
		// Column definitions come from SqlColum on the same connection, schema and table;
		// constraints and indexes are not part of this statement.
		SqlColum sqlColum = new SqlColum(conn, schema, tabName);
		LinkedHashMap<String, String> definedMap = sqlColum.getDefMap();
		return getTabCreateSql(definedMap, tabName);
	}

	/**
	 * 获取唯一性约束唯一性索引名称集合
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	private LinkedHashSet<String> getUkNameSet(String schema) throws SQLException {
		return getConsNameSetByType(schema, "UQ");
	}

	/**
	 * 列名列表
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append(
				"SELECT c.name FROM sys.columns c LEFT JOIN sys.objects o ON c.object_id =o.object_id ");
		sb.append("LEFT JOIN sys.types t ON c.system_type_id=t.system_type_id AND c.user_type_id=t.user_type_id ");
		sb.append(
				"LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id  WHERE s.name='%s' AND o.name='%s' ORDER BY c.column_id");
		// Column names come back in column_id order, and the LinkedHashSet keeps that order.
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn,
				String.format(sb.toString(), schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
		List<String> nameList = new ArrayList<>();
		for (Map<String, String> map : mapList) {
			nameList.add(map.get("name"));
		}
		return new LinkedHashSet<>(nameList);
	}

	/**
	 * 该表是否存在
	 * 
	 * @return true 存在，false 不存在
	 * @throws SQLException
	 */
	@Override
	public Boolean exist() throws SQLException {
		String sql = "select obj.name from  sysobjects obj left join sys.objects o on obj.name=o.name and obj.id=o.object_id "
				+ "left join sys.schemas s on o.schema_id=s.schema_id "
				+ "WHERE obj.xtype = 'U' AND s.name='%s' AND obj.name='%s'";
		int count = SqlQueryUtil.getCountSql(conn,
				String.format(sql, schema.replaceAll("'", "''"), qConTabName));
		// Any non-zero count of matching user tables means the table exists.
		return count != 0 ? true : false;
	}

	@Override
	public String getComment() throws SQLException {
		StringBuffer sb = new StringBuffer();
		// The MS_Description property with minor_id 0 belongs to the table itself, not to a
		// column; the convert cuts the text to 500 characters.
		sb.append("SELECT convert(varchar(500),se.[value]) as remarks from sysobjects so ");
		sb.append("left join sys.extended_properties se on so.id=se.major_id ");
		sb.append("left join sys.schemas s  ON  s.schema_id=so.uid ");
		sb.append(
				"where type= 'U' and se.minor_id='0' AND se.name='MS_Description'  AND s.name='%s'  and so.name='%s' ");
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
				String.format(sb.toString(), schema.replaceAll("'", "''"), qConTabName));
		return map.get("remarks");
	}

	/**
	 * 获取索引名称集合
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select b.name  from sys.tables a  ");
		sql.append("inner join sys.indexes b on a.object_id=b.object_id ");
		sql.append("inner JOIN sys.schemas s ON a.schema_id=s.schema_id  ");
		sql.append(String.format("where a.name='%s' ", qConTabName));
		// A blank schema falls back to dbo.
		if (StringUtils.isNoneBlank(schema))
			sql.append(String.format(" and s.name='%s' ", schema.replaceAll("'", "''")));
		else
			sql.append(String.format(" and s.name='dbo' "));
		List<String> list = SqlQueryUtil.selectOneColumn(conn, sql.toString());
		LinkedHashSet<String> set = new LinkedHashSet<>();
		// 跳过名称为空的索引
		for (String name : list) {
			// A heap appears in sys.indexes with a NULL name, so skipping nulls leaves only real
			// index names.
			if (name != null) {
				set.add(name);
			}
		}
		return set;
	}

	private LinkedHashSet<String> getConsNameSetByType(String schema, String type) throws SQLException {
		// When versionBean.bigVer is below 8, names are read through the older sysobjects columns
		// (parent_obj, xtype, uid); otherwise sys.objects is used.
		return versionBean.bigVer < 8 ? getConsNameSetByTypeLowVer(schema, type)
				: getConsNameSetByTypeHighVer(schema, type);
	}

	/**
	 * 获取高版本 ck,fk,pk,uk名称集合
	 * 
	 * @return
	 * @throws SQLException
	 */
	private LinkedHashSet<String> getConsNameSetByTypeHighVer(String schema, String type) throws SQLException {
		String sql = "select b.name\n" + "from sys.sysobjects a,\n" + "     sys.objects b\n"
				+ "         LEFT JOIN sys.schemas s ON s.schema_id = b.schema_id\n" + "where a.ID = b.parent_object_id\n"
				+ "  and b.name is not null\n" + "  and a.name = '%s'\n" + "  and s.name = '%s' ";
		// CK covers object types C, R and D (check constraints, rules and defaults); any other
		// code is matched exactly.
		if (type.equalsIgnoreCase("CK")) {
			sql += " and b.type in ('C','R','D')";
		} else {
			sql += " and b.type = '" + type + "'";
		}
		// Arguments follow placeholder order: the table name for a.name, then the schema for
		// s.name.
		return SqlQueryUtil
				.selectStrMapList(conn,
						String.format(sql, qConTabName, schema.replaceAll("'", "''")))
				.stream().map(item -> item.get("name")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * 获取低版本 ck,fk,pk,uk名称集合
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	private LinkedHashSet<String> getConsNameSetByTypeLowVer(String schema, String type) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select b.name from sysobjects a,sysobjects b ");
		sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=b.uid  ");
		sql.append(String.format("where a.ID=b.parent_obj and a.name='%s' ", qConTabName));
		if (StringUtils.isNotBlank(schema))
			sql.append(String.format(" AND  s.name='%s' ", schema.replaceAll("'", "''")));
		else
			sql.append("AND  s.name='dbo' ");
		// The CK branch has no placeholder, so params stays empty. Otherwise the type code is
		// bound to the single ? rather than formatted into the text.
		String[] params = {};
		if (StringUtils.isNotBlank(type) && type.equalsIgnoreCase("CK"))
			sql.append(String.format(" AND b.xtype in ('C','R','D')"));
		else {
			sql.append(" AND b.xtype = ?");
			params = new String[] { type };
		}
		List<Map<String, String>> mapList = SqlSessionObj.selectMapList(conn, sql.toString(), params);
		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (Map<String, String> map : mapList) {
			set.add(map.get("name"));
		}
		// For CK, NOT NULL columns are added as extra names such as "orders.id", after the real
		// constraint names.
		if (StringUtils.isNotBlank(type) && type.equalsIgnoreCase("CK")) {
			for (String conName : getNotNullConsName(schema)) {
				set.add(conName);
			}
		}
		return set;
	}

	/**
	 * 表的空间容量
	 * 
	 * @return
	 * @throws SQLException
	 */
	private String getBytes() throws SQLException {
		// The value is the reserved figure from sp_spaceused for the table of this schema, a text
		// such as "16 KB". String concatenation turns a missing value into "null".
		try (PreparedStatement ps = conn.prepareStatement("exec sp_spaceused ?")) {
			// Wraps schema and table in brackets and doubles any closing bracket, e.g. schema dbo
			// and table a]b become [dbo].[a]]b].
			ps.setString(1, "[" + schema.replace("]", "]]") + "].[" + tabName.replace("]", "]]") + "]");
			try (ResultSet rs = ps.executeQuery()) {
				return (rs.next() ? rs.getString("reserved") : null) + "";
			}
		}
	}

	/**
	 * 返回创建表的DDL
	 * 
	 * @param definedMap
	 * @return
	 */
	private String getTabCreateSql(LinkedHashMap<String, String> definedMap, String tableName) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("create table %s ( \n", "\"" + tableName.replaceAll("\"", "\"\"") + "\""));
		int num = 0;
		// Joins entries with ",\n" and puts no separator before the first one. For example,
		// {id=int not null, name=varchar(20)} on table t yields create table "t" (, then "id" int
		// not null and "name" varchar(20) on separate lines, then a closing parenthesis.
		for (Map.Entry<String, String> entry : definedMap.entrySet()) {
			if (num > 0) {
				sb.append(",\n");
			}
			sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
			num++;
		}
		sb.append("\n)");
		return sb.toString();
	}

	/**
	 * sql server非空列
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	private List<String> getNotNullConsName(String schema) throws SQLException {
		// Lists columns of this table that are non-nullable, not computed and not identity.
		// Columns whose type name contains sysname or timestamp are skipped. Each kept column is
		// returned as "table.column", for example "orders.id".
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT b.NAME as tableName,c.NAME as colName,t.name as typeName,c.scale,c.prec,c.collation,d.name,d.definition   ");
		sql.append("FROM syscolumns c  ");
		sql.append("INNER JOIN sys.TABLES b ON b.object_id = c.id ");
		sql.append("LEFT JOIN sys.SCHEMAS s ON b.schema_id = s.schema_id  ");
		// Type names are resolved from xtype through user_type_id and feed the sysname/timestamp
		// skip below; a column with no matching type name stays in the list.
		sql.append("LEFT JOIN sys.types t on c.xtype=t.user_type_id  ");
		sql.append("LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id "
				+ " and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");
		if (StringUtils.isNoneBlank(schema))
			sql.append(String.format(
					"WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ",
					schema.replaceAll("'", "''")));
		else
			sql.append(String.format(
					"WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ",
					"dbo"));
		sql.append(" and b.NAME = ?");
		// The table name is bound to the single ? while the schema is formatted into the text.
		List<Map<String, String>> listMap = SqlSessionObj.selectMapList(conn, sql.toString(), tabName);
		List<String> names = new ArrayList<>();
		for (Map<String, String> map : listMap) {
			String tableName = map.get("tablename");
			String colName = map.get("colname");
			String typeName = map.get("typename");
			if (StringUtils.containsAny(typeName, "sysname", "timestamp")) {
				continue;
			}
			String name = tableName + "." + colName;
			names.add(name);
		}
		return names;
	}

	/**
	 * 获取表空间信息
	 * 
	 * @param schema
	 * @return
	 * @throws SQLException
	 */
	private String getTabSpace(String schema) throws SQLException {
		// The filegroup (or partition scheme) holding the heap or clustered index of the table.
		String sql = "select d.name from sys.indexes i inner join sys.tables t on t.object_id = i.object_id "
				+ "inner join sys.schemas s on s.schema_id = t.schema_id "
				+ "inner join sys.data_spaces d on d.data_space_id = i.data_space_id "
				+ "where s.name = ? and t.name = ? and i.index_id in (0, 1)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, schema);
			ps.setString(2, tabName);
			try (ResultSet rs = ps.executeQuery()) {
				// Returns null when no heap or clustered index row matches, for instance when the
				// table is not found.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

}
