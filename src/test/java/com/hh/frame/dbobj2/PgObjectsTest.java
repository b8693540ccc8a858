/*
 * Integration test of the dbobj2 tools against a live PostgreSQL server, run over one shared
 * connection. setUp builds the schema dbobj2_obj with the objects every test reads, and tearDown
 * drops it. The job tests ask a tool for names, facts or SQL and compare the answer with literal
 * values, with another tool's output, or with catalog fingerprints through assertRecreates. The
 * tests rely on the search_path that setUp sets on this session, so unqualified names such as
 * 'emp'::regclass resolve into the test schema. sessionFacts turns autocommit off for a moment and
 * always turns it back on, so the other tests still run in autocommit.
 */
package com.hh.frame.dbobj2;

import static com.hh.frame.dbobj2.PgTestSupport.assertRecreates;
import static com.hh.frame.dbobj2.PgTestSupport.exec;
import static com.hh.frame.dbobj2.PgTestSupport.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.util.ToolUtil;
import com.hh.frame.dbobj2.util.bean.DDLBean;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1-11 on PostgreSQL: names, session facts, exist/CREATE of schema objects, tables, columns,
 * indexes, keys and ToolUtil.getDDL, read from the schema dbobj2_obj built here. A returned CREATE
 * or ALTER statement is run after a drop inside a transaction that is rolled back, and the catalog
 * rows of the object must be the same before and after.
 */
public class PgObjectsTest {

    /**
     * Schema name passed to every tool. It is dropped with cascade both before setup and at
     * teardown, so anything left by an aborted earlier run is cleared first.
     */
    private static final String S = "dbobj2_obj";
    /**
     * The one session shared by all tests. The search_path set in setUp belongs to this session
     * only, so the regclass literals below depend on using this connection.
     */
    private static Connection conn;

    /**
     * The statement order matters: search_path must be set before the unqualified creates, dept
     * before emp's foreign key, emp_log_fn before its trigger, and emp_log before its rule. The
     * serial column of emp_log creates emp_log_id_seq implicitly, which is why two sequences are
     * expected later. The six tables are dept, emp, emp_log, measure and its two partitions.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        conn = ConnUtil.getConn(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql));
        exec(conn, "drop schema if exists " + S + " cascade",
                "create schema " + S,
                "set search_path to " + S,
                "create table dept (id integer primary key, code varchar(20) not null, name text, constraint dept_code_uk unique (code))",
                "comment on table dept is 'departments'",
                "create table emp (id bigint not null, dept_id integer, salary numeric(10,2) default 0, name varchar(50) not null,"
                        + " note text, active boolean default true, born date, created timestamp, checked timestamp(3), updated timestamptz,"
                        + " uid uuid, info json, photo bytea, tags text[], constraint emp_pk primary key (id),"
                        + " constraint emp_uk unique (name, born),"
                        + " constraint emp_dept_fk foreign key (dept_id) references dept(id) on delete cascade,"
                        + " constraint emp_salary_ck check (salary >= 0))",
                "comment on table emp is 'employees'",
                "comment on column emp.name is 'full name'",
                "comment on column emp.salary is 'monthly pay'",
                "create index emp_dept_idx on emp (dept_id)",
                "create unique index emp_uid_uidx on emp (uid)",
                "create index emp_name_born_idx on emp (name, born)",
                "create index emp_name_expression_idx on emp (lower(name))",
                "create table emp_log (id serial primary key, emp_id bigint, at timestamptz default now())",
                "create table measure (id integer not null, logdate date not null, val numeric(10,2)) partition by range (logdate)",
                "create table measure_2023 partition of measure for values from ('2023-01-01') to ('2024-01-01')",
                "create table measure_2024 partition of measure for values from ('2024-01-01') to ('2025-01-01')",
                "create view emp_v as select id, name, salary from emp where active",
                "create materialized view emp_mv as select dept_id, count(*) as n from emp group by dept_id",
                "create function emp_count(d integer) returns bigint language sql as $$ select count(*) from emp where dept_id = d $$",
                "create procedure raise_pay(pct numeric) language plpgsql as $$ begin update emp set salary = salary * (1 + pct / 100); end $$",
                "create function emp_log_fn() returns trigger language plpgsql as $$ begin insert into emp_log(emp_id) values (new.id); return new; end $$",
                "create trigger emp_log_trg after insert on emp for each row execute procedure emp_log_fn()",
                "create sequence emp_seq increment 5 minvalue 10 maxvalue 100000 start 10 cache 2",
                "create type addr as (street varchar(40), zip integer)",
                "create rule emp_log_keep as on delete to emp_log do instead nothing");
    }

    /**
     * conn can be null when setUp failed before the connection was opened, and then there is
     * nothing to drop or close.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        if (conn != null) {
            exec(conn, "drop schema if exists " + S + " cascade");
            ConnUtil.close(conn);
        }
    }

    /**
     * Builds a fingerprint query over the user columns of rel: name, formatted type, not-null flag
     * and default expression. attnum > 0 skips system columns, attisdropped skips dropped ones,
     * and ordering by attnum keeps the column order. rel is pasted in as a regclass literal, so it
     * resolves through the session's search_path.
     */
    private static String attrs(String rel) {
        return "select a.attname, format_type(a.atttypid, a.atttypmod), a.attnotnull, pg_get_expr(d.adbin, d.adrelid) from pg_attribute a"
                + " left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum"
                + " where a.attrelid = '" + rel + "'::regclass and a.attnum > 0 and not a.attisdropped order by a.attnum";
    }

    /**
     * Fills a DDLBean the way a tree node would and asks ToolUtil.getDDL for its SQL. tableName is
     * null for objects that stand alone in the schema, and objName is null for a primary key
     * because a table has at most one.
     */
    private static String ddl(TreeMrType type, String objName, String tableName) throws Exception {
        DDLBean bean = new DDLBean();
        bean.setConn(conn);
        bean.setSchema(S);
        bean.setTreeMrType(type);
        bean.setObjName(objName);
        bean.setTableName(tableName);
        return ToolUtil.getDDL(bean);
    }

    private static String createSql(HHdbSessionEnum type, String name) throws SQLException {
        return new SessionObjTool(conn, S, type, name).getCreateSql();
    }

    /**
     * A HashSet makes the comparisons ignore order, unlike getTabNames, which is compared as an
     * ordered list.
     */
    private static HashSet<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /** Job 1: the names are exactly those created, procedures apart from functions. */
    @Test
    public void sessionNames() throws Exception {
        SessionTool st = new SessionTool(conn, S);
        // Compared as a list, so the order returned must be exactly this alphabetical one, with
        // partitions counted as tables.
        assertEquals(Arrays.asList("dept", "emp", "emp_log", "measure", "measure_2023", "measure_2024"), new ArrayList<>(st.getTabNames()));
        assertEquals(set("emp_v"), st.getViewNames());
        // The trigger function emp_log_fn counts as a function, while the procedure raise_pay does
        // not.
        assertEquals(set("emp_count", "emp_log_fn"), st.getFunNames());
        assertEquals(set("raise_pay"), st.getOtherNames("procedure"));
        assertEquals(set("emp_mv"), st.getOtherNames("mview"));
        // emp_log_id_seq was never created by name. The serial column of emp_log made it.
        assertEquals(set("emp_seq", "emp_log_id_seq"), st.getOtherNames("sequence"));
        assertEquals(set("addr"), st.getOtherNames("type"));
        assertEquals(set("emp_log_trg"), st.getOtherNames("trigger"));
    }

    /** Job 2: session id, pending work inside a transaction, object counts. */
    @Test
    public void sessionFacts() throws Exception {
        SessionTool st = new SessionTool(conn, S);
        assertEquals(rows(conn, "select pg_backend_pid()").get(0), st.getSessionId());
        // In autocommit mode nothing is pending, so hasCommit must be false.
        assertFalse(st.hasCommit());
        conn.setAutoCommit(false);
        try {
            exec(conn, "insert into dept values (1, 'd1', 'one')");
            // The uncommitted insert must make hasCommit report pending work on the same session.
            assertTrue(st.hasCommit());
            conn.rollback();
            assertFalse(st.hasCommit());
        } finally {
            // Rolled back again so a failed assertion cannot leave the insert pending, then
            // autocommit is restored for the other tests.
            conn.rollback();
            conn.setAutoCommit(true);
        }
        Map<String, String> stat = st.getStat();
        Map<String, String> counts = new LinkedHashMap<>(stat);
        // The size entry varies between servers, so it is removed and only its shape is checked,
        // e.g. "16 kB".
        assertTrue(counts.remove("数据库占用空间").matches("\\d+ \\w+"));
        Map<String, String> expected = new LinkedHashMap<>();
        // Label and count pairs, flattened. The counts follow setUp: 6 tables, 2 functions
        // (emp_count, emp_log_fn) and 2 sequences (emp_seq plus the serial one).
        String[] kv = {"表格", "6", "视图", "1", "物化视图", "1", "函数", "2", "序列", "2", "类型", "1", "触发器", "1", "存储过程", "1"};
        for (int i = 0; i < kv.length; i += 2) {
            expected.put(kv[i], kv[i + 1]);
        }
        // Map.equals ignores order, so only the key set and the values are checked here.
        assertEquals(expected, counts);
    }

    /** Job 3: each schema object exists and its CREATE statement recreates it. */
    @Test
    public void sessionObjects() throws Exception {
        // Each row holds a kind, an object name, a catalog fingerprint query and the drop
        // statement run before the returned CREATE. The last fingerprint joins three queries with
        // semicolons, and its drop needs cascade because the emp_log.id default depends on the
        // sequence.
        Object[][] cases = {
                {HHdbSessionEnum.view, "emp_v", "select pg_get_viewdef('emp_v'::regclass)", "drop view emp_v"},
                {HHdbSessionEnum.mview, "emp_mv", "select relkind, pg_get_viewdef(oid) from pg_class where oid = 'emp_mv'::regclass", "drop materialized view emp_mv"},
                {HHdbSessionEnum.function, "emp_count", "select pg_get_functiondef('emp_count(integer)'::regprocedure)", "drop function emp_count(integer)"},
                {HHdbSessionEnum.procedure, "raise_pay", "select pg_get_functiondef('raise_pay(numeric)'::regprocedure)", "drop procedure raise_pay(numeric)"},
                {HHdbSessionEnum.trigger, "emp_log_trg", "select pg_get_triggerdef(oid) from pg_trigger where tgname = 'emp_log_trg'", "drop trigger emp_log_trg on emp"},
                {HHdbSessionEnum.type, "addr", "select attname, format_type(atttypid, atttypmod) from pg_attribute"
                        + " where attrelid = (select typrelid from pg_type where oid = 'addr'::regtype) order by attnum", "drop type addr"},
                {HHdbSessionEnum.sequence, "emp_seq", "select data_type, start_value, min_value, max_value, increment_by, cycle, cache_size"
                        + " from pg_sequences where schemaname = '" + S + "' and sequencename = 'emp_seq'", "drop sequence emp_seq"},
                // a serial's sequence comes back with its OWNED BY and the column default
                {HHdbSessionEnum.sequence, "emp_log_id_seq", "select data_type, start_value, min_value, max_value, increment_by, cycle, cache_size"
                        + " from pg_sequences where schemaname = '" + S + "' and sequencename = 'emp_log_id_seq';"
                        + " select pg_get_serial_sequence('emp_log', 'id'); " + attrs("emp_log"), "drop sequence emp_log_id_seq cascade"},
        };
        for (Object[] c : cases) {
            SessionObjTool tool = new SessionObjTool(conn, S, (Enum<?>) c[0], (String) c[1]);
            assertTrue((String) c[1], tool.exist());
            assertRecreates(conn, (String) c[2], (String) c[3], tool.getCreateSql());
        }
        // Through SessionObjTool a table must produce exactly the SQL that TableTool gives.
        SessionObjTool table = new SessionObjTool(conn, S, HHdbSessionEnum.table, "dept");
        assertTrue(table.exist());
        assertEquals(new TableTool(conn, S, "dept").getCreateSql(), table.getCreateSql());
    }

    /** Job 4: a table, a partitioned table and a partition, their names and CREATE TABLE. */
    @Test
    public void table() throws Exception {
        TableTool tt = new TableTool(conn, S, "emp");
        assertTrue(tt.exist());
        assertEquals("employees", tt.getComment());
        assertEquals("emp_pk", tt.getPkName());
        assertEquals(set("emp_uk"), tt.getUkNames());
        assertEquals(set("emp_dept_fk"), tt.getFkNames());
        assertEquals(set("emp_salary_ck"), tt.getCkNames());
        assertEquals(set("emp_dept_idx", "emp_uid_uidx", "emp_name_born_idx", "emp_name_expression_idx"), tt.getIndexNames());
        // setUp created emp on this session, so the owner is the current user.
        assertEquals(rows(conn, "select current_user").get(0), tt.getStat().get("OWNER_NAME"));
        assertTrue(tt.getStat().get("BYTES").matches("\\d+"));
        // dept's key was declared inline without a name, so the server gave it the default name
        // dept_pkey.
        assertEquals("dept_pkey", new TableTool(conn, S, "dept").getPkName());

        // The drop needs cascade because the view, the materialized view, the function body and
        // the foreign-key setup depend on emp. The rollback in assertRecreates brings all of them
        // back.
        assertRecreates(conn, attrs("emp"), "drop table emp cascade", tt.getCreateSql());
        String partKey = "select pg_get_partkeydef('measure'::regclass); " + attrs("measure");
        // Only the partitioned parent is built with the extra argument true. Its fingerprint adds
        // the partition key to the columns, and the drop also removes both partitions.
        assertRecreates(conn, partKey, "drop table measure", new TableTool(conn, S, "measure", true).getCreateSql());
        // A partition's fingerprint is its partition flag, its bound expression and its parent, so
        // the CREATE must attach it as a partition and not as a plain table.
        assertRecreates(conn, "select c.relispartition, pg_get_expr(c.relpartbound, c.oid), i.inhparent::regclass from pg_class c"
                        + " join pg_inherits i on i.inhrelid = c.oid where c.oid = 'measure_2023'::regclass",
                "drop table measure_2023", new TableTool(conn, S, "measure_2023").getCreateSql());
    }

    /** Job 5: column definitions in column order, and column comments. */
    @Test
    public void columns() throws Exception {
        ColumTool ct = new ColumTool(conn, S, "emp");
        Map<String, String> def = ct.getDefMap();
        assertEquals(Arrays.asList("id", "dept_id", "salary", "name", "note", "active", "born", "created", "checked", "updated",
                "uid", "info", "photo", "tags"), new ArrayList<>(def.keySet()));
        // Whitespace is exact: the type, one space, then a suffix that is empty, " DEFAULT 0" or "
        // NOT NULL". That is why a column with neither ends in one trailing space.
        assertEquals("numeric(10,2)  DEFAULT 0", def.get("salary"));
        assertEquals("varchar(50)  NOT NULL", def.get("name"));
        // The declared precision of timestamp(3) must be kept, while plain timestamp carries none.
        assertEquals("timestamp(3) ", def.get("checked"));
        assertEquals("timestamp ", def.get("created"));
        Map<String, String> com = ct.getCommentMap();
        // Every column has a key in the comment map, and columns without a comment map to null.
        assertEquals(def.keySet(), com.keySet());
        assertEquals("full name", com.get("name"));
        assertEquals("monthly pay", com.get("salary"));
        assertNull(com.get("id"));
    }

    /** Job 6: CREATE INDEX of plain, unique, multi-column and expression indexes. */
    @Test
    public void indexes() throws Exception {
        List<String> names = Arrays.asList("emp_dept_idx", "emp_uid_uidx", "emp_name_born_idx", "emp_name_expression_idx");
        // One CREATE INDEX is expected per name given, four in all.
        List<String> sqls = new IndexTool(conn, S, "emp", new ArrayList<>(names)).getCreateSqls();
        assertEquals(4, sqls.size());
        // All four indexes are dropped in one statement. The fingerprint compares each indexdef,
        // which covers uniqueness, column order and the lower(name) expression.
        assertRecreates(conn, "select indexname, indexdef from pg_indexes where schemaname = '" + S + "' and tablename = 'emp' order by 1",
                "drop index " + String.join(", ", names), sqls.toArray(new String[0]));
    }

    /**
     * Fingerprint of every constraint on emp with its definition, shared by the key tests so that
     * dropping and recreating one key must leave the whole set unchanged.
     */
    private static final String CONS = "select conname, pg_get_constraintdef(oid) from pg_constraint where conrelid = 'emp'::regclass order by 1";

    /** Job 7: primary key ALTER and columns. */
    @Test
    public void primaryKey() throws Exception {
        PKTool pk = new PKTool(conn, S, "emp");
        assertEquals(Arrays.asList("id"), pk.getBindColumNames("emp_pk"));
        assertRecreates(conn, CONS, "alter table emp drop constraint emp_pk", pk.getAlterSql());
        // measure has no primary key, so the tool returns null instead of SQL.
        assertNull(new PKTool(conn, S, "measure").getAlterSql());
    }

    /** Job 8: unique key ALTER and its columns in key order. */
    @Test
    public void uniqueKey() throws Exception {
        UKTool uk = new UKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_uk")));
        // Order follows the key declaration unique (name, born), not the table's column order.
        assertEquals(Arrays.asList("name", "born"), uk.getBindColumNames("emp_uk"));
        assertRecreates(conn, CONS, "alter table emp drop constraint emp_uk", uk.getAlterSqls().toArray(new String[0]));
    }

    /** Job 9: check constraint condition, ALTER and columns. */
    @Test
    public void checkKey() throws Exception {
        CKTool ck = new CKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_salary_ck")));
        // The condition comes back in the server's stored form, with 0 cast to numeric because
        // salary is numeric.
        assertEquals("(salary >= (0)::numeric)", ck.getCondition("emp_salary_ck"));
        assertEquals(Arrays.asList("salary"), ck.getBindColumNames("emp_salary_ck"));
        assertRecreates(conn, CONS, "alter table emp drop constraint emp_salary_ck", ck.getAlterSqls().toArray(new String[0]));
    }

    /** Job 10: foreign key ALTER (with its ON DELETE rule), columns, referenced table and columns. */
    @Test
    public void foreignKey() throws Exception {
        FKTool fk = new FKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_dept_fk")));
        assertEquals(Arrays.asList("dept_id"), fk.getBindColumNames("emp_dept_fk"));
        // The referenced table is named without its schema.
        assertEquals("dept", fk.getRefTabName("emp_dept_fk"));
        assertEquals(Arrays.asList("id"), fk.getRefTabColNames("emp_dept_fk"));
        assertRecreates(conn, CONS, "alter table emp drop constraint emp_dept_fk", fk.getAlterSqls().toArray(new String[0]));
    }

    /** Job 11: each tree node type reaches the tool of its kind. */
    @Test
    public void toolUtilDdl() throws Exception {
        // Each node type handed to getDDL must yield exactly what the matching tool returns for
        // the same object.
        assertEquals(new TableTool(conn, S, "emp").getCreateSql(), ddl(TreeMrType.TABLE, "emp", null));
        assertEquals(new IndexTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_name_expression_idx"))).getCreateSqls().get(0),
                ddl(TreeMrType.INDEX, "emp_name_expression_idx", "emp"));
        assertEquals(new PKTool(conn, S, "emp").getAlterSql(), ddl(TreeMrType.PRIMARY_KEY, null, "emp"));
        assertEquals(new FKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_dept_fk"))).getAlterSqls().get(0),
                ddl(TreeMrType.FOREIGN_KEY, "emp_dept_fk", "emp"));
        assertEquals(new CKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_salary_ck"))).getAlterSqls().get(0),
                ddl(TreeMrType.CHECK_KEY, "emp_salary_ck", "emp"));
        assertEquals(new UKTool(conn, S, "emp", new ArrayList<>(Arrays.asList("emp_uk"))).getAlterSqls().get(0),
                ddl(TreeMrType.UNIQUE_KEY, "emp_uk", "emp"));
        assertEquals(createSql(HHdbSessionEnum.view, "emp_v"), ddl(TreeMrType.VIEW, "emp_v", null));
        assertEquals(createSql(HHdbSessionEnum.mview, "emp_mv"), ddl(TreeMrType.M_VIEW, "emp_mv", null));
        // Type names map to HHdbSessionEnum for both pgsql and hhdb.
        assertEquals(HHdbSessionEnum.mview, ToolUtil.objType2Enum(DBTypeEnum.pgsql, "mview"));
        assertEquals(HHdbSessionEnum.procedure, ToolUtil.objType2Enum(DBTypeEnum.hhdb, "procedure"));
    }

    /** Error paths: unknown type names, objects and tables that do not exist, a kind mismatch. */
    @Test
    public void errorPaths() throws Exception {
        try {
            new SessionTool(conn, S).getOtherNames("nosuch");
            fail("unknown type name");
        } catch (IllegalArgumentException expected) {
            // no HHdbSessionEnum constant of that name
        }
        try {
            ddl(TreeMrType.PACKAGE, "p", null);
            fail("packages are Oracle's");
        } catch (IllegalArgumentException expected) {
            // no HHdbSessionEnum constant "pack"
        }
        // No kind of object named nosuch exists, so exist is false for every constant.
        for (HHdbSessionEnum type : HHdbSessionEnum.values()) {
            assertFalse(type.name(), new SessionObjTool(conn, S, type, "nosuch").exist());
        }
        // A missing object gives null SQL instead of an exception.
        assertNull(createSql(HHdbSessionEnum.function, "nosuch"));
        // a procedure is no function, a plain function no procedure, a table no view, a trigger function no trigger
        assertFalse(new SessionObjTool(conn, S, HHdbSessionEnum.trigger, "emp_log_fn").exist());
        assertFalse(new SessionObjTool(conn, S, HHdbSessionEnum.function, "raise_pay").exist());
        assertFalse(new SessionObjTool(conn, S, HHdbSessionEnum.procedure, "emp_count").exist());
        assertFalse(new SessionObjTool(conn, S, HHdbSessionEnum.view, "emp").exist());

        // A missing table gives a null key name and empty name sets, not exceptions.
        TableTool tt = new TableTool(conn, S, "nosuch");
        assertFalse(tt.exist());
        assertNull(tt.getPkName());
        assertTrue(tt.getUkNames().isEmpty() && tt.getFkNames().isEmpty() && tt.getCkNames().isEmpty());
        assertTrue(new ColumTool(conn, S, "nosuch").getDefMap().isEmpty());
        // An unknown schema yields an empty list of tables.
        assertTrue(new SessionTool(conn, "nosuch_schema").getTabNames().isEmpty());
    }
}
