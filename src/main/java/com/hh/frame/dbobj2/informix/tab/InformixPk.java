/*
 * Builds the DDL for one table's Informix primary-key constraints, one statement per name in
 * objNames, and lists the columns a named key covers. Both jobs are handed to InformixConUtil
 * together with the table, the constraint type and the storage flag.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InformixPk extends AbsPK {
	public InformixPk(Connection conn,String schema, String tabName, List<String> objNames) {
		super(conn,schema,tabName, objNames);
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		// Statements keep objNames order. Subclasses such as InformixUK override getTabObjType,
		// which changes the constraint type this loop passes on.
		for(String objName:objNames) {
			sqls.add(InformixConUtil.getConSql(conn,schema,tabName,objName,getTabObjType(),constainStoreInfo));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		return new ArrayList<>(InformixConUtil.getColumnNameList(conn,keyName));
	}
	
}
