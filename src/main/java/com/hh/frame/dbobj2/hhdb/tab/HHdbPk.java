/*
 * Exposes a table's primary key through helper classes. getAlterSqls builds one statement per name
 * in objNames. getBindColumNames resolves the columns for any given key name, while getProp and
 * drop use only the first name. Each helper that accepts one receives the prefix, which selects
 * the catalog family.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsPK;
import com.hh.frame.dbobj2.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HHdbPk extends AbsPK {
	
	public HHdbPgsqlPrefixEnum prefix=HHdbPgsqlPrefixEnum.hh;
	
	public HHdbPk(Connection conn, String schema, String tabName, List<String> objNames, HHdbPgsqlPrefixEnum prefix) {
		super(conn, schema, tabName, objNames);
		this.prefix=prefix;
	}

	@Override
	public List<String> getAlterSqls() throws SQLException {
	
		List<String> sqls=new ArrayList<String>();
		for(String objName:objNames){
		    // The object type passed here comes from the superclass, so the helper is told this is
		    // a primary key.
		    String sql=HHdbConUtil.getConSql(conn, schema, tabName, objName,getTabObjType(),prefix);
		    sqls.add(sql);
		}
		return sqls;	
	}

	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		// The helper's result is copied into a new ArrayList before it is returned.
		return new ArrayList<String>(HHdbConUtil.getColumnNameList(conn, schema, tabName, keyName, getTabObjType(), prefix, true));
	}

	public Map<String, String> getProp() throws SQLException {
		return ConsUtil.getConstraintPropMap(conn,schema, tabName, objNames.get(0), TabObjEnum.PK, prefix);
	}

	public void drop() throws SQLException {
		// Unlike the other calls in this class, the drop passes no prefix.
		ConsUtil.dropCons(conn,schema, tabName, objNames.get(0));	
	}

}
