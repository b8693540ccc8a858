/*
 * Implements every quick command for DB2, querying SYSCAT views, SYSIBMADM for tablespaces and
 * SYSIBM.SYSDUMMY1 for the server name. Each query goes through the BaseQuickCmd helpers, which
 * bind either the current schema or the pattern as a parameter. The listing commands each give one
 * table. \d with a pattern first finds matching tables, views, indexes and sequences in all
 * schemas, then runs a column, index or sequence query for each, and builds a text description for
 * tables and indexes. The current schema is fetched only in the constructor, so this object never
 * sees a later schema change on the connection.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Quick commands for DB2, answered from the SYSCAT catalog views (the queries of Db2Schema,
 * Db2Database, Db2Tablespace and Db2Table). Names are compared as the catalog stores them, so an
 * unquoted name must be typed in upper case. A failed query becomes an empty result whose
 * description holds the error text.
 */
public class Db2QuickCmd extends BaseQuickCmd {

    /**
     * Bound as the parameter of every listing that has no pattern, and twice in the plain \d
     * union.
     */
    private final String schema;

    public Db2QuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        // The current schema is read once here and used by the listings that have no pattern.
        this.schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * A pattern of only spaces counts as none and lists the current schema. Any other pattern is
     * searched by name across all schemas.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list = new ArrayList<>();
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            // Tables, views and the other SYSCAT.TABLES kinds of the schema, then its sequences.
            String sql = "SELECT TABSCHEMA AS SCHEMA_NAME, TABNAME AS NAME,\n" +
                    "  CASE TYPE WHEN 'T' THEN 'TABLE' WHEN 'V' THEN 'VIEW' WHEN 'S' THEN 'MATERIALIZED QUERY TABLE'\n" +
                    "   WHEN 'A' THEN 'ALIAS' WHEN 'N' THEN 'NICKNAME' WHEN 'G' THEN 'GLOBAL TEMPORARY TABLE'\n" +
                    "   WHEN 'H' THEN 'HIERARCHY TABLE' WHEN 'U' THEN 'TYPED TABLE' WHEN 'W' THEN 'TYPED VIEW'\n" +
                    "   WHEN 'L' THEN 'DETACHED TABLE' ELSE TYPE END AS TYPE,\n" +
                    "  OWNER, CREATE_TIME, REMARKS AS DESCRIPTION\n" +
                    "FROM SYSCAT.TABLES\n" +
                    "WHERE TABSCHEMA = ?\n" +
                    "UNION ALL\n" +
                    "SELECT SEQSCHEMA, SEQNAME, 'SEQUENCE', OWNER, CREATE_TIME, REMARKS\n" +
                    "FROM SYSCAT.SEQUENCES\n" +
                    "WHERE SEQSCHEMA = ?\n" +
                    "  AND SEQTYPE = 'S'\n" +
                    "ORDER BY 3, 2";
            // The schema is passed once per SELECT of the union. ORDER BY 3, 2 sorts by type text,
            // then by name, so each kind is listed together.
            list.add(getCmdRs(QuickCmdEnum.d, maxRow, sql, schema, schema));
        } else {
            try {
                String pattern = like(cmdbean.getPattern());
                // The pattern is bound three times, once for each SELECT, so a table, an index and
                // a sequence sharing a name all match. ORDER BY 2, 1, 3 keeps same-named objects
                // together. For example, maxSet 3 admits the header and two objects.
                String sql = "SELECT TABSCHEMA AS SCHEMA_NAME, TABNAME AS NAME, CASE TYPE WHEN 'T' THEN 'TABLE' ELSE 'VIEW' END AS TYPE\n" +
                        "FROM SYSCAT.TABLES\n" +
                        "WHERE TYPE IN ('T', 'V')\n" +
                        "  AND TABNAME LIKE ?\n" +
                        "UNION ALL\n" +
                        "SELECT INDSCHEMA, INDNAME, 'INDEX'\n" +
                        "FROM SYSCAT.INDEXES\n" +
                        "WHERE INDNAME LIKE ?\n" +
                        "UNION ALL\n" +
                        "SELECT SEQSCHEMA, SEQNAME, 'SEQUENCE'\n" +
                        "FROM SYSCAT.SEQUENCES\n" +
                        "WHERE SEQTYPE = 'S'\n" +
                        "  AND SEQNAME LIKE ?\n" +
                        "ORDER BY 2, 1, 3";
                // maxSet caps the number of objects described (header counted, as the others do);
                // maxRow caps the rows inside each one.
                List<List<String>> resList = selectLines(maxSet, sql, pattern, pattern, pattern);
                // Starts at 1 to skip the header row that selectLines puts first.
                for (int i = 1; i < resList.size(); i++) {
                    List<String> item = resList.get(i);
                    // DB2 types the union of the literals as CHAR of the longest one, so "TABLE"
                    // comes back padded and is trimmed before matching.
                    String schemaName = item.get(0), objName = item.get(1), type = item.get(2).trim();
                    // Each object gets its own CmdRs. Its rows are capped by maxRow, header
                    // included, and only tables and indexes receive a description.
                    CmdRs cmdRs = new CmdRs();
                    cmdRs.setTitle(getObjTitle(type, schemaName, objName));
                    switch (type) {
                        case "TABLE":
                            cmdRs.setData(getAllColumn(maxRow, schemaName, objName));
                            cmdRs.setDes(getTableDes(schemaName, objName));
                            break;
                        case "VIEW":
                            cmdRs.setData(getAllColumn(maxRow, schemaName, objName));
                            break;
                        case "INDEX":
                            cmdRs.setData(getIndexColumn(maxRow, schemaName, objName));
                            cmdRs.setDes(getIndexDes(schemaName, objName));
                            break;
                        case "SEQUENCE":
                            cmdRs.setData(getSequenceInfo(maxRow, schemaName, objName));
                            break;
                        default:
                            break;
                    }
                    list.add(cmdRs);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * With pattern "SYS*", the SQL is the FROM clause, then where schemaname like ? bound to
     * "SYS%", then the ORDER BY. Each fragment ends in a newline so the next one starts on its own
     * line.
     */
    @Override
    protected CmdRs dn_data(int maxRow) {
        // Db2Database's schema query.
        String sql = "select schemaname as schema_name, owner, definer, create_time, remarks as comment\n" +
                "from SYSCAT.SCHEMATA\n";
        return listByPattern(QuickCmdEnum.dn, maxRow, sql, "where schemaname like ?\n", "order by schemaname");
    }

    /**
     * The base already has a WHERE, which keeps usable pages above zero so the rate never divides
     * by zero; the pattern fragment therefore starts with and. If the page counts are integers,
     * the division truncates: 333 used of 1000 usable gives 33.
     */
    @Override
    protected CmdRs db_data(int maxRow) {
        // Db2Tablespace's query: one row per tablespace and database partition.
        String sql = "select TBSP_ID                                                 as id,\n" +
                "       char(TBSP_NAME, 50)                                     as tablespace_name,\n" +
                "       TBSP_USABLE_PAGES as usable_page,\n" +
                "       TBSP_USED_PAGES as used_page,\n" +
                "       rtrim(100 * TBSP_USED_PAGES / TBSP_USABLE_PAGES) use_rate\n" +
                "from sysibmadm.SNAPTBSP_PART\n" +
                "where TBSP_USABLE_PAGES > 0\n";
        return listByPattern(QuickCmdEnum.db, maxRow, sql, "  and TBSP_NAME like ?\n", "order by TBSP_NAME, DBPARTITIONNUM");
    }

    /**
     * CURRENT SERVER yields one row, so without a pattern the result is that single row, and with
     * one it is that row or nothing. The empty tail adds no ORDER BY.
     */
    @Override
    protected CmdRs l_data(int maxRow) {
        // A connection reaches one database: its name is the CURRENT SERVER register.
        String sql = "SELECT CURRENT SERVER AS DATABASE_NAME FROM SYSIBM.SYSDUMMY1\n";
        return listByPattern(QuickCmdEnum.l, maxRow, sql, "WHERE CURRENT SERVER LIKE ?\n", "");
    }

    /**
     * The pattern is matched against GRANTEE, so groups and roles are found by name as well as
     * users.
     */
    @Override
    protected CmdRs du_data(int maxRow) {
        // DB2 users live outside the database; the ones it knows are the grantees of database
        // authorities (GRANTEETYPE U user, G group, R role).
        String sql = "SELECT GRANTEE AS USER_NAME, GRANTEETYPE AS USER_TYPE, DBADMAUTH, SECURITYADMAUTH, CONNECTAUTH,\n" +
                "       CREATETABAUTH, IMPLSCHEMAAUTH, LOADAUTH\n" +
                "FROM SYSCAT.DBAUTH\n";
        return listByPattern(QuickCmdEnum.du, maxRow, sql, "WHERE GRANTEE LIKE ?\n", "ORDER BY GRANTEE");
    }

    /**
     * The base already filters TYPE='T', so both fragments start with AND. Sorting by name before
     * schema puts same-named tables from different schemas side by side when a pattern is used.
     */
    @Override
    protected CmdRs dt_data(int maxRow) {
        // Db2Schema's table query.
        String sql = "select TABLEID   as id,\n" +
                "       TBSPACE   as tablespace_name,\n" +
                "       tabschema as schema_name,\n" +
                "       tabname   as table_name,\n" +
                "       owner,\n" +
                "       CREATE_TIME,\n" +
                "       ALTER_TIME,\n" +
                "       REMARKS   as comment\n" +
                "FROM SYSCAT.TABLES WHERE TYPE='T'\n";
        return listInSchemaOrByPattern(QuickCmdEnum.dt, maxRow, sql, "  AND tabschema = ?\n", "  AND tabname like ?\n",
                "order by tabname, tabschema", schema);
    }

    /**
     * The base has no WHERE, so each fragment brings its own. With no pattern, indexes are listed
     * by index schema, which need not be the schema of their table.
     */
    @Override
    protected CmdRs di_data(int maxRow) {
        String sql = "select indname  as index_name,\n" +
                "       INDSCHEMA as index_schema,\n" +
                "       TABSCHEMA as table_schema,\n" +
                "       TABNAME  as table_name,\n" +
                "       COLNAMES as column_name,\n" +
                "       UNIQUERULE as unique_rule,\n" +
                "       INDEXTYPE as index_type,\n" +
                "       OWNER,\n" +
                "       CREATE_TIME,\n" +
                "       REMARKS  as comment\n" +
                "from SYSCAT.INDEXES\n";
        return listInSchemaOrByPattern(QuickCmdEnum.di, maxRow, sql, "where INDSCHEMA = ?\n", "where indname like ?\n",
                "order by indname, INDSCHEMA", schema);
    }

    /**
     * The LEFT JOIN keeps a sequence even when its DATATYPEID has no row in SYSCAT.DATATYPES;
     * type_name is then null.
     */
    @Override
    protected CmdRs ds_data(int maxRow) {
        // Db2Schema's sequence query.
        String sql = "select s.SEQNAME  as sequence_name,\n" +
                "       s.SEQSCHEMA as schema_name,\n" +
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
                "         LEFT JOIN SYSCAT.DATATYPES d ON s.DATATYPEID = d.TYPEID\n";
        return listInSchemaOrByPattern(QuickCmdEnum.ds, maxRow, sql, "WHERE s.SEQSCHEMA = ?\n", "WHERE s.SEQNAME like ?\n",
                "order by s.SEQNAME, s.SEQSCHEMA", schema);
    }

    /**
     * The base already filters routinetype, so both fragments start with and. Overloaded functions
     * share a name and appear as separate rows.
     */
    @Override
    protected CmdRs df_data(int maxRow) {
        // Db2Schema's function query (routine type 'F').
        String sql = "select routinename   as function_name,\n" +
                "       routineschema as schema_name,\n" +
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
                "where routinetype = 'F'\n";
        return listInSchemaOrByPattern(QuickCmdEnum.df, maxRow, sql, "  and routineschema = ?\n", "  and routinename like ?\n",
                "order by routinename, routineschema", schema);
    }

    /**
     * The base has no WHERE, so each fragment opens it. The define column carries the view text,
     * which can make rows long.
     */
    @Override
    protected CmdRs dv_data(int maxRow) {
        // Db2Schema's view query.
        String sql = "select VIEWNAME  as view_name,\n" +
                "       VIEWSCHEMA schema_name,\n" +
                "       owner,\n" +
                "       VIEWCHECK as view_check,\n" +
                "       READONLY,\n" +
                "       VALID,\n" +
                "       TEXT      as define\n" +
                "from SYSCAT.VIEWS\n";
        return listInSchemaOrByPattern(QuickCmdEnum.dv, maxRow, sql, "where viewschema = ?\n", "where viewname like ?\n",
                "order by viewname, viewschema", schema);
    }

    /**
     * Columns of a table or view in definition order (Db2Table's column query).
     */
    private List<List<String>> getAllColumn(int maxRow, String schemaName, String tabName) throws SQLException {
        // Schema and name must match exactly as stored. maxRow counts the header, so maxRow 5
        // shows the first four columns by COLNO.
        String sql = "select colname   as column_name,\n" +
                "       TYPENAME  as column_type,\n" +
                "       LENGTH,\n" +
                "       scale,\n" +
                "       COLNO as col_no,\n" +
                "       DEFAULT as default_value,\n" +
                "       nulls     as is_null_value,\n" +
                "       REMARKS   as comment\n" +
                "from SYSCAT.COLUMNS\n" +
                "where TABSCHEMA = ?\n" +
                "  and TABNAME = ?\n" +
                "order by COLNO";
        return selectLines(maxRow, sql, schemaName, tabName);
    }

    /**
     * psql-like footer: indexes, check constraints and foreign keys; a section with no entry is
     * left out.
     */
    private String getTableDes(String schemaName, String tableName) throws SQLException {
        // The three queries run one after another, and their sections are appended in this fixed
        // order. An error in any of them propagates to d_data, which then abandons the remaining
        // objects.
        StringBuilder res = new StringBuilder();
        String indexSql = "SELECT I.INDSCHEMA, I.INDNAME, I.UNIQUERULE, I.INDEXTYPE, C.COLNAME\n" +
                "FROM SYSCAT.INDEXES I\n" +
                "         JOIN SYSCAT.INDEXCOLUSE C ON C.INDSCHEMA = I.INDSCHEMA AND C.INDNAME = I.INDNAME\n" +
                "WHERE I.TABSCHEMA = ?\n" +
                "  AND I.TABNAME = ?\n" +
                "ORDER BY I.INDNAME, I.INDSCHEMA, C.COLSEQ";
        // Ordering by COLSEQ gives appendIndexes each index's columns in key order. For UNIQUERULE
        // P and INDEXTYPE REG, the head is PRIMARY KEY, REG; INDEXTYPE is trimmed so that any
        // padding is dropped.
        appendIndexes(res, selectMaps(indexSql, schemaName, tableName), "INDNAME", "COLNAME",
                item -> getRuleHead(item.get("UNIQUERULE")) + StringUtils.trim(item.get("INDEXTYPE")));
        String checkSql = "SELECT CONSTNAME, TEXT\n" +
                "FROM SYSCAT.CHECKS\n" +
                "WHERE TYPE = 'C'\n" +
                "  AND TABSCHEMA = ?\n" +
                "  AND TABNAME = ?\n" +
                "ORDER BY CONSTNAME";
        // Ordering by CONSTNAME fixes the order in which the checks are printed.
        appendChecks(res, selectMaps(checkSql, schemaName, tableName), "CONSTNAME", "TEXT");
        // Each foreign-key column is paired with the parent key column at the same position.
        String fkSql = "SELECT R.CONSTNAME, K.COLNAME, R.REFTABSCHEMA, R.REFTABNAME, RK.COLNAME AS REFCOLNAME\n" +
                "FROM SYSCAT.REFERENCES R\n" +
                "         JOIN SYSCAT.KEYCOLUSE K ON K.TABSCHEMA = R.TABSCHEMA AND K.TABNAME = R.TABNAME\n" +
                "    AND K.CONSTNAME = R.CONSTNAME\n" +
                "         JOIN SYSCAT.KEYCOLUSE RK ON RK.TABSCHEMA = R.REFTABSCHEMA AND RK.TABNAME = R.REFTABNAME\n" +
                "    AND RK.CONSTNAME = R.REFKEYNAME AND RK.COLSEQ = K.COLSEQ\n" +
                "WHERE R.TABSCHEMA = ?\n" +
                "  AND R.TABNAME = ?\n" +
                "ORDER BY R.CONSTNAME, K.COLSEQ";
        // RK.COLNAME is aliased to REFCOLNAME because selectMaps keys each row by label, and a
        // second COLNAME would overwrite the foreign-key column. RK.COLSEQ = K.COLSEQ pairs the
        // columns by position, so a two-column key yields two rows.
        appendForeignKeys(res, selectMaps(fkSql, schemaName, tableName), "CONSTNAME", "COLNAME",
                "REFTABSCHEMA", "REFTABNAME", "REFCOLNAME");
        return res.toString();
    }

    /**
     * Schema and index name are matched together, so an index name reused in another schema is not
     * mixed in. maxRow counts the header.
     */
    private List<List<String>> getIndexColumn(int maxRow, String schemaName, String indexName) throws SQLException {
        // COLORDER is A ascending, D descending or I include column.
        String sql = "SELECT COLNAME AS COLUMN_NAME, COLSEQ, COLORDER\n" +
                "FROM SYSCAT.INDEXCOLUSE\n" +
                "WHERE INDSCHEMA = ?\n" +
                "  AND INDNAME = ?\n" +
                "ORDER BY COLSEQ";
        return selectLines(maxRow, sql, schemaName, indexName);
    }

    /**
     * Gives e.g. PRIMARY KEY, REG, for table "DB2INST1.EMP".
     */
    private String getIndexDes(String schemaName, String indexName) throws SQLException {
        // Only the first row is used, and an index that is not found gives an empty description
        // rather than an error. UNIQUERULE U, INDEXTYPE REG and table HR.EMP give UNIQUE, REG, for
        // table "HR.EMP".
        String sql = "SELECT UNIQUERULE, INDEXTYPE, TABSCHEMA, TABNAME\n" +
                "FROM SYSCAT.INDEXES\n" +
                "WHERE INDSCHEMA = ?\n" +
                "  AND INDNAME = ?";
        List<Map<String, String>> list = selectMaps(sql, schemaName, indexName);
        if (list.isEmpty()) {
            return "";
        }
        Map<String, String> map = list.get(0);
        return String.format("%s%s, for table \"%s.%s\"", getRuleHead(map.get("UNIQUERULE")), StringUtils.trim(map.get("INDEXTYPE")),
                map.get("TABSCHEMA"), map.get("TABNAME"));
    }

    /**
     * The start of an index description from its UNIQUERULE: P (primary key) gives "PRIMARY KEY, ",
     * U (unique) gives "UNIQUE, " and D (duplicates allowed) nothing.
     */
    private static String getRuleHead(String rule) {
        // Any other value, null included, fails both equals checks and yields the empty string;
        // equals called on the literal does not throw on null.
        return "P".equals(rule) ? "PRIMARY KEY, " : "U".equals(rule) ? "UNIQUE, " : "";
    }

    /**
     * Reads one sequence by exact schema and name, and adds CACHE to the columns ds_data shows.
     * With maxRow 1, only the header comes back.
     */
    private List<List<String>> getSequenceInfo(int maxRow, String schemaName, String seqName) throws SQLException {
        // Db2Schema's sequence query for one sequence.
        String sql = "select s.SEQNAME  as sequence_name,\n" +
                "       s.INCREMENT,\n" +
                "       s.START as start_value,\n" +
                "       s.MAXVALUE as max_value,\n" +
                "       s.MINVALUE as min_value,\n" +
                "       s.CYCLE as is_cycle,\n" +
                "       s.CACHE,\n" +
                "       s.ORDER as is_order,\n" +
                "       d.TYPENAME as type_name\n" +
                "FROM SYSCAT.SEQUENCES AS s\n" +
                "         LEFT JOIN SYSCAT.DATATYPES d ON s.DATATYPEID = d.TYPEID\n" +
                "WHERE s.SEQSCHEMA = ?\n" +
                "  AND s.SEQNAME = ?";
        return selectLines(maxRow, sql, schemaName, seqName);
    }
}
