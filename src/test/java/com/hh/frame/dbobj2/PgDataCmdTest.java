/*
 * Exercises this package's data, quick-command, plan, key, constraint and hhdb object helpers
 * against a live PostgreSQL connection. The one-time setup builds a fixture of schemas, tables,
 * indexes, constraints, a trigger, a rule, partitions, routines and a composite type. Each test
 * compares a helper's output with rows read straight from the system catalogs through
 * PgTestSupport.rows. Every test shares the one static connection, which setUp opens and tearDown
 * closes after dropping what setUp made. DDL changes are undone by a rolled-back transaction, by
 * assertRecreates or by a finally block. Rows written to all_types stay, which is why each insert
 * test truncates that table first.
 */
package com.hh.frame.dbobj2;

import static com.hh.frame.dbobj2.PgTestSupport.assertRecreates;
import static com.hh.frame.dbobj2.PgTestSupport.exec;
import static com.hh.frame.dbobj2.PgTestSupport.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.explain.ExplainBean;
import com.hh.frame.dbobj2.explain.ExplainUtil;
import com.hh.frame.dbobj2.hhdb.HHdbDatabase;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;
import com.hh.frame.dbobj2.hhdb.HHdbRole;
import com.hh.frame.dbobj2.hhdb.HHdbSchema;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbTablespace;
import com.hh.frame.dbobj2.hhdb.HHdbTrigger;
import com.hh.frame.dbobj2.hhdb.HHdbUser;
import com.hh.frame.dbobj2.hhdb.tab.HHdbIndex;
import com.hh.frame.dbobj2.hhdb.tab.HHdbRule;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.dbobj2.util.ConsUtil;
import com.hh.frame.dbobj2.util.RefenerceUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 12-17 on PostgreSQL: generated INSERTs, quick commands, plans, foreign keys into a set of
 * tables, constraint properties and the hhdb/ object classes (prefix pg), read from the schema
 * dbobj2_data built here, with the role and schema dbobj2_role and the database dbobj2_db for the
 * role lists and the schema and database DDL, and the schema dbobj2_copy (named as no role) holding
 * an index of the same name as one in dbobj2_data. A returned CREATE statement is run after a drop
 * inside a transaction that is rolled back (the database outside one), and the catalog rows of the
 * object must be the same before and after.
 */
public class PgDataCmdTest {

    /**
     * Every fixture object in setUp lives in this schema. Queries filter on it so that same-named
     * objects elsewhere, such as dbobj2_copy.emp and its emp_lower_idx, are not counted.
     */
    private static final String S = "dbobj2_data";
    /**
     * The prefix constant handed to each helper call that takes one.
     */
    private static final HHdbPgsqlPrefixEnum PG = HHdbPgsqlPrefixEnum.pg;
    /**
     * Autocommit stays on, except inside the transaction blocks of constraints and index; both
     * restore it in their finally block.
     */
    private static Connection conn;

    /**
     * The drops come first, so a run that stopped halfway leaves nothing to clash with. The role
     * is dropped after its schema and database because PostgreSQL refuses to drop a role that
     * still owns objects.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // The same pgsql JDBC bean is fetched again in quick and in one explain call, so those
        // paths reach the same server.
        conn = ConnUtil.getConn(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql));
        // dbobj2_copy is built before search_path is set and uses qualified names. Every later
        // unqualified name lands in S. dep_ref in dbobj2_role gives a key from another schema into
        // S.dep for the references test. The trigger logs each emp insert into emp_log, and the
        // rule turns deletes on emp_log into nothing. all_types has one column of each common type
        // for the insert tests.
        exec(conn, "drop database if exists dbobj2_db",
                "drop schema if exists dbobj2_role cascade",
                "drop schema if exists dbobj2_copy cascade",
                "drop schema if exists " + S + " cascade",
                "drop role if exists dbobj2_role",
                "create role dbobj2_role nologin createdb createrole",
                "create schema dbobj2_role authorization dbobj2_role",
                "comment on schema dbobj2_role is 'the role''s schema'",
                "create schema dbobj2_copy",
                "create table dbobj2_copy.emp (name varchar(30))",
                "create index emp_lower_idx on dbobj2_copy.emp (lower(name))",
                "create schema " + S,
                "set search_path to " + S,
                "create table dep (id integer primary key, code varchar(20) not null, name text, constraint dep_code_uk unique (code))",
                "create table emp (id integer primary key, dep_id integer, salary numeric(10,2) not null default 0, name varchar(30), born date,"
                        + " constraint emp_dep_fk foreign key (dep_id) references dep(id) on delete cascade,"
                        + " constraint emp_salary_ck check (salary >= 0))",
                "comment on table emp is 'employees'",
                "comment on column emp.name is 'employee''s name'",
                "comment on constraint emp_salary_ck on emp is 'no negative pay'",
                "create index emp_name_idx on emp (name)",
                "create index emp_dep_name_idx on emp (dep_id, name)",
                "create index emp_lower_idx on emp (lower(name))",
                "comment on index emp_name_idx is 'by name'",
                "create table dbobj2_role.dep_ref (dep_id integer constraint dep_ref_fk references dep(id))",
                "create table emp_log (emp_id integer, action text)",
                "create function emp_log_fn() returns trigger language plpgsql as $$ begin insert into emp_log values (new.id, tg_op); return new; end $$",
                "create trigger emp_log_trg after insert on emp for each row execute procedure emp_log_fn()",
                "create rule emp_log_keep as on delete to emp_log do instead nothing",
                "create table all_types (c_int integer not null, c_big bigint, c_num numeric(10,2), c_var varchar(30), c_text text default 'x',"
                        + " c_bool boolean, c_date date, c_ts timestamp default now(), c_tstz timestamptz, c_uuid uuid, c_json json,"
                        + " c_bytea bytea, c_arr integer[])",
                "create table sales (id integer, sold date not null) partition by range (sold)",
                "create table sales_2023 partition of sales for values from ('2023-01-01') to ('2024-01-01')",
                "create table sales_2024 partition of sales for values from ('2024-01-01') to ('2025-01-01')",
                "create sequence emp_seq",
                "create view emp_v as select id, name from emp",
                "create materialized view emp_mv as select dep_id, count(*) as n from emp group by dep_id",
                "create function add1(i integer) returns integer language sql as 'select i + 1'",
                "create procedure raise_pay(pct numeric) language sql as 'update emp set salary = salary * (1 + pct / 100)'",
                "create type addr as (street varchar(40), zip integer)");
    }

    /**
     * Uses the same drop order as setUp, database first and role last, so the role owns nothing
     * when it is dropped.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        // The null check keeps a failed connection in setUp from adding a NullPointerException
        // here.
        if (conn != null) {
            exec(conn, "drop database if exists dbobj2_db", "drop schema if exists " + S + " cascade",
                    "drop schema if exists dbobj2_role cascade", "drop schema if exists dbobj2_copy cascade", "drop role if exists dbobj2_role");
            // Closed only after the drops, which need the open connection.
            ConnUtil.close(conn);
        }
    }

    /**
     * Keeps the helper's order, so assertions on the result also check that order. A map without
     * the key yields a null entry rather than being skipped.
     */
    private static List<String> names(List<Map<String, String>> list, String key) {
        return list.stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    /**
     * Builds a fresh QuickCmdTool for each command on the shared connection. The two limits go to
     * getDataSet as they stand.
     */
    private static List<CmdRs> quick(String cmd) throws Exception {
        return new QuickCmdTool(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), conn, cmd).getDataSet(100, 30);
    }

    /** The first column of the single result's rows that lie in schema S (or all rows without a Schema column). */
    private static List<String> quickNames(String cmd) throws Exception {
        // One command can yield several result sets, as \d with a pattern does in quickDescribe.
        // Here exactly one is required.
        List<CmdRs> rs = quick(cmd);
        assertEquals(cmd, 1, rs.size());
        // A non-null description fails the test and is shown in the failure message.
        assertNull(cmd + ": " + rs.get(0).getDes(), rs.get(0).getDes());
        List<List<String>> data = rs.get(0).getData();
        // Row 0 is the header. indexOf gives -1 when it has no Schema column, and then the filter
        // keeps every row.
        int schema = data.get(0).indexOf("Schema");
        // subList drops the header, and the first column of each remaining row is taken. For \dt
        // emp* the rows of S give emp and emp_log.
        return data.subList(1, data.size()).stream().filter(r -> schema < 0 || S.equals(r.get(schema)))
                .map(r -> r.get(0)).collect(Collectors.toList());
    }

    /** Job 12: random INSERTs for every column type run and add their rows; ${__N} runs from 5 by 2. */
    @Test
    public void insertByRandom() throws Exception {
        // The def map of all_types feeds both the INSERT template and, in insertByData, the header
        // row.
        Map<String, String> defMap = new ColumTool(conn, S, "all_types").getDefMap();
        // The template's ${c_int} placeholder becomes ${__N}, so c_int gets the running number
        // instead of a random value. That makes the rows checkable by key.
        DataTool tool = new DataTool(conn, S, "all_types", DataUtil.getInsertVm(defMap, S, "all_types").replace("${c_int}", "${__N}"));
        // With a start of 5 and a step of 2, three generated rows number 5, 7 and 9.
        tool.setnStart(5);
        tool.setnStep(2);
        List<String> sqls = tool.genInsertSqlByRandom(3);
        // Truncating first makes the row count exact, because insertByData also writes to
        // all_types and test order is not fixed.
        exec(conn, "truncate all_types");
        // Each generated statement must run without error, so every random value has to be
        // accepted by its column type.
        exec(conn, sqls.toArray(new String[0]));
        // every type but the array gets a value ("timestamp DEFAULT now()" included)
        assertEquals(Arrays.asList("5|0", "7|0", "9|0"), rows(conn, "select c_int, num_nulls(c_big, c_num, c_var, c_text, c_bool, c_date, c_ts,"
                + " c_tstz, c_uuid, c_json, c_bytea) from all_types order by 1"));
    }

    /** Job 12: a given row (after the header row) becomes one INSERT whose quoted values PostgreSQL takes for each type. */
    @Test
    public void insertByData() throws Exception {
        Map<String, String> defMap = new ColumTool(conn, S, "all_types").getDefMap();
        // The header row is the def map's key list. The value row lines up with the table's
        // columns only when that key order is the column order. The value it's checks that a
        // single quote is escaped, and the hex bytea and brace array check literal forms.
        List<List<String>> rows = Arrays.asList(new ArrayList<>(defMap.keySet()),
                Arrays.asList("1", "2", "3.50", "it's", "t", "true", "2024-01-02", "2024-01-02 03:04:05", "2024-01-02 03:04:05+00",
                        "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11", "{\"a\":1}", "\\x0102", "{1,2}"));
        // One header plus one data row must give exactly one INSERT.
        List<String> sqls = new DataTool(conn, S, "all_types", DataUtil.getInsertVm(defMap, S, "all_types")).genInsertSqlByData(rows);
        assertEquals(1, sqls.size());
        // The truncate and the insert run in one call, so the table then holds just this row.
        exec(conn, "truncate all_types", sqls.get(0));
        // c_tstz is compared with = rather than read back as text, because PostgreSQL prints
        // timestamptz in the session time zone. Both t and true read back as t.
        assertEquals(Collections.singletonList("1|2|3.50|it's|t|t|2024-01-02|2024-01-02 03:04:05|t|a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11|{\"a\":1}|\\x0102|{1,2}"),
                rows(conn, "select c_int, c_big, c_num, c_var, c_text, c_bool, c_date, c_ts, c_tstz = '2024-01-02 03:04:05+00', c_uuid, c_json,"
                        + " c_bytea, c_arr from all_types"));
    }

    /** Job 14: the plan names the table and its cost is the first plan line's start plus total cost. */
    @Test
    public void explain() throws Exception {
        // A trailing semicolon in the query is accepted. The Connection overload is used here and
        // the JDBC-bean overload on the next line.
        assertPlan(ExplainUtil.getExplain(conn, "select * from dbobj2_data.emp where id > 3;"), "emp");
        assertPlan(ExplainUtil.getExplain(FrameTestUtil.getJdbcBean(DBTypeEnum.pgsql), "select * from dbobj2_data.dep"), "dep");
        // a table that does not exist: the error as text, no cost
        ExplainBean plan = ExplainUtil.getExplain(conn, "select * from dbobj2_data.nosuch");
        // A missing table yields the server's error message as the plan text instead of an
        // exception.
        assertTrue(plan.getText(), plan.getText().contains("\"dbobj2_data.nosuch\" does not exist"));
        // A failed plan reports a cost of zero.
        assertEquals(0L, plan.getCost());
    }

    /**
     * Expects the plan's first line at index 1 of the text, so the text must carry one line before
     * it.
     */
    private static void assertPlan(ExplainBean plan, String table) {
        String first = plan.getText().split("\n")[1];
        assertTrue(plan.getText(), first.contains(" on " + table + " "));
        // Captures the startup and total cost from the first match on that line.
        Matcher m = Pattern.compile("cost=([0-9.]+)\\.\\.([0-9.]+) ").matcher(first);
        assertTrue(first, m.find());
        // The expected cost is the sum cast to long, which truncates. cost=1.50..2.75 gives 4.25,
        // so 4.
        assertEquals((long) (Double.parseDouble(m.group(1)) + Double.parseDouble(m.group(2))), plan.getCost());
    }

    /** Job 15: keys pointing into the tables; with exclude, keys from listed tables of the schema go, others stay. */
    @Test
    public void references() throws Exception {
        // With only dep listed and no exclusion, both keys into dep are returned: emp's in S and
        // dep_ref's in dbobj2_role.
        assertEquals(Arrays.asList(S + "|emp|dep", "dbobj2_role|dep_ref|dep"), refs(Collections.singletonList("dep"), false));
        // With exclusion on but emp not listed, emp's key still stays.
        assertEquals(Arrays.asList(S + "|emp|dep", "dbobj2_role|dep_ref|dep"), refs(Collections.singletonList("dep"), true));
        // Listing emp as well removes its key. dep_ref's key remains because its table is in
        // dbobj2_role, not S.
        assertEquals(Collections.singletonList("dbobj2_role|dep_ref|dep"), refs(Arrays.asList("dep", "emp"), true));
        // a key into another schema's table: its columns are read in that schema
        assertEquals(Collections.singletonList("id"), new FKTool(conn, "dbobj2_role", "dep_ref", new ArrayList<>(Collections.singletonList("dep_ref_fk")))
                .getRefTabColNames("dep_ref_fk"));
    }

    /**
     * Flattens each map to schema|table|referenced table and sorts. The order RefenerceUtil
     * returns does not matter, and dbobj2_data sorts before dbobj2_role.
     */
    private static List<String> refs(List<String> tables, boolean exclude) throws SQLException {
        return RefenerceUtil.getByRefInfoMap(conn, S, tables, exclude).stream()
                .map(m -> m.get("table_schema") + "|" + m.get("table_name") + "|" + m.get("ref_table_name")).sorted().collect(Collectors.toList());
    }

    /** Job 16: each constraint's name, definition and comment by its type; another type or table finds none; drop. */
    @Test
    public void constraints() throws Exception {
        // Each entry holds the table, the constraint name and the TabObjEnum constant name for its
        // type. valueOf needs the exact constant name.
        String[][] cons = {{"emp", "emp_pkey", "PK"}, {"emp", "emp_dep_fk", "FK"}, {"emp", "emp_salary_ck", "CK"}, {"dep", "dep_code_uk", "UK"}};
        for (String[] c : cons) {
            Map<String, String> prop = ConsUtil.getConstraintPropMap(conn, S, c[0], c[1], TabObjEnum.valueOf(c[2]), PG);
            // conrelid::regclass prints the bare table name because S is on search_path. The
            // catalog row therefore matches the helper's table_name, and the name filter finds one
            // row since each constraint name is unique in the database.
            assertEquals(rows(conn, "select conname, conrelid::regclass, pg_get_constraintdef(oid, true), obj_description(oid, 'pg_constraint')"
                    + " from pg_constraint where conname = '" + c[1] + "'"), Collections.singletonList(prop.get("constraint_name") + "|"
                    + prop.get("table_name") + "|" + prop.get("definition") + "|" + prop.get("comment")));
        }
        // A constraint asked for under the wrong type, under a non-constraint type, or on a
        // missing table yields an empty map.
        assertTrue(ConsUtil.getConstraintPropMap(conn, S, "emp", "emp_dep_fk", TabObjEnum.CK, PG).isEmpty());
        assertTrue(ConsUtil.getConstraintPropMap(conn, S, "emp", "emp_pkey", TabObjEnum.INDEX, PG).isEmpty());
        assertTrue(ConsUtil.getConstraintPropMap(conn, S, "nosuch", "emp_pkey", TabObjEnum.PK, PG).isEmpty());
        // PostgreSQL DDL is transactional, so turning autocommit off lets the drop be rolled back.
        conn.setAutoCommit(false);
        try {
            ConsUtil.dropCons(conn, S, "emp", "emp_salary_ck");
            // Only the check constraint goes; the primary and foreign keys stay.
            assertEquals(Arrays.asList("emp_dep_fk", "emp_pkey"), rows(conn, "select conname from pg_constraint where conrelid = 'emp'::regclass order by 1"));
        } finally {
            // Rolling back restores emp_salary_ck for the other tests before autocommit is turned
            // back on.
            conn.rollback();
            conn.setAutoCommit(true);
        }
    }

    /** Job 17: a table's facts and its columns, indexes, triggers, rules, constraints and partitions. */
    @Test
    public void tableDetails() throws Exception {
        HHdbTable emp = new HHdbTable(conn, S, "emp", PG);
        Map<String, String> prop = emp.getProp();
        // The owner is the connecting user, who created emp in setUp. exist_rule is f because the
        // rule sits on emp_log, while emp has a trigger and indexes.
        assertEquals("emp|employees|" + rows(conn, "select current_user").get(0) + "|f|t|t", prop.get("table_name") + "|" + prop.get("comment")
                + "|" + prop.get("owner") + "|" + prop.get("exist_rule") + "|" + prop.get("exist_trigger") + "|" + prop.get("exist_index"));
        // Columns come in table order, not by name.
        assertEquals(Arrays.asList("id", "dep_id", "salary", "name", "born"), names(emp.getAllColumn(), "column_name"));
        // Index names are sorted and include the primary key's index. The same-named index in
        // dbobj2_copy must not appear.
        assertEquals(Arrays.asList("emp_dep_name_idx", "emp_lower_idx", "emp_name_idx", "emp_pkey"), names(emp.getAllIndex(), "index_name"));
        // emp's foreign key also gives it internal triggers, so the single expected name shows
        // those are left out.
        assertEquals(Collections.singletonList("emp_log_trg"), names(emp.getAllTrigger(), "trigger_name"));
        assertEquals(Arrays.asList("emp_dep_fk", "emp_pkey", "emp_salary_ck"), names(emp.getAllConstraint(), "constraint_name"));
        // The rule is read from emp_log, the table it is defined on.
        assertEquals(Collections.singletonList("emp_log_keep"), names(new HHdbTable(conn, S, "emp_log", PG).getAllRule(), "rule_name"));
        // Only the partitioned parent lists partitions, each with its bound clause as PostgreSQL
        // prints it.
        assertEquals(Arrays.asList("sales_2023|FOR VALUES FROM ('2023-01-01') TO ('2024-01-01')", "sales_2024|FOR VALUES FROM ('2024-01-01') TO ('2025-01-01')"),
                new HHdbTable(conn, S, "sales", PG).getAllPartitionTable().stream().map(m -> m.get("table_name") + "|" + m.get("condition"))
                        .collect(Collectors.toList()));
    }

    /** Job 17: the detailed CREATE TABLE recreates columns, constraints, indexes, comments and owner. */
    @Test
    public void detailedCreateSql() throws Exception {
        // The four catalog queries capture columns with types, nullability and comments;
        // constraints with comments; index definitions with comments; and the table comment, owner
        // and the salary default. drop table emp cascade also takes emp_v and emp_mv, which the
        // rollback brings back.
        assertRecreates(conn, "select attname, format_type(atttypid, atttypmod), attnotnull, col_description(attrelid, attnum) from pg_attribute"
                + " where attrelid = 'emp'::regclass and attnum > 0 order by attnum;"
                + " select conname, pg_get_constraintdef(oid), obj_description(oid, 'pg_constraint') from pg_constraint"
                + " where conrelid = 'emp'::regclass order by 1;"
                + " select indexname, indexdef, obj_description(indexname::regclass, 'pg_class') from pg_indexes"
                + " where schemaname = '" + S + "' and tablename = 'emp' order by 1;"
                + " select obj_description('emp'::regclass, 'pg_class'), tableowner, pg_get_expr(adbin, adrelid) from pg_tables, pg_attrdef"
                + " where schemaname = '" + S + "' and tablename = 'emp' and adrelid = 'emp'::regclass",
                "drop table emp cascade", new HHdbTable(conn, S, "emp", PG).getDetailedCreateSql());
    }

    /** Job 17: a trigger's and a rule's facts, and their CREATE statements recreate them. */
    @Test
    public void triggerAndRule() throws Exception {
        // Unlike the other object classes, HHdbTrigger and HHdbRule are built without the prefix
        // constant.
        HHdbTrigger trigger = new HHdbTrigger(conn, S, "emp", "emp_log_trg");
        Map<String, String> prop = trigger.getProp();
        assertEquals(rows(conn, "select tgname, 'emp', pg_get_triggerdef(oid, true) from pg_trigger where tgname = 'emp_log_trg'"),
                Collections.singletonList(prop.get("trigger_name") + "|" + prop.get("table_name") + "|" + prop.get("definition")));
        // not tgisinternal keeps the key's internal triggers out of the comparison, so only
        // emp_log_trg must be recreated.
        assertRecreates(conn, "select tgname, pg_get_triggerdef(oid) from pg_trigger where tgrelid = 'emp'::regclass and not tgisinternal",
                "drop trigger emp_log_trg on emp", trigger.getCreateSql());
        HHdbRule rule = new HHdbRule(conn, S, "emp_log", "emp_log_keep");
        // instead is t because the rule was created with DO INSTEAD.
        assertEquals("emp_log_keep|emp_log|t", rule.getProp().get("rule_name") + "|" + rule.getProp().get("table_name") + "|" + rule.getProp().get("instead"));
        // The rule query covers every rule in S, and only emp_log_keep exists there.
        assertRecreates(conn, "select rulename, definition from pg_rules where schemaname = '" + S + "'", "drop rule emp_log_keep on emp_log", rule.getCreateSql());
    }

    /** Job 17: an index's facts are those of the first of its names (kept sorted); drop removes just that index. */
    @Test
    public void index() throws Exception {
        // The names are given unsorted. Once sorted, emp_lower_idx comes first, so its facts are
        // the ones returned.
        HHdbIndex index = new HHdbIndex(conn, S, "emp", Arrays.asList("emp_name_idx", "emp_lower_idx"), PG);
        Map<String, String> prop = index.getProp();
        // dbobj2_copy has an index of the same name
        assertEquals(rows(conn, "select 'emp_lower_idx'::regclass::oid, indexname, indexdef from pg_indexes where schemaname = '" + S + "' and indexname = 'emp_lower_idx'"),
                Collections.singletonList(prop.get("oid") + "|" + prop.get("name") + "|" + prop.get("definition")));
        conn.setAutoCommit(false);
        try {
            // Only emp_lower_idx may go; emp_name_idx, also in the list, must remain.
            index.drop();
            assertEquals(Arrays.asList("emp_dep_name_idx", "emp_name_idx", "emp_pkey"),
                    rows(conn, "select indexname from pg_indexes where schemaname = '" + S + "' and tablename = 'emp' order by 1"));
        } finally {
            // The rollback restores the index for the other tests.
            conn.rollback();
            conn.setAutoCommit(true);
        }
    }

    /** Job 17: a schema's facts, its children by kind, and its CREATE statements recreating owner and comment. */
    @Test
    public void schema() throws Exception {
        HHdbSchema schema = new HHdbSchema(conn, S, PG);
        // The partitioned parent sales is listed but its partitions are not, and the names come
        // sorted.
        assertEquals(Arrays.asList("all_types", "dep", "emp", "emp_log", "sales"), names(schema.getChildList(HHdbSessionEnum.table), "table_name"));
        assertEquals(Collections.singletonList("emp_v"), names(schema.getChildList(HHdbSessionEnum.view), "view_name"));
        assertEquals(Collections.singletonList("emp_mv"), names(schema.getChildList(HHdbSessionEnum.mview), "mview_name"));
        assertEquals(Collections.singletonList("emp_seq"), names(schema.getChildList(HHdbSessionEnum.sequence), "sequence_name"));
        // The procedure and the trigger function are both counted among functions.
        assertEquals(Arrays.asList("add1", "emp_log_fn", "raise_pay"), names(schema.getChildList(HHdbSessionEnum.function), "function_name"));
        assertEquals(Collections.singletonList("addr"), names(schema.getChildList(HHdbSessionEnum.type), "type_name"));
        HHdbSchema roleSchema = new HHdbSchema(conn, "dbobj2_role", PG);
        Map<String, String> prop = roleSchema.getProp();
        // The comment is read back with its doubled quote undone.
        assertEquals("dbobj2_role|dbobj2_role|the role's schema", prop.get("schema_name") + "|" + prop.get("owner") + "|" + prop.get("comment"));
        // The drop removes the schema's only table. The compared row is the schema's name, owner
        // and comment.
        assertRecreates(conn, "select nspname, pg_get_userbyid(nspowner), obj_description(oid, 'pg_namespace') from pg_namespace where nspname = 'dbobj2_role'",
                "drop table dbobj2_role.dep_ref", roleSchema.getCreateSql());
        // a schema named as no role, without a comment
        assertRecreates(conn, "select nspname, pg_get_userbyid(nspowner), obj_description(oid, 'pg_namespace') from pg_namespace where nspname = 'dbobj2_copy'",
                "drop table dbobj2_copy.emp", new HHdbSchema(conn, "dbobj2_copy", PG).getCreateSql());
    }

    /** Job 17: the database's facts, schemas, databases and extensions; its CREATE statements recreate it. */
    @Test
    public void database() throws Exception {
        // Needs a database named test on the server.
        HHdbDatabase test = new HHdbDatabase(conn, "test", PG);
        assertEquals("test", test.getProp().get("database_name"));
        List<String> schemas = names(test.getAllSchema(), "name");
        // Lists user schemas including public, but not pg_catalog.
        assertTrue(schemas.toString(), schemas.containsAll(Arrays.asList(S, "dbobj2_role", "public")) && !schemas.contains("pg_catalog"));
        assertTrue(names(test.getAllDatabase(), "database_name").contains("test"));
        // the extension list comes from etc/extension/pg_ext.json, marked by what is installed
        List<String> ext = test.getAllExtension().stream().map(m -> m.get("extension_name") + "|" + m.get("is_install")).collect(Collectors.toList());
        // pgcrypto's flag must match whether pg_extension holds it on this server.
        assertTrue(ext.toString(), ext.contains("plpgsql|true") && ext.contains("pgcrypto|" + !rows(conn, "select 1 from pg_extension where extname = 'pgcrypto'").isEmpty()));
        assertTrue(test.getExtensionInfo("plpgsql").get("extension_content").contains("language plpgsql"));

        // Made outside a transaction because PostgreSQL will not run CREATE DATABASE inside a
        // transaction block.
        exec(conn, "create database dbobj2_db owner dbobj2_role connection limit 3", "comment on database dbobj2_db is 'the test''s db'");
        try {
            HHdbDatabase db = new HHdbDatabase(conn, "dbobj2_db", PG);
            Map<String, String> before = db.getProp();
            // The oid is dropped from the comparison because the recreated database gets a new
            // one.
            before.remove("oid");
            String ddl = db.getCreateSql();
            exec(conn, "drop database dbobj2_db");
            // Splitting on a semicolon and newline runs each statement on its own, which CREATE
            // DATABASE needs.
            exec(conn, ddl.split(";\n"));
            Map<String, String> after = db.getProp();
            after.remove("oid");
            // The DDL is the failure message, so a mismatch shows what was run.
            assertEquals(ddl, before, after);
        } finally {
            // Runs even when a step fails, so the next setUp need not meet this database.
            exec(conn, "drop database if exists dbobj2_db");
        }
    }

    /** Job 17: roles by group, a user's facts, the tablespaces. */
    @Test
    public void rolesUsersTablespaces() throws Exception {
        HHdbRole role = new HHdbRole(conn, PG);
        // dbobj2_role is not a superuser, while the connecting user must be one for the next check
        // to hold.
        assertFalse(names(role.getUserTypeList(TreeMrType.SUPER_ROLE_GROUP), "name").contains("dbobj2_role"));
        assertTrue(names(role.getUserTypeList(TreeMrType.SUPER_ROLE_GROUP), "name").contains(rows(conn, "select current_user").get(0)));
        // The role was created with nologin, createdb and createrole, and it must be listed in
        // each of these three groups.
        for (TreeMrType type : new TreeMrType[] {TreeMrType.AUTHORIZER_ROLE_GROUP, TreeMrType.DATABASE_ROLE_GROUP, TreeMrType.DISABLE_ROLE_GROUP}) {
            assertTrue(type.name(), names(role.getUserTypeList(type), "name").contains("dbobj2_role"));
        }
        // A tree type that is not a role group yields an empty list.
        assertTrue(role.getUserTypeList(TreeMrType.TABLE).isEmpty());
        HHdbUser user = new HHdbUser(conn, PG);
        assertEquals("dbobj2_role|f", user.getProp("dbobj2_role").get("username") + "|" + user.getProp("dbobj2_role").get("is_superuser"));
        assertTrue(names(user.getAllUser(), "username").contains("dbobj2_role"));
        HHdbTablespace space = new HHdbTablespace(conn, PG);
        assertTrue(names(space.getAllTableSpace(), "tablespace_name").containsAll(Arrays.asList("pg_default", "pg_global")));
        String owner = rows(conn, "select pg_get_userbyid(spcowner) from pg_tablespace where spcname = 'pg_default'").get(0);
        assertEquals("pg_default|" + owner, space.getProp("pg_default").get("tablespace_name") + "|" + space.getProp("pg_default").get("owner"));
        // The tablespace name is quoted but the owner is not, and a built-in tablespace gives an
        // empty LOCATION.
        assertEquals("CREATE TABLESPACE \"pg_default\" OWNER " + owner + " LOCATION ''", space.getCreateSql("pg_default"));
    }

    /** Job 17: HHdbObjSqlUtil finds each object's oid by its kind, and nothing for another kind. */
    @Test
    public void objectIds() throws Exception {
        // The id comes back as the same text that the oid cast prints, and it is null for a
        // missing schema.
        assertEquals(rows(conn, "select '" + S + "'::regnamespace::oid").get(0), HHdbObjSqlUtil.getSchemaId(conn, S, PG));
        assertNull(HHdbObjSqlUtil.getSchemaId(conn, "nosuch", PG));
        assertEquals(rows(conn, "select 'emp'::regclass::oid").get(0), HHdbObjSqlUtil.getTableOid(conn, S, "emp", PG));
        assertEquals(rows(conn, "select 'emp_seq'::regclass::oid").get(0), HHdbObjSqlUtil.getSequenceOid(conn, S, "emp_seq", PG));
        // Each entry is the object name, its kind and an SQL expression for the expected oid. For
        // the composite type addr, regclass gives its pg_class oid, so that is what the type kind
        // must return.
        Object[][] objs = {{"add1", HHdbSessionEnum.function, "'add1'::regproc"}, {"emp_log_trg", HHdbSessionEnum.trigger, "(select oid from pg_trigger where tgname = 'emp_log_trg')"},
                {"raise_pay", HHdbSessionEnum.procedure, "'raise_pay'::regproc"}, {"emp_v", HHdbSessionEnum.view, "'emp_v'::regclass"},
                {"emp_mv", HHdbSessionEnum.mview, "'emp_mv'::regclass"}, {"emp_seq", HHdbSessionEnum.sequence, "'emp_seq'::regclass"},
                {"addr", HHdbSessionEnum.type, "'addr'::regclass"}};
        for (Object[] o : objs) {
            assertEquals(o[0].toString(), rows(conn, "select " + o[2] + "::oid").get(0), HHdbObjSqlUtil.getObjId(conn, S, (String) o[0], (HHdbSessionEnum) o[1], PG));
        }
        // emp_log_fn returns trigger and is not found as a function, while raise_pay is found as a
        // procedure.
        assertNull(HHdbObjSqlUtil.getObjId(conn, S, "emp_log_fn", HHdbSessionEnum.function, PG));
        assertNull(HHdbObjSqlUtil.getObjId(conn, S, "add1", HHdbSessionEnum.trigger, PG));
        // A name asked for under another kind gives null: add1 is no trigger and emp_v is no
        // materialized view.
        assertNull(HHdbObjSqlUtil.getObjId(conn, S, "emp_v", HHdbSessionEnum.mview, PG));
    }

    /** Job 13: every quick command lists what was created, with and without a pattern, and nothing for a pattern that matches nothing. */
    @Test
    public void quickCommands() throws Exception {
        // \d lists S's tables, partitions, views, materialized views and sequences, but no
        // indexes.
        assertEquals(Arrays.asList("all_types", "dep", "emp", "emp_log", "emp_mv", "emp_seq", "emp_v", "sales", "sales_2023", "sales_2024"), quickNames("\\d"));
        assertEquals(Arrays.asList("all_types", "dep", "emp", "emp_log", "sales", "sales_2023", "sales_2024"), quickNames("\\dt"));
        assertEquals(Arrays.asList("emp", "emp_log"), quickNames("\\dt emp*"));
        // \di includes the indexes behind primary keys and the unique constraint.
        assertEquals(Arrays.asList("dep_code_uk", "dep_pkey", "emp_dep_name_idx", "emp_lower_idx", "emp_name_idx", "emp_pkey"), quickNames("\\di"));
        assertEquals(Arrays.asList("emp_dep_name_idx", "emp_lower_idx", "emp_name_idx"), quickNames("\\di emp_*idx"));
        assertEquals(Collections.singletonList("emp_seq"), quickNames("\\ds"));
        assertEquals(Collections.singletonList("emp_seq"), quickNames("\\ds emp_s*"));
        // \df includes the procedure raise_pay and the trigger function.
        assertEquals(Arrays.asList("add1", "emp_log_fn", "raise_pay"), quickNames("\\df"));
        assertEquals(Collections.singletonList("add1"), quickNames("\\df add*"));
        assertEquals(Collections.singletonList("emp_v"), quickNames("\\dv"));
        assertEquals(Collections.singletonList("emp_v"), quickNames("\\dv emp_v"));
        assertTrue(quickNames("\\dn").containsAll(Arrays.asList(S, "dbobj2_role")));
        assertEquals(Collections.singletonList(S), quickNames("\\dn dbobj2_d*"));
        assertTrue(quickNames("\\db").containsAll(Arrays.asList("pg_default", "pg_global")));
        assertEquals(Collections.singletonList("pg_default"), quickNames("\\db pg_def*"));
        assertTrue(quickNames("\\l").contains("test"));
        assertEquals(Collections.singletonList("test"), quickNames("\\l test"));
        assertTrue(quickNames("\\du").contains("dbobj2_role"));
        assertEquals(Collections.singletonList("dbobj2_role"), quickNames("\\du dbobj2_r*"));
        // a pattern that matches nothing gives no result set
        assertEquals(Collections.emptyList(), quick("\\d nosuch*"));
    }

    /** Job 13: \d with a pattern describes each matching table, index, sequence and view of its own. */
    @Test
    public void quickDescribe() throws Exception {
        // The title filter keeps S's objects and drops dbobj2_copy's emp and emp_lower_idx. toMap
        // throws on a repeated title, so each title must occur once.
        Map<String, CmdRs> byTitle = quick("\\d emp*").stream().filter(r -> r.getTitle().contains("\"" + S + "."))
                .collect(Collectors.toMap(CmdRs::getTitle, r -> r));
        assertEquals(Arrays.asList("Index \"dbobj2_data.emp_dep_name_idx\"", "Index \"dbobj2_data.emp_lower_idx\"", "Index \"dbobj2_data.emp_name_idx\"",
                "Index \"dbobj2_data.emp_pkey\"", "Sequence \"dbobj2_data.emp_seq\"", "Table \"dbobj2_data.emp\"", "Table \"dbobj2_data.emp_log\"",
                "View \"dbobj2_data.emp_v\""), byTitle.keySet().stream().sorted().collect(Collectors.toList()));
        CmdRs emp = byTitle.get("Table \"dbobj2_data.emp\"");
        // Rows 1 to 5 follow the header and hold emp's five columns in table order.
        assertEquals(Arrays.asList("id", "dep_id", "salary", "name", "born"), emp.getData().subList(1, 6).stream().map(r -> r.get(0)).collect(Collectors.toList()));
        // The expression index shows an empty column list. The check clause shows the numeric cast
        // that PostgreSQL adds, and the key shows its delete action.
        assertEquals("Indexes:\n    \"emp_dep_name_idx\"  btree (dep_id, name)\n    \"emp_lower_idx\"  btree ()\n    \"emp_name_idx\"  btree (name)\n"
                + "    \"emp_pkey\"  PRIMARY KEY, UNIQUE CONSTRAINT, btree (id)\nCheck constraints:\n    \"emp_salary_ck\" CHECK (salary >= 0::numeric)\n"
                + "Foreign-key constraints:\n    \"emp_dep_fk\" FOREIGN KEY (dep_id) REFERENCES dep(id) ON DELETE CASCADE\n", emp.getDes());
        // An index's data is a column_name header followed by its key columns in index order.
        assertEquals(Arrays.asList("column_name", "dep_id", "name"), byTitle.get("Index \"dbobj2_data.emp_dep_name_idx\"").getData().stream()
                .map(r -> r.get(0)).collect(Collectors.toList()));
        assertEquals("btree, for table \"dbobj2_data.emp\"", byTitle.get("Index \"dbobj2_data.emp_dep_name_idx\"").getDes());
        // Row 1 of the sequence's data starts with the sequence name.
        assertEquals("emp_seq", byTitle.get("Sequence \"dbobj2_data.emp_seq\"").getData().get(1).get(0));
        // The view lists its two columns after the header, in select order.
        assertEquals(Arrays.asList("column_name", "id", "name"), byTitle.get("View \"dbobj2_data.emp_v\"").getData().stream()
                .map(r -> r.get(0)).collect(Collectors.toList()));
    }
}
