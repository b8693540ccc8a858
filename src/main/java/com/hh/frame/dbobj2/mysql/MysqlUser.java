/*
 * Reads MySQL or MariaDB account data from the mysql system tables through a connection kept for
 * the object's life. It returns a summary row for each account, or a full property and privilege
 * row for one account named as user@host. On MariaDB the single-account query reads a derived
 * table that adds password and lock columns from mysql.global_priv, so both servers answer under
 * the same column names.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MysqlUser {
    /**
     * user_name joins user and host with @, e.g. app and % give app@%, the same form getUserProp
     * matches against.
     */
    private static final String GET_ALL_USER = "SELECT HOST, USER, CONCAT(USER, '@', HOST) AS user_name, max_questions, max_updates, max_connections, MAX_USER_CONNECTIONS FROM mysql.user";

    /**
     * MariaDB keeps the password and lock facts of an account in the JSON of mysql.global_priv, not
     * in mysql.user: this gives mysql.user with them under MySQL's column names.
     */
    private static final String MARIADB_USER = "(SELECT u.*, FROM_UNIXTIME(CAST(JSON_VALUE(g.Priv, '$.password_last_changed') AS UNSIGNED)) AS PASSWORD_LAST_CHANGED, "
            + "JSON_VALUE(g.Priv, '$.password_lifetime') AS PASSWORD_LIFETIME, IF(JSON_EXTRACT(g.Priv, '$.account_locked') = 'true', 'Y', 'N') AS ACCOUNT_LOCKED "
            + "FROM mysql.user u JOIN mysql.global_priv g ON g.Host = u.Host AND g.User = u.User) t";

    private final Connection conn;

    public MysqlUser(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_USER);
    }

    public Map<String, String> getUserProp(String userNameWithHost) throws SQLException {
        // Backslashes are doubled before quotes become \', because the reverse order would double
        // the backslash just added: a'b\c becomes a'b\\c, then a\'b\\c.
        String name = userNameWithHost.replaceAll("\\\\", "\\\\\\\\");
        name = name.replaceAll("'", "\\\\'");
        // The account is matched on the joined user@host text, so the argument must carry no
        // quotes of its own, e.g. app@% rather than 'app'@'%'.
        String sql = String.format("SELECT  CONCAT(t.USER, '@', t.HOST) AS user_name," +
                "PASSWORD_EXPIRED,PASSWORD_LAST_CHANGED,PASSWORD_LIFETIME,PLUGIN,ACCOUNT_LOCKED," +
                "max_questions,max_updates,max_connections,max_user_connections," +
                "Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv," +
                "Reload_priv,Shutdown_priv,Process_priv,File_priv,Grant_priv," +
                "References_priv,Index_priv,Alter_priv,Show_db_priv,Super_priv," +
                "Create_tmp_table_priv,Lock_tables_priv,Execute_priv,Repl_slave_priv,Repl_client_priv," +
                "Create_view_priv,Show_view_priv,Create_routine_priv,Alter_routine_priv,Create_user_priv," +
                "Event_priv,Trigger_priv,Create_tablespace_priv " +
                "FROM %s where CONCAT(t.USER, '@', t.HOST) = '%s'", VersionUtil.isMariaDB(conn) ? MARIADB_USER : "mysql.user t", name);
        return SqlQueryUtil.selectOneStrMap(conn, sql);
    }

    public String getUserCreateSql(String userNameWithHost) {
        // Builds text only and runs no query; the name goes in as given, and the password is
        // always the fixed mask ******.
        return "Create USER " + userNameWithHost + " IDENTIFIED BY ******";
    }
}
