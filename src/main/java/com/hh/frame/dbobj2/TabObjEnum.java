/*
 * Lists the kinds of objects that hang off a table, each with a Chinese label. It also maps each
 * kind to the code or keyword a given database uses for that constraint type. getDBTypeName
 * returns the enum's own name whenever no database-specific code applies.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * @Description: 表从属对象枚举类
 */
public enum TabObjEnum {
	/**
	 * Each constant's name also serves as the fallback code in getDBTypeName.
	 */
	COLUMN("列"), INDEX("索引"), PK("主键"), UK("唯一键"), CK("约束"), FK("外键");

	/**
	 * Display label set by the constructor, such as 列 for COLUMN.
	 */
	private String desc;

	public String getDesc() {
		return desc;
	}

	private TabObjEnum(String desc) {
		this.desc = desc;
	}

	/**
	 * Example: PK with mysql returns "PRIMARY KEY", FK with db2 returns "F", and CK with db2
	 * returns "K". PostgreSQL-like databases get lower-case single letters.
	 */
	public static String getDBTypeName(TabObjEnum objEnum, DBTypeEnum dbTypeEnum) {
		// Columns and indexes have no per-database code, so their name is returned for every
		// database.
		if (objEnum == TabObjEnum.COLUMN || objEnum == TabObjEnum.INDEX) {
			return objEnum.name();
		}
		if (objEnum == TabObjEnum.PK) {
			switch (dbTypeEnum) {
			case oracle:
			case db2:
			case dm:
			case informix:
				return "P";
			case mysql:
				return "PRIMARY KEY";
			case sqlserver:
				return "PK";
			case pgsql:
			case hhdb:
			case oscar:
			case kingbase:
				return "p";
			// Database types with no case, such as mariadb or hive, break out of the switch and
			// reach the fallback at the end.
			default:
				break;
			}
		}
		if (objEnum == TabObjEnum.FK) {
			switch (dbTypeEnum) {
			case oracle:
			case dm:
			case informix:
				return "R";
			case db2:
			case sqlserver:
				return "F";
			case mysql:
				return "FOREIGN KEY";
			case pgsql:
			case hhdb:
			case oscar:
			case kingbase:
				return "f";
			default:
				break;
			}
		}
		if (objEnum == TabObjEnum.CK) {
			switch (dbTypeEnum) {
			case oracle:
			case dm:
			case informix:
			case sqlserver:
				return "C";
			case db2:
				return "K";
			case mysql:
				return "CHECK";
			case pgsql:
			case hhdb:
			case oscar:
			case kingbase:
				return "c";
			default:
				break;
			}
		}
		if (objEnum == TabObjEnum.UK) {
			switch (dbTypeEnum) {
			case oracle:
			case db2:
			case dm:
			case informix:
				return "U";
			case mysql:
				return "UNIQUE";
			case sqlserver:
				return "UQ";
			case pgsql:
			case hhdb:
			case oscar:
			case kingbase:
				return "u";
			default:
				break;
			}
		}
		// Fallback for unmatched database types. For example, UK with mariadb returns "UK".
		return objEnum.name();
	}
}
