/*
 * Reuses every SqlPk query and reports only UK as its type, so SqlConUtil receives UK in place of
 * the primary-key type.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

public class SqlUK extends SqlPk {

	public SqlUK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.UK;
	}

}
