package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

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
        // Tablespaces belong to the connected database, not to a schema, so schema is not used.
        return "SELECT TBSPACE FROM SYSCAT.TABLESPACES";
    }

    /**
     * @param   schema db名称
     * @return {@link String}
     * @Description 获取数据库大小
     */
    protected static String getDBTotalSize(Connection conn , String schema) {

        // Any failure yields the fixed error text, so getStat gets a value, not an exception.
        try {
            // Physical sizes in KB of the schema's table data (row, long, LOB and XML objects; no
            // indexes), given as MB with two decimals; null when the schema has no table.
            String sql = "SELECT SUM(DATA_OBJECT_P_SIZE + LONG_OBJECT_P_SIZE + LOB_OBJECT_P_SIZE + XML_OBJECT_P_SIZE) AS TOTAL_DATA_SIZE " +
                    "FROM SYSIBMADM.ADMINTABINFO WHERE TABSCHEMA = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema);
                try (ResultSet rs = ps.executeQuery()) {
                    BigDecimal kb = rs.next() ? rs.getBigDecimal(1) : null;
                    return kb == null ? null : kb.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP) + " MB";
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            return "统计异常！";
        }
    }


}
