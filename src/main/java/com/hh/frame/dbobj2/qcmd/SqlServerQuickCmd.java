/*
 * Answers backslash-style quick commands against a SQL Server connection by building catalog
 * queries and packing their rows into CmdRs results, each with a title, data rows and an optional
 * description. Each overridden *_data hook maps one command to a query helper. The helpers share
 * two inputs: the pattern from the inherited cmdbean, and the schema captured once in the
 * constructor. For the d, dt, di, df and dv listings an empty pattern limits output to that
 * schema, while a pattern has each * turned into the LIKE wildcard % and matches names in every
 * schema. Names and patterns spliced into SQL text pass through escapeLiteral first, and most
 * query failures become an empty result whose description carries the exception text.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.sqlserver.SqlServerTable;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the per-command hooks of BaseQuickCmd; the conn and cmdbean used throughout come from that
 * parent.
 */
public class SqlServerQuickCmd extends BaseQuickCmd {

    /**
     * Current schema, read from the connection once at construction and never refreshed, so it is
     * the default filter for every later call on this object.
     */
    private final String schema;

    public SqlServerQuickCmd(Connection conn, String cmd) throws Exception {
        super(conn, cmd);
        schema = SqlWinUtil.getCurrSchema(conn);
    }


    /**
     * Without a pattern, returns one result listing the tables and views of the current schema;
     * with a pattern, returns one result per matching table, view or index, each filled by a
     * follow-up query. maxSet caps how many matching objects are read, maxRow caps the rows of
     * each listing.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        List<CmdRs> list = new ArrayList<>();
        // Uses isBlank, so a pattern of only spaces counts as no pattern here, unlike the isEmpty
        // and isNotEmpty checks in the helpers below.
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            CmdRs cmdRs = new CmdRs();
            cmdRs.setTitle("List of relations");
            try {
                /*
                 * 查询表视图
                 * obj.name -表名
                 * u.name -表用户名
                 * obj.xtype  -特殊的字段 V代表视图，U代表数据库的表
                 * o.create_date as create_time 创建时间
                 * o.modify_date as alter_time 修改时间
                 * */
                String sqlText = "SELECT\n" +
                        "       obj.name      as name,\n" +
                        "       u.name        as owner,\n" +
                        "       obj.xtype     as type,\n" +
                        "       o.create_date as create_time,\n" +
                        "       o.modify_date as alter_time,\n" +
                        "       s.name        as schema_name\n" +
                        "FROM sysobjects obj\n" +
                        "         LEFT JOIN sys.objects o ON obj.name = o.name\n" +
                        "    AND obj.id = o.object_id\n" +
                        "         LEFT JOIN sys.sysusers u ON obj.uid = u.uid\n" +
                        "         LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id\n" +
                        "         left JOIN sysindexes AS i on obj.id = i.id\n" +
                        " WHERE obj.xtype in ('U', 'V')\n" +
                        "  and s.name = '%s'\n" +
                        "  AND (i.indid IN (0, 1) or i.indid is null)\n";
                // String.format puts the escaped schema into the single %s; ordering by xtype
                // lists tables ('U') before views ('V'), alphabetically inside each group.
                String sql = sqlText + "ORDER BY obj.xtype, obj.name";
                // indid 为 0 或 1 的行对应表本身，视图没有 sysindexes 行
                cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, escapeLiteral(schema)), maxRow));
            } catch (SQLException e) {
                // On failure the result keeps its title, gets no rows and carries the exception
                // text as its description, so the caller still receives exactly one entry.
                cmdRs.setData(new ArrayList<>());
                cmdRs.setDes(e.toString());
            }
            list.add(cmdRs);
        } else {
            try {
                // Example: emp* becomes emp%, and O'x* becomes O''x%; the same escaped value fills
                // both %s slots below, one matching table and view names, the other matching index
                // names.
                String pattern = escapeLiteral(cmdbean.getPattern().replace("*", "%"));
                String sql = "SELECT\n" +
                        "       s.name        as schema_name,\n" +
                        "       obj.name      as name,\n" +
                        "       obj.xtype     as type,\n" +
                        "       obj.name table_name\n" +
                        "FROM sysobjects obj\n" +
                        "         LEFT JOIN sys.objects o ON obj.name = o.name\n" +
                        "    AND obj.id = o.object_id\n" +
                        "         LEFT JOIN sys.sysusers u ON obj.uid = u.uid\n" +
                        "         LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id\n" +
                        "         left JOIN sysindexes AS i on obj.id = i.id\n" +
                        "WHERE obj.xtype in ('U', 'V') and (i.indid IN (0, 1) or i.indid is null)\n" +
                        "and obj.name like '%s'\n" +
                        "union all \n" +
                        "select s.name schema_name, b.name, 'I' type, a.name table_name\n" +
                        "from sys.tables a  \n" +
                        "inner join sys.indexes b on a.object_id=b.object_id \n" +
                        "inner JOIN sys.schemas s ON a.schema_id=s.schema_id \n" +
                        "where b.name like '%s'";
                List<List<String>> resList = SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, pattern, pattern), maxSet);
                // Starts at 1, so the first element of the returned list is never read as an
                // object; each later row gives schema, name, type and table in that column order.
                for (int i = 1; i < resList.size(); i++) {
                    List<String> item = resList.get(i);
                    String schemaName = item.get(0);
                    String objName = item.get(1);
                    String type = item.get(2);
                    String tabName = item.get(3);
                    CmdRs cmdRs = new CmdRs();
                    // xtype is a char(2) column, so a table comes back as 'U ' and must be trimmed
                    // before it can match the switch labels or getTitle.
                    cmdRs.setTitle(getTitle(type.trim(), schemaName, objName));
                    switch (type.trim()) {
                        case "U":
                            // A table gets its columns plus a text description of its indexes,
                            // check constraints and foreign keys; a view below gets only its
                            // columns.
                            cmdRs.setData(getAllColumn(maxRow, schemaName, objName));
                            cmdRs.setDes(getTableDes(conn, schemaName, objName));
                            break;
                        case "V":
                            cmdRs.setData(getAllColumn(maxRow, schemaName, objName));
                            break;
                        case "I":
                            // Looked up by schema, owning table and index name together, since an
                            // index name only has to be unique within its table.
                            cmdRs.setData(getIndexColumn(conn, maxRow, schemaName, tabName, objName));
                            break;
                        default:
                            // Only SQLException is caught below, so this exception leaves the
                            // method and every result gathered so far is lost.
                            throw new IllegalStateException("Unexpected value: " + type.trim());
                    }
                    list.add(cmdRs);
                }
            } catch (SQLException e) {
                // A query failure here is only printed; the method returns whatever results were
                // added before it, possibly none.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * \dn: lists schemas with their owners, narrowed by the pattern when one is given.
     */
    @Override
    protected CmdRs dn_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dn));
        try {
            cmdRs.setData(getSchemas(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * \db has no counterpart here, so an empty result carrying a not-supported message is returned
     * without querying the database.
     */
    @Override
    protected CmdRs db_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\db命令！", getTitle(QuickCmdEnum.db));
    }

    /**
     * \l: lists databases; on failure, empty data plus the exception text, as in the other
     * listings.
     */
    @Override
    protected CmdRs l_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.l));
        try {
            cmdRs.setData(getDatabases(maxRow));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * \du: lists server logins from sys.syslogins rather than database users.
     */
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

    /**
     * \dt: tables only, through getTables; the error handling matches the other listings.
     */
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

    /**
     * \di: index listing from sys.indexes through getIndexs.
     */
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

    /**
     * \ds is answered with a not-supported message and no query, like \db.
     */
    @Override
    protected CmdRs ds_data(int maxRow) {
        return CmdRs.getEmpty("此数据库不支持\\ds命令！", getTitle(QuickCmdEnum.ds));
    }

    /**
     * \df: objects whose xtype is FN, the scalar functions; table-valued functions use other xtype
     * codes and are not listed.
     */
    @Override
    protected CmdRs df_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.df));
        try {
            cmdRs.setData(getObjs(maxRow, "FN"));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * \dv: views, through the same generic object query with xtype V.
     */
    @Override
    protected CmdRs dv_data(int maxRow) {
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dv));
        try {
            cmdRs.setData(getObjs(maxRow, "V"));
        } catch (SQLException e) {
            cmdRs.setData(new ArrayList<>());
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * 获取title
     *
     * @param type
     * @param schemaName
     * @param objName
     * @return
     */
    private String getTitle(String type, String schemaName, String objName) {
        // suffix already holds the closing quote, so each case only adds its label and opening
        // quote: schema dbo and name emp give Table "dbo.emp", and with no schema just Table
        // "emp".
        String suffix;
        if (StringUtils.isEmpty(schemaName)) {
            suffix = objName + "\"";
        } else {
            suffix = schemaName + "." + objName + "\"";
        }
        switch (type) {
            case "U":
                return "Table \"" + suffix;
            case "V":
                return "View \"" + suffix;
            case "I":
                return "Index \"" + suffix;
            default:
                return "";
        }
    }

    /**
     * 获取所有的属性列
     *
     * @param maxRow
     * @param schema
     * @param tabName
     * @return
     * @throws SQLException
     */
    public List<List<String>> getAllColumn(int maxRow, String schema, String tabName) throws SQLException {
        // Columns come back in definition order by column_id. max_length is in bytes, so an
        // nvarchar(10) column reports 20 and a max-length column reports -1. The types join
        // matches both system and user type ids, giving one type row per column.
        String sql = "SELECT \n" +
                "       c.name as column_name,\n" +
                "       c.max_length as length,\n" +
                "       c.precision,\n" +
                "       c.scale,\n" +
                "       c.is_nullable as is_null_value,\n" +
                "       t.name as column_type\n" +
                "FROM sys.columns c\n" +
                "         LEFT JOIN sys.objects o ON c.object_id = o.object_id\n" +
                "         LEFT JOIN sys.types t ON c.system_type_id = t.system_type_id AND c.user_type_id = t.user_type_id\n" +
                "         LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id\n" +
                "WHERE s.name = '%s'\n" +
                "  AND o.name = '%s'\n" +
                "ORDER BY c.column_id;";
        return SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, escapeLiteral(schema), escapeLiteral(tabName)), maxRow);
    }

    /**
     * 获取表des
     *
     * @param conn
     * @param schemaName
     * @param tableName
     * @return
     * @throws SQLException
     */
    private String getTableDes(Connection conn, String schemaName, String tableName) throws SQLException {
        // Builds the text shown under a table. Each section header is written only when its list
        // has entries, so a table with no indexes or constraints gets an empty string.
        SqlServerTable sqlServerTable = new SqlServerTable(conn, schemaName, tableName);
        List<Map<String, String>> allIndex = sqlServerTable.getAllIndex();
        StringBuilder res = new StringBuilder();
        if (allIndex.size() > 0) {
            res.append("Indexes:\n");

            for (Map<String, String> item : allIndex) {
                // Each line looks like     "pk_emp" (id), using the index_name and column_name
                // keys of the maps that getAllIndex returns.
                res.append("    \"").append(item.get("index_name")).append("\"").append(" (").append(item.get("column_name")).append(")\n");
            }
        }
        List<Map<String, String>> checkConstraints = getCkConstraints(schemaName, tableName);
        if (checkConstraints.size() > 0) {
            res.append("Check constraints:\n");

            for (Map<String, String> item : checkConstraints) {
                // definition is the stored expression text, for example ([age]>(0)), written after
                // the word CHECK.
                res.append("    \"").append(item.get("ckname")).append("\" CHECK ");
                res.append(item.get("definition")).append("\n");
            }
        }
        List<Map<String, String>> foreConstraints = sqlServerTable.getAllConstraint(TreeMrType.FOREIGN_KEY);
        if (foreConstraints.size() > 0) {
            res.append("Foreign-key constraints:\n");

            for (Map<String, String> item : foreConstraints) {
                String constName = item.get("name");
                // One query runs per foreign key, matched by schema and constraint name, one row
                // per column pair in key order. The column and referenced-table names come from
                // the compatibility views syscolumns and sysforeignkeys.
                String sql = "SELECT (SELECT name FROM syscolumns WHERE colid=b.fkey AND id=b.fkeyid) Field,\n" +
                        "object_name(b.rkeyid) FKTable,\n" +
                        "(SELECT name FROM syscolumns WHERE colid=b.rkey AND id=b.rkeyid) FKKeyField,\n" +
                        "object_name(b.fkeyid) tablename\n" +
                        "FROM sysobjects a\n" +
                        "join sysforeignkeys b on a.id=b.constid\n" +
                        "join sysobjects c on a.parent_obj=c.id\n" +
                        "where a.xtype='f' AND c.xtype='U'\n" +
                        "and a.name=? and object_schema_name(a.id)=?\n" +
                        "order by b.keyno";
                // selectMaps keys the aliases as written, e.g. FKTable.
                List<String> fields = new ArrayList<>();
                List<String> keyFields = new ArrayList<>();
                // Every row of one key names the same referenced table, so keeping the last value
                // is enough; if the query returns no rows it stays null and StringBuilder writes
                // the text null.
                String fkTable = null;
                // The bound values go constraint name first, then schema, matching the order of
                // the two ? marks in the query.
                for (Map<String, String> map : selectMaps(sql, constName, schemaName)) {
                    fields.add(map.get("Field"));
                    keyFields.add(map.get("FKKeyField"));
                    fkTable = map.get("FKTable");
                }
                // Example: key fk_emp_dept on dept_id referencing dept(id) gives     "fk_emp_dept"
                // FOREIGN KEY  (dept_id) REFERENCES dept(id), with two spaces before the column
                // list; several columns are joined with ", ".
                res.append("    \"").append(constName).append("\"").append(" FOREIGN KEY ");
                res.append(" (").append(String.join(", ", fields)).append(")");
                res.append(" REFERENCES ").append(fkTable);
                res.append("(").append(String.join(", ", keyFields)).append(")\n");
            }
        }

        return res.toString();
    }

    /**
     * 查询校验约束
     *
     * @param schemaName
     * @param tabName
     * @return
     * @throws SQLException
     */
    private List<Map<String, String>> getCkConstraints(String schemaName, String tabName) throws SQLException {
        // The column join is LEFT because a table-level check has parent_column_id 0 and matches
        // no column, which leaves colname null while the constraint row stays.
        String sql = "SELECT\n" +
                "  tab.name AS tabname,\n" +
                "  chk.name AS ckname,\n" +
                "  col.name AS colname,\n" +
                "  chk.definition,\n" +
                "  sch .name\n" +
                "FROM\n" +
                "  sys.check_constraints chk\n" +
                "    JOIN sys.tables tab ON (chk.parent_object_id = tab.object_id)\n" +
                "    join sys.schemas sch on chk.schema_id = sch .schema_id \n" +
                "    LEFT JOIN sys.columns col ON (chk.parent_object_id = col.object_id AND chk.parent_column_id = col.column_id)\n" +
                "    where tab.name = '%s'\n" +
                "    and sch .name = '%s'";
        // Format arguments go table name first, then schema, matching the two %s from top to
        // bottom.
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(tabName), escapeLiteral(schemaName)));
    }

    /**
     * 获取sqlserver索引
     *
     * @param conn
     * @param maxRow
     * @param schema
     * @param tableName
     * @param indexName
     * @return
     * @throws SQLException
     */
    private List<List<String>> getIndexColumn(Connection conn, int maxRow, String schema, String tableName, String indexName) throws SQLException {
        // indid 0 marks a heap and 255 text or image storage, neither of which has index key
        // columns, so both are excluded. Output has one row per key column in keyno order: a
        // two-column index on (last, first) gives last with keyno 1, then first with keyno 2.
        String sql = "SELECT a.name index_name, s.name schema_name, c.name table_name, d.name col_name, b.keyno\n" +
                "FROM sysindexes a\n" +
                "JOIN sysindexkeys b ON a.id = b.id AND a.indid = b.indid\n" +
                "JOIN sys.objects c ON b.id = c.object_id \n" +
                "JOIN syscolumns d ON b.id = d.id AND b.colid = d.colid\n" +
                "inner JOIN sys.schemas s ON c.schema_id=s.schema_id \n" +
                "WHERE a.indid NOT IN(0, 255)\n" +
                "and a.name = '%s'\n" +
                "and c.name = '%s'\n" +
                "and s.name = '%s'\n" +
                "ORDER BY c.name, b.keyno";
        // Format arguments go index, table, schema, matching the three %s from top to bottom.
        return SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, escapeLiteral(indexName), escapeLiteral(tableName), escapeLiteral(schema)), maxRow);
    }

    /**
     * 查询模式数据
     * schema_name 模式名称
     * owner  拥有者
     *
     * @param maxRow
     * @return
     */
    private List<List<String>> getSchemas(int maxRow) throws SQLException {
        // The owner comes from sys.sysusers matched on principal_id; because the join is inner, a
        // schema whose principal has no row there is left out.
        String sql = "select s.name as schema_name,\n" +
                "       u.name as owner\n" +
                "from sys.schemas s\n" +
                "inner join sys.sysusers u on u.uid = s.principal_id \n";
        String pattern = cmdbean.getPattern();
        // isNotEmpty, so a whitespace-only pattern still becomes a LIKE filter; with no pattern
        // every schema is listed, not just the current one.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " where s.name like '" + escapeLiteral(pattern.replace("*", "%")) + "'\n";
        }
        sql += "order by s.name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * 查询数据库名
     * database_name 数据库名
     * status 状态
     * create_time 创建时间
     * cmptlevel 兼容级别
     * filename 文件位置
     * version 版本
     *
     * @param maxRow
     * @return
     */
    private List<List<String>> getDatabases(int maxRow) throws SQLException {
        String sql = "select name as database_name,\n" +
                "       status,\n" +
                "       crdate as create_time,\n" +
                "       cmptlevel,\n" +
                "       filename ,\n" +
                "       version\n" +
                "from sys.sysdatabases\n";
        String pattern = cmdbean.getPattern();
        // Unlike the table-level listings, no pattern means every database on the server.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += "where name like '" + escapeLiteral(pattern.replace("*", "%")) + "'\n";
        }
        sql += "order by name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * 查询用户名
     *
     * user_name 用户名
     * database_name 默认数据库
     * language 语言
     * status 状态
     *
     * @param maxRow
     * @return
     */
    private List<List<String>> getUsers(int maxRow) throws SQLException {
        String sql = "select name as user_name,\n" +
                "       dbname as database_name,\n" +
                "       language,\n" +
                "       status from sys.syslogins\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isNotEmpty(pattern)) {
            // Filters logins by name; the dbname column shows each login's default database.
            sql += "where name like '" + escapeLiteral(pattern.replace("*", "%")) + "'\n";
        }
        sql += " order by name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * 查询表
     * table_name 表名
     * owner 拥有者
     * create_time 创建时间
     * alter_time 修改时间
     * schema_name 模式名
     *
     * @param maxRow
     * @return
     * @throws SQLException
     */
    private List<List<String>> getTables(int maxRow) throws SQLException {
        // The inner join to sysindexes with indid 0 or 1 keeps one row per table, its heap or its
        // clustered index, and drops anything without such a row.
        String sql = "SELECT obj.name      as table_name,\n" +
                "       u.name        as owner,\n" +
                "       o.create_date as create_time,\n" +
                "       o.modify_date as alter_time,\n" +
                "       s.name        as schema_name\n" +
                "FROM sysobjects obj\n" +
                "LEFT JOIN sys.objects o ON obj.name = o.name AND obj.id = o.object_id\n" +
                "LEFT JOIN sys.sysusers u ON obj.uid = u.uid\n" +
                "LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id\n" +
                "INNER JOIN sysindexes AS i on obj.id = i.id\n" +
                "WHERE obj.xtype = 'U'\n" +
                "  AND (i.indid IN (0, 1))\n";
        String pattern = cmdbean.getPattern();
        // No pattern lists only the current schema's tables; a pattern matches table names in all
        // schemas, sorted by schema name.
        if (StringUtils.isEmpty(pattern)) {
            sql += "and s.name = '" + escapeLiteral(schema) + "'\n";
        } else {
            sql += "and obj.name like '" + escapeLiteral(pattern.replace("*", "%")) + "'\n";
        }
        sql += "ORDER BY s.name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * index_name 索引名
     * is_unique 是否唯一
     * is_disabled 是否禁用
     * allow_row_locks 是否允许行锁
     * allow_page_locks 是否允许页锁
     *
     * @param maxRow
     * @return
     * @throws SQLException
     */
    private List<List<String>> getIndexs(int maxRow) throws SQLException {
        // The IS NOT NULL test drops the unnamed sys.indexes rows that describe heaps, so only
        // named indexes appear.
        String sql = "select b.name             as index_name,\n" +
                "       b.is_unique        as is_unique,\n" +
                "       b.is_disabled      as is_disabled,\n" +
                "       b.allow_row_locks  as allow_row_locks,\n" +
                "       b.allow_page_locks as allow_page_locks\n" +
                "from sys.indexes b\n" +
                "left join sys.objects a on a.object_id = b.object_id\n" +
                "left join sys.schemas s on a.schema_id = s.schema_id\n" +
                "where b.name IS NOT NULL\n";
        String pattern = cmdbean.getPattern();
        // An empty pattern filters through the owning object's schema; a pattern matches index
        // names in any schema.
        if (StringUtils.isEmpty(pattern)) {
            sql += "and s.name = '" + escapeLiteral(schema) + "'";
        } else {
            sql += "and b.name like '" + escapeLiteral(pattern.replace("*", "%")) + "'";
        }
        sql += "ORDER BY b.name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }


    /**
     * 按类型（xtype）查询函数、视图等对象
     *
     * @param maxRow
     * @param type
     * @return
     * @throws SQLException
     */
    private List<List<String>> getObjs(int maxRow, String type) throws SQLException {
        // The first column alias comes from the type: FN gives fn_name and V gives v_name. type is
        // concatenated into the SQL as it is, and both callers in this class pass fixed codes.
        String sql = "select obj.name      as " + type.toLowerCase() + "_name,\n" +
                "       s.name        as schema_name,\n" +
                "       u.name        as owner,\n" +
                "       o.create_date as create_time,\n" +
                "       o.modify_date as alter_time\n" +
                "from sys.sysobjects obj\n" +
                "         left join sys.objects o on obj.id = o.object_id\n" +
                "         left join sys.schemas s on o.schema_id = s.schema_id\n" +
                "         left join sys.sysusers u on obj.uid = u.uid\n" +
                "where xtype = '" + type + "'";
        String pattern = cmdbean.getPattern();
        // Same rule as the other listings: no pattern limits to the current schema, otherwise
        // names are matched in all schemas.
        if (StringUtils.isEmpty(pattern)) {
            sql += "and s.name = '" + escapeLiteral(schema) + "'";
        } else {
            sql += "and obj.name like '" + escapeLiteral(pattern.replace("*", "%")) + "'";
        }
        sql += "ORDER BY obj.name";
        return SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow);
    }

    /**
     * 转义字符串字面量中的单引号
     *
     * @param value
     * @return
     */
    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside its '...' literal: O'Brien becomes
        // O''Brien. null passes through, and String.format or concatenation then writes the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

}
