/*
 * Reads PRIMARY KEY constraints of one table through KingbaseConUtil, using the type from
 * getTabObjType; KingbaseUK overrides that type so the same code serves unique keys. getAlterSqls
 * gives one ADD CONSTRAINT statement per name in objNames, and getBindColumNames lists key columns
 * in key order.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KingbasePk extends AbsPK {

	public KingbasePk(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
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
