/*
 * Reads table metadata from the sys_ catalog tables and views of an Oscar database, using the
 * connection, schema and table name held by the AbsTab base. isTableNormal classifies the named
 * table. The other methods take a table oid and return partition keys, partition and subpartition
 * rows, the subpartition template or the type name. Each method builds its SQL, runs it through
 * SqlQueryUtil and returns the result without keeping state between calls.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class AbsOscarTable extends AbsTab {

    public AbsOscarTable(Connection conn, String schema, String tabName) {
        super(conn,schema,tabName);
    }

    /**
     * Returns a code from the first row whose relkind is 'r' or 'f'. An 'r' row with a reltype
     * equal to Integer 0 gives 0, an 'r' row with any other reltype gives 2, and an 'f' row gives
     * 1. Rows with relkind 's' are passed over, and when no row qualifies the result is also 0.
     * Quotes in the schema and table name are doubled before they go into the literals.
     */
    public int isTableNormal() throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT c.oid,c.relname,c.relkind,c.reltype ");
        sql.append(" FROM sys_namespace nsp LEFT JOIN sys_class c ON c.relnamespace = nsp.oid AND nsp.nspname = '"+schema.replace("'", "''")+"'");
        sql.append(" WHERE c.relkind IN ('r' ,'s', 'f') AND c.relname = '" + tabName.replace("'", "''") + "'; ");
        List<Map<String, Object>> list = SqlQueryUtil.select(conn, sql.toString());
        for (Map<String, Object> map : list) {
            if (map.get("relkind").equals("r")) {
                if (map.get("reltype").equals(0)) {
                    return 0;
                } else {
                    return 2;
                }
            }else if (map.get("relkind").equals("f")) {
                return 1;
            }
        }
        return 0;
    }


    public List<String> getPartkeydef(String oid) throws SQLException {
        String sql = " select exprcol from sys_parcol where relid = %s order by pos";
        return SqlQueryUtil.selectOneColumn(conn, String.format(sql, oid));
    }

    public List<Map<String, String>> getPartitionsInfo(String oid) throws SQLException {
        // The doubled %% comes out of String.format as a single %, so partitions whose names start
        // with SYS_ are left out; the subpartition query below does the same.
        String sql = "select * from v_sys_tab_partitions where BO = %s and partname not like 'SYS_%%'";
        return  SqlQueryUtil.selectStrMapList(conn, String.format(sql, oid));
    }

    public List<Map<String, String>> getSubPartitionsInfo(String oid) throws SQLException {
        String sql = "select * from v_sys_tab_subpartitions where BO = %s and subpartname not like 'SYS_%%'";
        return  SqlQueryUtil.selectStrMapList(conn, String.format(sql, oid));
    }



    public List<String> getSubPartkeydef(String oid) throws SQLException {
        String sql = " select exprcol from sys_subparcol where relid = %s order by pos";
        return  SqlQueryUtil.selectOneColumn(conn, String.format(sql, oid));
    }

    public Map<String, Object> getPartTableInfo(String oid)throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from sys_partobj where oid = %s");
        return SqlQueryUtil.selectOne(conn, String.format(sql.toString(), oid));
    }

    public List<String> getSubPartTemplate(String oid)throws SQLException {
        String sql = " select spart_name from sys_defsubpart  where oid = %s order by spart_position";
        return  SqlQueryUtil.selectOneColumn(conn, String.format(sql, oid));
    }


    public String getTableType(String oid)throws SQLException{
        String sql = "select t.typname from sys_class c,sys_type t where c.reltype = t.oid and c.oid = %s";
        List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql, oid));
        // An oid that matches no class gives an empty string rather than null.
        if( list.size() > 0 ){
            return list.get(0);
        }else{
            return "";
        }
    }


}
