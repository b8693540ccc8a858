/*
 * Lists the Oracle object kinds a session can browse. Each constant pairs an upper-case Oracle
 * type label with a Chinese display description. getEnumMap maps every constant to its description
 * in declaration order, which is also the order OraSession.getSubObjTypes returns.
 */
package com.hh.frame.dbobj2.ora;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ORACLE数据库SESSION对象枚举
 * 
 * 
 */
public enum OraSessionEnum {
	table("TABLE", "表格集合"),view("VIEW", "视图集合"),
	function("FUNCTION","函数集合"),job("JOB","定时任务集合"),procedure("PROCEDURE","存储过程"),
	pack("PACKAGE","包"),packhead("PACKAGE HEAD","包头"),
	packbody("PACKAGE BODY","包体"),
	recycle_bin("RECYCLE BIN","回收站"),type("TYPE","类型"),
	typebody("TYPE BODY","类型体"),
	mview("MATERIALIZED VIEW", "物化视图"),mviewlog("MATERIALIZED VIEW LOG", "物化视图日志"), dblink("DATABASE LINK", "DBLINK"), sequence("SEQUENCE", "序列"), trigger("TRIGGER","触发器"), synonym("SYNONYM","同义词"),
	user("USER", "用户"),
	role("ROLE", "角色"),
	privilege("PRIVILEGE", "权限"),
	tab_space("TABLE SPACE", "表空间");

	/**
	 * Oracle-side label, e.g. PACKAGE BODY for packbody; desc holds the display text that
	 * getEnumMap uses as the map value.
	 */
	private final String dbType;
	private final String desc;

	/**
	 * Constructed
	 *
	 * @param dbType ORACLE type
	 * @param desc   Display name.
	 */
	OraSessionEnum(String dbType, String desc) {
		this.dbType = dbType;
		this.desc = desc;
	}

	public String getDesc() {
		return this.desc;
	}

	public String getDbType() {
		return dbType;
	}
	
	/**
	 * Get map list
	 * @return 与Enum内容一致, Map的Key\Value为值及描述
	 */
	public static Map<Enum<?>, String> getEnumMap() {
		Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
		OraSessionEnum[] enums = values();
		for (OraSessionEnum sessionEnum : enums) {
			rootenums.put(sessionEnum, sessionEnum.getDesc());
		}
		return rootenums;
	}
}
