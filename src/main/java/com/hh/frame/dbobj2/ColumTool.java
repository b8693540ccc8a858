/*
 * Chooses the dialect-specific AbsColumn for a connection's database type and exposes its column
 * definition and comment maps. The constructor resolves the type once through DriverUtil.getDbType
 * and builds the matching implementation for one schema and table; both getters delegate to it.
 * DataTool and DataUtil rely on getDefMap's key order: it gives the column list of generated
 * INSERT templates and the positional order in which data cells are matched to columns.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.cirrodata.tab.CirrColum;
import com.hh.frame.dbobj2.db2.tab.Db2Colum;
import com.hh.frame.dbobj2.dm.tab.DmColum;
import com.hh.frame.dbobj2.hhdb.tab.HHdbColumn;
import com.hh.frame.dbobj2.informix.tab.InformixColum;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseColumn;
import com.hh.frame.dbobj2.mysql.tab.MysqlColum;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseColum;
import com.hh.frame.dbobj2.ora.tab.OraColum;
import com.hh.frame.dbobj2.oscar.tab.OscarColumn;
import com.hh.frame.dbobj2.sqlserver.tab.SqlColum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class ColumTool {
    /**
     * Assigned only in the constructor; an unsupported type throws before any tool exists, so the
     * getters never see it unset.
     */
    private AbsColumn absColumn;

    public ColumTool(Connection conn,String schemaName,String tabName)throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch(dbTypeEnum) {
            case oracle:
                absColumn = new OraColum(conn, schemaName, tabName);
                break;
            case informix:
                absColumn = new InformixColum(conn, schemaName, tabName);
                break;
            case sqlserver:
                absColumn = new SqlColum(conn, schemaName, tabName);
                break;
            // pgsql and hhdb share HHdbColumn; the prefix argument is pg for pgsql and hh for
            // hhdb.
            case pgsql:
            case hhdb:
                absColumn = new HHdbColumn(conn, schemaName, tabName,
                    dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:
                absColumn = new MysqlColum(conn, schemaName, tabName);
                break;
            case db2:
                absColumn = new Db2Colum(conn, schemaName, tabName);
                break;
            case cirrodata:
                absColumn = new CirrColum(conn, schemaName, tabName);
                break;
            case dm:
                absColumn = new DmColum(conn, schemaName, tabName);
                break;
            case oceanbase:
                absColumn = new OceanBaseColum(conn, schemaName, tabName);
                break;
                case oscar:
                    absColumn = new OscarColumn(conn, schemaName, tabName);
                    break;
                case kingbase:
                    absColumn = new KingbaseColumn(conn, schemaName, tabName);
                    break;
            // Types with no case here end in a RuntimeException whose message says the database
            // type is not supported yet.
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    /**
     * Returns a LinkedHashMap, so iteration keeps the implementation's column order; callers index
     * data cells by that order.
     */
    public LinkedHashMap<String,String> getDefMap() throws SQLException {
        return absColumn.getDefMap();
    }
    public LinkedHashMap<String,String> getCommentMap() throws SQLException {
        return absColumn.getCommentMap();
    }

}
