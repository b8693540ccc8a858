package com.hh.frame.dbobj2.mysql;

/**
 * MySQL object kinds, each with the MySQL keyword of the kind (job is an EVENT). sequence exists
 * on MariaDB only.
 */
public enum MysqlSessionEnum {
    table("TABLE"),
    view("VIEW"),
    function("FUNCTION"),
    procedure("PROCEDURE"),
    trigger("TRIGGER"),
    job("EVENT"),
    sequence("SEQUENCE"),
    tab_space("TABLESPACE");

    private final String dbType;

    MysqlSessionEnum(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }
}
