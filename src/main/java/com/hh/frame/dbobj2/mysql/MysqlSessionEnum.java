package com.hh.frame.dbobj2.mysql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MySQL object kinds. The first value is the MySQL keyword of the kind (job is an EVENT), and the
 * second value is the display label. sequence exists on MariaDB only.
 */
public enum MysqlSessionEnum {
    table("TABLE", "表格"),
    view("VIEW", "视图"),
    function("FUNCTION", "函数"),
    procedure("PROCEDURE", "存储过程"),
    trigger("TRIGGER", "触发器"),
    job("EVENT", "事件"),
    sequence("SEQUENCE", "序列"),
    tab_space("TABLESPACE", "表空间");

    private final String dbType;
    private final String desc;

    MysqlSessionEnum(String dbType, String desc) {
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
     * Returns the constants keyed to their labels, in declaration order.
     */
    public static Map<Enum<?>, String> getEnumMap() {
        Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
        MysqlSessionEnum[] enums = MysqlSessionEnum.values();
        for (MysqlSessionEnum sessionEnum : enums) {
            rootenums.put(sessionEnum, sessionEnum.getDesc());
        }
        return rootenums;
    }
}
