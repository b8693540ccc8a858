/*
 * Reads users and schemas from the DM catalog on one shared connection. It can list all users,
 * read one user's properties, list schemas and build a CREATE USER statement.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DmUser {

    private static final String GET_ALL_USER = "SELECT USERNAME as user_name,USER_ID as user_id,CREATED as create_time FROM DBA_USERS ORDER BY USER_ID ASC";


    private final Connection conn;

    public DmUser(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_USER);
    }

    public Map<String, String> getUserProp(String userName) throws SQLException {
        String sql =
            "select user_id \"user_id\",username \"user_name\",default_tablespace default_table_space,ACCOUNT_STATUS status from dba_users where username='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql,SqlStrUtil.toWhereStr(DBTypeEnum.oracle, userName)));
    }

    public String getUserCreateSql(String username) {
        // Reads no password; the output always ends in a masked "IDENTIFIED BY ******", and the
        // name is made proper for DM.
        return "Create USER " + SqlStrUtil.toProperDbObjName(username, DBTypeEnum.dm) +
            " IDENTIFIED BY ******";
    }

    public List<Map<String, String>> getAllSchema() throws SQLException {
        // Schemas are the SCH rows of all_objects whose owner matches a name in all_users.
        String sql = "select object_name as name,object_id as id,owner from all_objects o,all_users u where o.owner=u.username and object_type = 'SCH'";
        return SqlQueryUtil.selectStrMapList(conn, sql);
    }
}
