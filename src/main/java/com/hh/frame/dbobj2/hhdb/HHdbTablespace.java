/*
 * Reads tablespace metadata from a database's system catalogs, whose names carry the given prefix,
 * and builds a CREATE TABLESPACE statement from it. The constructor assembles one base query.
 * getAllTableSpace runs that query as it is, getProp narrows it to one tablespace name, and
 * getCreateSql builds its statement from the owner and location columns that getProp returns.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class HHdbTablespace {

    private final Connection conn;
    /**
     * Base query, fixed per instance; its columns are owner, id, description, tablespace_name,
     * size (made readable by the size_pretty function) and tbs_local (the location path).
     */
    private final String     getTableSpaceSql;

    /**
     * 构造
     * 
     * @param conn
     * @param prefix hh,pg
     */
    public HHdbTablespace(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        // The query ends on its WHERE clause so getProp can append an "and" condition. Owners are
        // read from the roles, as the user view lists only roles that can log in.
        getTableSpaceSql = "SELECT u.usename as owner,\n"
            + "       oid                                                       id,\n"
            + prefix + "_catalog.shobj_description(oid, '" + prefix + "_tablespace')        description,\n"
            + prefix + "_tablespace.spcname as tablespace_name,\n" + prefix + "_size_pretty("
            + prefix + "_tablespace_size(" + prefix + "_tablespace.spcname)) size,\n" + prefix
            + "_tablespace_location(oid)                               tbs_local\n" + "FROM " + prefix
            + "_tablespace,\n" + "     " + "(SELECT oid AS usesysid, rolname AS usename FROM " + prefix + "_roles) u\n" + "WHERE spcowner = u.usesysid";
    }

    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, getTableSpaceSql);
    }

    public Map<String, String> getProp(String tablespaceName) throws SQLException {
        // The name fills %s with no quotes around it, so the quoted literal comes entirely from
        // dealSingleQuote's output.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(getTableSpaceSql + " and spcname= %s",
            SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, tablespaceName)));
    }

    public String getCreateSql(String tablespaceName) throws SQLException {
        Map<String, String> map = getProp(tablespaceName);
        // The name is double-quoted as given, and the owner and location come from getProp's row.
        // For example, ts1 owned by owner_a at /data/ts1 gives CREATE TABLESPACE "ts1" OWNER
        // owner_a LOCATION '/data/ts1'.
        return "CREATE TABLESPACE \"" + tablespaceName + "\" OWNER " + map.get("owner") + " LOCATION '"
            + map.get("tbs_local") + "'";
    }
}
