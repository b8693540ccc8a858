package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

    private final String schema;

    public OraQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        // The current schema is read once here and used by the listings that have no pattern.
        this.schema = SqlWinUtil.getCurrSchema(conn);
    }

    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list = new ArrayList<>();
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            CmdRs cmdRs = new CmdRs();
            cmdRs.setTitle("List of relations");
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
            try {
                cmdRs.setData(selectLines(maxRow, sql, schema, schema, schema, schema));
            } catch (SQLException e) {
                cmdRs.setData(new ArrayList<>());
                cmdRs.setDes(e.toString());
            }
            list.add(cmdRs);
        } else {
            try {
                String pattern = like(cmdbean.getPattern());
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
                    String schemaName = item.get(0), objName = item.get(1), type = item.get(2);
                    CmdRs cmdRs = new CmdRs();
                    cmdRs.setTitle(getTitle(type, schemaName, objName));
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

    @Override
    protected CmdRs dn_data(int maxRow) {
        // In Oracle a schema is the user that owns the objects, so the schemas are the owners found
        // in ALL_OBJECTS.
        String sql = "SELECT O.OWNER AS SCHEMA_NAME, COUNT(*) AS OBJECT_COUNT\n" +
                "FROM SYS.ALL_OBJECTS O\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += "WHERE O.OWNER LIKE ?\n";
        }
        sql += "GROUP BY O.OWNER\n" +
                "ORDER BY O.OWNER";
        return StringUtils.isEmpty(pattern) ? getCmdRs(QuickCmdEnum.dn, maxRow, sql) : getCmdRs(QuickCmdEnum.dn, maxRow, sql, like(pattern));
    }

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
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += "where t.tablespace_name like ?\n";
        }
        sql += "order by t.tablespace_name";
        return StringUtils.isEmpty(pattern) ? getCmdRs(QuickCmdEnum.db, maxRow, sql) : getCmdRs(QuickCmdEnum.db, maxRow, sql, like(pattern));
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        // The database of this session; V$DATABASE needs the catalog role.
        String sql = "SELECT NAME AS DATABASE_NAME, DBID, CREATED AS CREATE_TIME, LOG_MODE, OPEN_MODE\n" +
                "FROM V$DATABASE\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += "WHERE NAME LIKE ?\n";
        }
        sql += "ORDER BY NAME";
        return StringUtils.isEmpty(pattern) ? getCmdRs(QuickCmdEnum.l, maxRow, sql) : getCmdRs(QuickCmdEnum.l, maxRow, sql, like(pattern));
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        // OraUser's query on ALL_USERS.
        String sql = "SELECT USERNAME as user_name, USER_ID as user_id, CREATED as create_time\n" +
                "FROM SYS.ALL_USERS\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += "WHERE USERNAME LIKE ?\n";
        }
        sql += "ORDER BY USER_ID ASC";
        return StringUtils.isEmpty(pattern) ? getCmdRs(QuickCmdEnum.du, maxRow, sql) : getCmdRs(QuickCmdEnum.du, maxRow, sql, like(pattern));
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        String pattern = cmdbean.getPattern();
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
        // An empty pattern lists the current schema; a pattern searches names in every schema.
        sql += StringUtils.isEmpty(pattern) ? "  AND T.OWNER = ?\n" : "  AND T.TABLE_NAME LIKE ?\n";
        sql += "ORDER BY T.TABLE_NAME, T.OWNER";
        return getCmdRs(QuickCmdEnum.dt, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        String pattern = cmdbean.getPattern();
        String sql = "SELECT I.INDEX_NAME, I.OWNER, I.TABLE_NAME, I.TABLE_OWNER, I.INDEX_TYPE, I.UNIQUENESS, I.TABLESPACE_NAME, I.STATUS\n" +
                "FROM SYS.ALL_INDEXES I\n";
        sql += StringUtils.isEmpty(pattern) ? "WHERE I.OWNER = ?\n" : "WHERE I.INDEX_NAME LIKE ?\n";
        sql += "ORDER BY I.INDEX_NAME, I.OWNER";
        return getCmdRs(QuickCmdEnum.di, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        String pattern = cmdbean.getPattern();
        String sql = "SELECT SEQUENCE_NAME, SEQUENCE_OWNER AS OWNER, MIN_VALUE, MAX_VALUE, INCREMENT_BY, CYCLE_FLAG, ORDER_FLAG, CACHE_SIZE, LAST_NUMBER\n" +
                "FROM SYS.ALL_SEQUENCES\n";
        sql += StringUtils.isEmpty(pattern) ? "WHERE SEQUENCE_OWNER = ?\n" : "WHERE SEQUENCE_NAME LIKE ?\n";
        sql += "ORDER BY SEQUENCE_NAME, SEQUENCE_OWNER";
        return getCmdRs(QuickCmdEnum.ds, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        String pattern = cmdbean.getPattern();
        // OraSchema's function query: functions and procedures, leaving out the recycle bin.
        String sql = "SELECT O.OBJECT_NAME as function_name, O.OBJECT_TYPE as type, O.OWNER as owner, O.STATUS as status,\n" +
                "       O.CREATED as create_time, O.LAST_DDL_TIME as alter_time\n" +
                "FROM SYS.ALL_OBJECTS O\n" +
                "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')\n" +
                "  AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n";
        sql += StringUtils.isEmpty(pattern) ? "  AND O.OWNER = ?\n" : "  AND O.OBJECT_NAME LIKE ?\n";
        sql += "ORDER BY O.OBJECT_NAME, O.OWNER";
        return getCmdRs(QuickCmdEnum.df, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        String pattern = cmdbean.getPattern();
        // OraSchema's view query.
        String sql = "SELECT V.VIEW_NAME as view_name,\n" +
                "    V.OWNER as owner,\n" +
                "    (SELECT COMMENTS FROM SYS.ALL_TAB_COMMENTS WHERE OWNER = V.OWNER AND TABLE_NAME = V.VIEW_NAME) as \"comment\"\n" +
                "FROM SYS.ALL_VIEWS V\n";
        sql += StringUtils.isEmpty(pattern) ? "WHERE V.OWNER = ?\n" : "WHERE V.VIEW_NAME LIKE ?\n";
        sql += "ORDER BY V.VIEW_NAME, V.OWNER";
        return getCmdRs(QuickCmdEnum.dv, maxRow, sql, StringUtils.isEmpty(pattern) ? schema : like(pattern));
    }

    /**
     * Runs one listing. A failure gives empty data and the error text as the description.
     */
    private CmdRs getCmdRs(QuickCmdEnum cmdEnum, int maxRow, String sql, String... params) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(cmdEnum));
        try {
            cmdRs.setData(selectLines(maxRow, sql, params));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * The pattern as a LIKE value: '*' becomes '%'. It is bound as a parameter, so no quoting is
     * needed; '%' and '_' typed by the user stay wildcards.
     */
    private static String like(String pattern) {
        return pattern.replace("*", "%");
    }

    private String getTitle(String type, String schemaName, String objName) {
        String suffix = schemaName + "." + objName + "\"";
        switch (type) {
            case "TABLE":
                return "Table \"" + suffix;
            case "VIEW":
                return "View \"" + suffix;
            case "INDEX":
                return "Index \"" + suffix;
            case "SEQUENCE":
                return "Sequence \"" + suffix;
            default:
                return "";
        }
    }

    /**
     * Columns of a table or view in definition order (OraTable's column query).
     */
    private List<List<String>> getAllColumn(int maxRow, String schemaName, String tabName) throws SQLException {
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
        StringBuilder res = new StringBuilder();
        String indexSql = "SELECT I.INDEX_NAME, I.UNIQUENESS, I.INDEX_TYPE, C.COLUMN_NAME\n" +
                "FROM SYS.ALL_INDEXES I\n" +
                "         JOIN SYS.ALL_IND_COLUMNS C ON C.INDEX_OWNER = I.OWNER AND C.INDEX_NAME = I.INDEX_NAME\n" +
                "WHERE I.TABLE_OWNER = ?\n" +
                "  AND I.TABLE_NAME = ?\n" +
                "ORDER BY I.INDEX_NAME, C.COLUMN_POSITION";
        // One row per index column: the columns of each index are joined into one line.
        Map<String, String> indexHead = new LinkedHashMap<>();
        Map<String, List<String>> indexCols = new LinkedHashMap<>();
        for (Map<String, String> item : selectMaps(indexSql, schemaName, tableName)) {
            String name = item.get("INDEX_NAME");
            indexHead.put(name, item.get("UNIQUENESS") + " " + item.get("INDEX_TYPE"));
            indexCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get("COLUMN_NAME"));
        }
        if (indexHead.size() > 0) {
            res.append("Indexes:\n");
            for (Map.Entry<String, String> entry : indexHead.entrySet()) {
                res.append("    \"").append(entry.getKey()).append("\" ").append(entry.getValue())
                        .append(" (").append(String.join(", ", indexCols.get(entry.getKey()))).append(")\n");
            }
        }
        String checkSql = "SELECT CONSTRAINT_NAME, SEARCH_CONDITION\n" +
                "FROM SYS.ALL_CONSTRAINTS\n" +
                "WHERE CONSTRAINT_TYPE = 'C'\n" +
                "  AND OWNER = ?\n" +
                "  AND TABLE_NAME = ?\n" +
                "ORDER BY CONSTRAINT_NAME";
        List<Map<String, String>> checkConstraints = selectMaps(checkSql, schemaName, tableName);
        if (checkConstraints.size() > 0) {
            res.append("Check constraints:\n");
            for (Map<String, String> item : checkConstraints) {
                res.append("    \"").append(item.get("CONSTRAINT_NAME")).append("\" CHECK (")
                        .append(item.get("SEARCH_CONDITION")).append(")\n");
            }
        }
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
        Map<String, String> fkRef = new LinkedHashMap<>();
        Map<String, List<String>> fkCols = new LinkedHashMap<>();
        Map<String, List<String>> fkRefCols = new LinkedHashMap<>();
        for (Map<String, String> item : selectMaps(fkSql, schemaName, tableName)) {
            String name = item.get("CONSTRAINT_NAME");
            fkRef.put(name, item.get("R_OWNER") + "." + item.get("R_TABLE_NAME"));
            fkCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get("COLUMN_NAME"));
            fkRefCols.computeIfAbsent(name, k -> new ArrayList<>()).add(item.get("R_COLUMN_NAME"));
        }
        if (fkRef.size() > 0) {
            res.append("Foreign-key constraints:\n");
            for (Map.Entry<String, String> entry : fkRef.entrySet()) {
                res.append("    \"").append(entry.getKey()).append("\" FOREIGN KEY (")
                        .append(String.join(", ", fkCols.get(entry.getKey()))).append(") REFERENCES ")
                        .append(entry.getValue()).append("(")
                        .append(String.join(", ", fkRefCols.get(entry.getKey()))).append(")\n");
            }
        }
        return res.toString();
    }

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

    private List<List<String>> getSequenceInfo(int maxRow, String schemaName, String seqName) throws SQLException {
        String sql = "SELECT SEQUENCE_NAME, MIN_VALUE, MAX_VALUE, INCREMENT_BY, CYCLE_FLAG, ORDER_FLAG, CACHE_SIZE, LAST_NUMBER\n" +
                "FROM SYS.ALL_SEQUENCES\n" +
                "WHERE SEQUENCE_OWNER = ?\n" +
                "  AND SEQUENCE_NAME = ?";
        return selectLines(maxRow, sql, schemaName, seqName);
    }
}
