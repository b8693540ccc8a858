package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Db2ObjSqlUtil {

    public static void reorgTables(Connection conn, List<String> tables) throws SQLException{
        // REORG is a command, not SQL, so each table goes through ADMIN_CMD. The name is
        // double-quoted as an identifier first, then the whole REORG text is single-quoted as the
        // procedure's string argument.
        List<String> sqlList = tables.stream().map(tab -> String.format("CALL SYSPROC.ADMIN_CMD(%s)",SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,"REORG TABLE "+ SqlStrUtil.dealDoubleQuote(DBTypeEnum.db2,tab)))).collect(Collectors.toList());
        SqlExeUtil.batchExecute(conn,sqlList);
    }



    /**
     * @param  schema db名称
     * @return {@link String}
     * @Description 获取表空间SQL
     */
    protected static String getQueryTabSpaceSubObjSQL(String schema) {
        String sql = "select name from dbo.sysfiles\n";
        if(StringUtils.isNotBlank(schema)){
            sql =String.format("select TABLESPACE_NAME from %s.sysfiles",schema);
        }
        return sql;
    }

    /**
     * @param   schema db名称
     * @return {@link String}
     * @Description 获取数据库大小
     */
    protected static String getDBTotalSize(Connection conn , String schema) {

        // Any failure, including a null map from an empty result, yields the fixed error text, so
        // getStat gets a value, not an exception.
        try {
            String sql = "SELECT CONCAT(ROUND(SUM(data_length)/(1024*1024), 2), ' MB') AS 'total_data_size' " +
                    "FROM information_schema.TABLES WHERE table_schema = %s";
            Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn,String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
            return map.get("total_data_size");
        } catch(Exception e) {
            e.printStackTrace();
            return "统计异常！";
        }
    }


}
