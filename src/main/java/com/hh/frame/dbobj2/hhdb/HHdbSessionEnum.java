/*
 * Lists the object kinds a session can report, each with its SQL keyword and a Chinese display
 * label.
 */
package com.hh.frame.dbobj2.hhdb;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HHdbSessionEnum {

    table("TABLE","表格集合"),
    view("VIEW","视图集合"),
    mview("MATERIALIZED VIEW","物化视图"),
    function("FUNCTION","函数集合"),
    type("TYPE","类型"),
    sequence("SEQUENCE","序列"),
    trigger("TRIGGER","触发器"),
    procedure("PROCEDURE","存储过程");

    private String dbType;
    private String desc;

    HHdbSessionEnum(String dbType,String desc){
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
     * A LinkedHashMap keeps declaration order, which is the same order getSubObjTypes returns the
     * constants in.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        HHdbSessionEnum[] enums = HHdbSessionEnum.values();

        for (HHdbSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());

        }
        return rootenums;
    }

}
