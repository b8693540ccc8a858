/*
 * Runs a user-entered command through a database-specific quick-command implementation and returns
 * its result sets. The constructor reads the database type from the connection details and picks
 * the matching BaseQuickCmd subclass once. getDataSet then only passes the row and result-set
 * limits on to that object.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.qcmd.BaseQuickCmd;
import com.hh.frame.dbobj2.qcmd.Db2QuickCmd;
import com.hh.frame.dbobj2.qcmd.MysqlQuickCmd;
import com.hh.frame.dbobj2.qcmd.OraQuickCmd;
import com.hh.frame.dbobj2.qcmd.PgHHQuickCmd;
import com.hh.frame.dbobj2.qcmd.SqlServerQuickCmd;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;

import java.sql.Connection;
import java.util.List;

/**
 * @Description: 快速命令执行工具
 */
public class QuickCmdTool {

	/**
	 * Set once by the constructor to the implementation for the detected database, then used by
	 * every getDataSet call.
	 */
	private BaseQuickCmd quickCmd;

	/**
	 * 初始化快速命令执行工具
	 * 
	 * @param jdbc 连接信息实体类
	 * @param conn 连接
	 * @param cmd  命令
	 * @throws Exception 异常错误
	 */
	public QuickCmdTool(JdbcBean jdbc, Connection conn, String cmd) throws Exception {
		// The type comes from the JdbcBean rather than the Connection, so the connection details
		// must describe the same database as conn.
		DBTypeEnum dbType = DriverUtil.getDbType(jdbc);
		if (dbType == DBTypeEnum.oracle) {
			quickCmd = new OraQuickCmd(conn, cmd);
		} else if (dbType == DBTypeEnum.mysql) {
			quickCmd = new MysqlQuickCmd(conn, cmd);
		} else if (dbType == DBTypeEnum.sqlserver) {
			quickCmd = new SqlServerQuickCmd(conn, cmd);
		} else if (dbType == DBTypeEnum.db2) {
			quickCmd = new Db2QuickCmd(conn, cmd);
		} else if (dbType == DBTypeEnum.pgsql) {
			// pgsql and hhdb share one implementation and differ only in the prefix enum passed
			// in.
			quickCmd = new PgHHQuickCmd(conn, cmd,HHdbPgsqlPrefixEnum.pg);
		} else if (dbType == DBTypeEnum.hhdb) {
			quickCmd = new PgHHQuickCmd(conn, cmd,HHdbPgsqlPrefixEnum.hh);
		} else if (null != dbType) {
			throw new Exception("未实现的数据库类型:" + dbType.name());
		}
	}

	/**
	 * 获取快速命令的执行结果集
	 * 
	 * @param maxRow 最大行数
	 * @param maxSet 获取的最大子结果集数
	 * @return 返回执行结果
	 */
	public List<CmdRs> getDataSet(int maxRow, int maxSet) {
		// maxRow and maxSet are passed through unchanged, so any checks on their range are left to
		// the implementation.
		return quickCmd.getDataSet(maxRow, maxSet);
	}

}
