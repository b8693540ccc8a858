/*
 * Names the DB2 object kinds a session can browse, each pairing a catalog keyword such as TABLE or
 * ALIAS with a Chinese display label. getEnumMap turns all eleven constants into a map from
 * constant to label.
 */
package com.hh.frame.dbobj2.db2;

import java.util.LinkedHashMap;
import java.util.Map;

public enum Db2SessionEnum {
    table("TABLE", "表格"),
    view("VIEW", "视图"),
    function("FUNCTION", "函数"),
    procedure("PROCEDURE", "存储过程"),
    method("METHOD", "方法"),
    sequence("SEQUENCE", "序列"),
    trigger("TRIGGER", "触发器"),
    synonym("ALIAS", "同义词"),
    usage("USAGE", "用法列表"),
    type("TYPE", "类型"),
    tab_space("TABLE SPACE", "表空间");

    private final String dbType;
    private final String desc;

    Db2SessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new LinkedHashMap on every call, so iteration follows declaration order from table
     * to tab_space.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        Db2SessionEnum[] enums = Db2SessionEnum.values();
        for (Db2SessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }
}
