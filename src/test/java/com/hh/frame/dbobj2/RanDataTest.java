/*
 * Each test passes its dialect's ranData a set of column definitions and asserts that every
 * returned literal matches its expected pattern in full. The patterns bound only the literal's
 * shape, length and value range, so the random output can pass on every run. The db2 test also
 * checks that Db2ConUtil.getDefine turns a catalog DECFLOAT size into its precision. A new case is
 * one more row in a dialect's table.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;
import com.hh.frame.dbobj2.util.data.Db2DataUtil;
import com.hh.frame.dbobj2.util.data.HHPgDataUtil;
import com.hh.frame.dbobj2.util.data.MysqlDataUtil;
import com.hh.frame.dbobj2.util.data.OraDataUtil;
import com.hh.frame.dbobj2.util.data.SqlServerDataUtil;

import java.util.function.Function;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The random literal each dialect's generator gives for a column definition, written as that
 * dialect's ColumTool.getDefMap gives it: the cases that rest on a rule of the generator (clauses
 * cut before the type is read, precision and scale, units, prefix order, types that take no value).
 */
public class RanDataTest {

    /**
     * These fragments build the case patterns and need no anchors, because matches already
     * requires the whole literal to match.
     */
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";
    private static final String TIME = "\\d{2}:\\d{2}:\\d{2}";
    private static final String TS = DATE + " " + TIME;
    /**
     * Accepts only whole-hour offsets such as +08:00 or -05:00.
     */
    private static final String ZONE = "[+-]\\d{2}:00";
    /**
     * A quoted string of exactly 20 letters and digits, for cases where the literal's length is
     * not the declared size, such as the CLOB case.
     */
    private static final String STR20 = "'[A-Za-z0-9]{20}'";

    /**
     * Each case is {column definition, regular expression the literal must match whole}.
     */
    private static void check(Function<String, String> ranData, String[][] cases) {
        for (String[] c : cases) {
            String literal = ranData.apply(c[0]);
            // The null test comes first so that a missing literal fails with the definition and
            // the result in the message, not with a NullPointerException.
            assertTrue("[" + c[0] + "] gave [" + literal + "]", literal != null && literal.matches(c[1]));
        }
    }

    @Test
    public void mysql() {
        // The integer pattern covers exactly 1 to 28. decimal(10,2) leaves 10 - 2 = 8 integer
        // digits, hence a non-zero digit then \d{0,7}. The DEFAULT 'x(y)' case checks that
        // parentheses in a default are not read as the length.
        check(MysqlDataUtil::ranData, new String[][] {
            {"int(11)  DEFAULT NULL", "([1-9]|1\\d|2[0-8])"},
            {"datetime  DEFAULT current_timestamp() ", "'" + TS + "'"},
            {"timestamp(3) ", "'" + TS + "\\.\\d{3}'"},
            {"decimal(10,2)  DEFAULT NULL", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"varchar(30)  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT 'x(y)'", "'[A-Za-z0-9]{30}'"},
            {"enum('low','mid','high')  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL", "'(low|mid|high)'"},
            {"json ", "null"},
        });
    }

    @Test
    public void oracle() {
        // NUMBER(*,2) allows up to 36 integer digits, Oracle's 38-digit precision less the scale
        // of 2. TIMESTAMP(6) and SECOND(2) fix the count of fraction digits.
        check(OraDataUtil::ranData, new String[][] {
            {"VARCHAR2(10) default 'a(b)'", "'[A-Za-z0-9]{10}'"},
            {"VARCHAR2(10 BYTE)", "'[A-Za-z0-9]{10}'"},
            {"NUMBER(10,2)", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"NUMBER(*,2)", "[1-9]\\d{0,35}\\.\\d{2}"},
            {"TIMESTAMP(6)", "Timestamp '" + TS + "\\.\\d{6}'"},
            {"INTERVAL DAY(3) TO SECOND(2)", "'[1-9]\\d{0,2} " + TIME + "\\.\\d{2}'"},
            {"\"ADDRESS_T\"", "null"},
        });
    }

    @Test
    public void sqlServer() {
        // A computed column gives null and timestamp gives the keyword default, so neither is
        // quoted. nvarchar(max) falls back to 20 characters with the N prefix.
        check(SqlServerDataUtil::ranData, new String[][] {
            {"int IDENTITY(1,1)  ", "([1-9]|1\\d|2[0-8])"},
            {"decimal(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"datetimeoffset ", "'" + TS + " " + ZONE + "'"},
            {"nvarchar(max)  COLLATE Chinese_PRC_CI_AS  ", "N'[A-Za-z0-9]{20}'"},
            {"varchar(5)  COLLATE Chinese_PRC_CI_AS  ", "'[A-Za-z0-9]{5}'"},
            {" as ([a]+[b]) ", "null"},
            {"timestamp ", "default"},
            {"sql_variant ", "null"},
        });
    }

    @Test
    public void hhdbPgsql() {
        // double precision has no scale, so the pattern accepts any count of fraction digits.
        check(HHPgDataUtil::ranData, new String[][] {
            {"int4  NOT NULL DEFAULT 0", "([1-9]|1\\d|2[0-8])"},
            {"integer", "([1-9]|1\\d|2[0-8])"},
            {"double precision", "[1-9]\\d{0,7}\\.\\d+"},
            {"numeric(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"varchar(10)  DEFAULT 'a'::character varying", "'[A-Za-z0-9]{10}'"},
            {"timestamp  NOT NULL DEFAULT now()", "'" + TS + "'"},
            {"geometry ", "null"},
        });
    }

    @Test
    public void db2() {
        // CLOB yields a 20-character string despite its large declared size, while BLOB yields
        // null.
        check(Db2DataUtil::ranData, new String[][] {
            {"INTEGER  DEFAULT 0", "([1-9]|1\\d|2[0-8])"},
            {"DECIMAL(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"VARCHAR(20 OCTETS) ", "'[A-Za-z0-9]{20}'"},
            {"CLOB(1048576 OCTETS)  LOGGED NOT COMPACT", STR20},
            {"BLOB(1048576)  LOGGED NOT COMPACT", "null"},
        });
        // the catalog gives a DECFLOAT's size in bytes: 8 for DECFLOAT(16), 16 for DECFLOAT(34)
        assertEquals("(16)", Db2ConUtil.getDefine("DECFLOAT", "8", "0", null, null));
        assertEquals("(34)", Db2ConUtil.getDefine("DECFLOAT", "16", "0", null, null));
    }
}
