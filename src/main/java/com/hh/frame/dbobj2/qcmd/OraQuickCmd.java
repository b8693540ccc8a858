/*
 * Implements every quick command for Oracle, querying the ALL_ views, plus the DBA_ views and
 * V$DATABASE for tablespaces and the database. Each query goes through the BaseQuickCmd helpers,
 * which bind either the current schema or the pattern as a parameter. Each listing command gives
 * one table. \d with a pattern looks up matching tables, views, indexes and sequences in
 * ALL_OBJECTS across all owners, then describes each one with a column, index or sequence query,
 * adding a text footer for tables and indexes. The schema read in the constructor is reused, so
 * this object never sees a later schema change on the connection.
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
 * Quick commands for Oracle, answered from the ALL_ and DBA_ dictionary views (the queries of
 * OraSchema, OraUser, OraTableSpace and OraTable). Names are compared as the dictionary stores
 * them, so an unquoted name must be typed in upper case. A failed query becomes an empty result
 * whose description holds the error text.
 */
public class OraQuickCmd extends BaseQuickCmd {

    /**
     * Bound as the owner in every listing that has no pattern, and four times in the plain \d
     * union.
     */
    private final String schema;

    public OraQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        // The current schema is read once here and used by the listings that have no pattern.
        this.schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * A pattern of only spaces counts as none and lists the current schema.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list = new ArrayList<>();
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            // Tables as OraSchema lists them (no IOT overflow, nested, secondary or materialized
            // view container tables), then views, materialized views and sequences of the schema.
            String sql = "SELECT T.OWNER AS SCHEMA_NAME, T.TABLE_NAME AS NAME, 'TABLE' AS TYPE, TC.COMMENTS AS DESCRIPTION\n" +
                    "FROM SYS.ALL_ALL_TABLES T,\n" +
                    "     SYS.ALL_TAB_COMMENTS TC\n" +
                    "WHERE T.IOT_NAME IS NULL\n" +
                    "  AND T.NESTED = 'NO'\n" +
                    "  AND T.SECONDARY = 'N'\n" +
                    "  AND NOT EXISTS(SELECT 1 FROM SYS.ALL_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n" +
                    "  AND TC.OWNER(+) = T.OWNER\n" +
                    "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
                    "  AND T.OWNER = ?\n" +
                    "UNION ALL\n" +
                    "SELECT V.OWNER, V.VIEW_NAME, 'VIEW',\n" +
                    "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME)\n" +
                    "FROM SYS.ALL_VIEWS V\n" +
                    "WHERE V.OWNER = ?\n" +
                    "UNION ALL\n" +
                    "SELECT MV.OWNER, MV.MVIEW_NAME, 'MATERIALIZED VIEW',\n" +
                    "    (SELECT MVC.COMMENTS FROM SYS.ALL_MVIEW_COMMENTS MVC WHERE MVC.OWNER = MV.OWNER AND MVC.MVIEW_NAME = MV.MVIEW_NAME)\n" +
                    "FROM SYS.ALL_MVIEWS MV\n" +
                    "WHERE MV.OWNER = ?\n" +
                    "UNION ALL\n" +
                    "SELECT S.SEQUENCE_OWNER, S.SEQUENCE_NAME, 'SEQUENCE', NULL\n" +
                    "FROM SYS.ALL_SEQUENCES S\n" +
                    "WHERE S.SEQUENCE_OWNER = ?\n" +
                    "ORDER BY 3, 2";
            // One schema value is bound per SELECT of the union, four in all. The (+) outer-join
            // marks keep a table that has no comment row, and ORDER BY 3, 2 groups by type, then
            // by name.
            list.add(getCmdRs(QuickCmdEnum.d, maxRow, sql, schema, schema, schema, schema));
        } else {
            try {
                String pattern = like(cmdbean.getPattern());
                // There is only one ?, so the whole search is a single ALL_OBJECTS query. ORDER BY
                // 2, 1, 3 keeps same-named objects together, and maxSet 3 admits the header and
                // two objects.
                String sql = "SELECT O.OWNER AS SCHEMA_NAME, O.OBJECT_NAME AS NAME, O.OBJECT_TYPE AS TYPE\n" +
                        "FROM SYS.ALL_OBJECTS O\n" +
                        "WHERE O.OBJECT_TYPE IN ('TABLE', 'VIEW', 'INDEX', 'SEQUENCE')\n" +
                        "  AND O.OBJECT_NAME LIKE ?\n" +
                        "ORDER BY 2, 1, 3";
                // maxSet caps the number of objects described (header counted, as the others do);
                // maxRow caps the rows inside each one.
                List<List<String>> resList = selectLines(maxSet, sql, pattern);
                for (int i = 1; i < resList.size(); i++) {
                    List<String> item = resList.get(i);
                    // OBJECT_TYPE comes back as the plain words from the IN list, so it is matched
                    // against the cases without trimming.
                    String schemaName = item.get(0), objName = item.get(1), type = item.get(2);
                    CmdRs cmdRs = new CmdRs();
                    cmdRs.setTitle(getObjTitle(type, schemaName, objName));
                    // Only tables and indexes receive a description; views and sequences get data
                    // alone.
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
                // A failure on any object ends the loop. The results built so far are returned,
                // and the error goes only to the stack trace.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The LIKE fragment must come before GROUP BY, which is why the GROUP BY is in the tail. An
     * owner appears only if it has at least one object visible through ALL_OBJECTS.
     */
    @Override
    protected CmdRs dn_data(int maxRow) {
        // In Oracle a schema is the user that owns the objects, so the schemas are the owners found
        // in ALL_OBJECTS.
        String sql = "SELECT O.OWNER AS SCHEMA_NAME, COUNT(*) AS OBJECT_COUNT\n" +
                "FROM SYS.ALL_OBJECTS O\n";
        return listByPattern(QuickCmdEnum.dn, maxRow, sql, "WHERE O.OWNER LIKE ?\n", "GROUP BY O.OWNER\n" +
                "ORDER BY O.OWNER");
    }

    /**
     * The left join keeps a tablespace that has no DBA_DATA_FILES row; its file columns are then
     * null, and nvl turns its sizes into 0G and 0M. max_size rounds up to whole gigabytes, so one
     * and a half gigabytes gives 2G, while cur_size keeps any fraction of a megabyte.
     */
    @Override
    protected CmdRs db_data(int maxRow) {
        // OraTableSpace's query, one row per data file; it needs the DBA views.
        String sql = "select t.tablespace_name,\n" +
                "       concat(ceil((nvl(d.MAXBYTES, 0)) / 1024 / 1024 / 1024), 'G') as max_size,\n" +
                "       d.file_name as tbs_local,\n" +
                "       concat((nvl(d.USER_BYTES, 0)) / 1024 / 1024, 'M') as cur_size,\n" +
                "       d.online_status,\n" +
                "       d.autoextensible from dba_tablespaces t\n" +
                "         left join DBA_DATA_FILES d on t.tablespace_name = d.TABLESPACE_NAME\n";
        return listByPattern(QuickCmdEnum.db, maxRow, sql, "where t.tablespace_name like ?\n", "order by t.tablespace_name");
    }

    /**
     * V$DATABASE describes the session's database, so the result is at most one row, filtered by
     * name when a pattern is given.
     */
    @Override
    protected CmdRs l_data(int maxRow) {
        // The database of this session; V$DATABASE needs the catalog role.
        String sql = "SELECT NAME AS DATABASE_NAME, DBID, CREATED AS CREATE_TIME, LOG_MODE, OPEN_MODE\n" +
                "FROM V$DATABASE\n";
        return listByPattern(QuickCmdEnum.l, maxRow, sql, "WHERE NAME LIKE ?\n", "ORDER BY NAME");
    }

    /**
     * The pattern matches USERNAME, but rows are sorted by USER_ID rather than by name.
     */
    @Override
    protected CmdRs du_data(int maxRow) {
        // OraUser's query on ALL_USERS.
        String sql = "SELECT USERNAME as user_name, USER_ID as user_id, CREATED as create_time\n" +
                "FROM SYS.ALL_USERS\n";
        return listByPattern(QuickCmdEnum.du, maxRow, sql, "WHERE USERNAME LIKE ?\n", "ORDER BY USER_ID ASC");
    }

    /**
     * The base already has a WHERE, so both fragments start with AND. The alias "comment" is
     * quoted so the label stays lower case and the reserved word COMMENT can be used.
     */
    @Override
    protected CmdRs dt_data(int maxRow) {
        // OraSchema's table query.
        String sql = "SELECT T.TABLE_NAME as table_name, T.OWNER as owner, T.TABLESPACE_NAME as table_space, TC.COMMENTS as \"comment\"\n" +
                "FROM SYS.ALL_ALL_TABLES T,\n" +
                "     SYS.ALL_TAB_COMMENTS TC\n" +
                "WHERE T.IOT_NAME IS NULL\n" +
                "  AND T.NESTED = 'NO'\n" +
                "  AND T.SECONDARY = 'N'\n" +
                "  AND NOT EXISTS(SELECT 1 FROM SYS.ALL_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n" +
                "  AND TC.OWNER(+) = T.OWNER\n" +
                "  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n";
        return listInSchemaOrByPattern(QuickCmdEnum.dt, maxRow, sql, "  AND T.OWNER = ?\n", "  AND T.TABLE_NAME LIKE ?\n",
                "ORDER BY T.TABLE_NAME, T.OWNER", schema);
    }

    /**
     * With no pattern, the filter is on the index owner. So an index in this schema on another
     * owner's table is listed, while one owned elsewhere on a table here is not.
     */
    @Override
    protected CmdRs di_data(int maxRow) {
        String sql = "SELECT I.INDEX_NAME, I.OWNER, I.TABLE_NAME, I.TABLE_OWNER, I.INDEX_TYPE, I.UNIQUENESS, I.TABLESPACE_NAME, I.STATUS\n" +
                "FROM SYS.ALL_INDEXES I\n";
        return listInSchemaOrByPattern(QuickCmdEnum.di, maxRow, sql, "WHERE I.OWNER = ?\n", "WHERE I.INDEX_NAME LIKE ?\n",
                "ORDER BY I.INDEX_NAME, I.OWNER", schema);
    }

    /**
     * The base has no WHERE, so each fragment opens it. With a pattern, same-named sequences of
     * different owners sort next to each other.
     */
    @Override
    protected CmdRs ds_data(int maxRow) {
        String sql = "SELECT SEQUENCE_NAME, SEQUENCE_OWNER AS OWNER, MIN_VALUE, MAX_VALUE, INCREMENT_BY, CYCLE_FLAG, ORDER_FLAG, CACHE_SIZE, LAST_NUMBER\n" +
                "FROM SYS.ALL_SEQUENCES\n";
        return listInSchemaOrByPattern(QuickCmdEnum.ds, maxRow, sql, "WHERE SEQUENCE_OWNER = ?\n", "WHERE SEQUENCE_NAME LIKE ?\n",
                "ORDER BY SEQUENCE_NAME, SEQUENCE_OWNER", schema);
    }

    /**
     * The base already has a WHERE, so both fragments start with AND; the type column tells
     * procedures and functions apart.
     */
    @Override
    protected CmdRs df_data(int maxRow) {
        // OraSchema's function query: functions and procedures, leaving out the recycle bin.
        String sql = "SELECT O.OBJECT_NAME as function_name, O.OBJECT_TYPE as type, O.OWNER as owner, O.STATUS as status,\n" +
                "       O.CREATED as create_time, O.LAST_DDL_TIME as alter_time\n" +
                "FROM SYS.ALL_OBJECTS O\n" +
                "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
                "  AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n";
        return listInSchemaOrByPattern(QuickCmdEnum.df, maxRow, sql, "  AND O.OWNER = ?\n", "  AND O.OBJECT_NAME LIKE ?\n",
                "ORDER BY O.OBJECT_NAME, O.OWNER", schema);
    }

    /**
     * The comment comes from a scalar subquery, which gives null for a view that has no comment
     * row.
     */
    @Override
    protected CmdRs dv_data(int maxRow) {
        // OraSchema's view query.
        String sql = "SELECT V.VIEW_NAME as view_name,\n" +
                "    V.OWNER as owner,\n" +
                "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) as \"comment\"\n" +
                "FROM SYS.ALL_VIEWS V\n";
        return listInSchemaOrByPattern(QuickCmdEnum.dv, maxRow, sql, "WHERE V.OWNER = ?\n", "WHERE V.VIEW_NAME LIKE ?\n",
                "ORDER BY V.VIEW_NAME, V.OWNER", schema);
    }

    /**
     * Columns of a table or view in definition order (OraTable's column query).
     */
    private List<List<String>> getAllColumn(int maxRow, String schemaName, String tabName) throws SQLException {
        // The LEFT JOIN keeps columns that have no comment row. Length, precision and scale are
        // shown as separate columns, as the view stores them.
        String sql = "SELECT ut.COLUMN_NAME, ut.DATA_TYPE, ut.DATA_LENGTH, ut.DATA_PRECISION, ut.DATA_SCALE,\n" +
                "       ut.NULLABLE, ut.DATA_DEFAULT, uc.COMMENTS\n" +
                "FROM SYS.ALL_TAB_COLUMNS ut\n" +
                "         LEFT JOIN SYS.ALL_COL_COMMENTS uc ON (ut.OWNER = uc.OWNER\n" +
                "    AND ut.COLUMN_NAME = uc.COLUMN_NAME AND ut.TABLE_NAME = uc.TABLE_NAME)\n" +
                "WHERE ut.OWNER = ?\n" +
                "  AND ut.TABLE_NAME = ?\n" +
                "ORDER BY ut.COLUMN_ID";
        return selectLines(maxRow, sql, schemaName, tabName);
    }

    /**
     * psql-like footer: indexes, check constraints and foreign keys; a section with no entry is
     * left out.
     */
    private String getTableDes(String schemaName, String tableName) throws SQLException {
        // The three queries run in order, and their sections are appended as indexes, then checks,
        // then foreign keys. Any SQLException propagates to d_data and stops it.
        StringBuilder res = new StringBuilder();
        String indexSql = "SELECT I.INDEX_NAME, I.UNIQUENESS, I.INDEX_TYPE, C.COLUMN_NAME\n" +
                "FROM SYS.ALL_INDEXES I\n" +
                "         JOIN SYS.ALL_IND_COLUMNS C ON C.INDEX_OWNER = I.OWNER AND C.INDEX_NAME = I.INDEX_NAME\n" +
                "WHERE I.TABLE_OWNER = ?\n" +
                "  AND I.TABLE_NAME = ?\n" +
                "ORDER BY I.INDEX_NAME, C.COLUMN_POSITION";
        // Indexes are chosen by TABLE_OWNER, the table's schema, so indexes that other users own
        // on this table are included. The head joins UNIQUENESS and INDEX_TYPE, e.g. UNIQUE
        // NORMAL.
        appendIndexes(res, selectMaps(indexSql, schemaName, tableName), "INDEX_NAME", "COLUMN_NAME",
                item -> item.get("UNIQUENESS") + " " + item.get("INDEX_TYPE"));
        // Type 'C' also covers NOT NULL constraints, so a nullable-column rule can show here as a
        // check whose text is the quoted column name followed by IS NOT NULL.
        String checkSql = "SELECT CONSTRAINT_NAME, SEARCH_CONDITION\n" +
                "FROM SYS.ALL_CONSTRAINTS\n" +
                "WHERE CONSTRAINT_TYPE = 'C'\n" +
                "  AND OWNER = ?\n" +
                "  AND TABLE_NAME = ?\n" +
                "ORDER BY CONSTRAINT_NAME";
        appendChecks(res, selectMaps(checkSql, schemaName, tableName), "CONSTRAINT_NAME", "SEARCH_CONDITION");
        // Each foreign-key column is paired with the referenced column at the same position.
        String fkSql = "SELECT C.CONSTRAINT_NAME, CC.COLUMN_NAME, RC.OWNER AS R_OWNER, RC.TABLE_NAME AS R_TABLE_NAME, RC.COLUMN_NAME AS R_COLUMN_NAME\n" +
                "FROM SYS.ALL_CONSTRAINTS C\n" +
                "         JOIN SYS.ALL_CONS_COLUMNS CC ON CC.OWNER = C.OWNER AND CC.CONSTRAINT_NAME = C.CONSTRAINT_NAME\n" +
                "         JOIN SYS.ALL_CONS_COLUMNS RC ON RC.OWNER = C.R_OWNER AND RC.CONSTRAINT_NAME = C.R_CONSTRAINT_NAME\n" +
                "    AND RC.POSITION = CC.POSITION\n" +
                "WHERE C.CONSTRAINT_TYPE = 'R'\n" +
                "  AND C.OWNER = ?\n" +
                "  AND C.TABLE_NAME = ?\n" +
                "ORDER BY C.CONSTRAINT_NAME, CC.POSITION";
        // The referenced side is aliased with R_ names because selectMaps keys rows by label, and
        // a second COLUMN_NAME, OWNER or TABLE_NAME would overwrite the first. POSITION pairs the
        // columns one to one.
        appendForeignKeys(res, selectMaps(fkSql, schemaName, tableName), "CONSTRAINT_NAME", "COLUMN_NAME",
                "R_OWNER", "R_TABLE_NAME", "R_COLUMN_NAME");
        return res.toString();
    }

    /**
     * TABLE_NAME repeats on every row. maxRow counts the header, so maxRow 2 shows only the first
     * indexed column.
     */
    private List<List<String>> getIndexColumn(int maxRow, String schemaName, String indexName) throws SQLException {
        String sql = "SELECT COLUMN_NAME, COLUMN_POSITION, DESCEND, TABLE_NAME\n" +
                "FROM SYS.ALL_IND_COLUMNS\n" +
                "WHERE INDEX_OWNER = ?\n" +
                "  AND INDEX_NAME = ?\n" +
                "ORDER BY COLUMN_POSITION";
        return selectLines(maxRow, sql, schemaName, indexName);
    }

    /**
     * Gives e.g. UNIQUE NORMAL, for table "SCOTT.EMP".
     */
    private String getIndexDes(String schemaName, String indexName) throws SQLException {
        // Only the first row is used, and a missing index gives an empty string. UNIQUENESS
        // NONUNIQUE, INDEX_TYPE NORMAL and table HR.EMP give NONUNIQUE NORMAL, for table "HR.EMP".
        String sql = "SELECT UNIQUENESS, INDEX_TYPE, TABLE_OWNER, TABLE_NAME\n" +
                "FROM SYS.ALL_INDEXES\n" +
                "WHERE OWNER = ?\n" +
                "  AND INDEX_NAME = ?";
        List<Map<String, String>> list = selectMaps(sql, schemaName, indexName);
        if (list.isEmpty()) {
            return "";
        }
        Map<String, String> map = list.get(0);
        return String.format("%s %s, for table \"%s.%s\"", map.get("UNIQUENESS"), map.get("INDEX_TYPE"),
                map.get("TABLE_OWNER"), map.get("TABLE_NAME"));
    }

    /**
     * Reads one sequence by exact owner and name, so at most one data row comes back after the
     * header.
     */
    private List<List<String>> getSequenceInfo(int maxRow, String schemaName, String seqName) throws SQLException {
        String sql = "SELECT SEQUENCE_NAME, MIN_VALUE, MAX_VALUE, INCREMENT_BY, CYCLE_FLAG, ORDER_FLAG, CACHE_SIZE, LAST_NUMBER\n" +
                "FROM SYS.ALL_SEQUENCES\n" +
                "WHERE SEQUENCE_OWNER = ?\n" +
                "  AND SEQUENCE_NAME = ?";
        return selectLines(maxRow, sql, schemaName, seqName);
    }
}
