/*
 * Rebuilds dbobj2_obj from FIXTURE before every test and opens two connections of the parameter's
 * driver type. conn is handed to the tools under test, and runner has dbobj2_obj as its current
 * database, so unqualified DDL runs there. Most tests follow one cycle: snapshot an object through
 * the catalog with tableDef, indexDef or showCreate, take the statement a tool generates, drop the
 * object through runner, run the statement and compare a fresh snapshot with the first. Running a
 * generated statement through conn instead shows that it names its own database. The helpers exec
 * and rows run statements and read results as strings.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.util.ToolUtil;
import com.hh.frame.dbobj2.util.bean.DDLBean;
import com.hh.frame.test.FrameTestUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * Jobs 1-11 on MariaDB through MySQL Connector/J (mysql) and MariaDB Connector/J (mariadb): names,
 * session facts, CREATE statements of session objects and tables, columns, index and key tools and
 * ToolUtil.getDDL. Each test builds the database dbobj2_obj afresh.
 */
@RunWith(Parameterized.class)
public class MysqlObjectsTest {

    /**
     * The schema handed to every tool; FIXTURE builds this database.
     */
    private static final String S = "dbobj2_obj";

    /**
     * Gives each tool a target. emp carries defaults, comments, unsigned, enum, set, bit and json
     * columns, a prefix index on note(10), a two-column index, two unique keys, a cascading
     * foreign key and a check. item has a two-column primary key. DISABLE keeps the event from
     * running during a test. The database is dropped first so each test starts from the same
     * state.
     */
    private static final String[] FIXTURE = {
            "DROP DATABASE IF EXISTS dbobj2_obj",
            "CREATE DATABASE dbobj2_obj",
            "CREATE TABLE dbobj2_obj.dept (id int NOT NULL, code varchar(20) NOT NULL, name varchar(50),"
                    + " PRIMARY KEY (id), CONSTRAINT uk_dept_code UNIQUE (code)) COMMENT='departments'",
            "CREATE TABLE dbobj2_obj.emp (id int NOT NULL AUTO_INCREMENT COMMENT 'employee id',"
                    + " big bigint unsigned DEFAULT 0, salary decimal(10,2) DEFAULT 1.50,"
                    + " name varchar(40) NOT NULL DEFAULT 'x' COMMENT 'full name', note text,"
                    + " born date DEFAULT '2000-01-01', created datetime DEFAULT CURRENT_TIMESTAMP,"
                    + " kind enum('a','b') DEFAULT 'a', tags set('x','y'), flag bit(1) DEFAULT b'1', doc json, dept_id int,"
                    + " PRIMARY KEY (id), UNIQUE KEY uk_emp_name (name), UNIQUE KEY ux_emp_big (big),"
                    + " KEY idx_emp_born (born) COMMENT 'by birth', KEY idx_emp_multi (created, kind), KEY idx_emp_note (note(10)),"
                    + " CONSTRAINT fk_emp_dept FOREIGN KEY (dept_id) REFERENCES dbobj2_obj.dept (id) ON DELETE CASCADE,"
                    + " CONSTRAINT ck_emp_salary CHECK (salary >= 0)) COMMENT='employees'",
            "CREATE TABLE dbobj2_obj.item (a int NOT NULL, b int NOT NULL, c varchar(10),"
                    + " PRIMARY KEY (a, b), UNIQUE KEY uk_item_bc (b, c))",
            "CREATE VIEW dbobj2_obj.v_emp AS SELECT id, name FROM dbobj2_obj.emp WHERE salary > 0",
            "CREATE FUNCTION dbobj2_obj.f_add(a int, b int) RETURNS int DETERMINISTIC RETURN a + b",
            "CREATE PROCEDURE dbobj2_obj.p_cnt(OUT n int) BEGIN SELECT count(*) INTO n FROM dbobj2_obj.emp; END",
            "CREATE TRIGGER dbobj2_obj.trg_emp_bi BEFORE INSERT ON dbobj2_obj.emp FOR EACH ROW SET NEW.note = concat('n:', NEW.name)",
            "CREATE EVENT dbobj2_obj.ev_clean ON SCHEDULE EVERY 1 DAY STARTS '2030-01-01 00:00:00' DISABLE"
                    + " DO DELETE FROM dbobj2_obj.emp WHERE id < 0",
            "CREATE SEQUENCE dbobj2_obj.seq_emp START WITH 10 INCREMENT BY 5"};

    /**
     * Each test runs once for the mysql type and once for the mariadb type.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Object[] types() {
        return new Object[]{DBTypeEnum.mysql, DBTypeEnum.mariadb};
    }

    @Parameterized.Parameter
    public DBTypeEnum type;

    /** The library's connection, opened as the programs open it (current database test). */
    private Connection conn;
    /** Runs the DDL the library returns, with dbobj2_obj as current database. */
    private Connection runner;

    /**
     * FIXTURE must run before runner's setCatalog, which needs dbobj2_obj to exist.
     */
    @Before
    public void setUp() throws Exception {
        conn = ConnUtil.getConn(FrameTestUtil.getJdbcBean(type));
        exec(conn, FIXTURE);
        runner = ConnUtil.getConn(FrameTestUtil.getJdbcBean(type));
        runner.setCatalog(S);
    }

    /**
     * Only the connections are closed; the database stays until the next setUp drops it.
     */
    @After
    public void tearDown() {
        ConnUtil.close(conn);
        ConnUtil.close(runner);
    }

    // ---- job 1: names -------------------------------------------------------------------------

    @Test
    public void namesOfEachObjectType() throws SQLException {
        // Tables and views are reported apart: v_emp is not among the tables, which come back in
        // name order.
        SessionTool st = new SessionTool(conn, S);
        assertEquals(Arrays.asList("dept", "emp", "item"), new ArrayList<>(st.getTabNames()));
        assertEquals(Collections.singletonList("v_emp"), new ArrayList<>(st.getViewNames()));
        assertEquals(Collections.singletonList("f_add"), new ArrayList<>(st.getFunNames()));
        // getOtherNames takes lower-case kind names: job gives the event and tab_space gives
        // entries of the form schema/table.
        assertEquals(Collections.singletonList("p_cnt"), new ArrayList<>(st.getOtherNames("procedure")));
        assertEquals(Collections.singletonList("trg_emp_bi"), new ArrayList<>(st.getOtherNames("trigger")));
        assertEquals(Collections.singletonList("ev_clean"), new ArrayList<>(st.getOtherNames("job")));
        assertEquals(Collections.singletonList("seq_emp"), new ArrayList<>(st.getOtherNames("sequence")));
        assertTrue(st.getOtherNames("tab_space").contains(S + "/emp"));
    }

    // ---- job 2: session facts -----------------------------------------------------------------

    @Test
    public void sessionIdOpenTransactionAndStat() throws SQLException {
        SessionTool st = new SessionTool(conn, S);
        // getSessionId must equal CONNECTION_ID() read as a string on the same connection.
        assertEquals(rows(conn, "select CONNECTION_ID()").get(0).get(0), st.getSessionId());

        // hasCommit is false under autocommit, becomes true once an insert is pending with
        // autocommit off, and turns false again after rollback.
        assertFalse(st.hasCommit());
        conn.setAutoCommit(false);
        exec(conn, "insert into dbobj2_obj.dept values (1, 'c1', 'one')");
        assertTrue(st.hasCommit());
        conn.rollback();
        assertFalse(st.hasCommit());
        // Autocommit is turned back on before getStat and tearDown use the connection.
        conn.setAutoCommit(true);

        // The Chinese keys are, in this order: tables, views, functions, stored procedures,
        // triggers and database size. The counts follow FIXTURE: 3 tables and one of each other
        // kind. The size is formatted with two decimals and MB.
        Map<String, String> stat = st.getStat();
        assertEquals(Arrays.asList("表格", "视图", "函数", "存储过程", "触发器", "数据库占用空间"), new ArrayList<>(stat.keySet()));
        assertEquals(Arrays.asList("3", "1", "1", "1", "1"), new ArrayList<>(stat.values()).subList(0, 5));
        assertTrue(stat.get("数据库占用空间"), stat.get("数据库占用空间").matches("\\d+\\.\\d\\d MB"));
    }

    // ---- job 3: session objects ---------------------------------------------------------------

    @Test
    public void sessionObjectCreateSqlRecreatesEachObject() throws SQLException {
        // Each pair is a MysqlSessionEnum constant name and an object of that kind. getDbType must
        // give a word that DROP and SHOW CREATE accept for that kind.
        String[][] objs = {{"view", "v_emp"}, {"function", "f_add"}, {"procedure", "p_cnt"},
                {"trigger", "trg_emp_bi"}, {"job", "ev_clean"}, {"sequence", "seq_emp"}};
        for (String[] o : objs) {
            MysqlSessionEnum objType = MysqlSessionEnum.valueOf(o[0]);
            // The snapshot is taken before the drop; rows leaves out the Created column, so a
            // recreated trigger still compares equal.
            String before = showCreate(objType.getDbType(), o[1]);
            String sql = new SessionObjTool(conn, S, objType, o[1]).getCreateSql();
            exec(runner, "DROP " + objType.getDbType() + " " + o[1], sql);
            assertEquals(o[0] + ": " + sql, before, showCreate(objType.getDbType(), o[1]));
        }
        // For the table kind, exist is true for a base table and false for a view name.
        assertTrue(new SessionObjTool(conn, S, MysqlSessionEnum.table, "emp").exist());
        assertFalse(new SessionObjTool(conn, S, MysqlSessionEnum.table, "v_emp").exist());
    }

    @Test
    public void routinePropertiesAreThoseOfTheGivenDatabase() throws SQLException {
        // routines of the same names in a database listed before dbobj2_obj
        exec(conn, "DROP DATABASE IF EXISTS dbobj2_a23", "CREATE DATABASE dbobj2_a23",
                "CREATE FUNCTION dbobj2_a23.f_add(a int) RETURNS int DETERMINISTIC RETURN a",
                "CREATE PROCEDURE dbobj2_a23.p_cnt() SELECT 1");
        // dbobj2_a23 sorts before dbobj2_obj, so getProp reporting dbobj2_obj shows the routine is
        // looked up by database as well as by name.
        assertEquals(S, new MysqlSessionObj(conn, S, MysqlSessionEnum.function, "f_add").getProp().get("db"));
        assertEquals(S, new MysqlSessionObj(conn, S, MysqlSessionEnum.procedure, "p_cnt").getProp().get("db"));
        // Skipped when an assertion fails; the IF EXISTS drop at the start of the next run covers
        // that.
        exec(conn, "DROP DATABASE dbobj2_a23");
    }

    // ---- job 4: table -------------------------------------------------------------------------

    @Test
    public void tableFactsAndDdlRecreateTheTable() throws SQLException {
        // Table facts come through conn, whose current database is not dbobj2_obj.
        TableTool tt = new TableTool(conn, S, "emp");
        assertTrue(tt.exist());
        assertEquals("employees", tt.getComment());
        // getStat reports the schema as OWNER_NAME and a positive BYTES size.
        assertEquals(S, tt.getStat().get("OWNER_NAME"));
        assertTrue(Long.parseLong(tt.getStat().get("BYTES")) > 0);
        // The primary key's name is PRIMARY, and unique, foreign and index names come back in
        // separate groups.
        assertEquals("PRIMARY", tt.getPkName());
        assertEquals(Arrays.asList("uk_emp_name", "ux_emp_big"), new ArrayList<>(tt.getUkNames()));
        assertEquals(Collections.singletonList("fk_emp_dept"), new ArrayList<>(tt.getFkNames()));
        // MariaDB keeps a json column as longtext with a check named after the column; NOT NULL
        // columns count as checks named table.column.
        assertEquals(new HashSet<>(Arrays.asList("ck_emp_salary", "doc", "emp.id", "emp.name")), tt.getCkNames());
        // Index names leave out primary and unique keys, which the key tools handle.
        assertEquals(new HashSet<>(Arrays.asList("idx_emp_born", "idx_emp_multi", "idx_emp_note")), tt.getIndexNames());
        // MySQL keeps no storage clause in the column list, so both forms agree.
        assertEquals(tt.getCreateSql(), new TableTool(conn, S, "emp", true).getCreateSql());

        // the CREATE gives each column its name, type and collation; NOT NULL, comments, keys and
        // indexes come from the tools of jobs 6-10
        String cols = "select COLUMN_NAME, COLUMN_TYPE, COLLATION_NAME from information_schema.COLUMNS"
                + " where TABLE_SCHEMA = ? and TABLE_NAME = ? order by ORDINAL_POSITION";
        // The unqualified DROP TABLE emp resolves through runner's current database. Only name,
        // type and collation are compared, since the CREATE text carries no more.
        List<List<String>> before = rows(runner, cols, S, "emp");
        exec(runner, "DROP TABLE emp", tt.getCreateSql());
        assertEquals(before, rows(runner, cols, S, "emp"));
    }

    // ---- job 5: columns -----------------------------------------------------------------------

    @Test
    public void columnDefinitionsAndComments() throws SQLException {
        // Column definitions and comments, keyed in table order.
        ColumTool ct = new ColumTool(conn, S, "emp");
        LinkedHashMap<String, String> defMap = ct.getDefMap();
        List<List<String>> cols = rows(runner, "select COLUMN_NAME, COLUMN_TYPE from information_schema.COLUMNS"
                + " where TABLE_SCHEMA = ? and TABLE_NAME = ? order by ORDINAL_POSITION", S, "emp");
        // emp has 12 columns. Each definition must start with the catalog COLUMN_TYPE and a space,
        // e.g. "decimal(10,2) ", so the type text is copied exactly, unsigned included.
        assertEquals(12, cols.size());
        assertEquals(cols.size(), defMap.size());
        int i = 0;
        for (Map.Entry<String, String> e : defMap.entrySet()) {
            assertEquals(cols.get(i).get(0), e.getKey());
            assertTrue(e.getValue(), e.getValue().startsWith(cols.get(i).get(1) + " "));
            i++;
        }
        // Every column appears in the comment map, with "" when it has no comment, so only id and
        // name differ.
        Map<String, String> expected = new LinkedHashMap<>();
        for (String c : defMap.keySet()) {
            expected.put(c, "");
        }
        expected.put("id", "employee id");
        expected.put("name", "full name");
        assertEquals(expected, ct.getCommentMap());
    }

    // ---- job 6: indexes -----------------------------------------------------------------------

    @Test
    public void indexCreateSqlsRecreatePlainPrefixAndMultiColumnIndexes() throws SQLException {
        // idx_emp_note has a prefix length, kept in SUB_PART, and idx_emp_multi two columns in
        // order; both must come back as they were.
        List<String> names = Arrays.asList("idx_emp_born", "idx_emp_multi", "idx_emp_note");
        List<String> sqls = new IndexTool(conn, S, "emp", new ArrayList<>(names)).getCreateSqls();
        assertEquals(3, sqls.size());
        String before = indexDef("emp");
        for (String n : names) {
            exec(runner, "DROP INDEX " + n + " ON emp");
        }
        exec(runner, sqls.toArray(new String[0]));
        assertEquals(before, indexDef("emp"));
    }

    @Test
    public void indexCreateSqlsKeepQuotedNamesCommentsAndIndexKinds() throws SQLException {
        // In SQL, `ix'23``t` is the table ix'23`t and `ix'\23``x` is the index ix'\23`x, with a
        // literal backslash. The comment 'it''s' is it's. The full-text and spatial keys check
        // that the index kind is kept.
        exec(runner, "CREATE TABLE `ix'23``t` (a int, b text, g point NOT NULL, KEY `ix'\\23``x` (a) COMMENT 'it''s',"
                + " FULLTEXT KEY ft23 (b), SPATIAL KEY sp23 (g))");
        List<String> names = Arrays.asList("ix'\\23`x", "ft23", "sp23");
        List<String> sqls = new IndexTool(conn, S, "ix'23`t", new ArrayList<>(names)).getCreateSqls();
        String before = indexDef("ix'23`t");
        for (String n : names) {
            // Backquotes inside a name are doubled when it is quoted, e.g. ix'\23`x becomes
            // `ix'\23``x`.
            exec(runner, "DROP INDEX `" + n.replace("`", "``") + "` ON `ix'23``t`");
        }
        exec(runner, sqls.toArray(new String[0]));
        assertEquals(before, indexDef("ix'23`t"));
    }

    // ---- jobs 7 and 8: primary and unique keys ------------------------------------------------

    @Test
    public void primaryAndUniqueKeysRecreateWithTheirColumns() throws SQLException {
        // Column order follows key order: a then b for the primary key, b then c for the unique
        // key.
        PKTool pk = new PKTool(conn, S, "item");
        assertEquals(Arrays.asList("a", "b"), pk.getBindColumNames("PRIMARY"));
        UKTool uk = new UKTool(conn, S, "item", new ArrayList<>(Collections.singletonList("uk_item_bc")));
        assertEquals(Arrays.asList("b", "c"), uk.getBindColumNames("uk_item_bc"));
        String pkSql = pk.getAlterSql();
        List<String> ukSqls = uk.getAlterSqls();
        assertEquals(1, ukSqls.size());
        String before = indexDef("item");
        exec(runner, "ALTER TABLE item DROP PRIMARY KEY", "ALTER TABLE item DROP INDEX uk_item_bc");
        // the statements name the table's database: conn's current database is another one
        exec(conn, pkSql, ukSqls.get(0));
        assertEquals(before, indexDef("item"));
    }

    // ---- job 9: check constraints -------------------------------------------------------------

    @Test
    public void checkConstraintConditionAndAlterSqls() throws SQLException {
        // A NOT NULL column counts as a check named table.column, here emp.name, next to the real
        // check. getCondition returns the clause as stored, with the column backquoted.
        CKTool ck = new CKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp.name", "ck_emp_salary")));
        assertEquals("`salary` >= 0", ck.getCondition("ck_emp_salary"));
        List<String> sqls = ck.getAlterSqls();
        assertEquals(2, sqls.size());
        String before = tableDef("emp");
        // The NOT NULL statement must restore the column's type, default 'x' and comment too,
        // because tableDef compares all of them.
        exec(runner, "ALTER TABLE emp DROP CONSTRAINT ck_emp_salary", "ALTER TABLE emp MODIFY name varchar(40) NULL");
        exec(runner, sqls.toArray(new String[0]));
        assertEquals(before, tableDef("emp"));
    }

    @Test
    public void checkAndNotNullSqlsKeepQuotedNamesCommentAndDefault() throws SQLException {
        // The table is ck`23 and the check is ck23\, with a trailing backslash. The column default
        // '5%' and the comment it's must also survive the generated statements.
        exec(runner, "CREATE TABLE `ck``23` (a varchar(10) NOT NULL DEFAULT '5%' COMMENT 'it''s', b int,"
                + " CONSTRAINT `ck23\\` CHECK (b > 0))");
        List<String> sqls = new CKTool(conn, S, "ck`23", new ArrayList<>(Arrays.asList("ck`23.a", "ck23\\"))).getAlterSqls();
        String before = tableDef("ck`23");
        exec(runner, "ALTER TABLE `ck``23` DROP CONSTRAINT `ck23\\`", "ALTER TABLE `ck``23` MODIFY a varchar(10) NULL");
        // run where the current database is another one
        exec(conn, sqls.toArray(new String[0]));
        assertEquals(before, tableDef("ck`23"));
    }

    // ---- job 10: foreign keys -----------------------------------------------------------------

    @Test
    public void foreignKeyColumnsReferenceAndAlterSql() throws SQLException {
        // Column and referenced-table lookups take the constraint name.
        FKTool fk = new FKTool(conn, S, "emp", new ArrayList<>(Collections.singletonList("fk_emp_dept")));
        assertEquals(Collections.singletonList("dept_id"), fk.getBindColumNames("fk_emp_dept"));
        assertEquals("dept", fk.getRefTabName("fk_emp_dept"));
        assertEquals(Collections.singletonList("id"), fk.getRefTabColNames("fk_emp_dept"));
        List<String> sqls = fk.getAlterSqls();
        assertEquals(1, sqls.size());
        // The delete rule must appear in the statement, or the REFERENTIAL_CONSTRAINTS part of
        // tableDef would differ.
        assertTrue(sqls.get(0), sqls.get(0).contains("ON DELETE CASCADE"));
        String before = tableDef("emp");
        exec(runner, "ALTER TABLE emp DROP FOREIGN KEY fk_emp_dept", sqls.get(0));
        assertEquals(before, tableDef("emp"));
    }

    @Test
    public void foreignKeyIntoAnotherDatabaseNamesIt() throws SQLException {
        // The referenced table sits in another database, so the generated statement must name
        // dbobj2_r23 even when run from dbobj2_obj.
        exec(runner, "DROP DATABASE IF EXISTS dbobj2_r23", "CREATE DATABASE dbobj2_r23", "CREATE TABLE dbobj2_r23.r23 (id int PRIMARY KEY)",
                "CREATE TABLE fk23 (r int, CONSTRAINT fk_23 FOREIGN KEY (r) REFERENCES dbobj2_r23.r23 (id))");
        // through runner, whose current database is the table's own
        String sql = new FKTool(runner, S, "fk23", new ArrayList<>(Collections.singletonList("fk_23"))).getAlterSqls().get(0);
        String before = tableDef("fk23");
        exec(runner, "ALTER TABLE fk23 DROP FOREIGN KEY fk_23", sql);
        assertEquals(before, tableDef("fk23"));
        exec(runner, "DROP TABLE fk23", "DROP DATABASE dbobj2_r23");
    }

    // ---- job 11: ToolUtil ---------------------------------------------------------------------

    @Test
    public void getDdlOfEachNodeTypeIsTheToolsStatement() throws Exception {
        // Table and view nodes pass the object name. Key and index nodes pass the table name, and
        // the primary key, having no name of its own, gets null as object name.
        assertEquals(new TableTool(conn, S, "emp").getCreateSql(), ddl(TreeMrType.TABLE, "emp", null));
        assertEquals(new IndexTool(conn, S, "emp", new ArrayList<>(Collections.singletonList("idx_emp_multi"))).getCreateSqls().get(0),
                ddl(TreeMrType.INDEX, "idx_emp_multi", "emp"));
        assertEquals(new PKTool(conn, S, "emp").getAlterSql(), ddl(TreeMrType.PRIMARY_KEY, null, "emp"));
        assertEquals(new FKTool(conn, S, "emp", new ArrayList<>(Collections.singletonList("fk_emp_dept"))).getAlterSqls().get(0),
                ddl(TreeMrType.FOREIGN_KEY, "fk_emp_dept", "emp"));
        assertEquals(new CKTool(conn, S, "emp", new ArrayList<>(Collections.singletonList("ck_emp_salary"))).getAlterSqls().get(0),
                ddl(TreeMrType.CHECK_KEY, "ck_emp_salary", "emp"));
        assertEquals(new UKTool(conn, S, "emp", new ArrayList<>(Collections.singletonList("uk_emp_name"))).getAlterSqls().get(0),
                ddl(TreeMrType.UNIQUE_KEY, "uk_emp_name", "emp"));
        // every other node type takes the default branch through objType2Enum and SessionObjTool
        assertSame(MysqlSessionEnum.view, ToolUtil.objType2Enum(type, "view"));
        assertEquals(new SessionObjTool(conn, S, MysqlSessionEnum.view, "v_emp").getCreateSql(), ddl(TreeMrType.VIEW, "v_emp", null));
    }

    // ---- error paths --------------------------------------------------------------------------

    @Test
    public void unknownObjectTypeNameThrows() throws Exception {
        // Both a kind MysqlSessionEnum lacks and the upper-case TABLE are rejected, so kind names
        // must match the lower-case constants exactly.
        SessionTool st = new SessionTool(conn, S);
        for (String name : new String[]{"mview", "TABLE"}) {
            try {
                st.getOtherNames(name);
                fail(name);
            } catch (IllegalArgumentException expected) {
                // MysqlSessionEnum has no such constant
            }
            try {
                ToolUtil.objType2Enum(type, name);
                fail(name);
            } catch (IllegalArgumentException expected) {
                // as above
            }
        }
        try {
            ddl(TreeMrType.M_VIEW, "v_emp", null);
            fail();
        } catch (IllegalArgumentException expected) {
            // MySQL has no materialized view
        }
    }

    @Test
    public void missingTableAndObject() throws SQLException {
        // A missing table gives false, nulls or empty collections rather than exceptions, except
        // for a view's CREATE text.
        TableTool tt = new TableTool(conn, S, "nope");
        assertFalse(tt.exist());
        assertNull(tt.getComment());
        assertNull(tt.getPkName());
        assertTrue(tt.getIndexNames().isEmpty());
        assertTrue(tt.getCkNames().isEmpty());
        assertNull(new PKTool(conn, S, "nope").getAlterSql());
        assertTrue(new ColumTool(conn, S, "nope").getDefMap().isEmpty());
        assertFalse(new SessionObjTool(conn, S, MysqlSessionEnum.table, "nope").exist());
        try {
            new SessionObjTool(conn, S, MysqlSessionEnum.view, "nope").getCreateSql();
            fail();
        } catch (SQLException expected) {
            // SHOW CREATE VIEW of a missing view
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private String ddl(TreeMrType nodeType, String objName, String tableName) throws Exception {
        // Fills the fields ToolUtil.getDDL reads, always with conn and dbobj2_obj.
        DDLBean bean = new DDLBean();
        bean.setConn(conn);
        bean.setSchema(S);
        bean.setTreeMrType(nodeType);
        bean.setObjName(objName);
        bean.setTableName(tableName);
        return ToolUtil.getDDL(bean);
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and skips the rest.
     */
    private static void exec(Connection c, String... sqls) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * Binds params as strings by position and reads every value with getString, keeping nulls. Any
     * column labelled Created, in any case, is left out.
     */
    private static List<List<String>> rows(Connection c, String sql, String... params) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // the creation time of a trigger changes when it is recreated
                        if (!"Created".equalsIgnoreCase(md.getColumnLabel(i))) {
                            row.add(rs.getString(i));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** SHOW CREATE output of an object of dbobj2_obj, kind as MysqlSessionEnum.getDbType gives it. */
    private String showCreate(String kind, String name) throws SQLException {
        // Runs through runner, so the bare object name resolves in dbobj2_obj; the list's text
        // form is what gets compared.
        return rows(runner, "SHOW CREATE " + kind + " " + name).toString();
    }

    /** Columns, keys, checks and indexes of a table of dbobj2_obj, as the catalog lists them. */
    private String tableDef(String table) throws SQLException {
        // Joins five catalog queries and indexDef into one string. Each query has a fixed order,
        // so two snapshots of an unchanged table compare equal, and any column, key, check,
        // reference or index change shows up.
        return rows(runner, "select COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA, COLUMN_COMMENT,"
                + " CHARACTER_SET_NAME, COLLATION_NAME from information_schema.COLUMNS"
                + " where TABLE_SCHEMA = ? and TABLE_NAME = ? order by ORDINAL_POSITION", S, table)
                + "\n" + rows(runner, "select CONSTRAINT_NAME, CONSTRAINT_TYPE from information_schema.TABLE_CONSTRAINTS"
                + " where TABLE_SCHEMA = ? and TABLE_NAME = ? order by CONSTRAINT_NAME", S, table)
                + "\n" + rows(runner, "select CONSTRAINT_NAME, CHECK_CLAUSE from information_schema.CHECK_CONSTRAINTS"
                + " where CONSTRAINT_SCHEMA = ? and TABLE_NAME = ? order by CONSTRAINT_NAME", S, table)
                + "\n" + rows(runner, "select CONSTRAINT_NAME, COLUMN_NAME, ORDINAL_POSITION, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME"
                + " from information_schema.KEY_COLUMN_USAGE where TABLE_SCHEMA = ? and TABLE_NAME = ?"
                + " order by CONSTRAINT_NAME, ORDINAL_POSITION", S, table)
                + "\n" + rows(runner, "select CONSTRAINT_NAME, REFERENCED_TABLE_NAME, UPDATE_RULE, DELETE_RULE"
                + " from information_schema.REFERENTIAL_CONSTRAINTS where CONSTRAINT_SCHEMA = ? and TABLE_NAME = ?"
                + " order by CONSTRAINT_NAME", S, table)
                + "\n" + indexDef(table);
    }

    private String indexDef(String table) throws SQLException {
        // SUB_PART holds a prefix index's length and INDEX_TYPE tells BTREE, FULLTEXT and SPATIAL
        // apart. Ordering by name and then position keeps the text stable.
        return rows(runner, "select INDEX_NAME, NON_UNIQUE, SEQ_IN_INDEX, COLUMN_NAME, SUB_PART, INDEX_TYPE, INDEX_COMMENT"
                + " from information_schema.STATISTICS where TABLE_SCHEMA = ? and TABLE_NAME = ?"
                + " order by INDEX_NAME, SEQ_IN_INDEX", S, table).toString();
    }
}
