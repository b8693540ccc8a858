/*
 * Builds Oracle foreign-key metadata and DDL for the constraints named in objNames on tabName.
 * Dictionary lookups and SQL generation go to OraConUtil and OrConUtil, using the connection,
 * schema and names kept by AbsFK. Referenced-side lookups follow the key's r_constraint_name and
 * r_owner, so the referenced table may sit in another schema.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.base.AbsFK;
import com.hh.frame.dbobj2.util.OrConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OraFK extends AbsFK {

	public OraFK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public String getRefTabName(String objName) throws SQLException {
		// The foreign key's r_constraint_name names the key it references; that key's table_name
		// is the referenced table, looked up in the referenced key's owner (r_owner).
		Map<String, String> objProMap = OraConUtil.getConstraintPropMap(conn, schema, objName);
		String refObjName = objProMap.get("r_constraint_name");
		Map<String, String> refObjProMap = OraConUtil.getConstraintPropMap(conn, objProMap.get("r_owner"), refObjName);
		return refObjProMap.get("table_name");
	}

	@Override
	public List<String> getRefTabColNames(String objName) throws SQLException {
		Map<String, String> objProMap = OraConUtil.getConstraintPropMap(conn, schema, objName);
		String refObjName = objProMap.get("r_constraint_name");
		Map<String, String> refObjProMap = OraConUtil.getConstraintPropMap(conn, objProMap.get("r_owner"), refObjName);
		String refTableName = refObjProMap.get("table_name");
		return new ArrayList<String>(OraConUtil.getColumnNameList(conn, objProMap.get("r_owner"), refTableName, refObjName));
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(OraConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), false));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		return new ArrayList<String>(OraConUtil.getColumnNameList(conn, schema, tabName, keyName));
	}
	
	/**
	 * Reads only the first constraint name, with a null schema; an empty objNames throws
	 * IndexOutOfBoundsException.
	 */
	public Map<String, String> getProp() throws SQLException {
		return OrConUtil.getConstraintPropMap(conn, null, objNames.get(0));
	}

	public void drop() throws SQLException {
		OrConUtil.dropCons(conn, tabName, objNames.get(0));
	}
}
