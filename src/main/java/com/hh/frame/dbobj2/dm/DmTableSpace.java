/*
 * Reads DM tablespace information from the catalog, each tablespace joined to its data files, with
 * sizes formatted as text. It can return every tablespace or the one named by the caller, using
 * the same columns for both.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DmTableSpace {
    /**
     * The left join keeps tablespaces that have no data file, and nvl turns their missing sizes
     * into 0. max_size rounds up to whole gigabytes; for example, 1610612736 bytes gives "2G".
     * cur_size is given in megabytes, and a tablespace yields one row per data file.
     */
    private static final String GET_TABLE_SPACE = "select t.tablespace_name,\n" +
            "       concat(ceil((nvl(d.MAXBYTES, 0)) / 1024 / 1024 / 1024), 'G') as max_size,\n" +
            "       d.file_name as tbs_local,\n" +
            "       concat((nvl(d.USER_BYTES, 0)) / 1024 / 1024, 'M') as cur_size,\n" +
            "       d.online_status,        d.autoextensible from dba_tablespaces t\n" +
            "         left join DBA_DATA_FILES d on t.tablespace_name = d.TABLESPACE_NAME";

    private final Connection conn;

    public DmTableSpace(Connection conn) {
        this.conn = conn;
    }

    /**
     * 获取表空间列表
     */
    public List<Map<String, String>> getAllTableSpace() throws  SQLException {
       return SqlQueryUtil.selectStrMapList(conn, GET_TABLE_SPACE);
    }

    public Map<String, String> getProp(String tableSpaceName) throws SQLException {
        String sql =
            "select t.tablespace_name,\n" +
            "       concat(ceil((nvl(d.MAXBYTES, 0)) / 1024 / 1024 / 1024), 'G') as max_size,\n" +
            "       d.file_name as tbs_local,\n" +
            "       concat((nvl(d.USER_BYTES, 0)) / 1024 / 1024, 'M') as cur_size,\n" +
            "       d.online_status,        d.autoextensible from dba_tablespaces t\n" +
            "         left join DBA_DATA_FILES d on t.tablespace_name = d.TABLESPACE_NAME where t.tablespace_name = '%s'";
        // The same query, narrowed to the escaped name and read as a single row.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql,SqlStrUtil.toWhereStr(DBTypeEnum.oracle, tableSpaceName)));
    }
}
