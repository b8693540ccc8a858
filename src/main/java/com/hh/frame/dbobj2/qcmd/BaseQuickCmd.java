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

/**
 * @desc : 快速命令的抽象，解析命令后按命令类型交给各数据库的实现
 */
public abstract class BaseQuickCmd {

	protected Connection conn;

	/**
	 * 解析后的命令
	 */
	protected QuickCmdBean cmdbean;

	/**
	 * 输入的命令原文
	 */
	private final String cmd;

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
			if (QuickCmdUtil.HELP_CMD.equals(cmdbean.getPattern())) {
				list.add(CmdRs.getEmpty(QuickCmdUtil.help(), "Help"));
			} else {
				list.add(CmdRs.getEmpty("无法识别的命令：" + cmd + "，输入\\?查看帮助！", "Unknown command"));
			}
			return list;
		}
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
