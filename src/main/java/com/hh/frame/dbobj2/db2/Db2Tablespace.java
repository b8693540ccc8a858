/*
 * Lists DB2 tablespaces from the SYSIBMADM.SNAPTBSP_PART snapshot view with their page counts and
 * used-page percentage, or fetches one by name. Both methods fill the same template, whose %s slot
 * takes either nothing or an extra TBSP_NAME filter.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Db2Tablespace {

    /**
     * 数据库连接
     */
    private final Connection conn;


    //普通查询所有
    public static final String GET_ALL_TABLESPACE = "select TBSP_ID                                                 as id,\n" +
            "       char(TBSP_NAME, 50)                                     as tablespace_name,\n" +
            "       TBSP_USABLE_PAGES as usable_page,\n" +
            "       TBSP_USED_PAGES as used_page,\n" +
            "       rtrim(100 * TBSP_USED_PAGES / TBSP_USABLE_PAGES) use_rate\n" +
            "from sysibmadm.SNAPTBSP_PART\n" +
            "where TBSP_USABLE_PAGES > 0 %s\n" +
            "order by TBSP_NAME, DBPARTITIONNUM";


    public Db2Tablespace(Connection conn) {
        this.conn = conn;
    }

    /**
     * 获取所有表空间
     *
     * @return
     */
    public List<Map<String, String>> getAllTablespace() throws SQLException {
        // An empty filter leaves only TBSP_USABLE_PAGES > 0, which also keeps the use_rate
        // division away from zero. For example, 100 * 250 / 1000 gives 25.
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_TABLESPACE, ""));
    }

    /**
     * 获取表空间参数
     *
     * @return
     */
    public Map<String, String> getProp(String name) throws SQLException {
        // The name has its quotes doubled before it goes into the literal, and rows are ordered by
        // name, then by partition number.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_TABLESPACE, " and TBSP_NAME = '" + StringUtils.replace(name, "'", "''") + "'"));
    }
}
