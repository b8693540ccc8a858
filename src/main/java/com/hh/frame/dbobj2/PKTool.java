/*
 * Resolves a table's PK name through TableTool, then builds the dialect-specific AbsPK for that
 * name and exposes its alter statement and bound columns. Unlike the other tools, this one derives
 * the object-name list instead of taking it as an argument. The list holds the name from
 * TableTool.getPkName, or is empty when that name is blank. getAlterSql narrows the
 * implementation's list to its first statement.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsPK;
import com.hh.frame.dbobj2.db2.tab.Db2Pk;
import com.hh.frame.dbobj2.dm.tab.DmPk;
import com.hh.frame.dbobj2.hhdb.tab.HHdbPk;
import com.hh.frame.dbobj2.informix.tab.InformixPk;
import com.hh.frame.dbobj2.kingbase.tab.KingbasePk;
import com.hh.frame.dbobj2.mysql.tab.MysqlPk;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBasePk;
import com.hh.frame.dbobj2.ora.tab.OraPk;
import com.hh.frame.dbobj2.oscar.tab.OscarPk;
import com.hh.frame.dbobj2.sqlserver.tab.SqlPk;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PKTool {

    private AbsPK absPK;

    public PKTool(Connection conn,String schemaName,String tabName)throws SQLException {
        DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
        // TableTool is built before the dialect switch, so it runs even for a type that then
        // throws.
        TableTool tt = new TableTool(conn, schemaName, tabName);
        List<String> objNames = new ArrayList<>();
        // getPkName is called twice; a null, empty or whitespace-only name leaves objNames empty
        // rather than adding a blank entry.
        if (StringUtils.isNotBlank(tt.getPkName())) {
            objNames.add(tt.getPkName());
        }
        switch(dbTypeEnum) {

            case oracle:
                absPK = new OraPk(conn, schemaName, tabName,objNames);
                break;
            case sqlserver:
                absPK = new SqlPk(conn, schemaName, tabName,objNames);
                break;
            case pgsql:
            case hhdb:
                // pgsql and hhdb share HHdbPk, differing only in the pg or hh prefix.
                absPK = new HHdbPk(conn, schemaName, tabName,objNames,
                    dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
                break;
            case mysql:
            case mariadb:
                absPK = new MysqlPk(conn, schemaName, tabName,objNames);
                break;
            case db2:
                absPK = new Db2Pk(conn, schemaName, tabName,objNames);
                break;
            case dm:
                absPK = new DmPk(conn, schemaName, tabName,objNames);
                break;
            case informix:
                absPK = new InformixPk(conn, schemaName, tabName,objNames);
                break;
            case oceanbase:
                absPK = new OceanBasePk(conn, schemaName, tabName,objNames);
                break;
                case oscar:
                    absPK = new OscarPk(conn, schemaName, tabName,objNames);
                    break;
                case kingbase:
                    absPK = new KingbasePk(conn, schemaName, tabName,objNames);
                    break;
            // Unsupported types, cirrodata among them, throw a RuntimeException.
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    public String getAlterSql()throws SQLException {
        List<String> sqls = absPK.getAlterSqls();
        // A null or empty list yields null instead of throwing; when there are several statements,
        // only the first is returned.
        if (sqls == null || sqls.size() == 0) {
            return null;
        }
        return sqls.get(0);
    }

    public List<String> getBindColumNames(String keyName) throws SQLException {
        return absPK.getBindColumNames(keyName);
    }

}
