/*
 * Generates Informix create index statements for named indexes of one table from system catalogs.
 * getCreateSql reads the sysindexes row, maps column numbers to names, and writes the unique and
 * cluster keywords and the column list. It then adds either a single dbspace or a partition clause
 * built from fragtype 'I' sysfragments rows, and ends with the state suffix. The inherited
 * constainStoreInfo flag decides whether storage locations appear in the output. Lookups are
 * scoped by owner and table name, by tabid, or by tabid and index name.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InformixIndex extends AbsIndex {

	public InformixIndex(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		// Statements come back in objNames order. An index not found under this owner and table
		// yields an empty string in its slot rather than being skipped.
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(getCreateSql(objName));
		}
		return sqls;
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.INDEX;
	}

	/**
	 * 获取索引的创建语句
	 * 
	 * @param indexName
	 * @return
	 * @throws SQLException
	 */
	private String getCreateSql(String indexName) throws SQLException {
		// 获取索引信息
		StringBuffer sql = new StringBuffer();
		sql.append("select d.* from sysindexes d join systables t on d.tabid = t.tabid ");
		sql.append("where t.owner = %s and t.tabname=%s and d.idxname=%s ");
		Map<String, String> indexs = SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexName)));
		// An empty row map means the index does not exist for this owner and table, so the method
		// stops before any column or partition lookup.
		if (indexs != null && indexs.isEmpty()) {
			return "";
		}

		// 获取表的所有字段
		sql = new StringBuffer();
		sql.append(
				" select c.colno, c.colname from syscolumns c join systables t on c.tabid = t.tabid ");
		sql.append(" where t.owner = %s and t.tabname = %s ");
		List<Map<String, String>> colRows = SqlQueryUtil.selectStrMapList(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName)));
		// colno values are kept as text keys so they match the part values read from sysindexes,
		// which are also text.
		Map<String, String> colMap = new HashMap<String, String>();
		for (Map<String, String> map : colRows) {
			colMap.put(map.get("colno"), map.get("colname"));
		}

		sql = new StringBuffer();
		sql.append("create ");
		String idxType = indexs.get("idxtype");
		String clustered = indexs.get("clustered");
		if ("U".equals(idxType)) {
			sql.append(" unique ");
		}
		if ("C".equals(clustered)) {
			sql.append(" cluster ");
		}
		// 索引名
		sql.append(" index ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, indexName));
		// 表名
		sql.append(" on ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, tabName)).append("(");
		// 创建字段信息
		String delimiter = "";
		// At most sixteen parts are read, and a part of 0 ends the list. A negative part marks a
		// descending column, and the minus sign is stripped before lookup. For example, part1 3,
		// part2 -5, part3 0 gives column 3 ascending and column 5 descending.
		for (int i = 1; i <= 16; i++) {
			String colno = indexs.get("part" + i);
			if ("0".equals(colno)) {
				break;
			}
			// 降序字段的编号带有负号
			boolean isDesc = false;
			if (colno.contains("-")) {
				isDesc = true;
				colno = colno.replace("-", "");
			}
			sql.append(delimiter);
			sql.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, colMap.get(colno))).append(isDesc ? " desc " : " ");
			delimiter = ",";
		}
		sql.append(") ");
		// 分区信息
		String partions = getPartitionInfo(indexName,indexs.get("tabid"));
		// When storage info is wanted and the index is not fragmented, its single dbspace is
		// written as an "in" clause; an index with no fragment row lies with its table and gets
		// none. Otherwise the partition clause is appended, which may be empty.
		if (constainStoreInfo && "".equals(partions)) {
			StringBuffer dbspaceSql = new StringBuffer();
			dbspaceSql.append("select a.dbspace from sysfragments a,systables b ");
			dbspaceSql.append(
					"where a.tabid=b.tabid and a.fragtype = 'I' and b.owner=%s and b.tabname= %s and a.indexname= %s ");
			Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
					String.format(dbspaceSql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema),
							SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName),
							SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexName)));
			if (map.get("dbspace") != null) {
				sql.append(" in ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, map.get("dbspace")));
			}
		} else {
			sql.append(partions);
		}

		// The state suffix comes last, after any storage or partition text.
		sql.append(getState(indexName));
		return sql.toString();
	}

	/**
	 * 获取索引状态
	 * 
	 * @param indexName
	 * @return
	 */
	private String getState(String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select a.state from sysobjstate a,systables b  ");
		sql.append("where a.objtype='I' and b.owner=%s and b.tabname=%s and a.name=%s ");
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexName)));
		
		// Uses the same mapping as the constraint state. D, F and G give suffixes with surrounding
		// spaces; E, other codes and no row give nothing.
		if (map != null && !map.isEmpty()) {
			String state = map.get("state");
			if ("D".equals(state)) {
				return " disabled ";
			}
			if ("F".equals(state)) {
				return " filtering without error ";
			}
			if ("G".equals(state)) {
				return " filtering with error ";
			}
			if ("E".equals(state)) {
				return "";
			}
		}
		return "";
	}

	/**
	 * 根据索引名与主表id获取分区信息
	 * 
	 * @param indexName
	 * @param tabId
	 * @return
	 */
	private String getPartitionInfo(String indexName,String tabId) throws SQLException {
		StringBuffer sb = new StringBuffer();
		Map<String, String> partitionType = getPartitionType(indexName,tabId);
		// No fragment row for this index and tabid gives an empty clause.
		if (partitionType.isEmpty()) {
			return sb.toString();
		}
		sb.append(" partition by ");
		String partitionTypeName = partitionType.get("strategy");
		switch (partitionTypeName) {
		case "N":
			partitionTypeName = "RANGE";
			break;
		case "E":
			partitionTypeName = "EXPRESSION";
			break;
		case "L":
			partitionTypeName = "LIST";
			break;
		case "I":
			return "";
		default:
			break;
		}
		sb.append(partitionTypeName);

		if ("RANGE".equals(partitionTypeName) || "LIST".equals(partitionTypeName)) {
			// 从sysfragments中获取索引的分区键及create子句中的数据
			String partitionKeyName = getFragments(tabId, "-3",indexName);
			if (StringUtils.isNoneBlank(partitionKeyName)) {
				sb.append("(").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, partitionKeyName)).append(") ");
			}
			// 范围分区的间隔及存储空间
			if ("RANGE".equals(partitionTypeName)) {
				// The interval is always written, but the store in list only when
				// constainStoreInfo is set.
				String interval = getFragments(tabId, "-2",indexName);
				String dbspace = getFragments(tabId, "-1",indexName);
				sb.append(" interval(").append(interval).append(") ");
				if (constainStoreInfo) {
					sb.append(" store in (").append(dbspace).append(") ");
				}
			}
		}
		// 逐个拼接分区定义
		List<Map<String, String>> mapObjList = getPartitionList(tabId,indexName);
		String delimiter = "";
		// Every fragment gets its name, trimmed expression and dbspace, separated by a comma and
		// newline. The SQL filter leaves out negative evalpos rows and names matching sys_%.
		for (Map<String, String> partTabInfo : mapObjList) {
			String partitionName = partTabInfo.get("partition");
			sb.append(delimiter);
			sb.append(" partition ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, partitionName)).append(" ");
			sb.append(partTabInfo.get("exprtext").trim());
			sb.append(" in ").append(partTabInfo.get("dbspace"));
			delimiter = ",\n";
		}
		return sb.toString();
	}

	/**
	 * 从sysfragments中获取索引分区键及create子句中的数据
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private String getFragments(String tabid, String evalpos,String indexname) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// tabid and evalpos go into the SQL unquoted, so both must be numeric text; only the index
		// name is quoted.
		sql.append("select exprtext from sysfragments where fragtype = 'I' and tabid = %s and evalpos = %s and indexname = %s ");
		Map<String, String> result = SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql.toString(), tabid, evalpos, SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexname)));
		return result.get("exprtext");
	}

	/**
	 * 从sysfragments中获取索引的分区信息
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getPartitionType(String indexname,String tabid) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select strategy from sysfragments where fragtype = 'I' and tabid = %s and indexname = %s");
		return SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql.toString(), tabid, SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexname)));
	}

	/**
	 * 获取索引表中的所有分区
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, String>> getPartitionList(String tabid,String indexname) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(
				"select partition,exprtext,dbspace from sysfragments where fragtype = 'I' and tabid = %s and indexname = %s and evalpos >= 0 and partition not like 'sys_%%' ");
		return SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), tabid,SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, indexname)));
	}

}
