/*
 * Implements AbsSession for DB2. It reports object names, object kinds, the application handle and
 * open-transaction state of one connection for one schema. getSubObjNames sends tables and
 * tablespaces to dedicated queries and every other kind to a switch that builds one catalog query
 * per kind. getStat calls getSubObjNames once per kind to count objects and adds the size text
 * from Db2ObjSqlUtil. Every result is a LinkedHashSet, which keeps the query's row order and drops
 * repeated names.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class Db2Session extends AbsSession {

    public Db2Session(Connection conn, String schema) {
        super(conn, schema);
    }

    /**
     * Each count runs its own catalog query, so one call makes five name queries plus one size
     * query. The LinkedHashMap keeps the labels in the order they are put.
     */
    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(Db2SessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(Db2SessionEnum.view).size() + "");
        map.put("函数", getSubObjNames(Db2SessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(Db2SessionEnum.procedure).size() + "");
        map.put("触发器", getSubObjNames(Db2SessionEnum.trigger).size() + "");
        // The size is either 'n.nn MB', null when the schema has no tables, or a fixed error text
        // if the size query fails.
        map.put("数据库占用空间", Db2ObjSqlUtil.getDBTotalSize(conn, schema));
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Kinds are matched by constant name, ignoring case. table and tab_space are handled here
        // before any cast; every other value goes to getObjectSubObjNames, which casts it to
        // Db2SessionEnum.
        if(subObjType.name().equalsIgnoreCase(Db2SessionEnum.table.name())){
            return getTableNames(schema);
        }
        if(subObjType.name().equalsIgnoreCase(Db2SessionEnum.tab_space.name())){
            return getTabSpaceNames(schema);
        }

        return getObjectSubObjNames(schema,subObjType);
    }




    /**
     * EnumUtils.getEnumList returns the constants in declaration order, and the LinkedHashSet
     * keeps that order for callers.
     */
    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<Db2SessionEnum> sessionEnums = EnumUtils.getEnumList(Db2SessionEnum.class);
        return new LinkedHashSet<>(sessionEnums);
    }

    /**
     * 获取 表空间名称集合
     * @param   schema
     * @return {@link Set<String>}
     */
    private LinkedHashSet<String> getTabSpaceNames(String schema) throws SQLException {
        // The SQL helper ignores schema, so this returns every tablespace of the connected
        // database.
        String sql = Db2ObjSqlUtil.getQueryTabSpaceSubObjSQL(schema);
        List<String> tabSpaceNameList = SqlQueryUtil.selectOneColumn(conn,sql);
        return new LinkedHashSet<>(tabSpaceNameList);
    }

    /**
     * 获取表名集合
     * @param   schema
     * @return {@link Set<String>}
     */
    private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
        // escape single quotes for the SQL literal
        schema = StringUtils.replace(schema, "'", "''");
        // TYPE 'T' and 'U' are both included here, unlike Db2Schema.getAllTable, which keeps only
        // 'T'. Rows come newest first, and the LinkedHashSet keeps that order.
        String sql = " SELECT TABNAME " +
                " FROM SYSCAT.TABLES  "+
                "  WHERE TYPE in('T','U') AND TABSCHEMA='"+schema+"' ORDER BY CREATE_TIME DESC";
        List<String> tabNames =  SqlQueryUtil.selectOneColumn(conn,sql);
        return new LinkedHashSet<>(tabNames);
    }

    /**
     * @param  schema 模式名
     * @param db2Obj 获取获取数据库对象名称集合
     * @return {@link Set<String>}
     * @Description 获取获取数据库对象名称集合
     */
    private LinkedHashSet<String> getObjectSubObjNames(String schema,Enum<?> db2Obj) throws SQLException {
        // Only the synonym case replaces this buffer. Every other case appends one complete query
        // to the empty buffer.
        StringBuffer sql = new StringBuffer();
        // An empty quote-doubling step for a schema such as O'NEIL turns it into O''NEIL, so the
        // '%s' literals below stay closed.
        if(db2Obj==null){
            throw new RuntimeException("mysqlObj不能为空");
        }
        // escape single quotes for the SQL literals
        schema = StringUtils.replace(schema, "'", "''");
        Db2SessionEnum db2ObjEnum = (Db2SessionEnum) db2Obj;
        switch (db2ObjEnum) {
            case function:
                // Functions and procedures are listed by specificname, which stays distinct for
                // overloaded routines that share a routinename. Only SQL-language routines or
                // those with ORIGIN 'A' are included.
                sql.append(String.format("select specificname from syscat.routines where routineschema = '%s' and routinetype = 'F' and (language='SQL' or ORIGIN = 'A') ",schema));
                break;
            case procedure:
                sql.append(String.format("select specificname from syscat.routines where routineschema = '%s' and routinetype = 'P' and (language='SQL' or ORIGIN = 'A') ",schema));
                break;
            case view:
                sql.append(String.format("SELECT viewname "+
                        "FROM syscat.views " +
                        " where viewschema = '%s' ",schema));
                break;
            case trigger:
                sql.append(String.format("select trigname "+
                        "from syscat.triggers " +
                        " where trigschema = '%s' ",schema));
                break;
            case sequence:
                sql.append(String.format("SELECT SEQNAME " +
                        "FROM SYSCAT.SEQUENCES " +
                        "WHERE SEQSCHEMA = '%s' AND SEQTYPE = 'S' AND ORIGIN = 'U'",schema));
                break;
            case method:
                sql.append(String.format("SELECT SPECIFICNAME FROM SYSCAT.ROUTINES "+
                        "WHERE ROUTINESCHEMA='%s' AND ROUTINETYPE='M' AND (LANGUAGE='SQL' or ORIGIN = 'A') " +
                        " ORDER BY CREATE_TIME DESC",schema));
                break;
            case type:
                sql.append(String.format("SELECT TYPENAME FROM SYSCAT.DATATYPES "+
                        "WHERE TYPESCHEMA = '%s' ORDER BY CREATE_TIME DESC",schema));
                break;
            case synonym:
                // Lists table aliases, then sequence aliases, as one column via UNION ALL. Because
                // of UNION ALL, a table alias and a sequence alias with the same name both come
                // back, and the LinkedHashSet keeps only the first.
                sql  = new StringBuffer(String.format("SELECT TABNAME FROM SYSCAT.TABLES "+
                        "WHERE TABSCHEMA = '%s' AND TYPE IN ('A') ",schema));
                sql.append("UNION ALL\n");
                sql.append(String.format("SELECT SEQNAME "+
                        "FROM SYSCAT.SEQUENCES "+
                        "WHERE SEQSCHEMA = '%s' AND SEQTYPE = 'A' AND ORIGIN = 'U'",schema));
                break;
            case usage:
                sql.append(String.format("SELECT USAGELISTNAME "+
                        "FROM SYSCAT.USAGELISTS "+
                        "WHERE USAGELISTSCHEMA = '%s'",schema));
                break;
            default:
                // The default is reached by any constant not listed above, including table and
                // tab_space if they were passed here directly rather than through getSubObjNames.
                throw new RuntimeException(String.format("%s -- 暂不包含的对象类型",db2Obj.name()));
        }
        List<String> lists = SqlQueryUtil.selectOneColumn(conn,sql.toString());
        return new LinkedHashSet<>(lists);

    }


    /**
     * The handle is read as the first column of the first row. SYSIBM.SYSDUMMY1 has one row, so
     * the list holds one value.
     */
    @Override
    public String getSessionId() throws SQLException {
        // 当前连接的应用句柄
        return SqlQueryUtil.selectOneColumn(conn, "SELECT MON_GET_APPLICATION_HANDLE() FROM SYSIBM.SYSDUMMY1").get(0);
    }

    /**
     * The -1 argument asks MON_GET_UNIT_OF_WORK for the current member only, and the handle
     * restricts it to this connection.
     */
    @Override
    public Boolean hasCommit() throws SQLException {
        // True while this connection's unit of work has written log records, i.e. it has changed
        // data and not yet committed or rolled back. A plain read writes none.
        int count = SqlQueryUtil.getCountSql(conn, "SELECT * FROM TABLE(MON_GET_UNIT_OF_WORK(MON_GET_APPLICATION_HANDLE(), -1)) AS T"
                + " WHERE T.UOW_LOG_SPACE_USED > 0");
        return count > 0;
    }
}
