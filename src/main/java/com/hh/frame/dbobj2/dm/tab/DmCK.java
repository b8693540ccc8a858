/*
 * Builds, reads and drops constraints of one DM table by delegating all dictionary work to
 * DmConUtil. getAlterSqls yields one ALTER TABLE ... ADD statement per name in objNames, while
 * getProp and drop act only on the first name.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DmCK extends AbsCK {

	public DmCK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
		// A blank schema falls back to the connection's user name; a metadata failure is printed
		// and leaves it blank.
		if (StringUtils.isBlank(this.schema)) {
			try {
				this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes a null schema, so the constructor above always takes the connection user's schema.
	 */
	public DmCK(Connection conn, String tabName, List<String> objNames) {
		this(conn, null, tabName, objNames);
	}

	@Override
	public List<String> getAlterSqls()  throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			// Storage info is never requested, and the constraint kind comes from getTabObjType.
			sqls.add(DmConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), false));
		}
		return sqls;
	}

	@Override
	public List<String> getBindColumNames(String keyName)  throws SQLException {
		return new ArrayList<>(DmConUtil.getColumnNameList(conn, schema, tabName, keyName));
	}

	@Override
	public String getCondition(String ckName) throws SQLException {
		Map<String, String> objProMap = DmConUtil.getConstraintPropMap(conn, schema, ckName);
		// Appending "" turns a missing search_condition into the text "null" instead of a null
		// return.
		return objProMap.get("search_condition") + "";
	}

	public Map<String, String> getProp() throws SQLException {
		return DmConUtil.getConstraintProp(conn, schema, objNames.get(0));
	}

	public void drop() throws SQLException {
		DmConUtil.dropCons(conn, schema, tabName, objNames.get(0));
	}

}
