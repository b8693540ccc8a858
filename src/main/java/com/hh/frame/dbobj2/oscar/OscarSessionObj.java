/*
 * Rebuilds the CREATE statement of one database object and checks whether that object exists,
 * using the connection, schema, name and kind kept by the base class and reading the database's
 * system catalogs. A catalog id is either passed in or looked up when the object is built, and
 * most of the catalog queries are keyed on it. exist() and getCreateSql() each branch on the
 * object kind: tables are handed to OscarTable, views, materialized views and sequences are found
 * by schema and name, and the other kinds are found by id. Each private builder runs one or more
 * queries and joins the returned columns into DDL text.
 */
package com.hh.frame.dbobj2.oscar;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class OscarSessionObj extends AbsSessionObj {

    /**
     * Catalog id of the object as a string, pasted into the id-keyed queries; it stays null when
     * the lookup in the second constructor throws.
     */
    protected String funId;

    /**
     * Takes the caller's id as is and runs no catalog lookup, so the id must match objType.
     */
    public OscarSessionObj(Connection conn, String schema, String objName, String funId, Enum<?> objType) {
        super(conn, schema, objType, objName) ;
        this.funId = funId;
    }

    public OscarSessionObj(Connection conn, String schema, String objName,  Enum<?> objType) {
        super(conn, schema, objType, objName);
        try {
            // If the lookup throws, the stack trace is printed and funId stays null, so exist()
            // later returns false for function, procedure, trigger, type and sequence.
            this.funId = OscarObjSqlUtil.getObjId(conn, schema, objName, objType);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public Boolean exist() throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Tables are checked entirely by OscarTable; the StringBuffer is left unused on this path.
        if (objType == OscarSessionEnum.table) {
            return new OscarTable(conn,schema,objName).exist();
        } else if(objType == OscarSessionEnum.view){
            // Single quotes are doubled so that a name such as it's stays inside the SQL literal.
            sql.append("select viewname from v_sys_views where schemaname='" + schema.replaceAll("'", "''") + "' and viewname='" + objName.replaceAll("'", "''") + "'");
        } else if(objType == OscarSessionEnum.mview){
            sql.append("select mviewname from sys_mviews where schemaname='" + schema.replaceAll("'", "''") + "' and mviewname='" + objName.replaceAll("'", "''") + "'");
        } else if (funId == null && (objType == OscarSessionEnum.function || objType == OscarSessionEnum.procedure
                || objType == OscarSessionEnum.trigger || objType == OscarSessionEnum.type || objType == OscarSessionEnum.sequence)) {
            // The id lookup found no such object.
            return false;
        } else if(objType == OscarSessionEnum.function || objType == OscarSessionEnum.procedure){
            // From here on, each kind's query is keyed on funId, which the branch above has
            // already checked for null.
            sql.append("select p.proname from sys_proc p where p.oid='" + funId + "'");
        } else if(objType == OscarSessionEnum.trigger){
            sql.append("select tgname from sys_trigger where oid='" + funId + "'");
        } else if (objType == OscarSessionEnum.type) {
            sql.append("SELECT d.oid as oid FROM sys_type d  WHERE d.oid" + " ='" + funId + "'");
        } else if (objType == OscarSessionEnum.sequence) {
            sql.append("select relname from sys_class where oid" + " ='" + funId + "'");
        } else {
            // The other kinds by the names the Oscar session lists.
            return new OscarSession(conn, schema).getSubObjNames(objType).contains(objName);
        }

        // Only the first column of each row is read; any row at all counts as a match.
        List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql.toString());

        // An empty result means the object was not found, so false is returned rather than an
        // exception.
        if(objNameList.size() > 0){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Each kind goes to its own builder, and any kind without a branch falls through to the
        // stored source text in sys_source.
        if (objType == OscarSessionEnum.table){
            return new OscarTable(conn,schema,objName).getCreateSql();
        } else if(objType == OscarSessionEnum.view || objType == OscarSessionEnum.mview){
            return getCreateViewSql();
        } else if(objType == OscarSessionEnum.function || objType == OscarSessionEnum.procedure){
            return getCreateFunSql(objType);
        } else if(objType == OscarSessionEnum.trigger){
            return getCreateTriSql();
        } else if(objType == OscarSessionEnum.sequence){
            return getCreateSequenceSql();
        } else if(objType == OscarSessionEnum.synonym){
            return getSynCreateSql();
        } else if(objType == OscarSessionEnum.dblink){
            return getDblinkCreateSql();
        } else if(objType == OscarSessionEnum.mviewlog){
            return getMViewLogCreateSql();
        } else if(objType == OscarSessionEnum.job){
            return getDBMSJobCreateSql();
        } else if(objType == OscarSessionEnum.type){
            return getTypeCreateSql();
        } else {
            return getCommonObjCreateSql();
        }
    }

    private String getCreateViewSql() throws SQLException {
        StringBuffer sb = new StringBuffer();
        String sql = "";
        // Both templates take the schema first and then the name in their two %s slots, so one
        // format call serves both kinds.
        if (objType == OscarSessionEnum.view) {
            sql = "select definition from v_sys_views where schemaname='%s' and  viewname='%s'";
        } else if(objType == OscarSessionEnum.mview){
            sql = "select sys_get_viewdef(c.oid) as definition " +
                    " from sys_class c " +
                    "left join sys_namespace nsp on c.relnamespace = nsp.oid " +
                    "where nsp.nspname = '%s'" +
                    "and relname = '%s' AND c.relkind = 'm'";
        }
        sql = String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''"));
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql);
        // The materialized-view query aliases sys_get_viewdef to definition so that this single
        // key works for both kinds.
        String definition = map.get("definition");

        if(objType == OscarSessionEnum.view){
            // Double quotes inside the name are doubled to keep the quoted identifier valid.
            sb.append(String.format("CREATE OR REPLACE VIEW \"%s\" AS \n", objName.replaceAll("\"", "\"\"")));
        } else {
            sb.append(String.format("CREATE MATERIALIZED VIEW \"%s\" AS \n", objName.replaceAll("\"", "\"\"")));
        }

        // Strips schema qualifiers, quoted or not, from the body. For example, with schema app,
        // select * from "app".t1 becomes select * from t1.
        definition = definition.replaceAll("[\"]?" + schema + "[\"]?\\.", "");
        sb.append(definition);

        return sb.toString();
    }

    private String getCreateFunSql(Enum<?> type) throws SQLException {
        String sql = "select p.proname ,decompress(p.oid) as prosrc,lng.lanname " +
                "from sys_proc  p left join sys_language lng on lng.oid=p.prolang where p.oid='%s' ";
        // Reads the procedure name and its source body; decompress(p.oid) supplies the text that
        // is later placed after AS.
        Map<String, String> prop = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));

        StringBuffer sb = new StringBuffer();

        // A procedure gets the PROCEDURE keyword and anything else gets FUNCTION, with the name in
        // double quotes.
        sb.append(String.format("CREATE OR REPLACE %s %s",
                type == OscarSessionEnum.procedure ? "PROCEDURE":"FUNCTION", "\"" + prop.get("proname") + "\""));

        //参数
        List<Map<String, Object>> arguments = SqlQueryUtil.select(conn,String.format(
                "select spp.paramname,spp.paraminout,spp.nullable,spp.isnull,st.typname from sys_proc_params spp,sys_type st " +
                        "where st.oid = paramtyp and paraminout != 5 and procoid = %s order by position", funId));

        // With no parameters (return rows excluded by paraminout != 5), no parentheses are
        // written, giving text like CREATE OR REPLACE FUNCTION "f" RETURNS int4 AS ...
        if(!arguments.isEmpty()){
            sb.append("(");
            String separator = "";
            for (Map<String, Object> argument : arguments) {
                String paramname = argument.get("paramname").toString();
                Integer paraminout = (Integer) argument.get("paraminout");
                String typname = argument.get("typname").toString();
                Boolean nullable = (Boolean) argument.get("nullable");
                Boolean isnull = (Boolean) argument.get("isnull");
                sb.append(separator);
                sb.append(paramname);

                // Modes 1, 2 and 3 map to in, out and inout; any other code adds no mode word.
                if (paraminout == 1) {
                    sb.append(" in ");
                } else if(paraminout == 2) {
                    sb.append(" out ");
                } else if(paraminout == 3) {
                    sb.append(" inout ");
                }

                sb.append(typname);

                // A parameter that is not nullable gets not null, a nullable one with isnull set
                // gets null, and otherwise nothing is added. Example: a in int4, b out varchar not
                // null.
                if(!nullable) {
                    sb.append(" not null");
                } else {
                    if (isnull) {
                        sb.append(" null");
                    }
                }

                // The separator is empty for the first parameter and a comma afterwards, so the
                // list has no leading comma.
                separator = ",";
            }
            sb.append(")\n");
        }


        // Only functions get a RETURNS clause, taken from the first paraminout = 5 row; procedures
        // skip this query.
        if (type == OscarSessionEnum.function) {
            List<Map<String, Object>> results = SqlQueryUtil.select(conn,String.format(
                    "select st.typname from sys_proc_params spp,sys_type st " +
                            "where st.oid = paramtyp and paraminout = 5 and procoid = %s order by position", funId));
            if(!results.isEmpty()) {
                sb.append(" RETURNS " + results.get(0).get("typname"));
            }
        }
        // The body text is appended verbatim after AS.
        sb.append(" AS ");
        //执行体
        sb.append(prop.get("prosrc"));
        return sb.toString();
    }

    private String getCreateTriSql() throws SQLException {
        // Builds the trigger header from tgtype bits: bit 1 selects BEFORE over AFTER, bit 2 adds
        // INSERT, bit 3 adds DELETE (with OR if INSERT is set), bit 4 adds UPDATE (with OR if
        // either came before), and bit 0 selects ROW over STATEMENT. For example, tgtype 7 gives
        // trg BEFORE INSERT ON t FOR EACH ROW.
        String sql = "select ((((((((((ST.TGNAME || '  ') || CASE\n" +
                "                                           WHEN ((((ST.TGTYPE & (1 << 1)) <> 0) = TRUE) OR\n" +
                "                                                 ((((ST.TGTYPE & (1 << 1)) <> 0) IS NULL) AND\n" +
                "                                                  (TRUE IS NULL))) THEN ' BEFORE'\n" +
                "                                           ELSE ' AFTER' END) || CASE\n" +
                "                                                                     WHEN ((((ST.TGTYPE & (1 << 2)) <> 0) = TRUE) OR\n" +
                "                                                                           ((((ST.TGTYPE & (1 << 2)) <> 0) IS NULL) AND\n" +
                "                                                                            (TRUE IS NULL)))\n" +
                "                                                                         THEN ' INSERT'\n" +
                "                                                                     ELSE '' END) || CASE\n" +
                "                                                                                         WHEN ((((ST.TGTYPE & (1 << 3)) <> 0) = TRUE) OR\n" +
                "                                                                                               ((((ST.TGTYPE & (1 << 3)) <> 0) IS NULL) AND\n" +
                "                                                                                                (TRUE IS NULL)))\n" +
                "                                                                                             THEN CASE\n" +
                "                                                                                                      WHEN ((((ST.TGTYPE & (1 << 2)) <> 0) = TRUE) OR\n" +
                "                                                                                                            ((((ST.TGTYPE & (1 << 2)) <> 0) IS NULL) AND\n" +
                "                                                                                                             (TRUE IS NULL)))\n" +
                "                                                                                                          THEN ' OR DELETE'\n" +
                "                                                                                                      ELSE ' DELETE' END\n" +
                "                                                                                         ELSE '' END) ||\n" +
                "             CASE\n" +
                "                 WHEN ((((ST.TGTYPE & (1 << 4)) <> 0) = TRUE) OR\n" +
                "                       ((((ST.TGTYPE & (1 << 4)) <> 0) IS NULL) AND (TRUE IS NULL))) THEN CASE\n" +
                "                                                                                              WHEN (((((ST.TGTYPE & (1 << 2)) <> 0) OR\n" +
                "                                                                                                      ((ST.TGTYPE & (1 << 3)) <> 0)) =\n" +
                "                                                                                                     TRUE) OR\n" +
                "                                                                                                    (((((ST.TGTYPE & (1 << 2)) <> 0) OR\n" +
                "                                                                                                       ((ST.TGTYPE & (1 << 3)) <> 0)) IS NULL) AND\n" +
                "                                                                                                     (TRUE IS NULL)))\n" +
                "                                                                                                  THEN ' OR UPDATE'\n" +
                "                                                                                              ELSE ' UPDATE' END\n" +
                "                 ELSE '' END) || ' ON ') || SC.RELNAME) || ' FOR EACH ') || CASE\n" +
                "                                                                                WHEN ((((ST.TGTYPE & (1 << 0)) <> 0) = TRUE) OR\n" +
                "                                                                                      ((((ST.TGTYPE & (1 << 0)) <> 0) IS NULL) AND\n" +
                "                                                                                       (TRUE IS NULL)))\n" +
                "                                                                                    THEN 'ROW'\n" +
                "                                                                                ELSE 'STATEMENT' END)) AS description, decompress(st.tgfoid) as trigger_body from sys_trigger st left join info_schem.sys_class sc on st.baseobjid = sc.oid where  st.oid = %s";
        Map<String, String> triggerInfo = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));

        // The header and the decompressed body are separated by a newline.
        return "CREATE OR REPLACE TRIGGER " + triggerInfo.get("description") + "\n" + triggerInfo.get("trigger_body");
    }

    private String getSynCreateSql() throws SQLException {
        // The synonym is found by id, and its target is written as "schema"."table".
        String sql = "select synonym_name,table_nspname,table_name from V_SYS_SYNONYMS where oid = %s";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId));
        return String.format("CREATE OR REPLACE SYNONYM \"%s\" FOR \"%s\".\"%s\"", map.get("synonym_name"),map.get("table_nspname"),map.get("table_name"));
    }

    private String getCreateSequenceSql() throws SQLException {
        String sql = "select definition from v_sys_sequence where schemaname = '%s' and sequencename = '%s'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));

        StringBuffer sb = new StringBuffer();
        // The sequence definition has its schema qualifiers stripped; Pattern.quote makes regex
        // characters in the schema name match literally.
        sb.append(map.get("definition").replaceAll("[\"]?" + Pattern.quote(schema) + "[\"]?\\.",""));

        // Counter that numbers the per-column header blocks as name__0, name__1 and so on.
        int i = 0;
        String schemOid = OscarObjSqlUtil.getSchemaId(conn,schema);
        // Finds every column in the schema's tables (relkind r or f) whose default expression,
        // with schema qualifiers removed, contains NEXTVAL('name'::text). Only columns with attnum
        // > 0 are considered.
        sql = "select  c.relname,a.attname,a.attnum from sys_class c left join sys_attribute  a  on a.attrelid = c.oid " +
                "left join sys_attrdef f on f.adrelid = c.oid and f.adnum = a.attnum " +
                "where  c.relnamespace = '" + schemOid + "' and a.attnum>0 and c.relkind in ('r','f') " +
                "and position('NEXTVAL(''"+objName.replaceAll("'", "''")+"''::text' " +
                "in regexp_replace(sys_get_expr(f.adbin,f.adrelid),'[\"]?"+ schema.replaceAll("'", "''") +"[\"]?\\.','')) >0";

        List<Map<String,String>> list = SqlQueryUtil.selectStrMapList(conn,sql);
        if(!list.isEmpty()){
            for (Map<String, String> column : list) {
                // Each matching column adds a / separator line, a dashed header and an ALTER TABLE
                // statement that sets the column default back to this sequence.
                sb.append("\n/\n");
                sb.append(String.format("----------%s----------\n",objName.replaceAll("'", "''")+"__" + i++ ));
                sb.append("ALTER TABLE \"" +column.get("relname")+"\"  ALTER COLUMN "+"\""+column.get("attname")+"\""+" SET DEFAULT NEXTVAL('"+objName.replaceAll("'", "''")+"');");
            }
        }
        return sb.toString();
    }

    private String getDblinkCreateSql() throws SQLException {
        String sql = "select owner,db_link,type,dbname,username,password,host,port from SYS_DBLINKS " +
                "where owner = '%s' and db_link = '%s' ";
        // The owner filter is filled with funId and the link name with objName.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, funId, objName.replaceAll("'", "''")));

        StringBuffer sb = new StringBuffer();

        // The link name, user, password and host come straight from the catalog row.
        sb.append(String.format("create databaselink %s\n", map.get("db_link")));
        sb.append(String.format(" connect to %s identified by '%s' using '%s'",map.get("username"), map.get("password"), map.get("host")));

        // Type h adds optional port and database clauses and ends with FOR OSCAR; type i ends with
        // FOR ORACLE; any other type gets no suffix.
        if("h".equals(map.get("type"))){
            if(StringUtils.isNotBlank(map.get("port"))){
                sb.append(String.format(" port %s", map.get("port")));
            }
            if(StringUtils.isNotBlank(map.get("dbname"))){
                sb.append(String.format(" database '%s'", map.get("dbname")));
            }
            sb.append(" FOR OSCAR");
        }else if("i".equals(map.get("type"))){
            sb.append(" FOR ORACLE");
        }

        return sb.toString();
    }

    private String getMViewLogCreateSql() throws SQLException {
        // Only the master table name is used, so the result is the bare CREATE MATERIALIZED VIEW
        // LOG ON clause.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format("select * from SYS_MLOGS where mlogoid = %s", funId));
        return String.format("CREATE MATERIALIZED VIEW LOG ON \"%s\"", map.get("mastername"));
    }

    private String getDBMSJobCreateSql() throws SQLException {
        // Reads the job's next run time, interval and action text by job number.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format("select next_date,interval,what from stagent.sys_jobs where job = %s", funId));
        // Reuses funId as the job number in the generated isubmit call, with the other three
        // values in single quotes.
        return String.format("EXEC public.dbms_job.isubmit(%s,'%s','%s','%s')", funId, map.get("what"), map.get("next_date"), map.get("interval"));
    }

    private String getTypeCreateSql() throws SQLException {
        String sql = "select * from sys_type where oid = %s";
        Map<String, String> resultMap = SqlQueryUtil.selectOneStrMap(conn, String.format(sql,funId));
        // typtype decides the form of the output: c uses the stored source, d builds a CREATE
        // DOMAIN, and any other value returns an empty string.
        String typtype = resultMap.get("typtype");
        String result="";
        if("c".equals(typtype)){
            result = getCommonObjCreateSql();
        }else if("d".equals(typtype)){
            String str = "SELECT format_type(t.typbasetype, t.typtypmod) as base_type," +
                    "(SELECT sys_get_constraintdef(r.oid) FROM sys_constraint r WHERE t.oid = r.contypid) as checkdef," +
                    " typdefault," +
                    " typnotnull " +
                    "FROM sys_type t" +
                    " WHERE t.typtype = 'd' AND t.oid = '%s'";
            // Gets the domain's base type, its check constraint text, its default and its not-null
            // flag.
            List<Map<String,Object>> mapList = SqlQueryUtil.select(conn,String.format(str,funId));
            for (Map<String,Object> map : mapList){
                // Example: base type int4, default 0 and not null give CREATE DOMAIN "d" AS int4,
                // then a tab and DEFAULT 0, then a tab and NOT NULL.
                result += "CREATE DOMAIN \"" + objName.replaceAll("\"","\"\"") + "\" AS " + map.get("base_type") + "\n";
                if((String)map.get("typdefault") !=null && !"".equals(map.get("typdefault"))){
                    result += "\tDEFAULT "+map.get("typdefault") + "\n";
                }
                // Unboxes typnotnull, so the driver must return a non-null Boolean here.
                if((boolean)map.get("typnotnull") == true){
                    result += "\tNOT NULL\n";
                }
                // A check clause is added only when sys_get_constraintdef gives non-empty text.
                if(map.get("checkdef") !=null && !"".equals(map.get("checkdef")))
                    result += "\t"+map.get("checkdef");
            }
        }
        return result;
    }

    private String getCommonObjCreateSql() throws SQLException {
        // 1=1 lets every later filter begin with and.
        StringBuffer sql = new StringBuffer(String.format("select text from sys_source where 1=1 "));
        // Package and type bodies use fixed type strings; all other kinds use getDbType() of the
        // enum.
        if(objType == OscarSessionEnum.packbody) {
            sql.append(" and type = 'PACKAGEBODY'");
        }else if(objType == OscarSessionEnum.typebody){
            sql.append(" and type = 'TYPEBODY'");
        }else{
            sql.append(String.format(" and type = '%s'",((OscarSessionEnum)objType).getDbType()));
        }

        sql.append(String.format(" and oid = %s",funId));
        // Ordering by NAME and then LINENO puts the source lines back in order.
        sql.append(" order by NAME, LINENO");
        // Header uses the kind's getDbType() and the unquoted object name.
        StringBuffer content = new StringBuffer(String.format("CREATE OR REPLACE %s %s AS\n",((OscarSessionEnum)objType).getDbType(),objName));
        List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
        // Lines are joined with no separator, so any line breaks must already be in the stored
        // text.
        content.append( String.join("", sqlList));
        return content.toString();
    }

}
