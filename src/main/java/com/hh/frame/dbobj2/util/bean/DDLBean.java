/*
 * Carries the inputs of ToolUtil.getDDL for one object: connection, schema, node type, object name
 * and owning table. All fields start as null and are set through the setters before the call.
 */
package com.hh.frame.dbobj2.util.bean;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;

public class DDLBean {
	private Connection conn;
	private String schema;
	private TreeMrType treeMrType;
	private String objName;

	/**
	 * Read only by the index, key and check branches of getDDL; the other object types ignore it.
	 */
	private String tableName;

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public TreeMrType getTreeMrType() {
		return treeMrType;
	}

	public void setTreeMrType(TreeMrType treeMrType) {
		this.treeMrType = treeMrType;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
