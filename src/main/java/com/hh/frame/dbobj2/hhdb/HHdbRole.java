/*
 * Lists database roles of one category by reading the roles catalog view named by the prefix enum.
 * Each category adds its own filter to a shared base query. Role names matching the prefix pattern
 * are left out.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.base.AbsObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HHdbRole extends AbsObj {

    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbRole(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        // The schema is passed as an empty string because no method here reads it.
        super(conn, "");
        this.prefix = prefix;
    }

    /**
     * Unknown tree types return a new empty list without running a query. SUPER, AUTHORIZER and
     * DATABASE never overlap, since the last two require rolsuper false. DISABLE checks only
     * rolcanlogin, so a non-login superuser appears in both SUPER and DISABLE.
     */
    public List<Map<String,String>> getUserTypeList(TreeMrType type) throws SQLException {
        String baseSql = "select oid as id, rolname as name\n" +
                "from " + prefix + "_roles\n" +
                "where rolname NOT LIKE '" + prefix + "_%'";
        List<Map<String,String>> data;
        switch (type){
            case SUPER_ROLE_GROUP:
                data = SqlQueryUtil.selectStrMapList(conn, baseSql+" and rolsuper = 'true'");
                break;
            case AUTHORIZER_ROLE_GROUP:
                data = SqlQueryUtil.selectStrMapList(conn, baseSql+" and rolsuper = 'false' and rolcreaterole = 'true'");
                break;
            case DATABASE_ROLE_GROUP:
                data = SqlQueryUtil.selectStrMapList(conn, baseSql+" and rolsuper = 'false' and rolcreatedb = 'true'");
                break;
            case DISABLE_ROLE_GROUP:
                data = SqlQueryUtil.selectStrMapList(conn, baseSql+" and rolcanlogin = 'false'");
                break;
            default:
                return new ArrayList<>();

        }
        return data;
    }

}
