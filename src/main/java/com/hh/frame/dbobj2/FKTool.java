/*
 * Selects the dialect-specific AbsFK implementation for a connection's database and delegates four
 * queries to it: alter statements, bound column names, referenced table name and referenced column
 * names. The constructor reads the type through DriverUtil.getDbType and passes the schema, table
 * and object names on unchanged. Each getter forwards its argument to the stored instance. pgsql
 * and hhdb share HHdbFk with a pg or hh prefix, and mysql and mariadb share MysqlFK.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsFK;
import com.hh.frame.dbobj2.db2.tab.Db2FK;
import com.hh.frame.dbobj2.dm.tab.DmFK;
import com.hh.frame.dbobj2.hhdb.tab.HHdbFk;
import com.hh.frame.dbobj2.informix.tab.InformixFK;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseFK;
import com.hh.frame.dbobj2.mysql.tab.MysqlFK;
import com.hh.frame.dbobj2.ora.tab.OraFK;
import com.hh.frame.dbobj2.oscar.tab.OscarFk;
import com.hh.frame.dbobj2.sqlserver.tab.SqlFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class FKTool {
    /**
     * Assigned exactly once by the constructor's switch; all four getters depend on it.
     */
    private AbsFK absFK;

    public FKTool(Connection conn,String schemaName,String tabName,List<String> objNames)throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch(dbTypeEnum) {

            case oracle:
                absFK = new OraFK(conn, schemaName, tabName, objNames);
                break;
            case sqlserver:
                absFK = new SqlFK(conn, schemaName, tabName, objNames);
                break;
            case pgsql:
            case hhdb:
                // The ternary is the only difference between the two types: pg for pgsql, hh for
                // hhdb.
                absFK = new HHdbFk(conn, schemaName, tabName, objNames,
                    dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:
                absFK = new MysqlFK(conn, schemaName, tabName, objNames);
                break;
            case db2:
                absFK = new Db2FK(conn, schemaName, tabName, objNames);
                break;
            case dm:
                absFK = new DmFK(conn, schemaName, tabName, objNames);
                break;
            case informix:
                absFK = new InformixFK(conn, schemaName, tabName, objNames);
                break;
                case oscar:
                    absFK = new OscarFk(conn, schemaName, tabName, objNames);
                    break;
                case kingbase:
                    absFK = new KingbaseFK(conn, schemaName, tabName, objNames);
                    break;
            // Types without a case here, oceanbase and cirrodata among them, throw a
            // RuntimeException during construction.
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    public List<String> getAlterSqls() throws SQLException {
        return absFK.getAlterSqls();
    }

    public List<String> getBindColumNames(String keyName) throws SQLException {
        return absFK.getBindColumNames(keyName);
    }

    public String getRefTabName(String objName) throws SQLException {
        return absFK.getRefTabName(objName);
    }

    public List<String> getRefTabColNames(String objName) throws SQLException {
        return absFK.getRefTabColNames(objName);
    }
}
