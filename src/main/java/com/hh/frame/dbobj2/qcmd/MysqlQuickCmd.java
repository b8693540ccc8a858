/*
 * Answers psql-style quick commands against a MySQL connection by querying information_schema,
 * mysql.user and SHOW FUNCTION STATUS, wrapping each answer in a CmdRs with a title, a row list
 * and an optional description. The constructor reads the current schema once. The list commands
 * filter by that schema when no pattern is given and by a name pattern otherwise. For the describe
 * command with a pattern, one lookup finds matching tables, views and indexes, and then each match
 * is described by its own type-specific query; tables also get an index and foreign-key summary.
 * SQL errors in most commands become an empty row list plus the error text.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdUtil;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MysqlQuickCmd extends BaseQuickCmd {

    /**
     * Current schema captured at construction. It is the default filter for the list commands and
     * for describe without a pattern, and it is final, so a later schema switch on the connection
     * is not seen by this instance.
     */
    private final String schema;


    public MysqlQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        this.schema = SqlWinUtil.getCurrSchema(conn);
    }


    /**
     * With a blank pattern, this lists every relation in the current schema, with size in MB
     * truncated to two decimals; for example, data_length 3670016 gives 3.50. With a pattern, it
     * returns one CmdRs per matching table, view or index across all schemas. maxSet caps the
     * lookup rows and maxRow caps each detail result.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list = new ArrayList<>();
        // 说明模糊匹配为空
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            CmdRs cmdRs = new CmdRs();
            cmdRs.setTitle("List of relations");
            try {
                String sqlText = "SELECT\n" +
                        "table_schema schema_name,\n" +
                        "table_name,\n" +
                        "table_type,\n" +
                        "TRUNCATE(data_length/1024/1024, 2) size,\n" +
                        "table_comment description\n" +
                        "FROM\n" +
                        "information_schema.TABLES\n" +
                        "where table_schema = ?";
                cmdRs.setData(selectLines(maxRow, sqlText, schema));
            } catch (SQLException e) {
                cmdRs.setData(new ArrayList<>());
                cmdRs.setDes(e.toString());
            }
            list.add(cmdRs);
        } else {
            try {
                // Shell-style wildcards become LIKE wildcards, and quotes and backslashes are
                // doubled before the value is formatted into the literal; for example, ord*'s
                // becomes ord%''s.
                String pattern = escapeSql(cmdbean.getPattern().replace("*", "%"));
                // The same pattern fills both %s slots. UNION drops duplicate rows, and DISTINCT
                // collapses the per-column STATISTICS rows, so an index spanning several columns
                // yields one row.
                String sql = "select table_schema, table_name name, TABLE_TYPE type from information_schema.TABLES where table_type in ('BASE TABLE', 'VIEW') AND table_name like '%s'\n" +
                        "union \n" +
                        "select distinct table_schema, index_name name, 'INDEX' type from information_schema.STATISTICS s where INDEX_NAME like '%s'";
                List<List<String>> resList = SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, pattern, pattern), maxSet);
                // Starts at index 1, so the first returned row is not described; each remaining
                // row is read as schema, name and type in that order.
                for (int i = 1; i < resList.size(); i++) {
                    List<String> item = resList.get(i);
                    String schemaName = item.get(0), objName = item.get(1), type = item.get(2);
                    CmdRs cmdRs = new CmdRs();
                    cmdRs.setTitle(getTitle(type, schemaName, objName));
                    // The types come only from the lookup query's own filter and constant, so the
                    // default branch is reached only if the lookup returns something else. That
                    // exception is not a SQLException and is not caught below.
                    switch (type) {
                        case "BASE TABLE":
                            cmdRs.setData(getAllColumn(maxRow, schemaName, objName));
                            // Only base tables get the index and foreign-key summary, which costs
                            // several more metadata queries per table.
                            cmdRs.setDes(getTableDes(schemaName, objName));
                            break;
                        case "VIEW":
                            cmdRs.setData(getViewColumn(maxRow, schemaName, objName));
                            break;
                        case "INDEX":
                            cmdRs.setData(getIndexColumn(maxRow, schemaName, objName));
                            break;
                        default:
                            throw new IllegalStateException("Unexpected value: " + type);
                    }
                    list.add(cmdRs);
                }
            } catch (SQLException e) {
                // On failure, the CmdRs entries added before the error are still returned.
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    protected CmdRs dn_data(int maxRow) {
        // Unsupported commands return an empty result whose message says this database does not
        // support the command.
        return CmdRs.getEmpty("此数据库不支持\\dn命令！", getTitle(QuickCmdEnum.dn));
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\db命令！", getTitle(QuickCmdEnum.db));
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.l));
        try {
            cmdRs.setData(getSchemas(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.du));
        try {
            cmdRs.setData(getUsers(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dt));
        try {
            cmdRs.setData(getTables(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.di));
        try {
            cmdRs.setData(getIndexs(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\ds命令！", getTitle(QuickCmdEnum.ds));
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.df));
        try {
            cmdRs.setData(getFunctions(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dv));
        try {
            cmdRs.setData(getViews(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * Builds headings such as View "shop.v1" from type VIEW, schema shop and name v1; any other
     * type yields an empty string.
     */
    private String getTitle(String type, String schemaName, String objName) {
        String suffix = schemaName + "." + objName + "\"";
        switch (type) {
            case "BASE TABLE":
                return "Table \"" + suffix;
            case "VIEW":
                return "View \"" + suffix;
            case "INDEX":
                return "Index \"" + suffix;
        }
        return "";
    }

    /**
     * 获取表所有字段信息
     */
    public List<List<String>> getAllColumn(int maxRow, String schema, String tabName) throws SQLException {
        // Schema and table are bound as parameters, and ordering by ORDINAL_POSITION lists columns
        // in definition order.
        String sql = "select \n" +
                "       COLUMN_NAME,\n" +
                "       ORDINAL_POSITION,\n" +
                "       COLUMN_DEFAULT,\n" +
                "       IS_NULLABLE,\n" +
                "       DATA_TYPE,\n" +
                "       CHARACTER_MAXIMUM_LENGTH,\n" +
                "       CHARACTER_OCTET_LENGTH,\n" +
                "       NUMERIC_PRECISION,\n" +
                "       NUMERIC_SCALE,\n" +
                "       DATETIME_PRECISION,\n" +
                "       CHARACTER_SET_NAME,\n" +
                "       COLUMN_TYPE,\n" +
                "       COLUMN_COMMENT,\n" +
                "       TABLE_SCHEMA,\n" +
                "       TABLE_NAME\n" +
                "FROM INFORMATION_SCHEMA.COLUMNS\n" +
                "WHERE TABLE_SCHEMA = ?\n" +
                "  AND TABLE_NAME = ?\n" +
                " order by ORDINAL_POSITION;";
        return selectLines(maxRow, sql, schema, tabName);
    }

    /**
     * Builds the footer text with an Indexes section of name, type and columns, then a Foreign-key
     * constraints section. A section is left out when it has no entries, so a table with neither
     * yields an empty string.
     */
    private String getTableDes(String schemaName, String tableName) throws SQLException {
        List<Map<String, String>> allIndex = new MysqlTable(conn, schemaName, tableName).getAllIndex();
        StringBuilder res = new StringBuilder();
        if (allIndex.size() > 0) {
            res.append("Indexes:\n");
            for (Map<String, String> item : allIndex) {
                res.append("    \"").append(item.get("index_name")).append("\"").append(" ").append(item.get("index_type"))
                        .append(" (").append(item.get("column_name")).append(")\n");
            }
        }
        // Keeps only constraints whose constraint_type is FOREIGN KEY; a second MysqlTable
        // instance is created for this lookup.
        List<Map<String, String>> foreignKeys = new MysqlTable(conn, schemaName, tableName).getAllConstraint()
                .stream().filter(item -> "FOREIGN KEY".equals(item.get("constraint_type"))).collect(Collectors.toList());

        if (foreignKeys.size() > 0) {
            res.append("Foreign-key constraints:\n");
            for (Map<String, String> item : foreignKeys) {
                String constName = item.get("constraint_name");
                res.append("    \"").append(constName).append("\" ").append(item.get("constraint_type"));
                // Each foreign key costs three key_column_usage queries, for local columns,
                // referenced table and referenced columns, giving for example "fk_order" FOREIGN
                // KEY (`user_id`) REFERENCES users(`id`).
                res.append(" (").append(getColumnOrTable(schemaName, constName, true, false)).append(")");
                res.append(" REFERENCES ").append(getColumnOrTable(schemaName, constName, true, true));
                res.append("(").append(getColumnOrTable(schemaName, constName, false, false)).append(")\n");
            }
        }
        return res.toString();
    }

    /**
     * When getForeTable is true, this returns the referenced table of the first row and ignores
     * getCol. Otherwise getCol picks local column names and false picks referenced ones, each
     * backquoted and joined by ", " in ordinal order; rows a and b give `a`, `b`. No rows yields
     * an empty string.
     */
    private String getColumnOrTable(String schemaName, String name, boolean getCol, boolean getForeTable) throws SQLException {
        String sql = "select column_name, referenced_table_name, referenced_column_name \n" +
                "from information_schema.key_column_usage t\n" +
                "where t.constraint_schema = ?\n" +
                "and t.constraint_name = ?\n" +
                "order by ordinal_position ;";
        List<Map<String, String>> maps = SqlSessionObj.selectMapList(conn, sql, schemaName, name);
        String columns = "", columnName;
        for (Map<String, String> map : maps) {
            if (getForeTable) {
                return map.get("referenced_table_name");
            }
            if (getCol) {
                columnName = "`" + map.get("column_name") + "`";
            } else {
                columnName = "`" + map.get("referenced_column_name") + "`";
            }
            if (StringUtils.isEmpty(columns)) {
                columns = columnName;
                continue;
            }
            columns += ", " + columnName;
        }
        return columns;
    }

    private List<List<String>> getViewColumn(int maxRow, String schema, String viewName) throws SQLException {
        String sql = "select column_name, ordinal_position, column_type , is_nullable , column_default , column_comment\n" +
                "\tfrom information_schema.COLUMNS where table_schema = ? and table_name = ? order by ordinal_position;";
        return selectLines(maxRow, sql, schema, viewName);
    }

    /**
     * Index names are matched within the schema only, so same-named indexes on different tables
     * all come back, ordered by table and then by position in the index.
     */
    private List<List<String>> getIndexColumn(int maxRow, String schema, String indexName) throws SQLException {
        String sql = "select table_name, column_name, nullable, index_type, seq_in_index \n" +
                "from information_schema.STATISTICS \n" +
                "where table_schema = ? \n" +
                "and index_name = ? \n" +
                "order by table_name, seq_in_index";
        return selectLines(maxRow, sql, schema, indexName);
    }

    /**
     * A non-empty pattern has * turned into % and is escaped and spliced into the LIKE literal; an
     * empty pattern lists every schema.
     */
    private List<List<String>> getSchemas(int maxRow) throws SQLException {
        String sql = "select schema_name as database_name ,default_character_set_name as default_character," +
                "default_collation_name as sort_type from information_schema.schemata";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " where schema_name like '" + escapeSql(pattern.replace("*", "%")) + "'";
        }
        sql += " order by schema_name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * Uses the same pattern handling as getSchemas, matched against the USER column of mysql.user
     * and ordered by user.
     */
    private List<List<String>> getUsers(int maxRow) throws SQLException {
        String sql = "SELECT user, CONCAT(USER, '@', HOST) AS user_name, max_questions, max_updates, " +
                "max_connections, MAX_USER_CONNECTIONS FROM mysql.user";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " where USER like '" + escapeSql(pattern.replace("*", "%")) + "'";
        }
        sql += " order by user";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * Without a pattern, this lists tables of the current schema. A pattern instead matches table
     * names in any schema and is bound as a parameter after passing through like().
     */
    private List<List<String>> getTables(int maxRow) throws SQLException {
        String sql = "select table_name,table_type,engine,version,table_rows,table_collation,create_time, table_schema from information_schema.TABLES";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            sql += " where table_schema = ?";
        } else {
            sql += " where table_name like ?";
        }
        sql += " order by table_name";
        return selectLines(maxRow, sql, StringUtils.isEmpty(pattern) ? this.schema : like(pattern));
    }

    /**
     * 查询索引信息
     */
    private List<List<String>> getIndexs(int maxRow) throws SQLException {
        // GROUP_CONCAT joins each index's columns in seq_in_index order, so an index on (a, b)
        // shows `a`,`b` in one row. The GROUP BY keeps one row per index per table.
        String sql = "select index_name,\n" +
                "       table_name,\n" +
                "       table_schema,\n" +
                "       index_schema,\n" +
                "       GROUP_CONCAT(DISTINCT CONCAT('`', column_name, '`') ORDER BY seq_in_index) as column_name,\n" +
                "       collation,\n" +
                "       index_type\n" +
                "from information_schema.STATISTICS\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            sql += " where table_schema = ?";
        } else {
            sql += " where index_name like ?";
        }
        sql += "group by table_name, INDEX_NAME, TABLE_SCHEMA, INDEX_SCHEMA, COLLATION, INDEX_TYPE\n";
        sql += "order by index_name";
        return selectLines(maxRow, sql, StringUtils.isEmpty(pattern) ? this.schema : like(pattern));
    }

    /**
     * SHOW FUNCTION STATUS accepts a WHERE clause on its result columns, so db and name filter the
     * same way as the other list commands. The map rows and maxRow are handed to
     * QuickCmdUtil.mapStrToList to build the row list.
     */
    private List<List<String>> getFunctions(int maxRow) throws SQLException {
        String sql = "SHOW FUNCTION STATUS";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            sql += " where db = ?";
        } else {
            sql += " where name like ?";
        }
        return QuickCmdUtil.mapStrToList(SqlSessionObj.selectMapList(conn, sql, StringUtils.isEmpty(pattern) ? this.schema : like(pattern)), maxRow);
    }

    /**
     * Lists views with their definition, character settings and definer. With no pattern it is
     * limited to the current schema; a pattern matches view names in any schema.
     */
    public List<List<String>> getViews(int maxRow) throws SQLException {
        String sql = "select table_name as view_name, view_definition, character_set_client, " +
                "collation_connection, is_updatable, definer, table_schema from information_schema.views";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            sql += " where TABLE_SCHEMA = ?";
        } else {
            sql += " where TABLE_NAME like ?";
        }
        sql += " order by table_name";
        return selectLines(maxRow, sql, StringUtils.isEmpty(pattern) ? this.schema : like(pattern));
    }

    /**
     * 转义字符串字面量中的反斜杠和单引号，防止拼接SQL时被注入
     */
    private static String escapeSql(String value) {
        // Null passes through unchanged. Otherwise each backslash and each single quote is
        // doubled, so a'b\c becomes a''b\\c.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
