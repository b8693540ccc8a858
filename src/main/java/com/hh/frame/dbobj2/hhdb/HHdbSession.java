/*
 * Reports on the current database session. It gives per-kind counts of objects in its schema, the
 * database size, the backend process id, and whether the session holds locks beyond plain reads.
 * getStat calls getSubObjNames once per kind, and each call runs its own catalog query, then adds
 * getBytes. hasCommit runs a query through getSessionId first. Names are gathered into a
 * LinkedHashSet, so repeated names such as function overloads count once.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class HHdbSession extends AbsSession {

    /**
     * This prefix names every catalog view and function the queries below use.
     */
    public HHdbPgsqlPrefixEnum prefix;

    public HHdbSession(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema);
        this.prefix = prefix;
    }

    /**
     * The schema is null here. Most getSubObjNames branches call schema.replaceAll, so listing
     * objects needs the other constructor.
     */
    public HHdbSession(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        super(conn, null);
        this.prefix = prefix;
    }

    @Override
    public Map<String,String> getStat() throws SQLException{
        Map<String,String> map = new LinkedHashMap<>();
        map.put("表格",getSubObjNames(HHdbSessionEnum.table).size() +"");
        map.put("视图",getSubObjNames(HHdbSessionEnum.view).size() +"");
        map.put("物化视图",getSubObjNames(HHdbSessionEnum.mview).size() +"");
        map.put("函数",getSubObjNames(HHdbSessionEnum.function).size() +"");
        map.put("序列",getSubObjNames(HHdbSessionEnum.sequence).size() +"");
        map.put("类型",getSubObjNames(HHdbSessionEnum.type).size() +"");
        map.put("触发器",getSubObjNames(HHdbSessionEnum.trigger).size()+"");
        map.put("存储过程",getSubObjNames(HHdbSessionEnum.procedure).size()+"");
        map.put("数据库占用空间",getBytes());
        return  map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        List<String> list =new ArrayList<>();
        if (subObjType == HHdbSessionEnum.table){
            String sql = "select tablename from "+prefix+"_tables where schemaname='%s' order by tablename";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }else if(subObjType == HHdbSessionEnum.view) {
            String sql = "select viewname from "+prefix+"_views where schemaname='%s'";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }else if(subObjType == HHdbSessionEnum.mview) {
            String sql = "select matviewname from "+prefix+"_matviews where schemaname='%s'";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }else if(subObjType == HHdbSessionEnum.sequence) {
            String sql = "select c.relname as name from "+prefix+"_class c, "+prefix+"_namespace nsp where nsp.nspname='%s' AND c.relnamespace = nsp.oid AND c.relkind = 'S' ";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }else if(subObjType == HHdbSessionEnum.type) {
            String schemaOid = HHdbObjSqlUtil.getSchemaId(conn,schema,prefix);
            String sql = "SELECT t.typname as name FROM "+prefix+"_type t, "+prefix+"_class c WHERE t.typnamespace = '%s'" +
                    " AND t.typrelid = c.oid AND t.typtype = 'c' AND c.relkind = 'c' UNION SELECT d.typname as name FROM "+prefix+"_type d  WHERE d.typnamespace = '%s' AND d.typtype IN ('d', 'e','r') ORDER BY name";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schemaOid,schemaOid));
        }else if(subObjType == HHdbSessionEnum.procedure || subObjType == HHdbSessionEnum.function) {
            String versionText = (String) SqlQueryUtil.select(conn , "select version();").get(0).get("version");
            // The major version is the text between the first space and the first dot, so "X 12.3
            // on ..." gives "12". Text of another shape makes substring or parseInt throw.
            String majorVersion = versionText.substring(versionText.indexOf(" ")+1,versionText.indexOf("."));
            String sql = "select p.proname as name from "+prefix+"_proc p where p.pronamespace IN (select oid from "+prefix+"_namespace where nspname='%s')";
            if(subObjType == HHdbSessionEnum.procedure){
                // Older versions without prokind report no procedures.
                if (Integer.parseInt(majorVersion) < 11 && !versionText.contains("9.4.5")){
                    // The list is still empty at this point, so an empty set is returned.
                    return new LinkedHashSet<>(list);
                }
                sql+= " and p.prokind = 'p'";
            }else if (Integer.parseInt(majorVersion) >= 11 || versionText.contains("9.4.5")){
                // Where prokind exists, procedures are listed under procedure only.
                sql+= " and p.prokind <> 'p'";
            }
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }else if (subObjType == HHdbSessionEnum.trigger){
            // Internal triggers are excluded. A trigger name used on two tables of the schema
            // counts once.
            String sql = "SELECT t.tgname AS trigger_name FROM "+prefix+"_namespace n LEFT JOIN  "+prefix+"_class c ON (n.oid = c.relnamespace) INNER JOIN "+prefix+"_trigger t ON (c.oid = t.tgrelid)\n" +
                    "where  t.tgisinternal = 'f' and  nspname='%s'";
            list = SqlQueryUtil.selectOneColumn(conn,String.format(sql,schema.replaceAll("'","''")));
        }

        return new LinkedHashSet<>(list);
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        List<HHdbSessionEnum> sessionEnums = EnumUtils.getEnumList(HHdbSessionEnum.class);
        return new LinkedHashSet<>(sessionEnums);
    }

    @Override
    public String getSessionId() throws SQLException {
        // Returns the pid as text, or an empty string when the query yields no row.
        String sql = "select "+prefix+"_backend_pid() as pid";
        Map<String,String>  pidMap = SqlQueryUtil.selectOneStrMap(conn,sql);
        if (pidMap.size() > 0){
            return pidMap.get("pid");
        }
        return "";
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        // Locks of this pid are counted except AccessShareLock on relations and ExclusiveLock on
        // virtualxid or transactionid. A session that only ran SELECT holds just those, so the
        // count is 0 and the result is false. After an UPDATE, RowExclusiveLock counts, so the
        // result is true.
        int count = SqlQueryUtil.getCountSql(conn, String.format("select * from "+prefix+"_locks where pid='%s' and  (mode != 'ExclusiveLock' and mode!='AccessShareLock' or (mode='AccessShareLock' and locktype!='relation') or (mode='ExclusiveLock' and locktype!='virtualxid' and locktype!='transactionid'))",getSessionId()));
        return count > 0;
    }

    private String getBytes() throws SQLException{
        // The database name comes from this backend's own stat_activity row, and its size is
        // formatted as readable text.
        String sql = "select "+prefix+"_size_pretty("+prefix+"_database_size(datname)) AS size from "+prefix+"_stat_activity where pid in (select "+prefix+"_backend_pid() as pid)";
        Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql);
        return map.get("size").toString();
    }

}
