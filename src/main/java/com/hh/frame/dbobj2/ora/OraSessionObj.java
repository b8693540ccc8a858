/*
 * Reads the Oracle data dictionary to tell whether a named schema object exists, to rebuild its
 * create statement as text, and to fetch one row of its properties. exist and getCreateSql branch
 * on the object type held by the base class: tables go to OraTable, and every other type goes to a
 * private builder that queries one ALL_ or DBA_ view and assembles DDL from the row it gets back.
 * The isDbaQuery flag picks the view family for most of these queries. getProp looks up a query
 * template in SQL_MAP and can rewrite schema and objName, which affects every later call on the
 * same instance.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 每个链接下的对象集合
 * </p>
 *
 */
public class OraSessionObj extends AbsSessionObj {
    /**
     * False makes the builders query the ALL_ views, true makes them query the DBA_ views. The
     * column, key and shared-column lookups in getCreateViewSql, getTabKeyNames and
     * getTabSameConNames always use ALL_ views whatever this is set to.
     */
    private boolean isDbaQuery = false;

    public OraSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
    }
    /**
     * Only switches the flag on; nothing turns it back off, so call it before exist or
     * getCreateSql if those calls should read DBA_ views.
     */
    public void setDbaQuery() {
        this.isDbaQuery = true;
    }

    /**
     * The result is a nullable Boolean. tab_space gives null rather than true or false, so callers
     * must handle null. Job and materialized-view-log names need their own lookups, and every
     * remaining type falls through to the generic object query in existsSubObj.
     */
    @Override
    public Boolean exist() throws SQLException {
        if (objType == OraSessionEnum.table) {
            return (new OraTable(this.conn, this.schema, this.objName)).exist();
        }
        if (objType == OraSessionEnum.job) {
            return existsJobSubObj(schema);
        }
        if (objType == OraSessionEnum.mviewlog) {
            return existsMViewLog(schema);
        }
        if (objType == OraSessionEnum.tab_space) {
            return null;
        }
        return existsSubObj(schema);
    }

    @Override
    public String getCreateSql() throws SQLException {
        // The cast throws ClassCastException if objType is not an OraSessionEnum, so this method
        // only works for Oracle session types.
        OraSessionEnum type = (OraSessionEnum) objType;
        switch (type) {
            case table:
                return (new OraTable(this.conn, this.schema, this.objName)).getCreateSql();
            case job:
                // A job name made only of digits with no leading zero, such as "42", is taken as a
                // DBMS_JOB job number. Names such as "NIGHTLY_LOAD" or "007" go to the
                // scheduler-job builder.
                if (objName.matches("^[1-9]\\d*$")) {
                    return getDBMSJobCreateSql(schema);
                }
                return getScheduleJobCreateSql(schema);
            case tab_space:
                // Tablespaces produce no DDL here, just as exist gives no answer for them.
                return null;
            case dblink:
                return getDbLinkCreateSql(schema);
            case sequence:
                return getCreateSequenceSql(schema);
            case mview:
                return getMViewCreateSql(schema);
            case view:
                return getCreateViewSql(schema);
            case synonym:
                return getSynCreateSql(schema);
            case trigger:
                return getTriggerCreateSql(schema);
            case mviewlog:
                return getMViewLogCreateSql(schema);
            case function:
            case procedure:
                return getFuncAndProCreateSql(schema);
            default:
                // Any type without its own case is read as stored source, filtered by the type's
                // getDbType value.
                return getCommonObjCreateSql(schema);
        }
    }

    /**
     * Joins the stored source lines of a function or procedure in line order. Unlike most builders
     * here, it returns an empty string rather than null when no source rows are found.
     */
    private String getFuncAndProCreateSql(String schema) throws SQLException {
        StringBuilder result = new StringBuilder();
        String sql = "SELECT  A.TEXT FROM "
                + (isDbaQuery ? "DBA" : "ALL") + "_SOURCE  A"
                + " WHERE  A.TYPE IN ( 'PROCEDURE', 'FUNCTION' ) AND A.name='" + toWhere(objName) + "' and A.owner ='" + toWhere(schema) + "'" + " ORDER BY A.NAME, A.LINE";
        List<Map<String, Object>> mapList = SqlQueryUtil.select(true, conn, sql);
        if (mapList != null && mapList.size() > 0) {
            // Stored source text begins with the object keyword, for example "FUNCTION F ...".
            // Putting "CREATE OR REPLACE " in front turns the joined lines into a runnable
            // statement.
            result = new StringBuilder("CREATE OR REPLACE ");
            for (Map<String, Object> map : mapList) {
                result.append(map.get("TEXT").toString());
            }
        }
        return result.toString();
    }

    /**
     * Builds "create or replace force view" with an explicit quoted column list. For a view V with
     * columns A and B, the result is create or replace force view "V"  ("A","B")  as followed by
     * the stored query text. It returns null when the view row is not found.
     */
    private String getCreateViewSql(String schema) throws SQLException {
        StringBuilder sql = new StringBuilder("select text from ");
        sql.append(String.format((isDbaQuery ? "dba" : "all") + "_views" + " where   owner='%s' ", toWhere(schema)));
        sql.append(String.format(" and view_name = '%s'", qCondObjName));
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        // An empty map is treated as "view not found". The code calls size() directly, so it
        // relies on selectOneStrMap returning a map rather than null.
        if (map.size() > 0) {
            StringBuffer sb = new StringBuffer();
            // create view语句
            sb.append("create or replace force view \"" + objName + "\" ");
            // 查询列名
            sql.setLength(0);
            sql.append("select column_name from ");
            sql.append(String.format("  all_tab_columns where   owner='%s' ", toWhere(schema)));
            sql.append(String.format(" and table_name='%s'", qCondObjName));
            sql.append(" order by column_id");
            List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, sql.toString());
            String delimiter = "";
            // If no columns come back, the column list is left out entirely, so no empty "()" is
            // written.
            if (columnNames.size() != 0) {
                sb.append(" (");
                for (String name : columnNames) {
                    sb.append(delimiter).append("\"" + name + "\"");
                    delimiter = ",";
                }
                sb.append(") ");
            }
            // select语句
            sb.append(" as ");
            sb.append(map.get("text"));
            return sb.toString();
        }
        return null;
    }

    /**
     * Rebuilds a create sequence statement from the sequence dictionary row. objName is quoted as
     * given, while the lookup uses qCondObjName.
     */
    private String getCreateSequenceSql(String schema) throws SQLException {
        String sql = "select * from " +
                String.format((isDbaQuery ? "dba" : "all") + "_sequences where   sequence_owner='%s' ", toWhere(schema)) +
                " and sequence_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            String minvalue = map.get("min_value");
            String maxvalue = map.get("max_value");
            String increment = map.get("increment_by");
            String cycle = map.get("cycle_flag");
            String order = map.get("order_flag");
            String cache = map.get("cache_size");
            // last_number小于最小值时,将其值等于最小值
            String start = map.get("last_number");
            // Keeps the start value at or above the minimum. For example, last_number 0 with
            // min_value 1 gives start with 1. A value that does not parse as a long, such as one
            // longer than 19 digits, throws NumberFormatException, which is swallowed, so start
            // stays at last_number.
            try {
                if (Long.parseLong(start) < Long.parseLong(minvalue)) {
                    start = minvalue;
                }
            } catch (Exception e) {
            }
            StringBuilder sb = new StringBuilder();
            sb.append("create sequence \"");
            sb.append(objName);
            sb.append("\" minvalue ");
            sb.append(minvalue);
            sb.append(" maxvalue ");
            sb.append(maxvalue);
            sb.append(" start with ");
            sb.append(start);
            sb.append(" increment by ");
            sb.append(increment);
            // A cache size of "0" becomes nocache. Any other value, including null, is written
            // after "cache".
            if ("0".equals(cache)) {
                sb.append(" nocache ");
            } else {
                sb.append(" cache ");
                sb.append(cache);
            }
            // Only "Y" and "N" add a clause. Any other flag value leaves out both the cycle and
            // the order clause.
            if ("N".equals(cycle)) {
                sb.append(" nocycle ");
            } else if ("Y".equals(cycle)) {
                sb.append(" cycle");
            }
            if ("N".equals(order)) {
                sb.append(" noorder ");
            } else if ("Y".equals(order)) {
                sb.append(" order");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Joins the materialized-view and snapshot views on owner and name. This yields the refresh
     * settings, the build mode and the snapshot's refresh method, which the code reads as
     * refresh_value.
     */
    private String getMViewCreateSql(String schema) throws SQLException {
        String sql = "select t1.mview_name,t1.query,t1.REFRESH_MODE,t1.REFRESH_METHOD,t1.BUILD_MODE,t2.refresh_method as refresh_value from "
                + String.format((isDbaQuery ? "dba" : "all") + "_mviews t1," + (isDbaQuery ? "dba" : "all") + "_snapshots t2 " +
                " where t1.owner=t2.owner and t1.mview_name=t2.name and t1.owner='%s' ", toWhere(schema)) +
                " and t1.mview_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("create  MATERIALIZED VIEW \"").append(objName).append("\"\n");
            //在源数据库中通过prebuilt_table创建的类型
            String buildMode = map.get("build_mode");
            // A materialized view built on an existing table must say ON PREBUILT TABLE, or
            // replaying the statement would try to create a new container table.
            if (buildMode != null && buildMode.equalsIgnoreCase("PREBUILT")) {
                sb.append("ON PREBUILT TABLE  \n");
            }
            sb.append("refresh ").append(map.get("refresh_method")).append(" on ").append(map.get("refresh_mode")).append("\n");
            String refreshValue = map.get("refresh_value");
            // The snapshot's refresh method decides the "with rowid" clause. The mview's own
            // refresh_method, for example FAST, goes in the refresh line as "refresh FAST on
            // DEMAND".
            if ("ROWID".equalsIgnoreCase(refreshValue)) {
                sb.append("with rowid \n");
            }
            sb.append("as \n");
            sb.append(map.get("query"));
            return sb.toString();
        }
        return null;
    }

    private String getSynCreateSql(String schema) throws SQLException {
        String sql = "select * from " +
                String.format((isDbaQuery ? "dba" : "all") + "_synonyms where   owner='%s' ", toWhere(schema)) +
                " and synonym_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            String tabOwner = map.get("table_owner");
            String tabName = map.get("table_name");
            String dbLink = map.get("db_link");
            StringBuilder sb = new StringBuilder();
            sb.append("create or replace synonym \"");
            sb.append(objName);
            sb.append("\" for \"");
            sb.append(tabOwner);
            sb.append("\".\"");
            sb.append(tabName);
            sb.append("\"");
            if (StringUtils.isNotBlank(dbLink)) {
                sb.append("@");
                sb.append(dbLink);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Builds a create database link statement from the username and host columns. The username is
     * written without quotes, and the host is written as a quoted connect string.
     */
    private String getDbLinkCreateSql(String schema) throws SQLException {
        String sql = "select * from  " +
                String.format((isDbaQuery ? "dba" : "all") + "_db_links where   owner='%s' ", toWhere(schema))
                + " and db_link='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            String userName = map.get("username");
            String host = map.get("host");
            return "create database link \"" + objName + "\" connect to " + userName + " identified by abc using '" + host + "'";
        }
        return null;
    }

    /**
     * Turns a scheduler job row into a dbms_scheduler.create_job block. Each non-null column
     * becomes a named argument ending in a comma. Single quotes in free text are doubled so the
     * literal stays valid.
     */
    private String getScheduleJobCreateSql(String schema) throws SQLException {
        String sql = "select *  from " +
                String.format((isDbaQuery ? "dba" : "all") + "_scheduler_jobs where   owner='%s' ", toWhere(schema)) +
                " and job_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, qCondObjName));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN\n");
            sb.append("\tdbms_scheduler.create_job(job_name => '" + qCondObjName + "',\n");
            if (map.get("JOB_TYPE") != null) {
                sb.append(String.format("job_type => '%s',\n", map.get("JOB_TYPE")));
            }
            if (map.get("JOB_ACTION") != null) {
                sb.append(String.format("job_action => '%s',\n", map.get("JOB_ACTION").replaceAll("'", "''")));
            }
            if (map.get("START_DATE") != null) {
                // START_DATE is cut to its first 19 characters to fit the 'yyyy-mm-dd hh24:mi:ss'
                // mask. A value shorter than 19 characters throws StringIndexOutOfBoundsException.
                sb.append(String.format("start_date => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),\n", map.get("START_DATE").substring(0, 19)));
            }
            if (map.get("REPEAT_INTERVAL") != null) {
                sb.append(String.format("repeat_interval => '%s',\n", map.get("REPEAT_INTERVAL").toString().replaceAll("'", "''")));
            }
            if (map.get("AUTO_DROP") != null) {
                sb.append(String.format("auto_drop => %s,\n", map.get("AUTO_DROP")));
            }
            // enabled is always written, even when the column is null, in which case the text
            // "null" appears.
            sb.append(String.format("enabled => %s,\n", map.get("ENABLED")));
            if (map.get("COMMENTS") != null) {
                sb.append(String.format("comments => '%s',\n", map.get("COMMENTS").replaceAll("'", "''")));
            }
            // Because the enabled line is always added, the text ends in ",\n" at this point.
            // Trimming and then cutting one more character removes both the newline and the comma
            // before ");".
            if (sb.toString().trim().endsWith(",")) {
                sb.setLength(sb.toString().trim().length() - 1);
            }
            sb.append(");\n");
            sb.append("\tCOMMIT;\n");
            sb.append("END;");
            return sb.toString();
        }
        return null;
    }

    /**
     * Rebuilds a DBMS_JOB.SUBMIT block. next_date is formatted in the query itself, so the to_date
     * mask below matches exactly. A null WHAT or INTERVAL throws NullPointerException at
     * replaceAll.
     */
    private String getDBMSJobCreateSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer("select aj.*,to_char(next_date,'yyyy-mm-dd hh24:mi:ss') as next_date_value from ");
        sql.append(String.format((isDbaQuery ? "dba" : "all") + "_jobs aj where   schema_user='%s' ", toWhere(schema)));
        sql.append(" and job='%s'");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql.toString(), qCondObjName));
        if (map.size() > 0) {
            return "DECLARE\n" +
                    "\tjob number;\n" +
                    "BEGIN\n" +
                    "\tDBMS_JOB.SUBMIT(JOB => job,\n" +
                    String.format("\t\tWHAT => '%s',\n", map.get("WHAT").replaceAll("'", "''")) +
                    String.format("\t\tNEXT_DATE => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),\n", map.get("NEXT_DATE_VALUE")) +
                    String.format("\t\tINTERVAL => '%s');\n", map.get("INTERVAL").replaceAll("'", "''")) +
                    "\tCOMMIT;\n" +
                    "END;";
        }
        return null;
    }

    /**
     * Rebuilds a trigger from its description header and body, first removing any owner prefix on
     * the trigger name so the statement can be replayed under another schema.
     */
    private String getTriggerCreateSql(String schema) throws SQLException {
        String sql = "select description,trigger_body from  " +
                String.format((isDbaQuery ? "dba" : "all") + "_triggers where   owner='%s' ", toWhere(schema)) +
                " and trigger_name='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, qCondObjName));
        if (map.size() == 0) {
            return null;
        }
        String description = map.get("description");
        String triggerBody = map.get("trigger_body");
        // 当用户为源数据库当前连接用户 或者源数据库当前连接用户可见系统表_triggers中的owner为*为系统trigger
        // ,description包含用户信息，需要将其去除
        Matcher matcher = Pattern.compile("^\"[^\"]*\"\\s*\\.").matcher(description);
        if (matcher.find()) {
            description = description.substring(matcher.group().length());
        }
        StringBuffer content = new StringBuffer();
        // The first dot may not belong to the trigger name. In "TRG1 before insert on HR.T", the
        // text before the dot is "TRG1 before insert on HR", which matches neither the schema nor
        // the user, so the description is kept as it is.
        int first = description.indexOf(".");
        if (first != -1) {
            String descUserInfo = description.substring(0, description.indexOf("."));
            if (StringUtils.isNotBlank(schema) && descUserInfo.equalsIgnoreCase(schema)) {
                description = description.substring(first + 1);
            } else {
                // The prefix is compared with the connected user only when it did not already
                // match the requested schema.
                String connUser = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.oracle);
                if (descUserInfo.equalsIgnoreCase(connUser)) {
                    description = description.substring(first + 1);
                }
            }
        }
        content.append("create or replace trigger ").append(description).append(triggerBody);
        return content.toString();
    }

    /**
     * Rebuilds a materialized view log. For objName "EMP,MLOG$_EMP", the master is "EMP" and the
     * log row is looked up by owner and master.
     */
    private String getMViewLogCreateSql(String schema) throws SQLException {
        // The listed name is master||','||log_table; the master is the part before the comma.
        String master = objName.split(",")[0];
        String sql = "select l.MASTER,l.LOG_TABLE,l.ROWIDS,l.PRIMARY_KEY,l.OBJECT_ID,l.FILTER_COLUMNS,l.SEQUENCE,l.INCLUDE_NEW_VALUES FROM "
                + String.format((isDbaQuery ? "dba" : "all") + "_mview_logs l  where l.log_owner='%s' ", toWhere(schema)) +
                " and l.master='%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, toWhere(master)));
        if (map.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Each enabled option below is appended with a trailing comma, and the comma after the
            // last one is removed further down.
            sb.append("create MATERIALIZED VIEW LOG on ").append(master).append(" with");
            String logTable = map.get("log_table");
            String rowids = map.get("rowids");
            String primaryKey = map.get("primary_key");
            String objectId = map.get("object_id");
            String sequence = map.get("sequence");
            String filterColumns = map.get("filter_columns");
            String includeNewVal = map.get("include_new_values");
            if (rowids != null && rowids.equalsIgnoreCase("YES"))
                sb.append(" rowid,");
            if (objectId != null && objectId.equalsIgnoreCase("YES"))
                sb.append(" object id,");
            if (sequence != null && sequence.equalsIgnoreCase("YES")) {
                // filter_columns为YES时,指定主表与日志表共有且不属于主键的列,即"with sequence(字段)"
                if (filterColumns != null && filterColumns.equalsIgnoreCase("YES")) {
                    // With filter columns, the sequence clause lists the columns that the master
                    // and log table share, minus the primary-key columns. For a master with ID
                    // (key), NAME and SAL, and a log holding ID and NAME, the clause is "sequence
                    // (NAME)".
                    List<String> keyList = getTabKeyNames(conn, master);
                    List<String> sameConList = getTabSameConNames(conn, master, logTable);
                    sameConList.removeAll(keyList);
                    if (!sameConList.isEmpty()) {
                        sb.append(" sequence (");
                        for (String column : sameConList) {
                            sb.append(column).append(",");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("),");
                    } else {
                        sb.append(" sequence,");
                    }
                } else {
                    sb.append(" sequence,");
                }
            }
            if (primaryKey != null && primaryKey.equalsIgnoreCase("YES"))
                sb.append(" primary key,");

            // Removes the final character, which is the comma after the last option.
            sb.deleteCharAt(sb.length() - 1);

            if (includeNewVal != null && includeNewVal.equalsIgnoreCase("YES")) {
                sb.append(" including new values ");
            }

            return sb.toString();
        }
        return null;
    }

    /**
     * Reads the stored source of the object's type in line order. When no rows match, it returns
     * just "create or replace " rather than null. The try-with-resources block closes both the
     * statement and the result set.
     */
    private String getCommonObjCreateSql(String schema) throws SQLException {
        StringBuilder content = new StringBuilder("create or replace ");
        String sql = "select text " +
                String.format(" from " + (isDbaQuery ? "dba" : "all") + "_source where  owner='%s' ", toWhere(schema)) +
                String.format(" and type = '%s'", ((OraSessionEnum) objType).getDbType()) +
                String.format(" and name='%s'", qCondObjName) +
                " order by NAME, LINE";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                content.append(rs.getString(1));
            }
        }
        return content.toString();
    }

    /**
     * Wraps the job-name query built by OraObjSqlUtil for this database version as a subquery,
     * then filters it by the exact job name.
     */
    private boolean existsJobSubObj(String schema) throws SQLException {
        String sql = "select * from ("
                + OraObjSqlUtil.getQueryJobSubObjNamesSQL(this.versionBean, schema, isDbaQuery) + ") " +
                String.format(" where job_name='%s' ", qCondObjName);
        List<String> jobList = SqlQueryUtil.selectOneColumn(conn, sql);
        return jobList.size() > 0;
    }

    /**
     * Uses bind parameters, so schema and master are passed as they are, without toWhere. At least
     * one row means the log exists.
     */
    private boolean existsMViewLog(String schema) throws SQLException {
        // objName is listed as master||','||log_table; a master has at most one log.
        String sql = "select log_table from " + (isDbaQuery ? "dba" : "all") + "_mview_logs where log_owner = ? and master = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, objName.split(",")[0]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Appends an object_name filter to the generic per-type query and reports true when any row
     * comes back.
     */
    private Boolean existsSubObj(String schema) throws SQLException {
        String sql = OraObjSqlUtil.getQueryObjectSubObjNameSQL(schema, objType, isDbaQuery) +
                String.format(" and object_name='%s'", qCondObjName);
        List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql);
        return objNameList.size() > 0;
    }

    /**
     * Returns the primary-key ('P') column names of the table. The owner comes from the instance's
     * schema field; the parameter objName hides the field of the same name.
     */
    private List<String> getTabKeyNames(Connection conn, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select distinct a.column_name from ");
        sql.append(String.format(" all_cons_columns a, all_constraints b where a.owner='%s' ", toWhere(this.schema)));
        sql.append(String.format(" and a.constraint_name = b.constraint_name and b.constraint_type = 'P' and a.table_name = '%s' ", toWhere(objName)));

        return SqlQueryUtil.selectOneColumn(conn, sql.toString());
    }

    /**
     * A column name counted more than once across the two tables appears in both. For example, a
     * master with ID and NAME and a log with NAME and SNAPTIME give just NAME.
     */
    private List<String> getTabSameConNames(Connection conn, String objName, String logTable) throws SQLException {
        String sql = "select b.column_name from " +
                String.format(" all_tables a,all_tab_columns b where a.table_name = b.table_name and a.owner=b.owner and a.owner='%s' ", toWhere(this.schema)) +
                String.format(" and a.table_name in ('%s','%s') group by b.column_name having count(b.column_name)>1 ", toWhere(objName), toWhere(logTable));
        return SqlQueryUtil.selectOneColumn(conn, sql);
    }

    /**
     * Prepares a value for use inside a quoted Oracle literal in the inlined query text.
     */
    private static String toWhere(String value) {
        return SqlStrUtil.toWhereStr(DBTypeEnum.oracle, value);
    }

    /**
     * Maps each object type to its property query. Every template takes the name first and the
     * owner second, which is the order getProp passes them in. Function and procedure share one
     * template. The GET_ constants are compile-time constant strings, so they already hold their
     * values when this initializer runs, even though they are declared below it.
     */
    private static final Map<Enum<?>, String> SQL_MAP = new HashMap<Enum<?>, String>() {
        private static final long serialVersionUID = 6369933016511817406L;

        {
            put(OraSessionEnum.table, GET_TABLE_PROP);
            put(OraSessionEnum.sequence, GET_SEQUENCE_PROP);
            put(OraSessionEnum.view, GET_VIEW_PROP);
            put(OraSessionEnum.mview, GET_M_VIEW_PROP);
            put(OraSessionEnum.trigger, GET_TRIGGER_PROP);
            put(OraSessionEnum.function, GET_FUNCTION_PROP);
            put(OraSessionEnum.procedure, GET_FUNCTION_PROP);
            put(OraSessionEnum.type, GET_TYPE_PROP);
            put(OraSessionEnum.pack, GET_PACKAGE_PROP);
        }
    };

    private static final String GET_SEQUENCE_PROP = "SELECT SEQUENCE_NAME \"sequence_name\"," +
            "       MIN_VALUE     \"min_value\"," +
            "       MAX_VALUE     \"max_value\"," +
            "       INCREMENT_BY  \"increase\"," +
            "       CYCLE_FLAG    \"is_cycle\"," +
            "       ORDER_FLAG    \"is_order\"," +
            "       CACHE_SIZE    \"cache\"," +
            "       LAST_NUMBER   \"last_number\"" +
            "FROM SYS.ALL_SEQUENCES\n" +
            "WHERE SEQUENCE_NAME = '%s'\n" +
            "  AND SEQUENCE_OWNER = '%s'";
    private static final String GET_VIEW_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   \"id\"," +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    private static final String GET_M_VIEW_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\",\n" +
            "       OBJECT_ID   \"id\",\n" +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'MATERIALIZED VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    private static final String GET_TRIGGER_PROP = "SELECT a.OBJECT_ID AS     \"id\"," +
            "       a.OWNER            \"owner\"," +
            "       a.OBJECT_NAME      \"name\"," +
            "       a.STATUS  \"status\"," +
            "       b.TABLE_NAME       \"table_name\"," +
            "       b.BASE_OBJECT_TYPE \"type\"\n" +
            "FROM ALL_OBJECTS a,\n" +
            "     ALL_TRIGGERS b\n" +
            "WHERE a.OBJECT_TYPE = 'TRIGGER'\n" +
            "  AND a.OBJECT_NAME = b.trigger_name AND a.OWNER = b.OWNER\n" +
            "  AND a.OBJECT_NAME = '%s'\n" +
            "  AND a.owner = '%s'";
    private static final String GET_FUNCTION_PROP = "SELECT OWNER \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   \"id\"," +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    private static final String GET_TYPE_PROP = "SELECT OWNER        \"owner\"," +
            "       OBJECT_NAME  \"name\"," +
            "       OBJECT_ID AS \"id\"," +
            "       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TYPE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    public final static String GET_TABLE_PROP = "SELECT OWNER       \"owner\"," +
            "       OBJECT_NAME \"name\"," +
            "       OBJECT_ID   as \"id\"," +
            "       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TABLE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    /**
     * Unlike the templates above, this one uses unquoted aliases, so the column names Oracle
     * returns are upper case.
     */
    public static final String GET_PACKAGE_PROP = "SELECT\n" +
            "            OBJECT_ID id,\n" +
            "            OBJECT_NAME package_name,\n" +
            "            OWNER,\n" +
            "            CREATED create_time,\n" +
            "            last_ddl_time last_ddl_time\n" +
            "    FROM ALL_OBJECTS\n" +
            "    WHERE OBJECT_TYPE = 'PACKAGE'\n" +
            "    AND OBJECT_NAME = '%s'" +
            "    AND OWNER = '%s'";

    /**
     * A dotted name such as "HR.EMP" permanently changes this instance to schema "HR" and name
     * "EMP". Only the first two parts are used, so "A.B.C" gives schema A and name B. A type with
     * no entry in SQL_MAP passes a null template to String.format, which throws
     * NullPointerException.
     */
    public Map<String, String> getProp() throws SQLException {
        if (this.objName.contains(".")) {
            this.schema = this.objName.split("\\.")[0];
            this.objName = this.objName.split("\\.")[1];
        }
        return SqlQueryUtil.selectOneStrMap(conn, String.format(SQL_MAP.get(objType), SqlStrUtil.toWhereStr(DBTypeEnum.oracle, this.objName), SqlStrUtil.toWhereStr(DBTypeEnum.oracle, this.schema)));
    }
}
