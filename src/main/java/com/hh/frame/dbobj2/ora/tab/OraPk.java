/*
 * Builds Oracle primary-key DDL and metadata for the constraints named in objNames on tabName,
 * delegating to OraConUtil and OrConUtil with the base class's connection, schema and names.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.dbobj2.base.AbsPK;
import com.hh.frame.dbobj2.util.OrConUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OraPk extends AbsPK {

	public OraPk(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			// Unlike the foreign key, this forwards constainStoreInfo, so storage clauses follow
			// the inherited flag.
			sqls.add(OraConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), constainStoreInfo));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		return new ArrayList<String>(OraConUtil.getColumnNameList(conn, schema, tabName, keyName));
	}
	
	public Map<String, String> getProp() throws SQLException {
		// Only the first name is used, with a null schema.
		return OrConUtil.getConstraintPropMap(conn, null, objNames.get(0));
	}

	public void drop() throws SQLException {
		OrConUtil.dropCons(conn, tabName, objNames.get(0));
	}

}
