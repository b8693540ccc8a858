/*
 * Reads FOREIGN KEY constraints of one table through KingbaseConUtil. getRefTabName and
 * getRefTabColNames describe the referenced side, reading confkey against the referenced table,
 * while getBindColumNames reads conkey on this table. Both column lists come back in key position
 * order, so the i-th entries of both come from the same key position. getAlterSqls emits one ADD
 * CONSTRAINT statement per name in objNames.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KingbaseFK extends AbsFK {

	public KingbaseFK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public String getRefTabName(String objName) throws SQLException {
		return KingbaseConUtil.getFkeyReftable(conn, schema, tabName, objName);
	}

	@Override
	public List<String> getRefTabColNames(String objName) throws SQLException {
		return new ArrayList<>(KingbaseConUtil.getColumnNameList(conn, schema, tabName, objName, getTabObjType(), false));
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(KingbaseConUtil.getConSql(conn, schema, tabName, objName, getTabObjType()));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		return new ArrayList<>(KingbaseConUtil.getColumnNameList(conn, schema, tabName, keyName, getTabObjType(), true));
	}

}
