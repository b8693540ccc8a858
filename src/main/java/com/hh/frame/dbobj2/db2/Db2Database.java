/*
 * Reads schema metadata from the DB2 catalog view SYSCAT.SCHEMATA through the connection it holds.
 * getAllSchema returns every row, and getSchemaProp returns the row for one name. Both use the
 * same column aliases, such as remarks as comment, so callers read maps with identical keys.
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
public class Db2Database {


    private final Connection conn;

    public Db2Database(Connection conn, String databaseName){
        super();
        this.conn = conn;
     }
    /**
     * Has no WHERE clause, so getAllSchema gets every schema the catalog of the connected database
     * shows, including system schemas.
     */
    private static final String GET_ALL_SCHEMA = "select schemaname as schema_name, owner, definer, create_time, remarks as comment\n" +
            "from SYSCAT.SCHEMATA ";

    public List<Map<String, String>> getAllSchema() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, GET_ALL_SCHEMA);
    }

    /**
     * The %s has no quotes around it, so dealSingleQuote must return a complete quoted literal for
     * the name.
     */
    public Map<String, String> getSchemaProp(String name) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, String.format("select schemaname as schema_name, owner, definer, create_time, remarks as comment\n" +
                "from SYSCAT.SCHEMATA  where schemaname = %s", SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,name)));
    }


}
