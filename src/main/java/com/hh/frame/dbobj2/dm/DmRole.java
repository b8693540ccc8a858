/*
 * Reads Dameng roles from DBA_ROLES as string maps with role_name and auth_type keys, and builds a
 * CREATE ROLE statement for a given name. One shared SELECT base gets either an ORDER BY or a
 * WHERE clause appended.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DmRole {
	/** 达梦获取所有角色 */
	private static final String GET_ALL_ROLE = "SELECT ROLE AS  role_name,AUTHENTICATION_TYPE AS auth_type FROM DBA_ROLES ";

	private final Connection conn;

	// 创建时无需指定schema信息...
	public DmRole(Connection conn) {
		this.conn = conn;
	}

	public List<Map<String, String>> getAllRole() throws SQLException {
		return SqlQueryUtil.selectStrMapList(conn, GET_ALL_ROLE + " ORDER BY ROLE");
	}

	/**
	 * 指定角色详情
	 */
	public Map<String, String> getRoleProp(String roleName) throws SQLException {
		// The role name is quoted by dealSingleQuote and placed after "role =" unchanged.
		return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_ROLE + " where role = %s",
				SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, roleName)));
	}

	public String getRoleCreateSql(String roleName) {
		return "CREATE ROLE \"" + roleName + "" + "\"";
	}
}
