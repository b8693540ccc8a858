/*
 * Lists DB2 roles from sysibm.sysroles and looks up one role by name. Both use the same base
 * query, so every map has the keys role_name, id and create_time.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import lombok.AllArgsConstructor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@AllArgsConstructor
public class Db2Role {
    private final Connection conn;

    private static final String GET_ALL_ROLE = "select rolename as role_name,roleid as id,create_time from sysibm.sysroles ";

    public List<Map<String, String>> getAllRole() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_ROLE);
    }

    /**
     * GET_ALL_ROLE has no filter of its own, so the where clause is appended here; dealSingleQuote
     * supplies the quoted literal because the %s has no quotes.
     */
    public Map<String, String> getProp(String name) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, GET_ALL_ROLE + String.format(" where rolename = %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,name)));
    }

}
