/*
 * Reads CHECK constraints of one table from the Kingbase catalog, handing every lookup to
 * KingbaseConUtil together with this object's constraint type. getCondition returns the check
 * expression, getAlterSqls builds one ALTER TABLE ADD CONSTRAINT statement per name in objNames,
 * and getBindColumNames lists the constrained columns in key order.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KingbaseCK extends AbsCK {

	public KingbaseCK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public String getCondition(String ckName) throws SQLException {
		Map<String, String> map = KingbaseConUtil.getConstraintPropMap(conn, schema, tabName, ckName, getTabObjType());
		// consrc is the constraint definition with its outer CHECK ( ) removed by the query's
		// regexp, e.g. CHECK ((a > 0)) becomes (a > 0).
		return map.get("consrc");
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
