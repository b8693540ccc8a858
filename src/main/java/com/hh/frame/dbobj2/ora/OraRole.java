/*
 * Reads Oracle role metadata from DBA_ROLES and builds a CREATE ROLE statement. The constructor
 * reads the database version once. Before major version 11 the queries omit AUTHENTICATION_TYPE,
 * so the result maps then have no auth_type entry.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * ORACLE角色的处理类
 */
public class OraRole {

	//sql文
	private static final String GET_ALL_ROLE = "SELECT ROLE AS  role_name,AUTHENTICATION_TYPE AS auth_type FROM DBA_ROLES ";

	private static final String GET_ALL_ROLE_V10 = "SELECT ROLE AS role_name FROM DBA_ROLES ";

	private final Connection conn;

	private final VersionBean versionBean;

	public OraRole(Connection conn) {
		this.conn = conn;
		this.versionBean = VersionUtil.getDbVersion(conn);
	}

	/**
	 * 获取所有角色
	 * @return 角色列表
	 */
	public List<Map<String, String>> getAllRole() throws SQLException {
		// ORDER BY ROLE is appended after either base query; both end in a space.
		return SqlQueryUtil.selectStrMapList(this.conn,
				(this.versionBean.getBigVer() < 11 ? GET_ALL_ROLE_V10 : GET_ALL_ROLE)
				+ " ORDER BY ROLE");
	}

	/**
	 * 获取角色属性
	 * @param roleName 角色名
	 * @return 角色信息
	 */
	public Map<String, String> getRoleProp(String roleName) throws SQLException {
		// The format puts no quotes around %s, so dealSingleQuote must return the complete
		// literal.
		return SqlQueryUtil.selectOneStrMap(
				this.conn,
				String.format(
						(this.versionBean.getBigVer() < 11 ? GET_ALL_ROLE_V10 : GET_ALL_ROLE)
								+ " where role = %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, roleName)));
	}

	/**
	 * The double-quoted identifier keeps the role name's exact case.
	 */
	public String getRoleCreateSql(String roleName) {
		return "CREATE ROLE \"" + roleName + "\" NOT IDENTIFIED";
	}
}
