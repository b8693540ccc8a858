/*
 * Turns an INSERT template for one table into a list of concrete SQL statements, filled either
 * with random values per column or with rows of supplied data. Both generators fetch the column
 * definitions through ColumTool and check whether the template holds the ${__N} counter. If it
 * does, they first substitute the current counter value via getNewInsertSql and then fill the
 * column placeholders. The counter fields persist between calls on one instance, so a second
 * generation continues numbering where the first stopped unless setnStart is called again.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.TemplateUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTool {

    private String insertVm;

    private Connection conn;

    private DBTypeEnum dbTypeEnum;

    private String schemaName;

    private String tabName;

    private Integer nStart = 1;

    private Integer nStep = 1;

    /**
     * Next value written into ${__N}; it is advanced by nStep after each generated statement, e.g.
     * start 5 and step 2 give 5, 7, 9.
     */
    private Integer nCur = 1;

    /**
     * Matches the counter placeholder with optional whitespace inside the braces, so both ${__N}
     * and ${ __N } count.
     */
    private String __N_REG = "\\$\\{(\\s)*"+DataUtil.__N+"(\\s)*\\}";

    public DataTool(Connection conn, String schemaName, String tabName, String insertVm) throws Exception {
        this.conn = conn;
        this.dbTypeEnum = DriverUtil.getDbType(conn);
        this.schemaName = schemaName;
        this.tabName = tabName;
        this.insertVm = insertVm;
    }

    public void setnStart(Integer nStart) {
        if (nStart != null) {
            this.nStart = nStart;
            // Resetting nCur here restarts the numbering; setnStep does not touch nCur, so the two
            // setters can be called in either order.
            this.nCur = nStart;
        }
    }

    public void setnStep(Integer nStep) {
        if (nStep != null) {
            this.nStep = nStep;
        }
    }

    /**
     * 根据要求的行数以及用户指定的插入语句vm文件
     * 生成指定的行数插入语句
     * <p>
     * 生成一个模版，后续使用这个模版转化为每一行插入sql
     */
    public List<String> genInsertSqlByRandom(long lines) throws Exception {
        ColumTool columTool = new ColumTool(conn, schemaName, tabName);
        Map<String, String> defMap = columTool.getDefMap();
        //判断vm是否需要自增
        boolean isHas__N = false;
        // Splitting on the counter pattern yields more than one piece when the placeholder is
        // found; the check runs once per call, not once per line.
        if (insertVm.split(__N_REG).length > 1) {
            isHas__N = true;
        }
        List<String> insertSqls = new ArrayList<>();
        for (int i = 0; i <lines; i++) {
            String newVm = insertVm;
            if (isHas__N) {
                newVm = getNewInsertSql();
            }
            // Each call of getInsertSql draws fresh random values for every column, so the lines
            // differ even when no counter is used.
            String sql = DataUtil.getInsertSql(dbTypeEnum, defMap, newVm);
            insertSqls.add(sql);
        }
        return insertSqls;
    }

    /**
     * 根据行数据生成指定的插入语句
     * @param rows 第一行为表头（如 SqlQueryUtil.selectStrList 的结果），其后每一行为数据
     */
    public List<String> genInsertSqlByData(List<List<String>> rows) throws Exception {
        if (rows == null || rows.size() <=1) {
            return new ArrayList<>();
        }
        //字段与行数据进行对应
        ColumTool columTool = new ColumTool(conn, schemaName, tabName);
        Map<String, String> defMap = columTool.getDefMap();
        //生成insert 语句
        List<String> insertSqls = new ArrayList<>();
        //判断vm是否需要自增
        boolean isHas__N = false;
        if (insertVm.split(__N_REG).length > 1) {
            isHas__N = true;
        }
        // The header row is skipped and never read; cells are mapped by column position, not by
        // header name.
        for (List<String> row : rows.subList(1, rows.size())) {
            String newVm = insertVm;
            if (isHas__N) {
                newVm = getNewInsertSql();
            }
            Map<String, Object> rowMap = dataRow2MapRow(defMap, row);
            String sql = TemplateUtil.strVm2str(rowMap, newVm);
            insertSqls.add(sql);
        }
        return insertSqls;
    }

    private String getNewInsertSql() throws IOException {
        // Renders only __N here; the column placeholders are filled by the later render of the
        // returned template.
        String newVm = DataUtil.setVmNumValue(insertVm, nCur);
        nCur = nCur + nStep;
        if (nCur.compareTo(Integer.MAX_VALUE) == 1) {
            nCur = nStart;
        }
        return newVm;
    }

    /**
     * Cells are matched to columns by position in defMap's order: cell i goes to the i-th column.
     * A row with fewer cells than columns throws IndexOutOfBoundsException. A null cell becomes
     * NULL.
     */
    private Map<String, Object> dataRow2MapRow(Map<String, String> defMap, List<String> row) {
        int i = 0;
        Map<String, Object> map = new HashMap<>();
        for (String key : defMap.keySet()) {
            //这里前后添加‘  ',决定了后续可能会产生的脏数据  13,14,13.00,13.53 等等,这些数据都会是字符类型的
            //跟sql脚本生成有一定的区别,所以使用这个方法生成脚本的时候，请在意，特别是小数这块
            //值按数据库的规则转义(MySQL 的反斜杠也转义)，空值为 null
            map.put(key, SqlStrUtil.dealSingleQuote(dbTypeEnum, row.get(i)));
            i++;
        }
        return map;
    }

}
