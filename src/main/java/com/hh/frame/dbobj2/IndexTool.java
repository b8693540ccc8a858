/*
 * Builds the dialect-specific AbsIndex for a connection's database type and returns the index
 * creation statements it produces. The five-argument constructor resolves the type, constructs the
 * matching implementation for the given schema, table and object names, and then passes the
 * store-info flag to it. The four-argument form delegates with that flag set to false, and
 * getCreateSqls forwards to the stored instance.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsIndex;
import com.hh.frame.dbobj2.cirrodata.tab.CirrIndex;
import com.hh.frame.dbobj2.db2.tab.Db2Index;
import com.hh.frame.dbobj2.dm.tab.DmIndex;
import com.hh.frame.dbobj2.hhdb.tab.HHdbIndex;
import com.hh.frame.dbobj2.informix.tab.InformixIndex;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseIndex;
import com.hh.frame.dbobj2.mysql.tab.MysqlIndex;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseIndex;
import com.hh.frame.dbobj2.ora.tab.OraIndex;
import com.hh.frame.dbobj2.oscar.tab.OscarIndex;
import com.hh.frame.dbobj2.sqlserver.tab.SqlIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class IndexTool {
    /**
     * Set only in the five-argument constructor, which the other constructor calls.
     */
    private AbsIndex absIndex;

    /**
     * constainStoreInfo is applied after the switch, so every supported dialect receives it; an
     * unsupported type throws first and the flag is never set.
     */
    public IndexTool(Connection conn, String schemaName,String tabName,List<String> objNames, boolean constainStoreInfo)throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);

        switch(dbTypeEnum) {

            case oracle:
                absIndex = new OraIndex(conn, schemaName, tabName, objNames);
                break;
            case sqlserver:
                absIndex = new SqlIndex(conn, schemaName, tabName, objNames);
                break;
            // pgsql and hhdb share HHdbIndex, with prefix pg for pgsql and hh for hhdb; mysql and
            // mariadb likewise share MysqlIndex.
            case pgsql:
            case hhdb:

                absIndex = new HHdbIndex(conn, schemaName, tabName, objNames,
                    dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:

                absIndex = new MysqlIndex(conn, schemaName, tabName, objNames);
                break;
            case db2:
                absIndex = new Db2Index(conn, schemaName, tabName, objNames);
                break;
            case dm:
                absIndex = new DmIndex(conn, schemaName, tabName, objNames);
                break;
            case informix:
                absIndex = new InformixIndex(conn, schemaName, tabName, objNames);
                break;
            case cirrodata:
                absIndex = new CirrIndex(conn, schemaName, tabName, objNames);
                break;
            case oceanbase:
                absIndex = new OceanBaseIndex(conn, schemaName, tabName, objNames);
                break;
                case oscar:
                    absIndex = new OscarIndex(conn, schemaName, tabName, objNames);
                    break;
                case kingbase:
                    absIndex = new KingbaseIndex(conn, schemaName, tabName, objNames);
                    break;
            // Unlisted types fail with a RuntimeException saying the database type is not
            // supported yet.
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
        absIndex.setConstainStoreInfo(constainStoreInfo);
    }

    /**
     * Same as the full constructor with constainStoreInfo false.
     */
    public IndexTool(Connection conn, String schemaName,String tabName,List<String> objNames)throws SQLException {
        this(conn, schemaName, tabName, objNames, false);
    }


    public List<String> getCreateSqls() throws SQLException {
        return absIndex.getCreateSqls();
    }
}
