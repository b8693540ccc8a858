/*
 * Answers foreign-key questions for an Informix table. The reference lookups resolve the
 * referenced side through InformixConUtil.getConstraintPropMap and then the referenced
 * constraint's key columns. getAlterSqls renders one DDL statement per constraint name, in
 * objNames order.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InformixFK extends AbsFK {

	public InformixFK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	/**
	 * 根据外键约束名获取主键引用表名称
	 * @param objName
	 * @return
	 */
	@Override
	public String getRefTabName(String objName) throws SQLException {
		Map<String, String> objProMap = InformixConUtil.getConstraintPropMap(conn, objName);
		return objProMap.get("tabname");
	}

	/**
	 * 根据外键约束名获取主键引用字段名
	 * @return
	 */
	@Override
	public List<String> getRefTabColNames(String objName) throws SQLException {
		Map<String, String> objProMap = InformixConUtil.getConstraintPropMap(conn, objName);
		// The referenced columns are those of the referenced constraint, not of this foreign key,
		// returned in that constraint's index key order.
		String refObjName = objProMap.get("constrname");
		return new ArrayList<String>(InformixConUtil.getColumnNameList(conn, refObjName));
	}

	/**
	 * 外键创建语句
	 */
	@Override
	public List<String> getAlterSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(InformixConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(),false));
		}
		return sqls;
	}

	/**
	 * 获取外键绑定的字段
	 */
	@Override
	public List<String> getBindColumNames(String keyName) throws SQLException {
		// Returns the foreign key's own columns in index key position order, copied into a list.
		return new ArrayList<String>(InformixConUtil.getColumnNameList(conn, keyName));
	}
}
