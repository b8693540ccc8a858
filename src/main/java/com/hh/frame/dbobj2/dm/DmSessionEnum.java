/*
 * Lists the Dameng object kinds a session can browse, each with the object_type text used in
 * dictionary queries and a Chinese label. getEnumMap returns the labels in declaration order, the
 * same order DmSession.getSubObjTypes uses.
 */
package com.hh.frame.dbobj2.dm;

import java.util.LinkedHashMap;
import java.util.Map;

public enum DmSessionEnum {

	table("TABLE", "表格集合"), pack("PACKAGE", "包"), packbody("PACKAGE BODY", "包体"), procedure("PROCEDURE",
			"存储过程"), view("VIEW", "视图集合"), function("FUNCTION", "函数集合"), type("TYPE",
					"类型"), typebody("TYPE BODY", "类型体"), sequence("SEQUENCE", "序列"), trigger("TRIGGER",
							"触发器"), mview("MATERIALIZED VIEW", "物化视图"), mviewlog(
									"MATERIALIZED VIEW LOG", "物化视图日志"), synonym("SYNONYM",
											"同义词"), domain("DOMAIN",
													"域"), schema("SCH",
															"模式"), tab_space("TABLE SPACE",
																	"表空间");
	// 具体类型
	private String dbType;
	private String desc;

	DmSessionEnum(String dbType, String desc) {
		// dbType is what DmObjSqlUtil.getObjNameSql uses as the object_type value in its generic
		// and view queries, so changing it changes which rows match.
		this.dbType = dbType;
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * 获取当前的全部的枚举值 及其中文描述
	 */
	public static Map<Enum<?>, String> getEnumMap() {
		// LinkedHashMap keeps the declaration order that values() returns.
		Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
		DmSessionEnum[] enums = DmSessionEnum.values();
		for (DmSessionEnum sessionEnum : enums) {
			rootenums.put(sessionEnum, sessionEnum.getDesc());
		}
		return rootenums;
	}
}
