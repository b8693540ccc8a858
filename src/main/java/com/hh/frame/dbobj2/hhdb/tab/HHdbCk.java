/*
 * Represents the check constraints of one table. It reads a constraint's condition, its bound
 * columns and its ALTER TABLE ... ADD CONSTRAINT text through HHdbConUtil, using the prefix given
 * at construction. getProp and drop act only on the first name in objNames, and they go through
 * ConsUtil.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsCK;
import com.hh.frame.dbobj2.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HHdbCk extends AbsCK {

    /**
     * Holds hh until the constructor replaces it with its argument.
     */
    public HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.hh;

    /**
     * 检查约束信息
     * 
     * @param conn
     * @param schema
     * @param tabName
     * @param objNames
     * @param prefix hh,pg
     */
    public HHdbCk(Connection conn, String schema, String tabName, List<String> objNames,
            HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName, objNames);
        this.prefix = prefix;

    }

    /**
     * 得到check的condition
     * 
     * @return
     */
    @Override
    public String getCondition(String ckName) throws SQLException {
        Map<String, String> map = HHdbConUtil.getConstraintPropMap(conn, schema, tabName, ckName,
            getTabObjType(), prefix);
        // consrc is the definition with the outer CHECK ( ) removed by a regex in the query. For
        // example, "CHECK ((age > 0))" gives "(age > 0)".
        return map.get("consrc");

    }

    /**
     * 得到约束的创建SQL
     *
     * @return
     */
    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Builds one statement per constraint name, in the order of objNames.
        for (String objName : objNames) {
            sqls.add(HHdbConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), prefix));
        }
        return sqls;
    }

    /**
     * 得到绑定的列
     *
     * @return
     */
    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        // true takes the columns of this table through conkey.
        return new ArrayList<>(HHdbConUtil.getColumnNameList(conn, schema, tabName, keyName,
            getTabObjType(), prefix, true));
    }

    /**
     * 得到检查约束信息
     * 
     * @return
     * @throws SQLException
     */
    public Map<String, String> getProp() throws SQLException {
        // Only objNames.get(0) is read, so objNames must not be empty.
        return ConsUtil.getConstraintPropMap(conn, schema, tabName, objNames.get(0), TabObjEnum.CK,
                prefix);
    }

    /**
     * 删除
     * 
     * @throws SQLException
     */
    public void drop() throws SQLException {
        ConsUtil.dropCons(conn, schema, tabName, objNames.get(0));
    }

}
