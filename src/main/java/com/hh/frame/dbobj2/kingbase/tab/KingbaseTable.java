/*
 * Describes one Kingbase table from the system catalogs: its existence, size and owner, its
 * comment, the names of its sub-objects by type, and a CREATE TABLE statement. getCreateSql takes
 * column definitions from KingbaseColumn.getDefMap and appends an INHERITS clause when a parent is
 * found. getSubObjNames returns index, column and constraint names by type. Each method queries
 * the catalog on the held connection, and wherever schema or tabName is written into SQL text,
 * single quotes are doubled first.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class KingbaseTable extends AbsTab {

	public KingbaseTable(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String, String> map = new LinkedHashMap<>();
		// Keys are fixed: BYTES holds sys_relation_size of the table, and OWNER_NAME holds its
		// owner, or an empty string when sys_tables has no row.
		map.put("BYTES", getBytes());
		map.put("OWNER_NAME", getOwner());
		return map;
	}

	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		if (subObjType == TabObjEnum.INDEX) {
			LinkedHashSet<String> result = new LinkedHashSet<>();
			// getIndexs leaves out indexes of primary-key, unique and exclusion constraints.
			List<Map<String, String>> mapList = getIndexs();
			for (Map<String, String> map : mapList) {
				String value = map.get("relname");
				result.add(value);
			}
			return result;
		} else if (subObjType == TabObjEnum.COLUMN) {
			return new LinkedHashSet<>(getColumnNameList());
		} else if (subObjType == TabObjEnum.CK) {
			// The contype letters are c for check, f for foreign key, p for primary key and u for
			// unique.
			return getConsNameSet("c");
		} else if (subObjType == TabObjEnum.FK) {
			return getConsNameSet("f");
		} else if (subObjType == TabObjEnum.PK) {
			return getConsNameSet("p");
		} else if (subObjType == TabObjEnum.UK) {
			return getConsNameSet("u");
		}
		// Any other sub-object type yields null rather than an empty set.
		return null;
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() {
		// Every TabObjEnum constant is offered, in declaration order.
		List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for (Enum<?> e : tabObjEnums) {
			enums.add(e);
		}
		return enums;
	}

	@Override
	public String getCreateSql() throws SQLException {
		KingbaseColumn column = new KingbaseColumn(conn, schema, tabName);
		LinkedHashMap<String, String> definedMap = column.getDefMap();
		StringBuffer sb = new StringBuffer();
		// The table name is written without a schema, so the statement targets whatever schema is
		// current when it runs.
		sb.append(String.format("create table \"%s\" ( \n", tabName));
		int num = 0;
		for (Map.Entry<String, String> entry : definedMap.entrySet()) {
			// num puts commas only between columns, e.g. columns a and b give "a" INT4 and "b"
			// VARCHAR(10) joined by a comma and newline, with no comma after the last.
			if (num > 0) {
				sb.append(",\n");
			}
			sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
			num++;
		}
		sb.append("\n)");

		String parentTable = getParentTable();
		// getParentTable returns only the first row, so at most one parent appears in INHERITS.
		if (parentTable != null) {
			sb.append(String.format(" INHERITS (\"%s\")", parentTable));
		}
		return sb.toString();
	}

	public LinkedHashSet<String> getColumnNameList() throws SQLException {
		String sql = "select column_name from information_schema.columns where table_schema='%s' and table_name = '%s' order by ordinal_position";
		// Names come in ordinal position order, which the LinkedHashSet keeps.
		return new LinkedHashSet<String>(SqlQueryUtil.selectOneColumn(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"))));
	}

	@Override
	public Boolean exist() throws SQLException {
		String sql = "select tablename from sys_tables where schemaname='%s' and tablename='%s'";
		return SqlQueryUtil.existData(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
	}

	@Override
	public String getComment() throws SQLException {
		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);
		// An unknown schema, or no matching table row, yields an empty string instead of null.
		if (schemaOid != null) {
			String sql = "select obj_description(oid,'SYS_CLASS') as comment from sys_class c  where relname='%s' and relnamespace='%s'";
			Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, tabName.replaceAll("'", "''"), schemaOid));
			if (map != null && map.size() > 0) {
				return map.get("comment");
			}
		}
		return "";
	}

	private String getBytes() throws SQLException {
		// The name is built as "schema"."table" inside a string literal, so case and special
		// characters in both names are kept. The size is read as an Object and turned into text.
		String sql = "select sys_relation_size('%s.%s') as size";
		Map<String, Object> map = SqlQueryUtil.selectOne(conn,
				String.format(sql, "\"" + schema.replaceAll("'", "''") + "\"", "\"" + tabName.replaceAll("'", "''") + "\""));
		return map.get("size").toString();
	}

	public List<Map<String, String>> getIndexs() throws SQLException {
		// One row per index that backs no primary-key, unique or exclusion constraint. relname is the index name.
		String tableOid = KingbaseObjSqlUtil.getTableOid(conn, tabName, schema);
		// Rows are joined to sys_indexes by index name and restricted to this table's OID.
		String sql = "SELECT  ci.relname,ind.tablename,ind.indexdef,obj_description(i.indexrelid,'SYS_CLASS') FROM sys_index i LEFT JOIN sys_class ci ON ci.oid = i.indexrelid,"
				+ "sys_indexes ind WHERE ind.indexname=ci.relname and ind.schemaname = '%s' and ind.tablename = '%s' and i.indrelid ='%s'"
				+ "  AND i.indisprimary = FALSE AND i.indexrelid NOT IN (SELECT conindid FROM sys_constraint WHERE contype IN ('p', 'u', 'x')) ;";

		return SqlQueryUtil.selectStrMapList(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"), tableOid));
	}

	private LinkedHashSet<String> getConsNameSet(String type) throws SQLException {
		// Constraints are matched by schema OID, table name and the contype letter passed by
		// getSubObjNames. The set keeps query order and drops duplicates.
		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);
		String sql = "select cons.conname as ck_name from  sys_constraint cons "
				+ "inner join sys_class  c on cons.conrelid = c.oid where c.relnamespace='%s' and c.relname = '%s' and  cons.contype='%s' ";

		List<String> conNames = SqlQueryUtil.selectOneColumn(conn, String.format(sql, schemaOid, tabName.replaceAll("'", "''"), type));
		return new LinkedHashSet<String>(conNames);

	}

	private String getOwner() throws SQLException {
		String sql = "select tableowner from sys_tables where schemaname='%s' and tablename='%s'";
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''")));
		if (map != null && map.size() > 0) {
			return map.get("tableowner");
		}
		return "";
	}

	private String getParentTable() throws SQLException {
		String tableOid = KingbaseObjSqlUtil.getTableOid(conn, tabName, schema);
		// Parents are found through sys_inherits by table OID. No order is given, so with several
		// parents the one chosen depends on the database.
		String sql = "SELECT c1.relname FROM sys_inherits i,sys_class c,sys_class c1 WHERE i.inhrelid = c.oid AND c1.oid = i.inhparent and  c.oid = '%s'";
		List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql, tableOid));
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}
}
