/*
 * Reads Oracle user accounts through a connection supplied by the caller. It can get the full list
 * from SYS.ALL_USERS ordered by USER_ID, or one account's id, name, default tablespace and status
 * from dba_users. It also builds the text of a CREATE USER statement.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * ORACLE用户对象
 *
 * 
 */
public class OraUser {
    /**
     * The aliases rename the ALL_USERS columns to user_name, user_id and create_time for the
     * returned maps.
     */
    private static final String GET_ALL_USER = "SELECT USERNAME as user_name,USER_ID as user_id,CREATED as create_time FROM SYS.ALL_USERS ORDER BY USER_ID ASC";
    private final Connection conn;

    public OraUser(Connection conn) {
        this.conn = conn;
    }

    /**
     * 获取所有用户
     *
     * @throws SQLException 异常
     */
    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_USER);
    }

    /**
     * 获取用户属性
     *
     * @param userName 用户名
     * @throws SQLException 异常
     */
    public Map<String, String> getUserProp(String userName) throws SQLException {
        // The double-quoted aliases keep lower-case column labels; Oracle returns the unquoted
        // aliases default_table_space and status in upper case.
        String sql = "select user_id \"user_id\",username \"user_name\",default_tablespace default_table_space,ACCOUNT_STATUS status from dba_users where username='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, SqlStrUtil.toWhereStr(DBTypeEnum.oracle, userName)));
    }

    public String getUserCreateSql(String username){
        // This method runs no query; the password clause is always the literal ******, whatever
        // the account's real password is.
        return "Create USER "+ SqlStrUtil.toProperDbObjName(username, DBTypeEnum.oracle)+" IDENTIFIED BY ******";
    }


}
