/*
 * Reads tablespace and data-file details by joining dba_tablespaces to DBA_DATA_FILES and returns
 * the rows as string maps with lower-case keys. The two methods use the same column list; getProp
 * only adds a tablespace-name filter.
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
 * ORACLE物理高级方面处理
 * 
 */
public class OraTableSpace {

    /**
     * 所有表空间字段：
     * 表空间名  TABLESPACE_NAME VARCHAR2(30)
    表空间中表的最大吞吐能力  MAX_SIZE VARCHAR2(10)
    数据文件的名称  TBS_LOCAL VARCHAR2(513)
    数据文件大小  CUR_SIZE VARCHAR2(10)
    表空间状态 ONLINE_STATUS VARCHAR2(7)
    是否自增长 AUTOEXTENSIBLE VARCHAR2(3)

     MAXBYTES最大可扩展上限
     FILE_NAME表空间所属文件的完整名称 FILE_ID VARCHAR2(15)
     表空间文件标识
     BYTES表空间文件的大小
     STATUS对文件读写状态的说明；其中INVALID表示该文件没有用过，ONLINE表示在线，一般情况下在系统中除系统文件外大部分文件是ONLINE的，OFFLINE表示该文件已经不在线了
     * 
     */
    
    //ORACLE获取所有表空间(字段为小写)
    private static final String GET_TABLE_SPACE = "select t.tablespace_name,\n"
    		+ "       concat(ceil((nvl(d.MAXBYTES, 0)) / 1024 / 1024 / 1024), 'G') as max_size,\n" + 
    		"       d.file_name as tbs_local,\n" + 
    		"       concat((nvl(d.USER_BYTES, 0)) / 1024 / 1024, 'M') as cur_size,\n" + 
    		"       d.online_status, "
            + "       d.autoextensible from dba_tablespaces t\n" + 
    		"         left join DBA_DATA_FILES d on t.tablespace_name = d.TABLESPACE_NAME";
    private final Connection conn;
    
    public OraTableSpace(Connection conn) {
        this.conn = conn;
    }

    /**
	 * 获取所有表空间
	 *
	 * @throws SQLException 异常
	 */
    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        // Returns one row per data file. Because of the left join, a tablespace without data files
        // still appears once with null file columns, and nvl then turns its sizes into 0G and 0M.
        return SqlQueryUtil.selectStrMapList(conn, GET_TABLE_SPACE);
    }

    /**
	 * 获取指定表空间属性(字段为小写)
	 *
	 * @throws SQLException 异常
	 */
	public Map<String, String> getProp(String tableSpaceName) throws SQLException {
		
		// max_size rounds MAXBYTES up to whole gigabytes, e.g. 1,073,741,825 bytes gives 2G.
		// cur_size divides USER_BYTES by 1024 twice without rounding, so 1,572,864 bytes gives
		// 1.5M. A tablespace with several data files matches several rows.
		String sql = "select t.tablespace_name,\n"
	    		+ "       concat(ceil((nvl(d.MAXBYTES, 0)) / 1024 / 1024 / 1024), 'G') as max_size,\n" + 
	    		"       d.file_name as tbs_local,\n" + 
	    		"       concat((nvl(d.USER_BYTES, 0)) / 1024 / 1024, 'M') as cur_size,\n" + 
	    		"       d.online_status, "
	            + "       d.autoextensible from dba_tablespaces t\n" + 
	    		"         left join DBA_DATA_FILES d on t.tablespace_name = d.TABLESPACE_NAME"
	    		    + " where t.tablespace_name = '%s'";

		// The name is passed through SqlStrUtil.toWhereStr before it is put into the quoted
		// literal of the where clause.
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, SqlStrUtil.toWhereStr(DBTypeEnum.oracle, tableSpaceName)));
	}
}
