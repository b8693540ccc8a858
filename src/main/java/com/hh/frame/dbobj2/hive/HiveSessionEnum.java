/*
 * Names the two object kinds a Hive session lists, each with a database type word and a display
 * label; getEnumMap maps every constant to its label in declaration order, the same order
 * getSubObjTypes returns.
 */
package com.hh.frame.dbobj2.hive;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HiveSessionEnum
{
    table("TABLE", "表格"),//表
    view("VIEW", "视图");//视图

    private String dbType;
    private String desc;

    private HiveSessionEnum(String dbType, String desc)
    {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType()
    {
        return this.dbType;
    }

    public String getDesc()
    {
        return this.desc;
    }

    public static Map<Enum<?>, String> getEnumMap()
    {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        HiveSessionEnum[] enums = HiveSessionEnum.values();
        for (HiveSessionEnum sessionEnum : enums)
        {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }
}
