/*
 * Answers questions about one DM database object in one schema: whether it exists, the DDL that
 * would recreate it, and a row of its properties. The constructor settles the schema first,
 * falling back to the login user when none is given, and every later query reads that schema.
 * exist and getCreateSql both hand tables to DmTable and return null for tablespaces. For other
 * types, getCreateSql escapes the schema once and passes it to a per-type builder, which reads the
 * catalog views and returns null when the object's row is absent. getProp fills a per-type
 * template from SQL_MAP.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦特有内容的获取
 */
public class DmSessionObj extends AbsSessionObj {
    
    /**
     * The superclass stores the four values first. If no schema was given, the connection's user
     * name is converted with toProperDbObjName for DM and used as the schema. If reading the
     * metadata throws, the stack trace is printed and the schema stays blank.
     */
    public DmSessionObj(Connection conn, String schema, Enum<?> objType,
            String objName) {
        super(conn, schema, objType, objName);
        if (StringUtils.isBlank(super.schema)) {
            try {
                super.schema = SqlStrUtil
                        .toProperDbObjName(conn.getMetaData().getUserName(),DBTypeEnum.dm) ;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Passes a null schema, so the constructor above falls back to the connection's user.
     */
    public DmSessionObj(Connection conn, Enum<?> objType, String objName) {
        this(conn, null, objType,objName);
    }
    
    @Override
    public Boolean exist() throws SQLException {
        // Tables ask DmTable. Tablespaces return null, as on oracle. Every other type is looked up
        // among the names DmSession lists for that type in this schema.
        if (objType == DmSessionEnum.table) {
            return new DmTable(conn,schema,objName).exist();
        }
        if (objType == DmSessionEnum.tab_space) {
            return null;
        }
        // contains needs an exact match, so objName must be spelled and cased as DmSession lists
        // it.
        return new DmSession(conn, schema).getSubObjNames(objType).contains(objName);
    }
    
    /**
     * Order matters: tables and tablespaces return before the schema is escaped. Any type not
     * matched below falls through to the all_source lookup, so for example a procedure gets its
     * stored source text.
     */
    @Override
    public String getCreateSql() throws SQLException {
        if (objType == DmSessionEnum.table) {
            return new DmTable(conn,schema,objName).getCreateSql();
        }
        if (objType == DmSessionEnum.tab_space) {
            return null;
        }
        // The escaped schema reaches each builder as its `schema` parameter, which shadows the
        // field of the same name inside those methods.
        String qCondSchema = SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema);
        if (objType == DmSessionEnum.sequence) {
            return getCreateSequenceSql(qCondSchema);
        }
        if (objType == DmSessionEnum.mview) {
            return getCreateMViewSql(qCondSchema);
        }
        if (objType == DmSessionEnum.view) {
            return getCreateViewSql(qCondSchema);
        }
        if (objType == DmSessionEnum.synonym) {
            return getSynCreateSql(qCondSchema);
        }
        if (objType == DmSessionEnum.domain) {
            return getCreateDomainSql(qCondSchema);
        }
        if (objType == DmSessionEnum.mviewlog) {
            return getMViewLogCreateSql(qCondSchema);
        }
        //包，存储过程等，都是使用all_source直接查出来的
        return getCommonObjCreateSql(qCondSchema);
    }
    
    /**
     * Returns null only when all_objects has no domain by this name in this schema. Otherwise it
     * reads the type from syscolumns and appends a default when there is one. It then resolves the
     * schema's object id and looks in sysobjects for a DMNOBJ row whose pid is the domain. If that
     * row exists, the check text stored for it in syscons is appended.
     */
    private String getCreateDomainSql(String schema) throws SQLException {
        StringBuffer createSql = new StringBuffer();
        createSql.append(" create domain \"").append(qCondObjName).append("\" ");
        StringBuffer sql = new StringBuffer(" select object_id from all_objects ");
        sql.append(String.format(" where owner='%s' and object_name='%s' and object_type='%s' ",
                    schema,qCondObjName,DmSessionEnum.domain.getDbType()));
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map == null || map.isEmpty()) {
            return null;
        }
        String object_id = map.get("object_id");
        // Reads the syscolumns row with colid 0 for the domain's object id. Its type$, length$,
        // defval and scale columns build the definition.
        sql = new StringBuffer(" select * from syscolumns where id='%s' and colid=0 ");
        map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(),object_id));
        String dataType = map.get("type$");
        String dataPreci = map.get("length$");
        String dataDefv = map.get("defval");
        String dataScale = map.get("scale");
        String define = "";
        // Worked cases: NUMERIC with length 10 and scale 2 gives "(10,2)", but a null length gives
        // nothing. VARCHAR with length 50 gives "(50)", and TIMESTAMP with scale 6 gives "(6)".
        // Any other type, such as INT, gets no suffix.
        if (dataType.equals("NUMERIC") || dataType.equals("DECIMAL") ||
                dataType.equals("NUMBER") || dataType.equals("DEC")) {
            if (dataPreci != null) {
                define = String.format("(%s,%s)", dataPreci,dataScale);
            }
        } else if (dataType.equals("VARCHAR2") || dataType.equals("VARCHAR") ||
                dataType.equals("CHAR") || dataType.equals("CHARACTER")||
                dataType.equals("BINARY") || dataType.equals("VARBINARY")) {
            define = String.format("(%s)", dataPreci);
        } else if (dataType.equals("TIME") || dataType.equals("TIMESTAMP") ||
                dataType.equals("DATETIME")) {
            define = String.format("(%s)", dataScale);
        }
        StringBuffer colDefine = new StringBuffer();
        // A default is added only when defval is not blank. With NUMERIC(10,2) and defval 0 the
        // text so far is create domain "D" NUMERIC(10,2) DEFAULT 0.
        if (StringUtils.isNotBlank(dataDefv)) {
            colDefine.append(String.format(" DEFAULT %s",dataDefv));
        }
        createSql.append(dataType).append(define).append(colDefine);
        
        // The schema's own object id, looked up as an SCH row, is needed because the sysobjects
        // lookup below filters on schid.
        sql = new StringBuffer(" select object_id from all_objects ");
        sql.append(String.format(" where object_name='%s' and object_type='SCH' ",schema));
        map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        String schema_id = map.get("object_id");
        
        sql = new StringBuffer(" select id from sysobjects where TYPE$='DMNOBJ' ");
        sql.append(String.format(" and schid='%s' and pid='%s' ",schema_id,object_id));
        map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        // With no DMNOBJ row there is no check to add, so the DDL is returned without a check
        // clause.
        if (map == null || map.isEmpty()) {
            return createSql.toString();
        }
        // The id of the DMNOBJ row selects the type 'C' row in syscons, whose checkinfo column
        // holds the check expression.
        sql = new StringBuffer(" select checkinfo from syscons where TYPE$='C' and id='%s' ");
        map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), map.get("id")));
        if (map != null && !map.isEmpty()) {
            // Stored check text is wrapped in parentheses unless it starts with "(" and has its
            // only ")" at the end. "VALUE > 0" gives "check(VALUE > 0)", while "(VALUE>0)" is kept
            // as is and "(VALUE>0) AND (VALUE<9)" is wrapped.
            if (map.get("checkinfo").startsWith("(") && map.get("checkinfo").indexOf(')') == map.get("checkinfo").length() - 1) {
                createSql.append(" check ").append(map.get("checkinfo")).append(" ");
            } else {
                createSql.append(" check(").append(map.get("checkinfo")).append(") ");
            }
        }
        
        return createSql.toString();
    }

    /**
     * Reads the view's text from all_views and returns null if there is no row. Otherwise it
     * builds "create or replace force view", adds a column list from all_tab_columns when that
     * query returns any names, and ends with "as" and the stored text.
     */
    private String getCreateViewSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select text from all_views where owner='").append(schema).append("' ");
        sql.append(" and view_name = '").append(qCondObjName).append("'");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map != null && map.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("create or replace force view \"" + objName + "\" "); 
            sql.setLength(0);
            sql.append(" select column_name from all_tab_columns where owner='")
            .append(schema).append("' ");
            sql.append(" and table_name='").append(qCondObjName).append("' ");
            // Ordering by column_id keeps the list in the view's column order. For columns A and B
            // the output is ("A","B").
            sql.append(" order by column_id");
            List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, sql.toString());
            String delimiter = "";
            if (columnNames != null && columnNames.size() != 0) {
                sb.append(" (");
                for (String name : columnNames) {
                    sb.append(delimiter).append("\"" + name + "\"");
                    // The delimiter is empty before the first name and a comma afterwards, so no
                    // leading comma is written.
                    delimiter = ",";
                }
                sb.append(") ");
            }
            sb.append(" as ");
            sb.append(map.get("text"));
            return sb.toString();
        }
        return null;
    }
    
    /**
     * user_mviews is filtered by schid, so a subquery turns the schema name into its SCH object
     * id. A found row becomes "create MATERIALIZED VIEW", then a refresh line, a rewrite clause
     * and the stored query. For example, refresh_method FAST with refresh_mode DEMAND gives
     * "refresh FAST on DEMAND".
     */
    private String getCreateMViewSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer(
                "select t1.mview_name,t1.query,t1.refresh_mode,t1.refresh_method,t1.rewrite_enabled ");
        sql.append(" from user_mviews t1  where t1.schid = (");
        sql.append(" select object_id from all_objects where object_name='").append(schema)
            .append("' and object_type='SCH') ");
        sql.append(" and t1.mview_name='").append(qCondObjName).append("' ");
        
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map != null && map.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("create MATERIALIZED VIEW \"").append(objName).append("\"\n");
            sb.append("refresh ").append(map.get("refresh_method"))
                .append(" on ").append(map.get("refresh_mode")).append("\n");
            String rewrite_enabled = map.get("rewrite_enabled");
            // Rewrite is enabled only when the flag is Y, in any case. Any other value, null
            // included, writes DISABLE QUERY REWRITE.
            if ("Y".equalsIgnoreCase(rewrite_enabled)) {
                sb.append(" ENABLE QUERY REWRITE \n");
            } else {
                sb.append(" DISABLE QUERY REWRITE \n");
            }
            sb.append("as \n");
            sb.append(map.get("query"));
            return sb.toString();
        }
        return null;
    }

    /**
     * Builds "create sequence" from the all_sequences row and returns null when no row is found.
     * The start value is last_number, raised to min_value when it is lower.
     */
    private String getCreateSequenceSql(String schema) throws SQLException {
        
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from all_sequences where sequence_owner='%s' ");
        sql.append(" and sequence_name='%s' ");
        Map<String, String> map = SqlQueryUtil
                .selectOneStrMap(conn,String.format(sql.toString(), schema,qCondObjName));
        if (map == null || map.size() <= 0) {
            return null;
        } 
            
        String minvalue = map.get("min_value");
        String maxvalue = map.get("max_value");
        String increment= map.get("increment_by");
        String cycle = map.get("cycle_flag");
        String order = map.get("order_flag");
        String cache = map.get("cache_size");
        String start = map.get("last_number");
            
        // Example: last_number 0 with min_value 1 gives "start with 1". If either value does not
        // parse as a long (null, empty or out of range), the exception is ignored and last_number
        // is kept.
        try {
            if (Long.parseLong(start) < Long.parseLong(minvalue)) {
                start = minvalue;
            }
        } catch (Exception e) {
        }
            
        StringBuffer sb = new StringBuffer();
        sb.append("create sequence \"").append(objName).append("\" minvalue ").append(minvalue);
        sb.append(" maxvalue ").append(maxvalue).append(" start with ").append(start);
        sb.append(" increment by ").append(increment);
        // A cache_size of "0" writes nocache, and any other value writes "cache" plus that value.
        // For cycle and order, only the flags Y and N add a clause; any other value adds nothing.
        if ("0".equals(cache)) {
            sb.append(" nocache ");
        } else {
            sb.append(" cache ").append(cache);
        }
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

    /**
     * Reads the all_synonyms row and returns null if none. Otherwise it writes create or replace
     * synonym "name" for "owner"."table", adding "@" and the link name only when db_link is not
     * blank.
     */
    private String getSynCreateSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(String.format("select * from all_synonyms where owner='%s' ", schema));
        sql.append(" and synonym_name='%s'");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
                String.format(sql.toString(), qCondObjName));
        if (map != null && map.size() > 0) {
            String tabOwner = map.get("table_owner");
            String tabName = map.get("table_name");
            String dbLink = map.get("db_link");
            StringBuffer sb = new StringBuffer();
            sb.append("create or replace synonym \"").append(objName).append("\" for \"");
            sb.append(tabOwner).append("\".\"").append(tabName).append("\"");
            if (StringUtils.isNotBlank(dbLink)) {
                sb.append("@");
                sb.append(dbLink);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Asks the server for the text through TABLEDEF2, passing the schema, the name, 0 and 1, and
     * returns its txt column. A null map gives null.
     */
    private String getMViewLogCreateSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select TABLEDEF2('").append(schema).append("', '")
               .append(qCondObjName).append("', 0, 1) as txt");
        
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        if (map != null) {
            return map.get("txt");
        }
        return null;
    }

    /**
     * Reads the rows of all_source for this owner and name and returns one of them. The first row
     * is returned, except for typebody, which returns the second.
     */
    private String getCommonObjCreateSql(String schema) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(String.format("select text from all_source where owner='%s' ", schema));
        sql.append(String.format(" and name='%s'",qCondObjName));
        // The type filter uses the enum's getDbType value, so pack and packbody each match only
        // their own rows.
        if (objType == DmSessionEnum.pack || objType == DmSessionEnum.packbody) {
            //必须type限定一下，否则PACK和PACK_BODY一块了
            sql.append(String.format(" and type='%s'",((DmSessionEnum)objType).getDbType()));
        }
        List<String> sqlList = SqlQueryUtil.selectOneColumn(conn, sql.toString());
        if (sqlList != null && sqlList.size() > 0) {
            if (objType == DmSessionEnum.typebody) {
                return sqlList.get(1);//type类型，第一个是FUNCTION类型
            } else {
                return sqlList.get(0);
            }
        }
        return null;
    }

    /**
     * Templates for getProp, keyed by object type. Each has two %s slots: the object name comes
     * first and the owner second. getProp can serve only the types put here, since it formats
     * whatever template it gets for objType.
     */
    private static final Map<Enum<?>,String> SQL_MAP = new HashMap<Enum<?>,String>(){
        private static final long serialVersionUID = 6369933016511817406L;
    {
        // Double-quoted aliases keep the result labels lowercase, such as "owner", "name", "id"
        // and "status".
        put(DmSessionEnum.table,"SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   as \"id\",       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TABLE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'");
        put(DmSessionEnum.sequence,"SELECT SEQUENCE_NAME \"sequence_name\",       MIN_VALUE     \"min_value\",       MAX_VALUE     \"max_value\",       INCREMENT_BY  \"increase\",       CYCLE_FLAG    \"is_cycle\",       ORDER_FLAG    \"is_order\",       CACHE_SIZE    \"cache\",       LAST_NUMBER   \"last_number\"" + 
            "FROM SYS.ALL_SEQUENCES\n" +
            "WHERE SEQUENCE_NAME = '%s'\n" +
            "  AND SEQUENCE_OWNER = '%s'");
        put(DmSessionEnum.view,"SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   \"id\",       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'");
        put(DmSessionEnum.mview,"SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",\n" +
            "       OBJECT_ID   \"id\",\n" +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'");
        put(DmSessionEnum.trigger,"SELECT a.OBJECT_ID AS     \"id\",       a.OWNER            \"owner\",       a.OBJECT_NAME      \"name\",       a.STATUS  \"status\",       b.TABLE_NAME       \"table_name\",       b.TRIGGERING_TYPE \"type\"\n" +
            "FROM ALL_OBJECTS a,\n" +
            "     ALL_TRIGGERS b\n" +
            "WHERE a.OBJECT_TYPE = 'TRIGGER'\n" +
            "  AND a.OBJECT_NAME = b.trigger_name\n" +
            "  AND a.OWNER = b.OWNER\n" +
            "  AND a.OBJECT_NAME = '%s'\n" +
            "  AND a.owner = '%s'");
        put(DmSessionEnum.function,"SELECT OWNER \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   \"id\",       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'");
        put(DmSessionEnum.type,"SELECT OWNER        \"owner\",       OBJECT_NAME  \"name\",       OBJECT_ID AS \"id\",       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('CLASS','TYPE')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'");
        put(DmSessionEnum.pack,"SELECT\n" +
            "            OBJECT_ID id,\n" +
            "            OBJECT_NAME package_name,\n" +
            "            OWNER,\n" +
            "            CREATED create_time,\n" +
            "            last_ddl_time last_ddl_time\n" +
            "    FROM ALL_OBJECTS\n" +
            "    WHERE OBJECT_TYPE = 'PACKAGE'\n" +
            "    AND OBJECT_NAME = '%s'    AND OWNER = '%s'");
    }};
    
    

    /**
     * 获得序列属性
     */
    private static final String GET_SEQUENCE_PROP = "SELECT SEQUENCE_NAME \"sequence_name\",       MIN_VALUE     \"min_value\",       " +
            "MAX_VALUE     \"max_value\",       INCREMENT_BY  \"increase\",       CYCLE_FLAG    \"is_cycle\",       ORDER_FLAG    \"is_order\",       " +
            "CACHE_SIZE    \"cache\",       LAST_NUMBER   \"last_number\"" + 
                    "FROM SYS.ALL_SEQUENCES\n" +
                    "WHERE SEQUENCE_NAME = '%s'\n" +
                    "  AND SEQUENCE_OWNER = '%s'";

    /**
     * 获得视图属性
     */
    private static final String GET_VIEW_PROP = "SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   \"id\",       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    /**
     * 获得物化视图属性
     */
    private static final String GET_M_VIEW_PROP = "SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",\n" +
            "       OBJECT_ID   \"id\",\n" +
            "       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'VIEW'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    /**
     * 触发器属性
     */
    private static final String GET_TRIGGER_PROP = "SELECT a.OBJECT_ID AS     \"id\",       " +
            "a.OWNER            \"owner\",       a.OBJECT_NAME      \"name\",       a.STATUS  \"status\",       " +
            "b.TABLE_NAME       \"table_name\",       b.TRIGGERING_TYPE \"type\"\n" +
            "FROM ALL_OBJECTS a,\n" +
            "     ALL_TRIGGERS b\n" +
            "WHERE a.OBJECT_TYPE = 'TRIGGER'\n" +
            "  AND a.OBJECT_NAME = b.trigger_name\n" +
            "  AND a.OWNER = b.OWNER\n" +
            "  AND a.OBJECT_NAME = '%s'\n" +
            "  AND a.owner = '%s'";


    /**
     * 函数属性
     */
    private static final String GET_FUNCTION_PROP = "SELECT OWNER \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   \"id\",       STATUS \"status\"" +
            "FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";




    /**
     * 获得类或者类型属性
     */
    private static final String GET_TYPE_PROP = "SELECT OWNER        \"owner\",       OBJECT_NAME  \"name\",       OBJECT_ID AS \"id\",       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE IN ('CLASS','TYPE')\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";
    
    /**
     * 获得表对象属性
     */
    public static final String GET_TABLE_PROP = "SELECT OWNER       \"owner\",       OBJECT_NAME \"name\",       OBJECT_ID   as \"id\",       STATUS as \"status\" FROM ALL_OBJECTS\n" +
            "WHERE OBJECT_TYPE = 'TABLE'\n" +
            "  AND OBJECT_NAME = '%s'\n" +
            "  AND OWNER = '%s'";

    /**
     * 获得包对象属性
     */
    public static final String GET_PACKAGE_PROP = "SELECT\n" +
            "            OBJECT_ID id,\n" +
            "            OBJECT_NAME package_name,\n" +
            "            OWNER,\n" +
            "            CREATED create_time,\n" +
            "            last_ddl_time last_ddl_time\n" +
            "    FROM ALL_OBJECTS\n" +
            "    WHERE OBJECT_TYPE = 'PACKAGE'\n" +
            "    AND OBJECT_NAME = '%s'    AND OWNER = '%s'";
    
    /**
     * 获得属性
     */
    public Map<String, String> getProp() throws SQLException {
        // Escapes both objName and schema, then formats the template for objType with the name
        // first and the schema second. It returns the one-row result as a map.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(SQL_MAP.get(objType),
            SqlStrUtil.toWhereStr(DBTypeEnum.oracle, objName),SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema)));
    }
    
}
