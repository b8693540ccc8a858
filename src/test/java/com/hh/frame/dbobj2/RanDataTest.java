package com.hh.frame.dbobj2;

import com.hh.frame.dbobj2.util.data.Db2DataUtil;
import com.hh.frame.dbobj2.util.data.HHPgDataUtil;
import com.hh.frame.dbobj2.util.data.MysqlDataUtil;
import com.hh.frame.dbobj2.util.data.OraDataUtil;
import com.hh.frame.dbobj2.util.data.SqlServerDataUtil;

import java.util.function.Function;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The random literal each dialect's generator gives for a column definition, written as that
 * dialect's ColumTool.getDefMap gives it: one case per type branch.
 */
public class RanDataTest {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";
    private static final String TIME = "\\d{2}:\\d{2}:\\d{2}";
    private static final String TS = DATE + " " + TIME;
    private static final String ZONE = "[+-]\\d{2}:00";
    private static final String DEC = "[1-9]\\d*(\\.\\d+)?";
    private static final String STR20 = "'[A-Za-z0-9]{20}'";
    private static final String XML = "'<root>(<item>[A-Za-z0-9]{8}</item>)+</root>'";

    /**
     * Each case is {column definition, regular expression the literal must match whole}.
     */
    private static void check(Function<String, String> ranData, String[][] cases) {
        for (String[] c : cases) {
            String literal = ranData.apply(c[0]);
            assertTrue("[" + c[0] + "] gave [" + literal + "]", literal != null && literal.matches(c[1]));
        }
    }

    @Test
    public void mysql() {
        check(MysqlDataUtil::ranData, new String[][] {
            {"tinyint(4) ", "[1-4]"},
            {"smallint(6)  DEFAULT 0", "([1-9]|1[0-2])"},
            {"mediumint(9) ", "([1-9]|1\\d|20)"},
            {"int(11)  DEFAULT NULL", "([1-9]|1\\d|2[0-8])"},
            {"bigint(20) unsigned  DEFAULT NULL", "([1-9]|[1-5]\\d|60)"},
            {"text  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL", STR20},
            {"datetime  DEFAULT current_timestamp() ", "'" + TS + "'"},
            {"timestamp(3) ", "'" + TS + "\\.\\d{3}'"},
            {"date  DEFAULT NULL ", "'" + DATE + "'"},
            {"time ", "'" + TIME + "'"},
            {"year(4) ", "'(19\\d\\d|20\\d\\d|21[0-5]\\d)'"},
            {"bit(3)  default NULL", "b'[01]{3}'"},
            {"decimal(10,2)  DEFAULT NULL", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"double ", DEC},
            {"varchar(30)  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT 'x(y)'", "'[A-Za-z0-9]{30}'"},
            {"enum('low','mid','high')  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL", "'(low|mid|high)'"},
            {"json ", "null"},
        });
    }

    @Test
    public void oracle() {
        check(OraDataUtil::ranData, new String[][] {
            {"INT default 0", "[1-9]\\d*"},
            {"BINARY_FLOAT", DEC},
            {"BINARY_DOUBLE", DEC},
            {"DATE default sysdate", "Date '" + DATE + "'"},
            {"NCLOB", STR20},
            {"BLOB", "'[0-9A-F]{40}'"},
            {"VARCHAR2(10) default 'a(b)'", "'[A-Za-z0-9]{10}'"},
            {"NUMBER", DEC},
            {"NUMBER(10,2)", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"NUMBER(*,2)", "[1-9]\\d{0,35}\\.\\d{2}"},
            {"FLOAT", DEC},
            {"FLOAT(63)", DEC},
            {"TIMESTAMP(6)", "Timestamp '" + TS + "\\.\\d{6}'"},
            {"TIMESTAMP(6) WITH TIME ZONE", "Timestamp '" + TS + "\\.\\d{6} " + ZONE + "'"},
            {"INTERVAL DAY(3) TO SECOND(2)", "'[1-9]\\d{0,2} " + TIME + "\\.\\d{2}'"},
            {"INTERVAL YEAR(2) TO MONTH", "'[1-9]\\d?-\\d{1,2}'"},
            {"RAW(16)", "'([0-9A-F]{2}){1,16}'"},
            {"\"ADDRESS_T\"", "null"},
        });
    }

    @Test
    public void sqlServer() {
        check(SqlServerDataUtil::ranData, new String[][] {
            {"bit  default ((0))", "[01]"},
            {"tinyint ", "[1-4]"},
            {"smallint ", "([1-9]|1[0-2])"},
            {"int IDENTITY(1,1)  ", "([1-9]|1\\d|2[0-8])"},
            {"bigint ", "([1-9]|[1-5]\\d|60)"},
            {"decimal(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"smallmoney ", "[1-9]\\d{0,4}\\.\\d{4}"},
            {"money ", "[1-9]\\d{0,13}\\.\\d{4}"},
            {"real ", DEC},
            {"float(53) ", DEC},
            {"smalldatetime ", "'" + TS + "'"},
            {"datetimeoffset ", "'" + TS + " " + ZONE + "'"},
            {"datetime2 ", "'" + TS + "'"},
            {"datetime  default (getdate())", "'" + TS + "'"},
            {"date ", "'" + DATE + "'"},
            {"time ", "'" + TIME + "'"},
            {"nvarchar(max)  COLLATE Chinese_PRC_CI_AS  ", "N'[A-Za-z0-9]{20}'"},
            {"varchar(5)  COLLATE Chinese_PRC_CI_AS  ", "'[A-Za-z0-9]{5}'"},
            {"ntext  COLLATE Chinese_PRC_CI_AS  ", "N" + STR20},
            {"text  COLLATE Chinese_PRC_CI_AS  ", STR20},
            {"varbinary(4) ", "0x[0-9A-F]{8}"},
            {"image ", "0x[0-9A-F]{40}"},
            {"uniqueidentifier ", "'[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}'"},
            {"xml ", XML},
            {" as ([a]+[b]) ", "null"},
            {"timestamp ", "default"},
            {"sql_variant ", "null"},
        });
    }

    @Test
    public void hhdbPgsql() {
        String point = "\\(-?\\d+,-?\\d+\\)";
        check(HHPgDataUtil::ranData, new String[][] {
            {"int2 ", "([1-9]|1[0-2])"},
            {"int4  NOT NULL DEFAULT 0", "([1-9]|1\\d|2[0-8])"},
            {"int8 ", "([1-9]|[1-5]\\d|60)"},
            {"float4 ", DEC},
            {"float8 ", DEC},
            {"bool  DEFAULT true", "(true|false)"},
            {"date ", "'" + DATE + "'"},
            {"timestamptz ", "'" + TS + " " + ZONE + "'"},
            {"time ", "'" + TIME + "'"},
            {"timetz ", "'" + TIME + ZONE + "'"},
            {"inet ", "'\\d{1,3}(\\.\\d{1,3}){3}'"},
            {"macaddr ", "'[0-9a-f]{2}(:[0-9a-f]{2}){5}'"},
            {"bytea ", STR20},
            {"point ", "'" + point + "'"},
            {"lseg ", "'\\{\\d+,-?\\d+,-?\\d+\\}'"},
            {"path ", "'[\\[(]" + point + "," + point + "," + point + "[\\])]'"},
            {"polygon ", "'\\(" + point + "," + point + "," + point + "\\)'"},
            {"circle ", "'<" + point + ",\\d+>'"},
            {"uuid ", "'[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}'"},
            {"xml ", XML},
            {"json ", "'\\{\"id\": \\d+, \"name\": \"[A-Za-z0-9]{8}\"\\}'"},
            {"numeric(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"numeric ", DEC},
            {"varchar(10)  DEFAULT 'a'::character varying", "'[A-Za-z0-9]{10}'"},
            {"bit(4) ", "'[01]{4}'"},
            {"timestamp  NOT NULL DEFAULT now()", "'" + TS + "'"},
            {"interval ", "'[1-9]\\d{0,7}-\\d{1,2}'"},
            {"geometry ", "null"},
        });
    }

    @Test
    public void db2() {
        check(Db2DataUtil::ranData, new String[][] {
            {"SMALLINT ", "([1-9]|1[0-2])"},
            {"INTEGER  DEFAULT 0", "([1-9]|1\\d|2[0-8])"},
            {"BIGINT ", "([1-9]|[1-5]\\d|60)"},
            {"REAL ", DEC},
            {"DOUBLE ", DEC},
            {"DATE  DEFAULT CURRENT DATE", "'" + DATE + "'"},
            {"TIME ", "'" + TIME + "'"},
            {"XML ", XML},
            {"DECIMAL(10,2) ", "[1-9]\\d{0,7}\\.\\d{2}"},
            {"VARCHAR(20 OCTETS) ", "'[A-Za-z0-9]{20}'"},
            {"TIMESTAMP ", "'" + TS + "'"},
            {"DECFLOAT(16) ", "'" + DEC + "'"},
            {"CLOB(1048576 OCTETS)  LOGGED NOT COMPACT", STR20},
            {"BLOB(1048576)  LOGGED NOT COMPACT", "null"},
        });
    }
}
