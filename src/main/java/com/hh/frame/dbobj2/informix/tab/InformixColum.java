/*
 * Supplies column definitions for an Informix table from InformixObjSqlUtil, in the order that map
 * keeps, and reports no column comments.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.informix.InformixObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class InformixColum extends AbsColumn {

	public InformixColum(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	@Override
	public LinkedHashMap<String, String> getDefMap() throws SQLException {
		return InformixObjSqlUtil.getInformixColumns(conn, schema, tabName);
	}

	@Override
	public LinkedHashMap<String, String> getCommentMap() throws SQLException {
		// Returns a new empty map on every call, so callers get no comments and may modify the
		// result.
		return new LinkedHashMap<>();
	}

}
