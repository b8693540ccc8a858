/*
 * Reads Informix system catalogs for one table and turns its fragmentation rows into a partition
 * clause for DDL. Subclasses inherit the connection, schema and table name passed up through the
 * constructor. getTableNormalMap fetches the table's systables row. getPartitionInfo takes that
 * table's tabid and calls the private helpers, all over sysfragments rows with fragtype 'T', first
 * for the strategy, then the key, interval and dbspace rows, then the list of fragments, and
 * assembles the text in that order.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

abstract class AbsInformixTable extends AbsTab {

	public AbsInformixTable(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	public String getTabName() {
		return this.tabName;
	}

	/**
	 * Returns one systables row as a column-to-text map, limited to ordinary tables by tabtype
	 * 'T'. The schema argument is matched against owner and the inherited tabName against tabname,
	 * both passed through dealSingleQuote before being formatted into the SQL.
	 */
	protected Map<String, String> getTableNormalMap(String schema) throws SQLException {
		// 只获取普通的表
		StringBuffer sql = new StringBuffer();
		sql.append("select * from systables where tabtype='T' and owner = %s and tabname=%s ");
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(),
				SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema),
				SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName)));
	}

	/**
	 * 根据条件表id获取分区信息
	 * 
	 * @param schema
	 * @param tabId
	 * @return
	 */
	protected String getPartitionInfo(String schema, String tabId) throws SQLException {
		StringBuffer sb = new StringBuffer();
		Map<String, String> partitionType = getPartitionType(tabId);
		// An empty strategy map means there is no fragment row for this tabid, so the method
		// returns an empty string that callers can append without a check.
		if (partitionType.isEmpty()) {
			return sb.toString();
		}
		sb.append(" partition by ");
		String partitionTypeName = partitionType.get("strategy");
		// Strategy codes N, E, R and L become RANGE, EXPRESSION, ROUND ROBIN and LIST. Any other
		// code is appended as read, and the later checks compare against the mapped name.
		switch (partitionTypeName) {
		case "N":
			partitionTypeName = "RANGE";
			break;
		case "E":
			partitionTypeName = "EXPRESSION";
			break;
		case "R":
			partitionTypeName = "ROUND ROBIN";
			break;
		case "L":
			partitionTypeName = "LIST";
			break;
		default:
			break;
		}
		sb.append(partitionTypeName);

		if ("RANGE".equals(partitionTypeName) || "LIST".equals(partitionTypeName)) {
			// 从sysfragments中获取表的分区键及create子句中的数据
			String partitionKeyName = getFragments(tabId, "-3");
			if (StringUtils.isNoneBlank(partitionKeyName)) {
				sb.append("(").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, partitionKeyName)).append(") ");
			}
			// 范围分区的间隔及存储空间
			if ("RANGE".equals(partitionTypeName)) {
				// For RANGE, the rows at evalpos -2 and -1 supply the interval and dbspace text,
				// which is appended verbatim. With key c the clause so far reads partition by
				// RANGE(c) interval(...) store in (...), with the key quoted by dealDoubleQuote.
				String interval = getFragments(tabId, "-2");
				String dbspace = getFragments(tabId, "-1");
				sb.append(" interval(").append(interval).append(") ");
				sb.append(" store in (").append(dbspace).append(") ");
			}
		}
		// 逐个拼接分区定义
		List<Map<String, String>> mapObjList = getPartitionList(tabId);
		String delimiter = "";
		// Fragments are joined with a comma and newline between them but not before the first.
		// ROUND ROBIN fragments carry no expression, so only their name and dbspace are written.
		for (Map<String, String> partTabInfo : mapObjList) {
			String partitionName = partTabInfo.get("partition");
			sb.append(delimiter);
			sb.append(" partition ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, partitionName)).append(" ");
			if (!partitionTypeName.equals("ROUND ROBIN")) {
				sb.append(partTabInfo.get("exprtext").trim());
			}
			sb.append(" in ").append(partTabInfo.get("dbspace"));
			delimiter = ",\n";
		}
		return sb.toString();
	}

	/**
	 * 从sysfragments中获取表的分区键及create子句中的数据
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private String getFragments(String tabid, String evalpos) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Reads the exprtext of the single fragment row at the given evalpos. tabid and evalpos
		// are formatted in unquoted, so both must be numeric text.
		sql.append("select exprtext from sysfragments where fragtype = 'T' and tabid = %s and evalpos = %s ");
		Map<String, String> result = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), tabid, evalpos));
		return result.get("exprtext");
	}

	/**
	 * 从sysfragments中获取表的分区信息
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getPartitionType(String tabid) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select strategy from sysfragments where fragtype = 'T' and tabid = %s ");
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), tabid));
	}

	/**
	 * 获取分区表中的所有分区
	 * 
	 * @param tabid
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, String>> getPartitionList(String tabid) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// '%%' is the String.format escape for a literal %, so the filter excludes fragments whose
		// name matches sys_%. evalpos >= 0 keeps the fragment rows and leaves out the
		// negative-position rows that getFragments reads.
		sql.append(
				"select partition,exprtext,dbspace from sysfragments where fragtype = 'T' and tabid = %s and evalpos >= 0 and partition not like 'sys_%%' ");
		return SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), tabid));
	}
}
