package com.hh.frame.dbobj2.mogodb;

/**
 * MongoDB object kinds: a table is a collection.
 */
public enum MongoDbSessionEnum {
    table,
    view,
    function
}
