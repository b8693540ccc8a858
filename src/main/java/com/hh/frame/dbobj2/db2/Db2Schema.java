/*
 * Reads catalog metadata for the objects of one DB2 schema: tables, views, functions, procedures,
 * triggers, sequences and aliases. Each object kind has a query template whose schema filter is a
 * bare %s, filled with a literal quoted by dealSingleQuote. The getAll* methods run a template for
 * the whole schema. getProp appends a name filter to the same template and returns a single row.
 * Both read the connection and schema given at construction.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import lombok.AllArgsConstructor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AllArgsConstructor
public class Db2Schema {
    /**
     * Every query runs on this connection; the class never opens or closes it.
     */
    private final Connection conn;
    /**  用户名 */
    private final String schema;

    /**
     * The LEFT JOIN keeps sequences whose DATATYPEID has no match in SYSCAT.DATATYPES; type_name
     * is then null.
     */
    private static final String GET_ALL_SEQUENCE = "select s.SEQNAME  as sequence_name,\n" +
            "       s.DEFINER,\n" +
            "       s.OWNER,\n" +
            "       s.SEQTYPE  as type,\n" +
            "       s.INCREMENT,\n" +
            "       s.START as start_value,\n" +
            "       s.MAXVALUE as max_value,\n" +
            "       s.MINVALUE as min_value,\n" +
            "       s.CYCLE as is_cycle,\n" +
            "       s.ORDER as is_order,\n" +
            "       d.TYPENAME as type_name\n" +
            "FROM SYSCAT.SEQUENCES AS s\n" +
            "         LEFT JOIN SYSCAT.DATATYPES d ON s.DATATYPEID = d.TYPEID WHERE s.SEQSCHEMA=%s";
    public static final String GET_ALL_VIEW = "select VIEWSCHEMA schema_name,\n" +
            "       VIEWNAME  as view_name,\n" +
            "       owner,\n" +
            "       VIEWCHECK as view_check,\n" +
            "       READONLY,\n" +
            "       VALID,\n" +
            "       TEXT      as define\n" +
            "from SYSCAT.VIEWS where viewschema = %s";

    /**
     * routinetype = 'F' limits rows to functions. The query ends with the schema filter, so
     * getProp can append ' and routinename= %s' as a second condition.
     */
    public static final String GET_ALL_FUNCTION = "select        routineschema as schema_name,\n" +
            "       routinename   as function_name,\n" +
            "       owner,\n" +
            "       specificname as id,\n" +
            "       ownertype     as user_type,\n" +
            "       return_typeschema,\n" +
            "       return_typemodule,\n" +
            "       RETURN_TYPENAME,\n" +
            "       FUNCTIONTYPE  as function_type,\n" +
            "       parm_count    as param_count,\n" +
            "       LANGUAGE,\n" +
            "       DEFINER,\n" +
            "       REMARKS       as comment\n" +
            "from syscat.routines\n" +
            "where routinetype = 'F' and routineschema = %s ";

    /**
     * Same shape as GET_ALL_FUNCTION, but routinetype = 'P' keeps only procedures.
     */
    public static final String GET_ALL_PROCEDURE = "select routineid     as id,\n" +
            "       routineschema as schema_name,\n" +
            "       routinename   as procedure_name,\n" +
            "       owner,\n" +
            "       specificname as id,\n" +
            "       ownertype     as user_type,\n" +
            "       return_typeschema,\n" +
            "       return_typemodule,\n" +
            "       RETURN_TYPENAME,\n" +
            "       FUNCTIONTYPE  as procedure_type,\n" +
            "       parm_count    as param_count,\n" +
            "       LANGUAGE,\n" +
            "       DEFINER,\n" +
            "       REMARKS       as comment\n" +
            "from syscat.routines\n" +
            "where routinetype = 'P' and routineschema = %s ";

    /**
     * TYPE='T' keeps ordinary tables only. The second %s is a filter inserted before ORDER BY,
     * because text appended after ORDER BY would not be valid SQL. getAllTable passes an empty
     * string, and getProp passes ' and tabname = <name>'. Rows are ordered by tablespace, then
     * table id.
     */
    public static final String GET_ALL_TABLE = "select TABLEID   as id,\n" +
            "       TBSPACE   as tablespace_name,\n" +
            "       tabschema as schema_name,\n" +
            "       tabname   as table_name,\n" +
            "       owner,\n" +
            "       CREATE_TIME,\n" +
            "       ALTER_TIME,\n" +
            "       REMARKS   as comment\n" +
            "FROM SYSCAT.TABLES WHERE TYPE='T' AND tabschema = %s %s order by TBSPACEID, TABLEID";

    public static final String GET_ALL_TRIGGER = "select TRIGSCHEMA as schema_name,\n" +
            "       TRIGNAME   as trigger_name,\n" +
            "       owner,\n" +
            "       TABNAME    as table_name,\n" +
            "       trigtime   as trigger_time,\n" +
            "       TRIGEVENT  as trigger_event,\n" +
            "       valid,\n" +
            "       REMARKS    as comment\n" +
            "from SYSCAT.triggers\n" +
            "where TRIGSCHEMA = %s";

    /**
     * name and schema are quoted once up front and reused by every case; for example, TRIGGER
     * builds '... where TRIGSCHEMA = <schema> and TRIGNAME = <name>'. Any type without a case
     * returns an empty map without running a query.
     */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        name = SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,name);
        String  quotedSchema = SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema);

        switch(type) {
            case TABLE:
                // TABLE uses the template's second %s instead of appending a clause, so the filter
                // lands before the ORDER BY.
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_TABLE,quotedSchema, " and tabname = " + name));
            case VIEW:
                // Each non-table template ends with its schema condition, so the appended ' and
                // ... = %s' adds a second condition and the two %s are filled in order: schema
                // first, then name.
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_VIEW + " and VIEWNAME=%s", quotedSchema, name));
            case FUNCTION:
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_FUNCTION + " and routinename= %s", quotedSchema, name));
            case PROCEDURE:
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_PROCEDURE + " and routinename= %s", quotedSchema, name));
            case TRIGGER:
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_TRIGGER + " and TRIGNAME = %s", quotedSchema, name));
            case SEQUENCE:
                return SqlQueryUtil.selectOneStrMap(conn, String.format(GET_ALL_SEQUENCE + " and SEQNAME = %s", quotedSchema, name));
            default:
                return new HashMap<>(0);
        }
    }




    /**
     * The empty second argument leaves only the schema condition, so every ordinary table of the
     * schema is returned.
     */
    public List<Map<String, String>> getAllTable() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_TABLE,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema),""));
    }

    public List<Map<String, String>> getAllView() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_VIEW,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }

    public List<Map<String, String>> getAllFunction() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_FUNCTION,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }

    public List<Map<String, String>> getAllProcedure() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_PROCEDURE,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }

    public List<Map<String, String>> getAllSequence() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_SEQUENCE,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }

    public List<Map<String, String>> getAllTrigger() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_TRIGGER,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }

    /**
     * Merges table aliases (SYSCAT.TABLES TYPE 'A') and sequence aliases (SEQTYPE 'A', ORIGIN
     * 'U'). The type column tells them apart: 0 is a table alias and 1 is a sequence alias. The
     * outer select lets both branches be read as one result.
     */
    public static final String GET_ALL_SYNONYM = "select * from (SELECT TABNAME as name, 0 AS type\n" +
            "FROM SYSCAT.TABLES\n" +
            "WHERE TABSCHEMA = %s\n" +
            "  AND TYPE IN ('A')\n" +
            "UNION ALL\n" +
            "SELECT SEQNAME as name , 1 AS type\n" +
            "FROM SYSCAT.SEQUENCES\n" +
            "WHERE SEQSCHEMA = %s\n" +
            "  AND SEQTYPE = 'A'\n" +
            "  AND ORIGIN = 'U')";

    /**
     * Both %s placeholders are the schema, one for each UNION ALL branch, so the schema literal is
     * passed twice.
     */
    public List<Map<String, String>> getAllSynonym() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, String.format(GET_ALL_SYNONYM,SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.db2,schema)));
    }




}
