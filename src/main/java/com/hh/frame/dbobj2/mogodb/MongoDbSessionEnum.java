package com.hh.frame.dbobj2.mogodb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MongoDB object kinds: a table is a collection. The first value is the MongoDB name of the kind,
 * the second the display label.
 */
public enum MongoDbSessionEnum {
    table("COLLECTION", "集合"),
    view("VIEW", "视图"),
    function("FUNCTION", "函数");

    private final String dbType;
    private final String desc;

    MongoDbSessionEnum(String dbType, String desc) {
        this.dbType = dbType;
        this.desc = desc;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDesc() {
        return desc;
    }

    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        MongoDbSessionEnum[] enums = MongoDbSessionEnum.values();
        for (MongoDbSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }
}
