package com.hh.frame.dbobj2.sqlserver;

/**
 * SQL SERVER数据库SESSION对象枚举
 * <p>
 * The first value is the object type code of sys.objects.type (sysobjects.xtype): U table, V
 * view, FN scalar function, P procedure, SO sequence, TR trigger, TT table type, R rule, SN
 * synonym.
 */
public enum SqlSessionEnum {
	/**
	 * The declaration order here is the order returned by SqlSession.getSubObjTypes.
	 */
	table("U"),
	view("V"),
	function("FN"),
	procedure("P"),
	sequence("SO"),
	trigger("TR"),
	type("TT"),
	rule("R"),
	synonym("SN");

	private final String dbType;

	/**
	 * Constructed
	 *
	 * @param dbType sys.objects type code
	 */
	SqlSessionEnum(String dbType) {
		this.dbType = dbType;
	}

	public String getDbType() {
		return dbType;
	}
}
