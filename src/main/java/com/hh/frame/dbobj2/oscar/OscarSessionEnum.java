/*
 * Enumerates the kinds of schema objects that OscarSession lists and OscarObjSqlUtil resolves,
 * each with an uppercase object-kind keyword and a Chinese display label. The lowercase constant
 * names are what OscarSession.getSubObjNames matches when it is given another enum.
 */
package com.hh.frame.dbobj2.oscar;

import java.util.LinkedHashMap;
import java.util.Map;

public enum OscarSessionEnum {
	table("TABLE", "表格集合"),
	view("VIEW", "视图集合"),
	mview("MATERIALIZED VIEW", "物化视图"),
	function("FUNCTION", "函数集合"),
	type("TYPE", "类型"),
	sequence("SEQUENCE", "序列"),
	trigger("TRIGGER", "触发器"),
	procedure("PROCEDURE", "存储过程"),
	pack("PACKAGE", "包"),
	packbody("PACKAGE BODY", "包体"),
	typebody("TYPE BODY", "类型体"),
	mviewlog("MATERIALIZED V LOG", "物化视图日志"),
	dblink("DATABASE LINK", "DBLINK"),
	synonym("SYNONYM", "同义词"),
	job("JOB", "定时任务集合");

	/**
	 * Holds the object-kind keyword, with spaces for multiword kinds such as PACKAGE BODY.
	 */
	private String dbType;
	private String desc;

	private OscarSessionEnum(String dbType, String desc) {
		this.dbType = dbType;
		this.desc = desc;
	}

	/**
	 * GetDesc.
	 *
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @return the dbType
	 */
	public String getDbType() {
		return dbType;
	}


	/**
	 * Map<Enum<?>, String>
	 *
	 * @return Map<Enum < ?>, String>
	 */
	public static Map<Enum<?>, String> getEnumMap() {
		// The LinkedHashMap keeps declaration order; its labels are the desc values, which differ
		// from those OscarSession.getStat prints, e.g. 表格集合 rather than 表格.
		Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
		OscarSessionEnum[] enums = values();
		for (OscarSessionEnum sessionEnum : enums) {
			rootenums.put(sessionEnum, sessionEnum.getDesc());
		}
		return rootenums;
	}
}
