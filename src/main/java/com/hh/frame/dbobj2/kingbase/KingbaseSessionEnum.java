/*
 * Lists the Kingbase object kinds a session can browse, each pairing a type keyword with a Chinese
 * display label, and exposes them as an ordered map for listing.
 */
package com.hh.frame.dbobj2.kingbase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 人大金仓会话对象并带获取方法
 *
 */

public enum KingbaseSessionEnum {

    table("TABLE", "表格集合"), view("VIEW", "视图集合"), mview("MATERIALIZED VIEW", "物化视图"),
    function("FUNCTION", "函数集合"), type("TYPE", "类型"),
    sequence("SEQUENCE", "序列"), trigger("TRIGGER", "触发器"),
    procedure("PROCEDURE", "存储过程"),
    pack("PACKAGE", "包"), packbody("PACKAGE BODY", "包体"), synonym("SYNONYM", "同义词");

    private String dbType;
    private String desc;

    KingbaseSessionEnum(String dbType, String desc) {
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
     * Builds a new LinkedHashMap on each call so entries keep declaration order, table first and
     * synonym last; keys are the constants themselves, values their labels.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<Enum<?>, String>();

        KingbaseSessionEnum[] enums = KingbaseSessionEnum.values();
        for (KingbaseSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }

        return rootenums;
    }
}
