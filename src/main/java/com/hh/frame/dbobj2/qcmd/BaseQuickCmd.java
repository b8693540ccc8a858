/*
 * Runs the backslash quick commands on a JDBC connection and returns each answer as one or more
 * CmdRs tables. The constructor parses the command text once into cmdbean. getDataSet then reads
 * the parsed command and calls the matching abstract *_data method, which each database subclass
 * implements with its own catalog queries. Subclasses build that SQL by adding a schema or name
 * filter and an ORDER BY to a base query, and run it through the shared helpers here, which bind
 * every user value as a parameter. For \d PATTERN, the append helpers turn grouped catalog rows
 * into the text footer shown under a table's columns.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdBean;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc : 快速命令的抽象，解析命令后按命令类型交给各数据库的实现
 */
public abstract class BaseQuickCmd {

	/**
	 * Used by every query. The statements and result sets opened here are closed after each query,
	 * but this class never closes the connection itself.
	 */
	protected Connection conn;

	/**
	 * 解析后的命令
	 */
	protected QuickCmdBean cmdbean;

	/**
	 * 输入的命令原文
	 */
	private final String cmd;

	/**
	 * Parsing happens here, so cmdbean is ready before any subclass constructor body runs and
	 * before the *_data methods read the pattern from it. cmd is kept only for the unknown-command
	 * message.
	 */
	public BaseQuickCmd(Connection conn, String cmd) {
		this.conn = conn;
		this.cmd = cmd;
		this.cmdbean = QuickCmdUtil.parseCmd(cmd);
	}

	/**
	 * @Description : 获取命令的结果集
	 * @param maxRow 每个结果集的最大行数
	 * @param maxSet 最大结果集数(只有\d [PATTERN]会有多个结果集)
	 * @return : List<CmdRs>
	 */
	public List<CmdRs> getDataSet(int maxRow, int maxSet) {
		QuickCmdEnum cmdEnum = cmdbean.getCmd();
		List<CmdRs> list = new ArrayList<>();
		// parseCmd leaves the command null both for \? (pattern "?") and for a command it does not
		// know.
		if (cmdEnum == null) {
			// Help and an unrecognised command each answer with a single result and never reach
			// the subclass, so no query runs for them.
			if (QuickCmdUtil.HELP_CMD.equals(cmdbean.getPattern())) {
				list.add(CmdRs.getEmpty(QuickCmdUtil.help(), "Help"));
			} else {
				list.add(CmdRs.getEmpty("无法识别的命令：" + cmd + "，输入\\?查看帮助！", "Unknown command"));
			}
			return list;
		}
		// \d is the only case whose method returns a list, so that list is returned as built.
		// Every other case adds exactly one CmdRs, and a value with no case falls to default,
		// which leaves the list empty.
		switch (cmdEnum) {
		case d:
			return d_data(maxRow, maxSet);
		case dn:
			list.add(dn_data(maxRow));
			break;
		case db:
			list.add(db_data(maxRow));
			break;
		case l:
			list.add(l_data(maxRow));
			break;
		case du:
			list.add(du_data(maxRow));
			break;
		case dt:
			list.add(dt_data(maxRow));
			break;
		case di:
			list.add(di_data(maxRow));
			break;
		case ds:
			list.add(ds_data(maxRow));
			break;
		case df:
			list.add(df_data(maxRow));
			break;
		case dv:
			list.add(dv_data(maxRow));
			break;
		default:
			break;
		}
		return list;
	}

	/**
	 * @Description : 命令对应的结果集标题
	 * @param cmdEnum
	 * @return : String
	 */
	protected String getTitle(QuickCmdEnum cmdEnum) {
		switch (cmdEnum) {
		case d:
			return "List of relations";
		case dn:
			return "List of schemas";
		case db:
			return "List of tablespaces";
		case l:
			return "List of databases";
		case du:
			return "List of roles";
		case dt:
			return "List of tables";
		case di:
			return "List of indexes";
		case ds:
			return "List of sequences";
		case df:
			return "List of functions";
		case dv:
			return "List of views";
		default:
			return "";
		}
	}

	/**
	 * @Description : 执行带参数的查询，第一行为标题头(列名按驱动给出的原样)，其余为值，连标题头最多maxRow行(同SqlQueryUtil.selectLinesStrList)
	 * @param maxRow 最大行数
	 * @param sql    查询语句，值用?
	 * @param params 参数值
	 * @return : List<List<String>>
	 */
	protected List<List<String>> selectLines(int maxRow, String sql, String... params) throws SQLException {
		// Each value is bound with setString at position i + 1, so params must follow the order of
		// the ? marks in sql, repeats included.
		List<List<String>> list = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<String> header = new ArrayList<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					header.add(md.getColumnLabel(i));
				}
				list.add(header);
				// The header already fills one slot. So maxRow 3 gives the header plus two data
				// rows, and maxRow 1 gives the header alone; a maxRow below 1 never equals the
				// size, so every row is read.
				while (list.size() != maxRow && rs.next()) {
					List<String> row = new ArrayList<>();
					for (int i = 1; i <= header.size(); i++) {
						row.add(rs.getString(i));
					}
					list.add(row);
				}
			}
		}
		return list;
	}

	/**
	 * @Description : 执行带参数的查询，每行一个Map(键为驱动给出的列名)
	 * @param sql    查询语句，值用?
	 * @param params 参数值
	 * @return : List<Map<String, String>>
	 */
	protected List<Map<String, String>> selectMaps(String sql, String... params) throws SQLException {
		// Unlike selectLines, there is no row limit and no header row. Keys are column labels, so
		// two columns with the same label leave only the later value; this is why the subclasses
		// alias clashing columns.
		List<Map<String, String>> list = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), rs.getString(i));
					}
					list.add(row);
				}
			}
		}
		return list;
	}

	/**
	 * @Description : 执行一个列表查询，查询失败时数据为空、描述为错误信息
	 * @param cmdEnum 命令(决定标题)
	 * @param maxRow  最大行数
	 * @param sql     查询语句，值用?
	 * @param params  参数值
	 * @return : CmdRs
	 */
	protected CmdRs getCmdRs(QuickCmdEnum cmdEnum, int maxRow, String sql, String... params) {
		// The title is set before the query runs, so a failed query still yields a titled result,
		// with empty data and the exception's toString as its description.
		CmdRs cmdRs = new CmdRs();
		cmdRs.setTitle(getTitle(cmdEnum));
		try {
			cmdRs.setData(selectLines(maxRow, sql, params));
		} catch (SQLException e) {
			cmdRs.setData(new ArrayList<>());
			cmdRs.setDes(e.toString());
		}
		return cmdRs;
	}

	/**
	 * @Description : 有模式时在sql后加上按名称LIKE的条件，再加上结尾，执行列表查询(无模式时不带参数)
	 * @param likeCond 有模式时加的条件，带一个?
	 * @param tail     最后加的GROUP BY/ORDER BY，可为空串
	 * @return : CmdRs
	 */
	protected CmdRs listByPattern(QuickCmdEnum cmdEnum, int maxRow, String sql, String likeCond, String tail) {
		String pattern = cmdbean.getPattern();
		if (StringUtils.isNotEmpty(pattern)) {
			// For example, pattern "EMP*" with likeCond "where name like ?\n" and tail "order by
			// name" gives base + where name like ? + order by name, with "EMP%" bound. With no
			// pattern, neither the condition nor any parameter is added.
			sql += likeCond;
		}
		sql += tail;
		return StringUtils.isEmpty(pattern) ? getCmdRs(cmdEnum, maxRow, sql) : getCmdRs(cmdEnum, maxRow, sql, like(pattern));
	}

	/**
	 * @Description : 无模式时列出当前模式下的对象，有模式时在所有模式中按名称LIKE查找
	 * @param schemaCond 无模式时加的条件，?为当前模式
	 * @param likeCond   有模式时加的条件，?为模式
	 * @param tail       最后加的ORDER BY
	 * @param schema     当前模式
	 * @return : CmdRs
	 */
	protected CmdRs listInSchemaOrByPattern(QuickCmdEnum cmdEnum, int maxRow, String sql, String schemaCond, String likeCond,
			String tail, String schema) {
		String pattern = cmdbean.getPattern();
		// Exactly one fragment is appended, and it carries one ?. That ? is bound to the current
		// schema when there is no pattern, or to the LIKE form of the pattern otherwise; with a
		// pattern, no schema filter applies, so matches come from every schema.
		sql += StringUtils.isEmpty(pattern) ? schemaCond : likeCond;
		sql += tail;
		return getCmdRs(cmdEnum, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
	}

	/**
	 * @Description : 模式转为LIKE的值：'*'变为'%'。值以参数传入，无需转义；用户输入的'%'和'_'仍是通配符
	 * @param pattern
	 * @return : String
	 */
	protected static String like(String pattern) {
		return pattern.replace("*", "%");
	}

	/**
	 * @Description : \d PATTERN 中一个对象的标题，如 Table "SCOTT.EMP"；其他类型为空串
	 * @param type 对象类型：TABLE、VIEW、INDEX或SEQUENCE
	 * @return : String
	 */
	protected String getObjTitle(String type, String schemaName, String objName) {
		// The opening quote sits in each prefix and the closing quote in this shared suffix, so
		// "VIEW", "HR", "V1" gives View "HR.V1".
		String suffix = schemaName + "." + objName + "\"";
		switch (type) {
		case "TABLE":
			return "Table \"" + suffix;
		case "VIEW":
			return "View \"" + suffix;
		case "INDEX":
			return "Index \"" + suffix;
		case "SEQUENCE":
			return "Sequence \"" + suffix;
		default:
			return "";
		}
	}

	/**
	 * @Description : 仿psql的表说明中的"Indexes:"段。每行一个索引列(按列序)，同一索引的列合为一行；没有索引时不加
	 * @param res     表说明
	 * @param rows    索引列的查询结果
	 * @param nameKey 索引名的键
	 * @param colKey  列名的键
	 * @param head    由一行得出索引名后的说明，如 UNIQUE NORMAL
	 */
	protected void appendIndexes(StringBuilder res, List<Map<String, String>> rows, String nameKey, String colKey,
			Function<Map<String, String>, String> head) {
		// Both maps are keyed by index name and keep first-seen order, while each index's columns
		// keep row order. For example, rows (IDX1, A), (IDX1, B), (IDX2, C) with head UNIQUE
		// NORMAL print "IDX1" UNIQUE NORMAL (A, B) and "IDX2" UNIQUE NORMAL (C). The head is
		// overwritten per row, so the last row of an index decides it. With no rows, nothing is
		// appended.
		Map<String, String> indexHead = new LinkedHashMap<>();
		Map<String, List<String>> indexCols = new LinkedHashMap<>();
		for (Map<String, String> item : rows) {
			String name = item.get(nameKey);
			indexHead.put(name, head.apply(item));
			indexCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get(colKey));
		}
		if (indexHead.size() > 0) {
			res.append("Indexes:\n");
			for (Map.Entry<String, String> entry : indexHead.entrySet()) {
				res.append("    \"").append(entry.getKey()).append("\" ").append(entry.getValue())
						.append(" (").append(String.join(", ", indexCols.get(entry.getKey()))).append(")\n");
			}
		}
	}

	/**
	 * @Description : 仿psql的表说明中的"Check constraints:"段；没有检查约束时不加
	 * @param res     表说明
	 * @param rows    检查约束的查询结果
	 * @param nameKey 约束名的键
	 * @param textKey 检查条件的键
	 */
	protected void appendChecks(StringBuilder res, List<Map<String, String>> rows, String nameKey, String textKey) {
		if (rows.size() > 0) {
			res.append("Check constraints:\n");
			// Rows are not grouped: name CK1 with text SAL > 0 prints "CK1" CHECK (SAL > 0), and a
			// repeated name prints twice.
			for (Map<String, String> item : rows) {
				res.append("    \"").append(item.get(nameKey)).append("\" CHECK (")
						.append(item.get(textKey)).append(")\n");
			}
		}
	}

	/**
	 * @Description : 仿psql的表说明中的"Foreign-key constraints:"段。每行一对外键列和同位置的被引用列(按列序)，同一外键的列合为一行；没有外键时不加
	 * @param res          表说明
	 * @param rows         外键列的查询结果
	 * @param nameKey      外键名的键
	 * @param colKey       外键列的键
	 * @param refSchemaKey 被引用表模式的键
	 * @param refTableKey  被引用表的键
	 * @param refColKey    被引用列的键
	 */
	protected void appendForeignKeys(StringBuilder res, List<Map<String, String>> rows, String nameKey, String colKey,
			String refSchemaKey, String refTableKey, String refColKey) {
		// Grouping works as in appendIndexes, with a second column list for the referenced side.
		// For example, the row (FK1, DEPTNO, HR, DEPT, ID) gives "FK1" FOREIGN KEY (DEPTNO)
		// REFERENCES HR.DEPT(ID). The referenced table comes from the key's last row, and a null
		// part is appended as the text null.
		Map<String, String> fkRef = new LinkedHashMap<>();
		Map<String, List<String>> fkCols = new LinkedHashMap<>();
		Map<String, List<String>> fkRefCols = new LinkedHashMap<>();
		for (Map<String, String> item : rows) {
			String name = item.get(nameKey);
			fkRef.put(name, item.get(refSchemaKey) + "." + item.get(refTableKey));
			fkCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get(colKey));
			fkRefCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get(refColKey));
		}
		if (fkRef.size() > 0) {
			res.append("Foreign-key constraints:\n");
			for (Map.Entry<String, String> entry : fkRef.entrySet()) {
				res.append("    \"").append(entry.getKey()).append("\" FOREIGN KEY (")
						.append(String.join(", ", fkCols.get(entry.getKey()))).append(") REFERENCES ")
						.append(entry.getValue()).append("(")
						.append(String.join(", ", fkRefCols.get(entry.getKey()))).append(")\n");
			}
		}
	}

	/**
	 * d_data is the only method returning a list, so that it can give one CmdRs per object
	 * described; the others each return a single CmdRs.
	 */
	protected abstract List<CmdRs> d_data(int maxRow, int maxSet);

	protected abstract CmdRs dn_data(int maxRow);

	protected abstract CmdRs db_data(int maxRow);

	protected abstract CmdRs l_data(int maxRow);

	protected abstract CmdRs du_data(int maxRow);

	protected abstract CmdRs dt_data(int maxRow);

	protected abstract CmdRs di_data(int maxRow);

	protected abstract CmdRs ds_data(int maxRow);

	protected abstract CmdRs df_data(int maxRow);

	protected abstract CmdRs dv_data(int maxRow);

}
