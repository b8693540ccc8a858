package com.hh.frame.dbobj2.sqlserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQL SERVER数据库SESSION对象枚举
 * <p>
 * The first value is the object type code of sys.objects.type (sysobjects.xtype): U table, V
 * view, FN scalar function, P procedure, SO sequence, TR trigger, TT table type, R rule, SN
 * synonym. The second value is the display label.
 */
public enum SqlSessionEnum {
	/**
	 * The declaration order here is the order returned by getEnumMap and
	 * SqlSession.getSubObjTypes.
	 */
	table("U", "表格"),
	view("V", "视图"),
	function("FN", "函数"),
	procedure("P", "存储过程"),
	sequence("SO", "序列"),
	trigger("TR", "触发器"),
	type("TT", "类型"),
	rule("R", "规则"),
	synonym("SN", "同义词");

	private final String dbType;
	private final String desc;

	/**
	 * Constructed
	 *
	 * @param dbType sys.objects type code
	 * @param desc   Display name.
	 */
	SqlSessionEnum(String dbType, String desc) {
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
		SqlSessionEnum[] enums = values();
		for (SqlSessionEnum sessionEnum : enums) {
			rootenums.put(sessionEnum, sessionEnum.getDesc());
		}
		return rootenums;
	}
}
