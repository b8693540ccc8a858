package com.hh.frame.common.base;

/**
 * Stand-in for the maker's framework (not in this project, served by no registry): the database
 * types the library switches on.
 */
public enum DBTypeEnum {
    oracle, sqlserver, mysql, mariadb, hive, pgsql, hhdb, db2, oscar, dm, kingbase, informix,
    cirrodata, oceanbase, mongodb, hsql
}
