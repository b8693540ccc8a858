/*
 * Produces Informix check-constraint DDL and metadata by delegating every query to
 * InformixConUtil, using the connection, schema, table and constraint names held by the base
 * class.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InformixCK extends AbsCK {

	public InformixCK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	/**
	 * 获取检查约束的创建语句
	 * 
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<String> getAlterSqls( ) throws SQLException {
		// Returns one statement per name, in objNames order, with getTabObjType deciding which
		// constraint kind getConSql renders.
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(InformixConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(),false));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		// Column order is the row order of the check-column query.
		return InformixConUtil.getCheckColumnNameList(conn, keyName);
	}

	@Override
	public String getCondition(String ckName) throws SQLException {
		return InformixConUtil.getCheckConditions(conn, ckName);
	}

}
