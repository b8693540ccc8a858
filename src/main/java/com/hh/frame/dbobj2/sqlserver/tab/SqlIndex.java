/*
 * Rebuilds a CREATE INDEX statement for each named index of one SQL Server table from the catalog
 * views. getCreateSqls walks objNames in order and calls getCreateSql for each name. getCreateSql
 * runs getIndexPropList to fetch one row per index column, then assembles the uniqueness flag,
 * index type, key columns, included columns, filter and WITH options into one string. An index
 * with no matching rows yields null, which is still added to the result list, so the list always
 * has one entry per name.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SqlServer数据库索引管理
 */
public class SqlIndex extends AbsIndex {

	public SqlIndex(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(getCreateSql(schema, objName));
		}
		return sqls;
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.INDEX;
	}

	/**
	 * 获取创建索引的sql
	 * 
	 * @param schema
	 * @param indexName
	 * @return
	 * @throws SQLException
	 */
	private String getCreateSql(String schema, String indexName) throws SQLException {
		// Rows come back in index_column_id order, so key columns keep their position in the
		// index.
		List<Map<String, String>> mapList = getIndexPropList(schema, tabName, indexName);
		if (mapList.size() > 0) {
			StringBuilder createSql = new StringBuilder();
			createSql.append("create ");
			// 1.colName,colSort
			StringBuilder columnSb = new StringBuilder();
			StringBuilder includeSb = new StringBuilder();
			// Index-level values repeat on every column row of the join, so they are read from the
			// first row only. Keys are looked up in lower case, e.g. "isunique" for the isUnique
			// alias.
			String isUnique = mapList.get(0).get("isunique");
			if (isUnique.equalsIgnoreCase("1")) {
				createSql.append(" unique ");
			}
			String indexType = mapList.get(0).get("indextype");
			// For example, a unique nonclustered index ix on t starts as: create  unique
			// NONCLUSTERED index "ix" on "t"(
			createSql.append(indexType).append(" index ").append("\"").append(indexName).append("\"");
			createSql.append(" on ").append("\"").append(tabName).append("\"").append("(");
			String filterDefinition = mapList.get(0).get("filterdefinition");
			String ignoreDupKey = mapList.get(0).get("ignoredupkey");
			String fillFactor = mapList.get(0).get("isfillfactor");
			String isPadded = mapList.get(0).get("ispadded");
			String noRecompute = mapList.get(0).get("norecompute");
			// Each row goes to either the include list or the key list, and embedded double quotes
			// are doubled. Example: rows a (key), b (descending key) and c (included) give key
			// text "a" ASC,"b" DESC, and include text "c", both with a trailing comma.
			for (Map<String, String> map : mapList) {
				String isDescendingKey = map.get("isdescendingkey");
				String isIncludedColumn = map.get("isincludedcolumn");
				String colName = map.get("colname");
				if (isIncludedColumn.equalsIgnoreCase("1")) {
					includeSb.append("\"").append(colName.replaceAll("\"", "\"\"")).append("\",");
				} else if (isDescendingKey.equalsIgnoreCase("1")) {
					columnSb.append("\"").append(colName.replaceAll("\"", "\"\"")).append("\"").append(" DESC")
							.append(",");
				} else {
					columnSb.append("\"").append(colName.replaceAll("\"", "\"\"")).append("\"").append(" ASC")
							.append(",");
				}
			}
			// A nonclustered columnstore index marks every column as included: those columns are
			// its column list, with no include list.
			if (columnSb.length() == 0) {
				columnSb = includeSb;
				includeSb = new StringBuilder();
			}
			// Drops the trailing comma after the last column.
			createSql.append(columnSb.substring(0, columnSb.length() - 1)).append(") ");
			if (includeSb.length() > 0) { // 包含列
				createSql.append(" include (").append(includeSb.substring(0, includeSb.length() - 1)).append(") ");
			}
			// 索引过滤条件
			if (filterDefinition != null) {
				createSql.append(" where ").append(filterDefinition);
			}
			// 条件
			if (!StringUtils.isAllBlank(ignoreDupKey, fillFactor, isPadded, noRecompute)) {
				createSql.append(" with(");
				// 忽略重复键
				if (StringUtils.isNotBlank(ignoreDupKey)) {
					createSql.append("ignore_dup_key=").append(ignoreDupKey.equalsIgnoreCase("1") ? "ON" : "OFF")
							.append(",");
				}
				if (StringUtils.isNotBlank(isPadded)) {
					createSql.append("pad_index=").append(isPadded.equalsIgnoreCase("1") ? "ON" : "OFF").append(",");
				}
				// 填充因子
				if (!StringUtils.equals(fillFactor, "0")) {
					createSql.append("fillfactor=").append(fillFactor).append(",");
				}
				// 统计重新计算
				if (StringUtils.isNotBlank(noRecompute)) {
					createSql.append("statistics_norecompute=").append(noRecompute.equalsIgnoreCase("1") ? "ON" : "OFF")
							.append(",");
				}
			}
			// Cuts the final character and appends ")"; after the option list, that character is
			// the comma left by the last option written.
			return createSql.substring(0, createSql.length() - 1).concat(")");

		} else { // 无索引直接返回空
			return null;
		}
	}

	/**
	 * 该索引的明细
	 * 
	 * @param schema
	 * @param tableName
	 * @param objName
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, String>> getIndexPropList(String schema, String tableName, String objName)
			throws SQLException {
		// The filter i.type>0 leaves out the heap entry, which is not an index. Left joins keep an
		// index row even when a column or stats match is missing.
		String sql = "select i.type_desc as indexType,i.is_unique AS isUnique,i.filter_definition AS filterDefinition ,i.ignore_dup_key AS ignoreDupKey,i.is_disabled AS isDisabled, i.fill_factor AS isFillFactor,"
				+ "i.is_padded as isPadded,"
				+ "ic.is_descending_key AS isDescendingKey,ic.is_included_column AS isIncludedColumn,c.name AS colName,st.no_recompute AS noRecompute "
				+ " from  sys.objects o left join sys.indexes i on o.object_id=i.object_id  "
				+ " LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id " + " LEFT JOIN sys.index_columns ic ON "
				+ "ic.object_id = o.object_id AND ic.index_id = i.index_id  "
				+ " LEFT JOIN sys.columns c ON c.object_id=o.object_id AND ic.column_id=c.column_id "
				+ " LEFT JOIN sys.stats st ON st.object_id = o.object_id AND st.name=i.name"
				+ " where o.type='U' AND i.type>0 AND s.name='%s' AND o.name='%s' AND i.name='%s'  "
				+ "ORDER BY ic.index_column_id";
		// Single quotes in each name are doubled before formatting, e.g. O'Brien becomes O''Brien
		// inside the literal.
		return SqlQueryUtil.selectStrMapList(conn, String.format(sql, schema.replaceAll("'", "''"),
				tableName.replaceAll("'", "''"), objName.replaceAll("'", "''")));
	}

}
