package com.hh.frame.common.base;

/**
 * Stand-in for the maker's framework: the catalog prefix of the PostgreSQL family. Its text is
 * spliced into SQL (prefix + "_class"), so toString() is exactly the constant's name.
 */
public enum HHdbPgsqlPrefixEnum {
    pg, hh
}
