/*
 * Picks a dialect-specific AbsCK implementation for the database behind a connection and forwards
 * every query to it. The constructor reads the type with DriverUtil.getDbType, builds the matching
 * subclass from the same schema, table and object-name arguments, and stores it in absCK. The
 * three public methods then just delegate, so they work only on a fully constructed tool. pgsql
 * and hhdb share HHdbCk, told apart by a pg or hh prefix, and mysql and mariadb share MysqlCK.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsCK;
import com.hh.frame.dbobj2.db2.tab.Db2CK;
import com.hh.frame.dbobj2.dm.tab.DmCK;
import com.hh.frame.dbobj2.hhdb.tab.HHdbCk;
import com.hh.frame.dbobj2.informix.tab.InformixCK;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseCK;
import com.hh.frame.dbobj2.mysql.tab.MysqlCK;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseCK;
import com.hh.frame.dbobj2.ora.tab.OraCK;
import com.hh.frame.dbobj2.oscar.tab.OscarCk;
import com.hh.frame.dbobj2.sqlserver.tab.SqlCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class CKTool {

    /**
     * Set once in the constructor and never reassigned; every public method reads it.
     */
    private AbsCK absCK;

    public CKTool(Connection conn,String schemaName,String tabName,List<String> objNames)throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        switch(dbTypeEnum) {

            case oracle:
                absCK = new OraCK(conn, schemaName, tabName, objNames);
                break;
            case sqlserver:
                absCK = new SqlCK(conn, schemaName, tabName, objNames);
                break;
            // Both types fall through to one class; the ternary passes HHdbPgsqlPrefixEnum.pg for
            // pgsql and hh for hhdb.
            case pgsql:
            case hhdb:
                absCK = new HHdbCk(conn, schemaName, tabName, objNames,
                    dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:
                absCK = new MysqlCK(conn, schemaName, tabName, objNames);
                break;
            case db2:
                absCK = new Db2CK(conn, schemaName, tabName, objNames);
                break;
                case oscar:
                    absCK = new OscarCk(conn, schemaName, tabName, objNames);
                    break;
            case dm:
                absCK = new DmCK(conn, schemaName, tabName, objNames);
                break;
            case informix:
                absCK = new InformixCK(conn, schemaName, tabName, objNames);
                break;
            case oceanbase:
                absCK = new OceanBaseCK(conn, schemaName, tabName, objNames);
                break;
            case kingbase:
                absCK = new KingbaseCK(conn, schemaName, tabName, objNames);
                break;
            // Any type without a case, cirrodata among them, fails construction with a
            // RuntimeException whose message says the database type is not supported yet.
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    public String getCondition(String ckName) throws SQLException {
        return absCK.getCondition(ckName);
    }

    public List<String> getAlterSqls() throws SQLException {
        return absCK.getAlterSqls();
    }

    public List<String> getBindColumNames(String keyName) throws SQLException {

        return absCK.getBindColumNames(keyName);
    }


}
