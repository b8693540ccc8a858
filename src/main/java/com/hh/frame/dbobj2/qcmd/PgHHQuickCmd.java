/*
 * Builds and runs catalog queries that answer describe-style quick commands, one overridden method
 * per command, and wraps each answer in a CmdRs with a title, row data and a description or error
 * text. Every query names catalog objects by putting the prefix enum's string form in front of
 * names such as _catalog, _class and _namespace, so the same SQL text can address catalogs that
 * use a different prefix. The inherited cmdbean pattern becomes a LIKE filter by mapping * to %
 * and doubling single quotes. When the pattern is empty, the dt, di, ds, df and dv commands fall
 * back to the schema read at construction. With a pattern, d_data lists matching relations and
 * then calls the private helpers for sequence, table, view or index detail on each one.
 */
package com.hh.frame.dbobj2.qcmd;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps two values fixed for the object's life: the catalog prefix and the schema that was current
 * on the connection when the object was built.
 */
public class PgHHQuickCmd extends BaseQuickCmd {
    /**
     * Its string form is concatenated into every catalog name, e.g. prefix + "_catalog." + prefix
     * + "_class". The same value is passed on to the table helper, getIndexDes and getTableDes.
     */
    private final HHdbPgsqlPrefixEnum prefix;
    /**
     * Default filter for dt, di, ds, df and dv when no pattern is given. It is read once, so a
     * later schema change in the session does not affect it.
     */
    private final String schema;

    /**
     * super(conn, cmd) runs first. The current schema is then read from conn, so the connection
     * must already be usable, and any exception from that lookup leaves the constructor through
     * the declared throws clause.
     */
    public PgHHQuickCmd(Connection conn, String cmd, HHdbPgsqlPrefixEnum prefix) throws Exception {
        super(conn, cmd);
        this.prefix = prefix;
        schema = SqlWinUtil.getCurrSchema(conn);
    }

    /**
     * maxRow caps the rows inside each result. maxSet is passed as the row limit of the pattern
     * query, so it bounds how many matching objects get a detail result.
     */
    @Override
    protected List<CmdRs> d_data(int maxRow, int maxSet) {
        // With a blank pattern this returns one table of all visible relations outside the system
        // schemas, as psql does. Otherwise it returns one result per matching table, view, index
        // or sequence, each with its own detail.
        List<CmdRs> list = new ArrayList<>();
        // isBlank treats null, empty and whitespace-only patterns alike. The other commands test
        // isEmpty or isNotEmpty, so for them a pattern of spaces still becomes a LIKE filter.
        if (StringUtils.isBlank(cmdbean.getPattern())) {
            // Uses ORDER BY 3, 1, 2, which here sorts by Owner, then Name, then Type. Toast
            // schemas are excluded by a regex on the prefix followed by "_toast".
            String sql = "SELECT c.relname as \"Name\",\r\n" +
                    "  CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 's' THEN 'special' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'table' WHEN 'I' THEN 'index' END as \"Type\",\r\n" +
                    "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\r\n" +
                    "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\r\n" +
                    "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\r\n" +
                    ", n.nspname as \"Schema\"\n" +
                    "FROM " + prefix + "_catalog." + prefix + "_class c\r\n" +
                    "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\r\n" +
                    "WHERE c.relkind IN ('r','p','v','m','S','f','')\r\n" +
                    "AND " + prefix + "_catalog." + prefix + "_table_is_visible(c.oid)\r\n" +
                    "AND n.nspname <> '" + prefix + "_catalog' AND n.nspname <> 'information_schema' AND n.nspname !~ '^" + prefix + "_toast'\r\n" +
                    "ORDER BY 3, 1, 2;";
            CmdRs cmdrs = new CmdRs();
            cmdrs.setTitle("List of relations");
            // Query errors are not thrown. The exception text becomes the description, so the
            // caller still gets exactly one titled result.
            try {
                cmdrs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
            } catch (SQLException e) {
                cmdrs.setDes(e.toString());
            }
            list.add(cmdrs);
        } else {
            // The loop below reads oid, schema, name and type by position 0 to 3, so the column
            // order must not change. The CASE maps 'S' to lowercase 's' to match the switch, and
            // the %s slot receives the optional LIKE condition.
            String sql = "SELECT c.oid as oid, n.nspname as \"Schema\",\r\n" +
                    "  c.relname as \"Name\",\r\n" +
                    "  CASE c.relkind WHEN 'r' THEN 'r' WHEN 'v' THEN 'v' WHEN 'i' THEN 'i' WHEN 'S' THEN 's' END as \"Type\",\r\n" +
                    "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\r\n" +
                    "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\r\n" +
                    "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\r\n" +
                    "FROM " + prefix + "_catalog." + prefix + "_class c\r\n" +
                    "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\r\n" +
                    "WHERE c.relkind IN ('r','v','S','i')\r\n" + "%s \r\n";
            try {
                // For example, emp* becomes emp% and O'Brien becomes O''Brien, so the text stays
                // inside the quoted SQL literal.
                String pattern = cmdbean.getPattern().replace("*", "%").replace("'", "''");
                // A non-empty condition begins with " and" because it attaches to the WHERE clause
                // already in the query.
                String likeCond = "*".equals(pattern) ? "" : " and c.relname like '" + pattern + "'\n";
                // In this query column 1 is oid, so ORDER BY 3, 1, 2 sorts by name, then oid, then
                // schema.
                sql += "ORDER BY 3, 1, 2";
                // maxSet, not maxRow, limits this query. Each detail query further down uses
                // maxRow.
                List<List<String>> resList = SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, likeCond), maxSet);
                // Starts at index 1, skipping row 0 of the result, which this loop treats as the
                // heading row.
                for (int i = 1; i < resList.size(); i++) {
                    List<String> item = resList.get(i);
                    String oid = item.get(0);
                    String schemaName = item.get(1);
                    String objName = item.get(2);
                    String type = item.get(3);
                    CmdRs cmdRs = new CmdRs();
                    // getTitle builds the title, e.g. type "r", schema public and name emp give
                    // Table "public.emp".
                    cmdRs.setTitle(getTitle(type, schemaName, objName));
                    String tableName;
                    // Each branch runs further queries for its object, so a pattern that matches N
                    // objects costs at least N more round trips. An SQLException in any branch
                    // ends the loop, but the results already added are still returned.
                    switch (type) {
                        case "s":
                            cmdRs.setData(getSequenceInfo(conn, objName, maxRow));
                            break;
                        case "r":
                            // Columns come from the table helper as maps and are turned into rows
                            // capped at maxRow.
                            cmdRs.setData(QuickCmdUtil.mapStrToList(new HHdbTable(conn, schemaName, objName, prefix).getAllColumn(), maxRow));
                            // The description holds the Indexes, Check constraints and Foreign-key
                            // constraints sections built by getTableDes.
                            cmdRs.setDes(getTableDes(conn, schemaName, objName, prefix));
                            break;
                        case "v":
                            // View columns are looked up by oid rather than by name, so same-named
                            // views in different schemas do not mix.
                            cmdRs.setData(getViewColumn(conn, oid, maxRow));
                            break;
                        case "i":
                            // Finds the name of the table that owns the index through indrelid.
                            // That name, together with the index's schema, is passed to both
                            // helpers below.
                            tableName = SqlQueryUtil.selectOneStrMap(conn, String.format("select c.relname\n" +
                                    "from " + prefix + "_index i\n" +
                                    "         left join " + prefix + "_class c on c.oid = indrelid\n" +
                                    "where i.indexrelid = '%s'", oid)).get("relname");
                            cmdRs.setData(getIndexColumn(conn, oid, schemaName, tableName, maxRow));
                            cmdRs.setDes(getIndexDes(conn, schemaName, tableName, oid, prefix));
                            break;
                        default:
                            break;
                    }
                    list.add(cmdRs);
                }
            } catch (SQLException e) {
                // Errors here are only printed. Unlike the blank-pattern branch, no error text
                // reaches the caller, so a failure shows up only as a shorter or empty list.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Lists schemas with their owner, their access privileges (ACL entries joined by newlines) and
     * their comment. Schemas whose name starts with the prefix followed by an underscore are
     * hidden by the regex.
     */
    @Override
    protected CmdRs dn_data(int maxRow) {
        String sql = "SELECT n.nspname                                         AS \"Schema_Name\",\n" +
                "       " + prefix + "_catalog." + prefix + "_get_userbyid(n.nspowner)            AS \"Owner\",\n" +
                "       " + prefix + "_catalog.array_to_string(n.nspacl, E'\\n')       AS \"Access privileges\",\n" +
                "       " + prefix + "_catalog.obj_description(n.oid, '" + prefix + "_namespace') AS \"Description\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_namespace n\n" +
                "WHERE n.nspname !~ '^" + prefix + "_'\n";
        String pattern = cmdbean.getPattern();
        // The filter starts with " and" because the hidden-schema condition already opened the
        // WHERE clause. An empty pattern lists every remaining schema.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " and n.nspname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dn));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs db_data(int maxRow) {
        // Lists tablespaces with owner, location, privileges, options, formatted size and shared
        // description.
        String sql = "SELECT spcname AS \"Space_Name\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_userbyid(spcowner) AS \"Owner\",\n" +
                "  " + prefix + "_catalog." + prefix + "_tablespace_location(oid) AS \"Location\",\n" +
                "  " + prefix + "_catalog.array_to_string(spcacl, E'\\n') AS \"Access privileges\",\n" +
                "  spcoptions AS \"Options\",\n" +
                "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_tablespace_size(oid)) AS \"Size\",\n" +
                "  " + prefix + "_catalog.shobj_description(oid, '" + prefix + "_tablespace') AS \"Description\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_tablespace\n";
        String pattern = cmdbean.getPattern();
        // No WHERE clause exists yet in this query, so the pattern filter supplies one. Without a
        // pattern, every tablespace is listed.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " where spcname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.db));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs l_data(int maxRow) {
        // The CASE checks CONNECT privilege before sizing, so a database the user cannot connect
        // to shows 'No Access' instead of having its size computed.
        String sql = "SELECT d.datname as \"Database_Name\",\n" +
                "       " + prefix + "_catalog." + prefix + "_get_userbyid(d.datdba) as \"Owner\",\n" +
                "       " + prefix + "_catalog." + prefix + "_encoding_to_char(d.encoding) as \"Encoding\",\n" +
                "       d.datcollate as \"Collate\",\n" +
                "       d.datctype as \"Ctype\",\n" +
                "       " + prefix + "_catalog.array_to_string(d.datacl, E'\\n') AS \"Access privileges\",\n" +
                "       CASE WHEN " + prefix + "_catalog.has_database_privilege(d.datname, 'CONNECT')\n" +
                "            THEN " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_database_size(d.datname))\n" +
                "            ELSE 'No Access'\n" +
                "       END as \"Size\",\n" +
                "       t.spcname as \"Tablespace\",\n" +
                "       " + prefix + "_catalog.shobj_description(d.oid, '" + prefix + "_database') as \"Description\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_database d\n" +
                "  JOIN " + prefix + "_catalog." + prefix + "_tablespace t on d.dattablespace = t.oid\n";
        String pattern = cmdbean.getPattern();
        // The query has no WHERE clause yet, so the filter adds one. It is applied before ORDER BY
        // 1, which sorts by database name.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " where d.datname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.l));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs du_data(int maxRow) {
        // memberof is an array of the role names this role belongs to, taken from the auth-members
        // catalog. Roles whose name starts with the prefix followed by an underscore are hidden.
        String sql = "SELECT r.rolname \"User_Name\", r.rolsuper, r.rolinherit,\n" +
                "  r.rolcreaterole, r.rolcreatedb, r.rolcanlogin,\n" +
                "  r.rolconnlimit, r.rolvaliduntil,\n" +
                "  ARRAY(SELECT b.rolname\n" +
                "        FROM " + prefix + "_catalog." + prefix + "_auth_members m\n" +
                "        JOIN " + prefix + "_catalog." + prefix + "_roles b ON (m.roleid = b.oid)\n" +
                "        WHERE m.member = r.oid) as memberof\n" +
                ", " + prefix + "_catalog.shobj_description(r.oid, '" + prefix + "_authid') AS description\n" +
                ", r.rolreplication\n" +
                ", r.rolbypassrls\n" +
                "FROM " + prefix + "_catalog." + prefix + "_roles r\nWHERE r.rolname !~ '^" + prefix + "_'\n";
        String pattern = cmdbean.getPattern();
        // Appended with " and" onto the existing WHERE clause that hides prefixed roles.
        if (StringUtils.isNotEmpty(pattern)) {
            sql += " and r.rolname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.du));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dt_data(int maxRow) {
        // Keeps only relkinds 'r' and 'p', and the CASE shows both as 'table'.
        String sql =
                "SELECT c.relname as \"Table_Name\",\n" +
                        "  CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 's' THEN 'special' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'table' WHEN 'I' THEN 'index' END as \"Type\",\n" +
                        "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\n" +
                        "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\n" +
                        "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\n" +
                        ", n.nspname as \"Schema\"\n" +
                        "FROM " + prefix + "_catalog." + prefix + "_class c\n" +
                        "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\n" +
                        "WHERE c.relkind IN ('r','p','')\n";
        String pattern = cmdbean.getPattern();
        // An empty pattern limits the list to the schema captured at construction. A pattern
        // searches every schema, so same-named tables in several schemas each appear, and the
        // Schema column tells them apart.
        if (StringUtils.isEmpty(pattern)) {
            sql += "AND n.nspname = '" + schema + "'\n";
        } else {
            sql += "AND c.relname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dt));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs di_data(int maxRow) {
        // c is the index and c2 is the table it indexes, reached through the index catalog's
        // indrelid. With LEFT JOINs, an index row still appears even if a join finds nothing.
        String sql = "SELECT c.relname as \"Index_Name\",\n" +
                "  CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 's' THEN 'special' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'table' WHEN 'I' THEN 'index' END as \"Type\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\n" +
                " c2.relname as \"Table\",\n" +
                "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\n" +
                "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\n" +
                ", n.nspname as \"Schema\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_class c\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_index i ON i.indexrelid = c.oid\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_class c2 ON i.indrelid = c2.oid\n" +
                "WHERE c.relkind IN ('i','I','')\n";
        String pattern = cmdbean.getPattern();
        // Same rule as dt: an empty pattern means the captured schema, and a pattern means all
        // schemas.
        if (StringUtils.isEmpty(pattern)) {
            sql += "AND n.nspname = '" + schema + "'\n";
        } else {
            sql += "AND c.relname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.di));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs ds_data(int maxRow) {
        // Keeps only sequences (relkind 'S'), so the Type column always reads 'sequence'.
        String sql = "SELECT c.relname as \"Sequence_Name\",\n" +
                "  CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 's' THEN 'special' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'table' WHEN 'I' THEN 'index' END as \"Type\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\n" +
                "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\n" +
                "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\n" +
                ", n.nspname as \"Schema\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_class c\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\n" +
                "WHERE c.relkind IN ('S','')\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            sql += "AND n.nspname = '" + schema + "'\n";
        } else {
            sql += "AND c.relname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        // Sorts by name and then by type; the type is the same for every row here.
        sql += "ORDER BY 1,2";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.ds));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs df_data(int maxRow) {
        // Function rows have no kind filter. The volatility and parallel codes are spelled out as
        // words, and the body text is returned in the Source code column.
        String sql = "SELECT p.proname as \"Function_Name\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_function_result(p.oid) as \"Result data type\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_function_arguments(p.oid) as \"Argument data types\",\n" +
                " CASE WHEN p.provolatile = 'i' THEN 'immutable'\n" +
                "  WHEN p.provolatile = 's' THEN 'stable'\n" +
                "  WHEN p.provolatile = 'v' THEN 'volatile'\n" +
                " END as \"Volatility\",\n" +
                " CASE\n" +
                "  WHEN p.proparallel = 'r' THEN 'restricted'\n" +
                "  WHEN p.proparallel = 's' THEN 'safe'\n" +
                "  WHEN p.proparallel = 'u' THEN 'unsafe'\n" +
                " END as \"Parallel\",\n" +
                " " + prefix + "_catalog." + prefix + "_get_userbyid(p.proowner) as \"Owner\",\n" +
                " CASE WHEN prosecdef THEN 'definer' ELSE 'invoker' END AS \"Security\",\n" +
                " " + prefix + "_catalog.array_to_string(p.proacl, E'\\n') AS \"Access privileges\",\n" +
                " l.lanname as \"Language\",\n" +
                " p.prosrc as \"Source code\",\n" +
                " " + prefix + "_catalog.obj_description(p.oid, '" + prefix + "_proc') as \"Description\"\n" +
                ",n.nspname as \"Schema\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_proc p\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = p.pronamespace\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_language l ON l.oid = p.prolang\n";
        String pattern = cmdbean.getPattern();
        if (StringUtils.isEmpty(pattern)) {
            // The FROM clause ends without a WHERE, so both branches open one.
            sql += "where n.nspname = '" + schema + "'\n";
        } else {
            sql += "where p.proname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        // Sorts by function name, then result type, then volatility; overloads of one name
        // therefore stay together.
        sql += "ORDER BY 1, 2, 4";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.df));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    @Override
    protected CmdRs dv_data(int maxRow) {
        // Keeps only plain views (relkind 'v'), shown with owner, size, comment and schema.
        String sql = "SELECT c.relname as \"View_Name\",\n" +
                "  CASE c.relkind WHEN 'r' THEN 'table' WHEN 'v' THEN 'view' WHEN 'm' THEN 'materialized view' WHEN 'i' THEN 'index' WHEN 'S' THEN 'sequence' WHEN 's' THEN 'special' WHEN 'f' THEN 'foreign table' WHEN 'p' THEN 'table' WHEN 'I' THEN 'index' END as \"Type\",\n" +
                "  " + prefix + "_catalog." + prefix + "_get_userbyid(c.relowner) as \"Owner\",\n" +
                "  " + prefix + "_catalog." + prefix + "_size_pretty(" + prefix + "_catalog." + prefix + "_table_size(c.oid)) as \"Size\",\n" +
                "  " + prefix + "_catalog.obj_description(c.oid, '" + prefix + "_class') as \"Description\"\n" +
                ",n.nspname as \"Schema\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_class c\n" +
                "     LEFT JOIN " + prefix + "_catalog." + prefix + "_namespace n ON n.oid = c.relnamespace\n" +
                "WHERE c.relkind IN ('v','')\n";
        String pattern = cmdbean.getPattern();

        // Same default rule as the other listings: no pattern means the captured schema only.
        if (StringUtils.isEmpty(pattern)) {
            sql += "and n.nspname = '" + schema + "'\n";
        } else {
            sql += "and c.relname like '" + pattern.replace("*", "%").replace("'", "''") + "'\n";
        }
        sql += "ORDER BY 1, 2";
        CmdRs cmdRs = new CmdRs();
        cmdRs.setTitle(getTitle(QuickCmdEnum.dv));

        try {
            cmdRs.setData(SqlQueryUtil.selectLinesStrList(true, conn, sql, maxRow));
        } catch (SQLException e) {
            cmdRs.setDes(e.toString());
        }
        return cmdRs;
    }

    /**
     * Gives the index's access method name from relam followed by its table, e.g. btree, for table
     * "public.emp". The prefix parameter shadows the field, and d_data passes the field.
     */
    private String getIndexDes(Connection conn, String schemaName, String tableName, String oid, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        String indexTypeSql = "select am.amname\n" +
                "from " + prefix + "_class pc\n" +
                "         left join " + prefix + "_am am on pc.relam = am.oid\n" +
                "where pc.oid = '%s'";
        String type = SqlQueryUtil.selectOneStrMap(conn, String.format(indexTypeSql, oid)).get("amname");
        return String.format("%s, for table \"%s.%s\"", type, schemaName, tableName);
    }

    /**
     * Reads columns by relation oid from the attribute catalog in column order, skipping system
     * columns (attnum <= 0) and dropped ones. "nullable" carries attnotnull's value, collation is
     * shown only when it differs from the type's own collation, and "default" carries attidentity.
     */
    private List<List<String>> getViewColumn(Connection conn, String oid, int maxRow) throws SQLException {
        //字段信息
        String sql = "SELECT a.attname as \"column_name\",\n" +
                "       " + prefix + "_catalog.format_type(a.atttypid, a.atttypmod) as \"type\",\n" +
                "       a.attnotnull as \"nullable\",\n" +
                "       (SELECT c.collname\n" +
                "        FROM " + prefix + "_catalog." + prefix + "_collation c,\n" +
                "             " + prefix + "_catalog." + prefix + "_type t\n" +
                "        WHERE c.oid = a.attcollation\n" +
                "          AND t.oid = a.atttypid\n" +
                "          AND a.attcollation <> t.typcollation) AS \"collation\",\n" +
                "       a.attidentity as \"default\"\n" +
                "FROM " + prefix + "_catalog." + prefix + "_attribute a\n" +
                "WHERE a.attrelid = '%s'\n" +
                "  AND a.attnum > 0\n" +
                "  AND NOT a.attisdropped\n" +
                "ORDER BY a.attnum";
        return SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, oid), maxRow);
    }

    /**
     * Returns the information_schema rows for the index's key columns in key order. One
     * three-value "oid" placeholder row is appended for each -2 key.
     */
    private List<List<String>> getIndexColumn(Connection conn, String oid, String schemaName, String tableName, int maxRow) throws SQLException {

        // Rows for keys of -2 are gathered while scanning the keys and added after the column rows
        // at the end.
        List<List<String>> placeholderRows = new ArrayList<>();
        //字段信息
        String columnIdSql = "select cast(unnest(string_to_array(cast(c.indkey as varchar), ' ')) as int) as indkey\n" +
                "    from " + prefix + "_AM B\n" +
                "             left join " + prefix + "_CLASS F on B.OID = F.RELAM\n" +
                "             left join " + prefix + "_STAT_ALL_INDEXES E on F.OID = E.INDEXRELID\n" +
                "             left join " + prefix + "_INDEX C on E.INDEXRELID = C.INDEXRELID\n" +
                "             left join " + prefix + "_class pc on c.indexrelid = pc.oid\n" +
                "             left outer join " + prefix + "_DESCRIPTION D on C.INDEXRELID = D.OBJOID,\n" +
                "         " + prefix + "_INDEXES A\n" +
                "    where A.SCHEMANAME = E.SCHEMANAME\n" +
                "      and A.TABLENAME = E.RELNAME\n" +
                "      and A.INDEXNAME = E.INDEXRELNAME\n" +
                "      and E.SCHEMANAME = '%s'\n" +
                "      and c.indexrelid = '%s';";
        List<Map<String, String>> columnIds = SqlQueryUtil.selectStrMapList(conn, String.format(columnIdSql, schemaName, oid));
        StringBuilder columnIdStr = new StringBuilder();
        // Every key, -2 included, goes into the comma list, e.g. keys 3 and 1 give "3,1,".
        for (Map<String, String> columnIdMap : columnIds) {
            String columnKey = columnIdMap.get("indkey");
            if ("-2".equals(columnKey)) {
                placeholderRows.add(new ArrayList<String>() {
                    private static final long serialVersionUID = 1L;

                    {
                        add("oid");
                        add("oid");
                        add("oid");
                    }
                });
            }
            columnIdStr.append(columnKey).append(",");
        }
        // Drops the trailing comma, e.g. "3,1," becomes "3,1".
        columnIdStr.delete(columnIdStr.length() - 1, columnIdStr.length());

        // The IN list selects the key columns, and array_position over the same list (%3$s reuses
        // the third argument) orders them by key position, so keys 3,1 return column 3 first. Keys
        // that match no ordinal_position, such as -2, produce no row here.
        String allColumnInfoSql = "select column_name as \"column_name\",\n" +
                "       data_type   as \"type\",\n" +
                "       column_name as \"definition\"\n" +
                "from information_schema.columns\n" +
                "where table_schema = '%s'\n" +
                "  and table_name = '%s'\n" +
                "  and ordinal_position in (%s) order by array_position(array[%3$s], ordinal_position::int)";
        List<List<String>> resList = SqlQueryUtil.selectLinesStrList(false, conn, String.format(allColumnInfoSql, schemaName, tableName, columnIdStr), maxRow);
        // Placeholder rows always come after the real column rows, wherever the -2 key sat in the
        // index.
        resList.addAll(placeholderRows);
        return resList;
    }

    /**
     * The closing quote is built into the suffix, e.g. ("v", "public", "v1") gives View
     * "public.v1". Any type other than r, v, i or s gives an empty title.
     */
    private String getTitle(String type, String schemaName, String objName) {
        String suffix = schemaName + "." + objName + "\"";
        switch (type) {
            case "r":
                return "Table \"" + suffix;
            case "v":
                return "View \"" + suffix;
            case "i":
                return "Index \"" + suffix;
            case "s":
                return "Sequence \"" + suffix;
            default:
                return "";
        }
    }

    /**
     * Builds footer text in three sections: Indexes, Check constraints and Foreign-key
     * constraints. A section with no entries is left out, so a table with none of them gives an
     * empty string.
     */
    private String getTableDes(Connection conn, String schemaName, String tableName, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        List<Map<String, String>> allIndex = new HHdbTable(conn, schemaName, tableName, prefix).getAllIndex();
        StringBuilder res = new StringBuilder();
        if (allIndex.size() > 0) {
            res.append("Indexes:\n");
            // Each entry is indented four spaces with its name in double quotes.
            for (Map<String, String> item : allIndex) {
                // "t" is the text form of a true boolean. Each true flag adds its label followed
                // by a comma before the index_function value and the opening parenthesis.
                res.append("    \"").append(item.get("index_name")).append("\"").append("  ")
                        .append("t".equals(item.get("primary")) ? "PRIMARY KEY, " : "")
                        .append("t".equals(item.get("is_unique")) ? "UNIQUE CONSTRAINT, " : "")
                        .append(item.get("index_function")).append(" (");
                // Reuses getIndexColumn with a fixed cap of 1000 rows instead of maxRow. The first
                // row is removed, and only the first field of each remaining row is appended.
                List<List<String>> columnList = getIndexColumn(conn, item.get("oid"), schemaName, tableName, 1000);
                columnList.remove(0);
                columnList.forEach(columnItem -> res.append(columnItem.get(0)).append(", "));
                // Removes the last ", " before closing the parenthesis, e.g. (a, b, ) becomes (a,
                // b). An index on expressions only has no column row, and its "(" stays.
                if (!columnList.isEmpty()) {
                    res.delete(res.length() - 2, res.length());
                }
                res.append(")\n");
            }
        }
        // The constraints are fetched through a new helper instance for each filter: contype 'c'
        // here and 'f' below, so the constraint query runs twice.
        List<Map<String, String>> checkConstraints = new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint().stream().
                filter(constraint -> "c".equals(constraint.get("contype"))).collect(Collectors.toList());
        if (checkConstraints.size() > 0) {
            res.append("Check constraints:\n");
            for (Map<String, String> item : checkConstraints) {
                // Each check constraint is printed as its quoted name followed by its definition
                // text.
                res.append("    \"").append(item.get("constraint_name")).append("\" ");
                res.append(item.get("constraint_definition")).append("\n");
            }
        }
        List<Map<String, String>> foreConstraints = new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint().stream().
                filter(constraint -> "f".equals(constraint.get("contype"))).collect(Collectors.toList());
        if (foreConstraints.size() > 0) {
            res.append("Foreign-key constraints:\n");
            for (Map<String, String> item : foreConstraints) {
                // Foreign keys are printed the same way as the check constraints above: quoted
                // name, then definition.
                res.append("    \"").append(item.get("constraint_name")).append("\" ").append(item.get("constraint_definition")).append("\n");
            }
        }
        return res.toString();
    }

    /**
     * Returns start, increment, min, max, cache and cycle by joining the class and sequence
     * catalogs. The match is on relname only, with no schema condition, so same-named sequences in
     * several schemas each return a row.
     */
    private List<List<String>> getSequenceInfo(Connection conn, String seqName, int maxRow) throws SQLException {
        String sql = "SELECT\n" +
                "\tc.relname, s.seqstart, s.seqincrement, s.seqmin,\n" +
                "\ts.seqmax,s.seqcache,s.seqcycle\n" +
                "FROM\n" +
                "\t" + prefix + "_class c," + prefix + "_sequence s\n" +
                "WHERE\n" +
                "\tc.oid=s.seqrelid and c.relname = '%s';";
        return SqlQueryUtil.selectLinesStrList(true, conn, String.format(sql, seqName), maxRow);
    }
}
