/*
 * Static helpers that build and fill INSERT templates from a column-definition map. getInsertVm
 * writes a template with one ${column} placeholder per key, and setVmNumValue renders the ${__N}
 * counter into it. getInsertSql renders the remaining placeholders with random literals from
 * ranData via toVmMap; DataTool drives these in that order. ranData dispatches to a per-dialect
 * generator, and main is a manual run against an Oracle test connection that prints ten
 * statements.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.TemplateUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.util.data.Db2DataUtil;
import com.hh.frame.dbobj2.util.data.HHPgDataUtil;
import com.hh.frame.dbobj2.util.data.MysqlDataUtil;
import com.hh.frame.dbobj2.util.data.OraDataUtil;
import com.hh.frame.dbobj2.util.data.SqlServerDataUtil;
import com.hh.frame.test.FrameTestUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataUtil {
    /**
     * Name of the counter placeholder; DataTool builds its detection pattern from it, so renaming
     * it changes the syntax templates must use.
     */
    public static final String __N = "__N";

    /**
     * Random literal for one column definition, chosen by dialect: mariadb shares mysql's and pgsql
     * shares hhdb's. Any other type gets the text null for every column.
     */
    public static String ranData(DBTypeEnum dbtype, String colDefine) {

        if (dbtype == DBTypeEnum.oracle) {
            return OraDataUtil.ranData(colDefine);
        } else if (dbtype == DBTypeEnum.mysql || dbtype == DBTypeEnum.mariadb) {

            return MysqlDataUtil.ranData(colDefine);
        } else if (dbtype == DBTypeEnum.sqlserver) {

            return SqlServerDataUtil.ranData(colDefine);
        } else if (dbtype == DBTypeEnum.hhdb || dbtype == DBTypeEnum.pgsql) {
            return HHPgDataUtil.ranData(colDefine);
        } else if (dbtype == DBTypeEnum.db2) {

            return Db2DataUtil.ranData(colDefine);
        }
        return "null";

    }

    /**
     * Columns and placeholders follow defMap's iteration order, so they line up one to one.
     * Example: keys ID and NAME, schema S and table T give INSERT INTO
     * S.T(ID,NAME)VALUES(${ID},${NAME}); followed by a newline. Names are appended as given,
     * without quoting.
     */
    public static String getInsertVm(Map<String, String> defMap, String schemaName, String tabName) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(schemaName).append('.');
        sb.append(tabName).append('(');
        // c only decides whether a comma comes before the next name; it is reset before the
        // placeholder list.
        int c = 0;
        for (String name : defMap.keySet()) {
            if (c > 0) {
                sb.append(',');
            }
            sb.append(name);
            c++;
        }
        sb.append(')');
        sb.append("VALUES").append('(');
        c = 0;
        for (String name : defMap.keySet()) {
            if (c > 0) {
                sb.append(',');
            }
            sb.append("${").append(name).append("}");
            c++;
        }
        sb.append(");\n");
        return sb.toString();
    }

    /**
     * 根据vm模版，生成指定数据库的插入sql
     */
    public static String getInsertSql(DBTypeEnum dbtype, Map<String, String> defMap, String insertVm) throws IOException {
        Map<String, Object> rowMap = toVmMap(dbtype, defMap);
        return TemplateUtil.strVm2str(rowMap, insertVm);
    }

    /**
     * 根据传递的String,
     *
     * @param insertVm 插入语句的模版  "insert into test(id,sex) values(${__N},'${SEX}');"
     * @param __nValue 为 ${__N} 设置特定的值
     */
    public static String setVmNumValue(String insertVm, Integer __nValue) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put(__N, __nValue);
        return TemplateUtil.strVm2str(map, insertVm);
    }

    /**
     * Keys stay column names so they match the ${column} placeholders written by getInsertVm.
     */
    private static Map<String, Object> toVmMap(DBTypeEnum dbtype, Map<String, String> defMap) {
        Map<String, Object> map = new HashMap<>();
        for (String key : defMap.keySet()) {
            String value = DataUtil.ranData(dbtype, defMap.get(key));
            map.put(key, value);
        }
        return map;
    }


    public static void main(String[] args) throws Exception {
        JdbcBean jdbc = FrameTestUtil.getJdbcBean(DBTypeEnum.oracle);
        Connection conn = ConnUtil.getConn(jdbc);

        DBTypeEnum dbtype = DriverUtil.getDbType(conn);
        String schemaName = jdbc.getSchema();
        // A blank schema on the test bean falls back to the user name, which is then normalised
        // for the dialect and stripped of surrounding double quotes.
        if (StringUtils.isBlank(schemaName)) {
            schemaName = jdbc.getUser();
        }
        schemaName = SqlStrUtil.toProperDbObjName(schemaName, dbtype);
        if (schemaName.startsWith("\"") && schemaName.endsWith("\"")) {
            schemaName = SqlStrUtil.removeQuote(schemaName);
        }
        String tabName = "LOB_TABLE";

        ColumTool columTool = new ColumTool(conn, schemaName, tabName);
        Map<String, String> defMap = columTool.getDefMap();
        String iVm = getInsertVm(defMap, schemaName, tabName);

        // Turns the ID column into the counter, so the loop writes ID values 0 through 9 while the
        // other columns stay random.
        iVm = StringUtils.replace(iVm,"${ID}","${__N}");


        for (int i = 0; i < 10; i++) {
            String newVm = setVmNumValue(iVm, i);

            String sql = getInsertSql(dbtype, defMap, newVm);

            System.out.println(sql);

        }

    }

}
