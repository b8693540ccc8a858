/*
 * Names the object kinds an Informix session can list, each with a database type word and a
 * display label. getEnumMap maps every constant to its label in declaration order. getSubObjTypes
 * returns every constant in that same order, while getStat counts every kind except schema and
 * tab_space.
 */
package com.hh.frame.dbobj2.informix;

import java.util.LinkedHashMap;
import java.util.Map;

public enum InformixSessionEnum {
	table("TABLE", "表格集合"), view("VIEW", "视图集合"), sequence("SEQUENCE", "序列"), synonym("SYNONYM", "同义词"), function("FUNCTION",
            "函数集合"), procedure("PROCEDURE", "存储过程"), trigger("TRIGGER", "触发器"), type("TYPE", "类型"), schema("SCH", "模式"), // schema
    // Oracle中是一个用户名下的所有对象，MySql中等同于数据库
    tab_space("TABLE SPACE","表空间");

    private String dbType;
    private String desc;

    private InformixSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getDbType() {
        return this.dbType;
    }

    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        InformixSessionEnum[] enums = InformixSessionEnum.values();
        for (InformixSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }
}
