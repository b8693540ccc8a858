package com.hh.frame.create_dbobj.treeMr.base;

/**
 * Stand-in for the maker's framework: the node types of the object tree that this library names.
 * ToolUtil.getDDL looks a node up in a dialect's session enum by its lower-cased name.
 */
public enum TreeMrType {
    TABLE, TABLE_GROUP, VIEW, VIEW_GROUP, M_VIEW, M_VIEW_LOG, FUNCTION, FUNCTION_GROUP,
    PROCEDURE, PROCEDURE_GROUP, TRIGGER, TRIGGER_GROUP, SEQUENCE, SEQUENCE_GROUP, TYPE, TYPE_GROUP,
    TYPE_BODY, PACKAGE, PACKAGE_BODY, SYNONYM, SYNONYM_GROUP, RULE, RULE_GROUP, JOB, INDEX,
    PRIMARY_KEY, PRIMARY_KEY_GROUP, FOREIGN_KEY, FOREIGN_KEY_GROUP, UNIQUE_KEY, UNIQUE_KEY_GROUP,
    CHECK_KEY, CHECK_KEY_GROUP, AUTHORIZER_ROLE_GROUP, DATABASE_ROLE_GROUP, DISABLE_ROLE_GROUP,
    SUPER_ROLE_GROUP
}
