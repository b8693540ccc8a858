/*
 * Reads role rows (oid, name, superuser flag and valid-until time) from the prefixed roles view
 * and builds a CREATE USER statement for a role name. Both lookups share baseSql, which the
 * constructor builds once.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HHdbUser extends AbsObj {

    private final String baseSql;

    /**
     * 构造
     * 
     * @param conn
     * @param prefix hh.pg
     */
    public HHdbUser(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        // Roles are not schema objects, so an empty schema is passed to the parent.
        super(conn, "");
        baseSql = "select oid ,rolname as username,rolsuper as is_superuser,rolvaliduntil as time from "
            + prefix + "_roles";
    }

    public Map<String, String> getProp(String userName) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(true, conn,
            String.format(baseSql + " where rolname = %s ",
                SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb,userName)));
    }

    public String getCreateSql(String userName) {
        // Runs no query and uses only the name; the password is the fixed text '******', so it
        // must be replaced before the statement is run.
        return "CREATE user \"" + userName + "\" login  PASSWORD '******'  NOINHERIT  ";
    }

    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, baseSql);
    }
}
