/*
 * Enumerates the schema object kinds a CirroData session exposes. Each constant pairs a catalog
 * type string, used when reading object source, with a display label.
 */
package com.hh.frame.dbobj2.cirrodata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对象枚举
 */
public enum CirrSessionEnum {

    table("LOCAL TABLE", "表格集合"),
    view("LOCAL VIEW", "视图集合"),
    /**
     * dbType is the value matched against the type column of ALL_SOURCE by CirrSessionObj.
     */
    function("FUNCTION", "函数集合"),
    procedure("PROCEDURE", "存储过程"),
    dblink("DATABASE LINK", "DBLINK");


    private final String dbType;
    private final String desc;

    CirrSessionEnum(String dbType, String desc) {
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
     * Builds a new map on every call, in declaration order, mapping each constant to its label.
     */
    public static Map<Enum<?>, String> getEnumMap(){
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        CirrSessionEnum[] enums =values();
        for (CirrSessionEnum sessionEnum:enums){
            rootenums.put(sessionEnum,sessionEnum.getDesc());
        }
        return rootenums;
    }
}
