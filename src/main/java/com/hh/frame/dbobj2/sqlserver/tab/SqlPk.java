/*
 * Produces ALTER statements and bound column names for the table's key constraints by handing each
 * name to SqlConUtil. It passes getTabObjType, so a subclass such as SqlUK reuses the same path
 * with its own type.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主键
 */
public class SqlPk extends AbsPK {
	public SqlPk(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(SqlConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		// Copies the returned names into a new list.
		return new ArrayList<>(SqlConUtil.getColumnNameList(getTabObjType(), conn, schema, tabName, keyName));
	}

}
