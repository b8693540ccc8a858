/*
 * Runs every test twice, once per driver type, against the database dbobj2_data, which
 * createFixture builds once for the whole class. Rows written by the mysql run are therefore still
 * present in the mariadb run. Static execute does setup and teardown through its own mysql-type
 * connection, while open gives each test a fresh conn of its own type and close releases it. Tests
 * that write rows pick an id range per type and delete that range first. Tests of behaviour that
 * does not depend on the driver use Assume to run only for the mysql type. The helpers query,
 * update, quick and column turn results into lists of strings for assertEquals.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.explain.ExplainBean;
import com.hh.frame.dbobj2.explain.ExplainUtil;
import com.hh.frame.dbobj2.mysql.MysqlUser;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdBean;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdEnum;
import com.hh.frame.dbobj2.qcmd.core.QuickCmdUtil;
import com.hh.frame.dbobj2.util.RefenerceUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 12 to 15 and 18 on MariaDB through MySQL Connector/J (mysql) and MariaDB Connector/J
 * (mariadb): generated INSERTs, quick commands, plans, foreign keys into a set of tables, MySQL
 * users and table lists. The database dbobj2_data is built afresh once for the class.
 */
@RunWith(Parameterized.class)
public class MysqlDataCmdTest {

    /**
     * The schema name handed to every tool under test; it must match the database FIXTURE drops
     * and creates.
     */
    private static final String S = "dbobj2_data";

    /**
     * The account in the user@host form that MysqlUser reports in user_name and accepts in
     * getUserProp and getUserCreateSql.
     */
    private static final String USER = "dbobj2_user@localhost";

    /**
     * Order matters: the database is dropped first so a rerun starts empty, and dd_dept exists
     * before dd_emp's foreign key refers to it. The trigger, view and function come after their
     * table, and the dept rows come after the table they go into. The user is dropped before
     * CREATE USER so a leftover account does not make the creation fail. ACCOUNT LOCK is what
     * users() later reads back as account_locked Y.
     */
    private static final String[] FIXTURE = {
            "DROP DATABASE IF EXISTS dbobj2_data",
            "CREATE DATABASE dbobj2_data",
            "CREATE TABLE dbobj2_data.dd_dept (id int NOT NULL, code varchar(20) NOT NULL,"
                    + " PRIMARY KEY (id), UNIQUE KEY uk_dd_dept_code (code))",
            "CREATE TABLE dbobj2_data.dd_emp (id int NOT NULL, big_no bigint unsigned, salary decimal(10,2),"
                    + " name varchar(30), note text, birth date, created datetime DEFAULT CURRENT_TIMESTAMP,"
                    + " level enum('low','mid','high'), tags set('a','b','c'), flag bit(1), info json, dept_id int,"
                    + " PRIMARY KEY (id), UNIQUE KEY uk_dd_emp_name (name), KEY idx_dd_emp_birth (birth),"
                    + " KEY idx_dd_emp_multi (dept_id, created),"
                    + " CONSTRAINT fk_dd_emp_dept FOREIGN KEY (dept_id) REFERENCES dbobj2_data.dd_dept (id) ON DELETE CASCADE,"
                    + " CONSTRAINT ck_dd_emp_salary CHECK (salary >= 0))",
            "CREATE TRIGGER dbobj2_data.dd_emp_bi BEFORE INSERT ON dbobj2_data.dd_emp FOR EACH ROW"
                    + " SET NEW.note = COALESCE(NEW.note, 'x')",
            "CREATE VIEW dbobj2_data.dd_emp_v AS SELECT id, name FROM dbobj2_data.dd_emp",
            "CREATE FUNCTION dbobj2_data.dd_fn(x int) RETURNS int DETERMINISTIC RETURN x + 1",
            // ids 1 to 60 take every dept_id the generator gives an int column
            "INSERT INTO dbobj2_data.dd_dept (id, code) WITH RECURSIVE s (n) AS (SELECT 1 UNION ALL"
                    + " SELECT n + 1 FROM s WHERE n < 60) SELECT n, CONCAT('d', n) FROM s",
            "DROP USER IF EXISTS 'dbobj2_user'@'localhost'",
            "CREATE USER 'dbobj2_user'@'localhost' ACCOUNT LOCK"};

    /**
     * dd_emp's columns in table order; used as the expected key order of getDefMap and as the
     * header row of insertByData.
     */
    private static final List<String> EMP_COLUMNS = Arrays.asList("id", "big_no", "salary", "name", "note", "birth",
            "created", "level", "tags", "flag", "info", "dept_id");

    /**
     * The {0} name pattern labels each run with its driver type in the test report.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Object[] types() {
        return new Object[]{DBTypeEnum.mysql, DBTypeEnum.mariadb};
    }

    /**
     * JUnit injects this value before each test; open uses it to choose the JdbcBean, and several
     * tests use it to pick id ranges or to skip themselves.
     */
    @Parameterized.Parameter
    public DBTypeEnum type;

    private Connection conn;

    /**
     * Under the Parameterized runner this runs once before both parameter runs, not once per
     * driver type.
     */
    @BeforeClass
    public static void createFixture() throws Exception {
        execute(FIXTURE);
    }

    /**
     * Only the account is removed; dbobj2_data stays after the class and is dropped by the next
     * createFixture.
     */
    @AfterClass
    public static void dropUser() throws Exception {
        execute("DROP USER IF EXISTS 'dbobj2_user'@'localhost'");
    }

    /**
     * Uses a connection of its own, so it also works from static methods and in tests that need
     * DDL outside conn. Statements run in order on one Statement; the first failure skips the
     * rest, and the finally block still closes the connection.
     */
    private static void execute(String... sqls) throws Exception {
        Connection c = ConnUtil.getConn(FrameTestUtil.getJdbcBean(DBTypeEnum.mysql));
        try (Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } finally {
            ConnUtil.close(c);
        }
    }

    @Before
    public void open() throws Exception {
        // Each test gets a new connection, so catalog changes made with setCatalog do not carry
        // over to the next test.
        conn = ConnUtil.getConn(FrameTestUtil.getJdbcBean(type));
    }

    @After
    public void close() {
        ConnUtil.close(conn);
    }

    /**
     * Reads every column of every row with getString, so a SQL NULL stays a Java null in the row;
     * insertByData's expected rows depend on this.
     */
    private List<List<String>> query(String sql) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns the affected-row count, which the insert tests expect to be 1 per statement.
     */
    private int update(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, e.g.
     * map("a","1","b","2") gives {a=1, b=2}. An odd count makes keyValues[i + 1] run past the end
     * and throw.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** Job 12: random INSERTs run and add their rows; ${__N} runs from the start by the step. */
    @Test
    public void insertByRandom() throws Exception {
        // The mysql run uses ids 100 to 199 and the mariadb run uses 200 to 299. Both runs share
        // the one database, so each run deletes only its own range, which also lets a rerun insert
        // the same ids without duplicate-key errors.
        int start = type == DBTypeEnum.mysql ? 100 : 200;
        update("DELETE FROM dbobj2_data.dd_emp WHERE id BETWEEN " + start + " AND " + (start + 99));
        // getDefMap must keep the table's column order, because the generated template lists
        // columns in that order.
        Map<String, String> defMap = new ColumTool(conn, S, "dd_emp").getDefMap();
        assertEquals(EMP_COLUMNS, new ArrayList<>(defMap.keySet()));
        String vm = DataUtil.getInsertVm(defMap, S, "dd_emp");
        assertTrue(vm, vm.startsWith("INSERT INTO dbobj2_data.dd_emp(id,big_no,salary,name,note,birth,created,level,tags,flag,info,dept_id)VALUES(${id},${big_no},"));
        // The caller puts the counter in the key. MariaDB reports a json column as longtext (its
        // json_valid check is not in the column definition), so it is left empty here.
        vm = vm.replace("${id}", "${ __N }").replace("${info}", "null");
        // With nStart 100 and nStep 5 on the mysql run, the three statements get ids 100, 105 and
        // 110; the other placeholders get random values chosen by column definition.
        DataTool tool = new DataTool(conn, S, "dd_emp", vm);
        tool.setnStart(start);
        tool.setnStep(5);
        List<String> sqls = tool.genInsertSqlByRandom(3);
        assertEquals(3, sqls.size());
        // Each generated statement must insert exactly one row; the BEFORE INSERT trigger fills
        // note when it is null.
        for (String sql : sqls) {
            assertEquals(sql, 1, update(sql));
        }
        // Only the ids are compared, because every other value is random.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(start)), Arrays.asList(String.valueOf(start + 5)),
                Arrays.asList(String.valueOf(start + 10))),
                query("SELECT id FROM dbobj2_data.dd_emp WHERE id BETWEEN " + start + " AND " + (start + 99) + " ORDER BY id"));
        // setVmNumValue fills only the counter and leaves the columns for getInsertSql
        assertEquals("VALUES(7,${name})", DataUtil.setVmNumValue("VALUES(${__N},${name})", 7));
        // getInsertSql fills the column placeholders from the definition map and leaves ${__N} for
        // setVmNumValue, so the two calls can run in either order.
        String one = DataUtil.getInsertSql(type, Collections.singletonMap("name", "varchar(4)"), "VALUES(${__N},${name})");
        // varchar(4) must yield a quoted literal of exactly four letters or digits, with the
        // counter placeholder still literal in front of it.
        assertTrue(one, one.matches("VALUES\\(\\$\\{__N},'[A-Za-z0-9]{4}'\\)"));
    }

    /** Job 12: given rows (header first) become INSERTs with their values, nulls and backslashes kept; no data rows give none. */
    @Test
    public void insertByData() throws Exception {
        // The mysql run uses ids 300 to 302 and the mariadb run uses 400 to 402, kept apart for
        // the same reason as in insertByRandom.
        int id = type == DBTypeEnum.mysql ? 300 : 400;
        update("DELETE FROM dbobj2_data.dd_emp WHERE id IN (" + id + "," + (id + 1) + "," + (id + 2) + ")");
        // The template names seven of the twelve columns, and the id comes from ${__N}, not from
        // the row. Values for big_no, note, created, flag and info, and the "0" given for id, are
        // never used.
        DataTool tool = new DataTool(conn, S, "dd_emp",
                "INSERT INTO dbobj2_data.dd_emp(id,name,salary,birth,level,tags,dept_id)"
                        + "VALUES(${__N},${name},${salary},${birth},${level},${tags},${dept_id})");
        // nStep is left unset, and the expected ids id, id+1 and id+2 show the counter rising by
        // one per row.
        tool.setnStart(id);
        List<List<String>> rows = new ArrayList<>();
        rows.add(EMP_COLUMNS);
        // The apostrophe in O'Brien has to be escaped in the literal for the statement to run, and
        // the set value "a,c" goes in as one string.
        rows.add(Arrays.asList("0", null, "12.50", "O'Brien " + type, null, "2020-01-02", null, "mid", "a,c", null, null, "3"));
        rows.add(Arrays.asList("0", null, "0.75", "Li " + type, null, "2021-03-04", null, "high", "b", null, null, "4"));
        // The Java text "C:\\dir" is C:\dir. MySQL and MariaDB read a backslash inside a quoted
        // literal as an escape by default, so the backslash must be escaped for it to come back
        // unchanged. The nulls must become SQL null.
        rows.add(Arrays.asList("0", null, null, "C:\\dir " + type, null, null, null, null, null, null, null, null));
        List<String> sqls = tool.genInsertSqlByData(rows);
        assertEquals(3, sqls.size());
        for (String sql : sqls) {
            assertEquals(sql, 1, update(sql));
        }
        // Expected values trace the rows above: salary 12.50 and 0.75 keep their scale from
        // decimal(10,2), and the third row's unset columns read back as null.
        assertEquals(Arrays.asList(
                Arrays.asList(String.valueOf(id), "O'Brien " + type, "12.50", "2020-01-02", "mid", "a,c", "3"),
                Arrays.asList(String.valueOf(id + 1), "Li " + type, "0.75", "2021-03-04", "high", "b", "4"),
                Arrays.asList(String.valueOf(id + 2), "C:\\dir " + type, null, null, null, null, null)),
                query("SELECT id, name, salary, birth, level, tags, dept_id FROM dbobj2_data.dd_emp WHERE id IN ("
                        + id + "," + (id + 1) + "," + (id + 2) + ") ORDER BY id"));
        // A header without data rows, and an empty list with no header, both give no statements
        // rather than an error.
        assertEquals(Collections.emptyList(), tool.genInsertSqlByData(Collections.singletonList(EMP_COLUMNS)));
        assertEquals(Collections.emptyList(), tool.genInsertSqlByData(new ArrayList<>()));
    }

    /** Job 14 (mysql type): the plan of a query names its table, by connection and by settings. */
    @Test
    public void explain() throws Exception {
        // Plans are read for the mysql type only.
        Assume.assumeTrue(type == DBTypeEnum.mysql);
        // The connection overload: the plan text must contain the table name in double quotes.
        ExplainBean plan = ExplainUtil.getExplain(conn, "select * from dbobj2_data.dd_dept where code like 'd1%'");
        assertTrue(plan.getText(), plan.getText().contains("\"dd_dept\""));
        JdbcBean jdbc = FrameTestUtil.getJdbcBean(type);
        // The JdbcBean overload also accepts surrounding blanks and a trailing semicolon.
        plan = ExplainUtil.getExplain(jdbc, " select * from dbobj2_data.dd_emp where name like 'a%' ; ");
        assertTrue(plan.getText(), plan.getText().contains("\"dd_emp\""));
        // a failing statement comes back as text with no cost
        plan = ExplainUtil.getExplain(conn, "select * from dbobj2_data.dd_missing");
        // The error text must name the missing table, and getCost must give 0.
        assertTrue(plan.getText(), plan.getText().contains("dd_missing"));
        assertEquals(0L, plan.getCost());
    }

    /** Job 15: foreign keys pointing into a set of tables, with and without keys among them. */
    @Test
    public void references() throws Exception {
        // The one key from dd_emp into dd_dept, described by these four entries.
        List<Map<String, String>> fk = Collections.singletonList(map("constraint_name", "fk_dd_emp_dept",
                "table_schema", S, "table_name", "dd_emp", "ref_table_name", "dd_dept"));
        // With only dd_dept listed, the boolean makes no difference. With both tables listed and
        // true, the key runs between two listed tables and is left out. An empty list gives no
        // keys.
        assertEquals(fk, RefenerceUtil.getByRefInfoMap(conn, S, Collections.singletonList("dd_dept"), false));
        assertEquals(fk, RefenerceUtil.getByRefInfoMap(conn, S, Collections.singletonList("dd_dept"), true));
        assertEquals(Collections.emptyList(), RefenerceUtil.getByRefInfoMap(conn, S, Arrays.asList("dd_dept", "dd_emp"), true));
        assertEquals(Collections.emptyList(), RefenerceUtil.getByRefInfoMap(conn, S, new ArrayList<>(), false));
    }

    /** Job 18: the accounts, one account's facts and its CREATE text. */
    @Test
    public void users() throws Exception {
        // Lists and inspects server accounts through the test's connection.
        MysqlUser users = new MysqlUser(conn);
        // Each account map carries the combined user_name and its separate user and host parts.
        assertTrue(users.getAllUser().stream().anyMatch(u -> USER.equals(u.get("user_name"))
                && "dbobj2_user".equals(u.get("user")) && "localhost".equals(u.get("host"))));
        // Properties use Y and N flags: account_locked is Y from ACCOUNT LOCK, and select_priv is
        // N because the account has no grants. An unknown account gives an empty map, not null.
        Map<String, String> prop = users.getUserProp(USER);
        assertEquals(USER, prop.get("user_name"));
        assertEquals("Y", prop.get("account_locked"));
        assertEquals("N", prop.get("select_priv"));
        assertTrue(users.getUserProp("dbobj2_nobody@localhost").isEmpty());
        // The CREATE text masks the password as six asterisks instead of reading it.
        assertEquals("Create USER " + USER + " IDENTIFIED BY ******", users.getUserCreateSql(USER));
    }

    /** Job 18: a table's columns, indexes, constraints and triggers. */
    @Test
    public void tableLists() throws Exception {
        // Per-table lists for dd_emp, whose fixture gives it every kind of object checked here.
        MysqlTable table = new MysqlTable(conn, S, "dd_emp");
        assertEquals(EMP_COLUMNS, table.getAllColumn().stream().map(c -> c.get("column_name")).collect(Collectors.toList()));
        // getAllIndex must give one row per index with its columns backquoted and comma-joined, as
        // idx_dd_emp_multi shows. Putting the rows into a map would otherwise let a later row for
        // the same index overwrite an earlier one.
        Map<String, String> indexes = new LinkedHashMap<>();
        table.getAllIndex().forEach(i -> indexes.put(i.get("index_name"), i.get("column_name")));
        assertEquals(map("PRIMARY", "`id`", "idx_dd_emp_birth", "`birth`", "idx_dd_emp_multi", "`dept_id`,`created`",
                "uk_dd_emp_name", "`name`"), new TreeMap<>(indexes));
        Map<String, String> cons = new LinkedHashMap<>();
        // Constraint name mapped to constraint_type: PRIMARY KEY, UNIQUE, FOREIGN KEY or CHECK.
        table.getAllConstraint().forEach(c -> cons.put(c.get("constraint_name"), c.get("constraint_type")));
        // MariaDB adds the json column's own check, named after the column
        cons.remove("info");
        // The expected map lists PRIMARY, the check, the foreign key and the unique key;
        // Map.equals ignores entry order.
        assertEquals(map("PRIMARY", "PRIMARY KEY", "ck_dd_emp_salary", "CHECK", "fk_dd_emp_dept", "FOREIGN KEY",
                "uk_dd_emp_name", "UNIQUE"), new TreeMap<>(cons));
        // A trigger is reported by name, table and body only, without timing or event.
        Map<String, String> trigger = map("trigger_name", "dd_emp_bi", "table_name", "dd_emp",
                "definition", "SET NEW.note = COALESCE(NEW.note, 'x')");
        // The same map comes from the list and from the single-trigger lookup. An unknown trigger
        // gives an empty map, and a table without triggers gives an empty list.
        assertEquals(Collections.singletonList(trigger), table.getAllTrigger());
        assertEquals(trigger, table.getTriggerProp("dd_emp_bi"));
        assertTrue(table.getTriggerProp("dd_nothing").isEmpty());
        assertEquals(Collections.emptyList(), new MysqlTable(conn, S, "dd_dept").getAllTrigger());
    }

    /**
     * Runs one quick command with both the JdbcBean and the open conn, so commands see the catalog
     * set on conn; the result holds one CmdRs per answer the command gives.
     */
    private List<CmdRs> quick(String cmd) throws Exception {
        return new QuickCmdTool(FrameTestUtil.getJdbcBean(type), conn, cmd).getDataSet(100, 100);
    }

    /** The values of one column of a result, the header left out. */
    private static List<String> column(CmdRs rs, String name) {
        // Row 0 of a result is its header, so the column is found by name there and subList(1,
        // size) skips it. A missing name fails with the header in the message.
        int i = rs.getData().get(0).indexOf(name);
        assertTrue(name + " in " + rs.getData().get(0), i >= 0);
        return rs.getData().subList(1, rs.getData().size()).stream().map(r -> r.get(i)).collect(Collectors.toList());
    }

    /** Job 13 (mysql type): every quick command with and without a pattern. */
    @Test
    public void quickCommands() throws Exception {
        // setCatalog makes dbobj2_data current, which commands without a schema in their pattern
        // act on.
        Assume.assumeTrue(type == DBTypeEnum.mysql);
        conn.setCatalog(S);

        // Without a pattern, \d gives one combined list of relations, with the view among the
        // tables.
        List<CmdRs> d = quick("\\d");
        assertEquals(1, d.size());
        assertEquals("List of relations", d.get(0).getTitle());
        assertEquals(Arrays.asList("dd_dept", "dd_emp", "dd_emp_v"), column(d.get(0), "table_name").stream().sorted().collect(Collectors.toList()));

        // With a pattern, \d gives one result per matching object, titled by kind and
        // schema-qualified name. The titles are sorted because the result order is not asserted.
        d = quick("\\d dd_emp*");
        assertEquals(Arrays.asList("Table \"dbobj2_data.dd_emp\"", "View \"dbobj2_data.dd_emp_v\""),
                d.stream().map(CmdRs::getTitle).sorted().collect(Collectors.toList()));
        // A table's result names its header COLUMN_NAME in upper case and lists indexes and
        // foreign keys in its description text.
        CmdRs emp = d.stream().filter(r -> r.getTitle().startsWith("Table")).findFirst().get();
        assertEquals(EMP_COLUMNS, column(emp, "COLUMN_NAME"));
        assertTrue(emp.getDes(), emp.getDes().contains("\"idx_dd_emp_multi\" BTREE (`dept_id`,`created`)"));
        assertTrue(emp.getDes(), emp.getDes().contains("\"fk_dd_emp_dept\" FOREIGN KEY (`dept_id`) REFERENCES dd_dept(`id`)"));
        // A view's result uses a lower-case column_name header, unlike the table's.
        CmdRs view = d.stream().filter(r -> r.getTitle().startsWith("View")).findFirst().get();
        assertEquals(Arrays.asList("id", "name"), column(view, "column_name"));
        // \d also matches index names, and lists an index's columns in key order.
        d = quick("\\d idx_dd_emp_m*");
        assertEquals(1, d.size());
        assertEquals("Index \"dbobj2_data.idx_dd_emp_multi\"", d.get(0).getTitle());
        assertEquals(Arrays.asList("dept_id", "created"), column(d.get(0), "column_name"));
        assertEquals(Collections.emptyList(), quick("\\d dd_nothing*"));

        // The dn, db and ds commands give one result holding a not-supported message naming the
        // command, and no data, even with a pattern.
        for (String c : new String[]{"dn", "db", "ds"}) {
            List<CmdRs> rs = quick("\\" + c + " x");
            assertEquals(1, rs.size());
            assertEquals("此数据库不支持\\" + c + "命令！", rs.get(0).getDes());
            assertTrue(rs.get(0).getData().isEmpty());
        }
        // \l lists databases, and * matches inside a pattern as well as at its end.
        assertTrue(column(quick("\\l").get(0), "database_name").contains(S));
        assertEquals(Collections.singletonList(S), column(quick("\\l dbobj2_d*ta").get(0), "database_name"));
        assertTrue(column(quick("\\du").get(0), "user_name").contains(USER));
        assertEquals(Collections.singletonList(USER), column(quick("\\du dbobj2_u*").get(0), "user_name"));
        // \dt lists the view as well as the tables, here in name order.
        CmdRs dt = quick("\\dt").get(0);
        assertEquals("List of tables", dt.getTitle());
        assertEquals(Arrays.asList("dd_dept", "dd_emp", "dd_emp_v"), column(dt, "table_name"));
        assertEquals(Collections.singletonList("dd_dept"), column(quick("\\dt dd_de*").get(0), "table_name"));
        // \di covers both tables, so PRIMARY appears twice. The expected order is alphabetical
        // ignoring case.
        assertEquals(Arrays.asList("idx_dd_emp_birth", "idx_dd_emp_multi", "PRIMARY", "PRIMARY", "uk_dd_dept_code", "uk_dd_emp_name"),
                column(quick("\\di").get(0), "index_name"));
        assertEquals(Collections.singletonList("`dept_id`,`created`"), column(quick("\\di idx_dd_emp_m*").get(0), "column_name"));
        assertEquals(Collections.singletonList("dd_fn"), column(quick("\\df").get(0), "name"));
        assertEquals(Collections.singletonList("dd_fn"), column(quick("\\df dd_f*").get(0), "name"));
        assertEquals(Collections.singletonList("dd_emp_v"), column(quick("\\dv").get(0), "view_name"));
        assertEquals(Collections.singletonList("dd_emp_v"), column(quick("\\dv dd_emp*").get(0), "view_name"));
        // a pattern that matches nothing gives the header alone, or nothing for SHOW output
        assertEquals(1, quick("\\dt dd_nothing").get(0).getData().size());
        assertTrue(quick("\\df dd_nothing").get(0).getData().isEmpty());

        // \? answers with QuickCmdUtil.help(), and an unknown command's description repeats the
        // command text.
        List<CmdRs> help = quick("\\?");
        assertEquals("Help", help.get(0).getTitle());
        assertEquals(QuickCmdUtil.help(), help.get(0).getDes());
        List<CmdRs> unknown = quick("\\dx");
        assertEquals("Unknown command", unknown.get(0).getTitle());
        assertTrue(unknown.get(0).getDes(), unknown.get(0).getDes().contains("\\dx"));
    }

    /** Job 13 (mysql type): names holding a quote, of the current database and of the objects \d matches. */
    @Test
    public void quickCommandsOnQuotedNames() throws Exception {
        // Mysql type only; quotes in names must survive setCatalog, the catalog queries and the
        // generated SQL.
        Assume.assumeTrue(type == DBTypeEnum.mysql);
        // In the DDL a single quote needs no escape inside backquotes. The database is dbobj2_q'23
        // and its table refers to itself through fk'23.
        execute("DROP DATABASE IF EXISTS `dbobj2_q'23`", "CREATE DATABASE `dbobj2_q'23`",
                "CREATE TABLE `dbobj2_q'23`.`t'23` (id int PRIMARY KEY, p int, KEY `ix'23` (p),"
                        + " CONSTRAINT `fk'23` FOREIGN KEY (p) REFERENCES `dbobj2_q'23`.`t'23` (id))",
                "CREATE VIEW `dbobj2_q'23`.`v'23` AS SELECT id FROM `dbobj2_q'23`.`t'23`",
                "CREATE FUNCTION `dbobj2_q'23`.`f'23`() RETURNS int DETERMINISTIC RETURN 1");
        // setCatalog takes the bare name, without backquotes.
        conn.setCatalog("dbobj2_q'23");
        assertEquals(Arrays.asList("t'23", "v'23"), column(quick("\\d").get(0), "table_name").stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("t'23", "v'23"), column(quick("\\dt").get(0), "table_name"));
        assertEquals(Arrays.asList("ix'23", "PRIMARY"), column(quick("\\di").get(0), "index_name"));
        assertEquals(Collections.singletonList("f'23"), column(quick("\\df").get(0), "name"));
        assertEquals(Collections.singletonList("v'23"), column(quick("\\dv").get(0), "view_name"));

        // Sorting by title puts Index, Table and View at positions 0, 1 and 2, which the lookups
        // below rely on.
        List<CmdRs> d = quick("\\d *'23");
        d.sort(Comparator.comparing(CmdRs::getTitle));
        assertEquals(Arrays.asList("Index \"dbobj2_q'23.ix'23\"", "Table \"dbobj2_q'23.t'23\"", "View \"dbobj2_q'23.v'23\""),
                d.stream().map(CmdRs::getTitle).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("p"), column(d.get(0), "column_name"));
        assertEquals(Arrays.asList("id", "p"), column(d.get(1), "COLUMN_NAME"));
        // The foreign key text names the referenced table unqualified, since it lies in the same
        // database.
        assertTrue(d.get(1).getDes(), d.get(1).getDes().contains("\"fk'23\" FOREIGN KEY (`p`) REFERENCES t'23(`id`)"));
        assertEquals(Collections.singletonList("id"), column(d.get(2), "column_name"));
        // Reached only when every assertion passes; otherwise the DROP DATABASE IF EXISTS at the
        // start of the next run removes the leftover.
        execute("DROP DATABASE `dbobj2_q'23`");
    }

    /** Job 13: help lists every command; parseCmd splits command and pattern; mapStrToList keeps the header. */
    @Test
    public void quickCmdUtil() {
        // These calls use no connection, so one run is enough.
        Assume.assumeTrue(type == DBTypeEnum.mysql);
        String help = QuickCmdUtil.help();
        // help must start with \? and put each QuickCmdEnum constant at the start of its own line,
        // followed by a space.
        assertTrue(help, help.startsWith("\\?"));
        for (QuickCmdEnum c : QuickCmdEnum.values()) {
            assertTrue(c.name(), help.contains("\n\\" + c.name() + " "));
        }
        // parseCmd trims and splits on the blanks: "\dn  a*b " gives command dn and pattern a*b.
        QuickCmdBean bean = QuickCmdUtil.parseCmd("\\dn  a*b ");
        assertEquals(QuickCmdEnum.dn, bean.getCmd());
        assertEquals("a*b", bean.getPattern());
        // A command without a pattern gets "" as pattern, not null.
        bean = QuickCmdUtil.parseCmd("\\d");
        assertEquals(QuickCmdEnum.d, bean.getCmd());
        assertEquals("", bean.getPattern());
        // For \? the pattern slot holds HELP_CMD.
        assertEquals(QuickCmdUtil.HELP_CMD, QuickCmdUtil.parseCmd("\\? ").getPattern());
        // An unknown command gives a bean whose command and pattern are both null.
        bean = QuickCmdUtil.parseCmd("\\dm x");
        assertEquals(null, bean.getCmd());
        assertEquals(null, bean.getPattern());

        // The limit counts the header row: with 3, the header and the first two maps are kept.
        // With 100, the header and all three maps give four rows. An empty list gives nothing, not
        // even a header.
        List<Map<String, String>> maps = Arrays.asList(map("a", "1", "b", "2"), map("a", "3", "b", "4"), map("a", "5", "b", "6"));
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("1", "2"), Arrays.asList("3", "4")),
                QuickCmdUtil.mapStrToList(maps, 3));
        assertEquals(4, QuickCmdUtil.mapStrToList(maps, 100).size());
        assertTrue(QuickCmdUtil.mapStrToList(new ArrayList<>(), 10).isEmpty());
    }
}
