/*
 * Represents the foreign keys of one table. The referenced table, the referenced columns, the
 * local bound columns and the ADD CONSTRAINT statements all come from HHdbConUtil, using the
 * catalog prefix chosen at construction. getProp and drop act only on the first constraint name,
 * and they go through ConsUtil.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsFK;
import com.hh.frame.dbobj2.util.ConsUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HHdbFk extends AbsFK {

    /**
     * Holds hh until the constructor replaces it with its argument.
     */
    public HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.hh;

    /**
     * 外键信息
     * 
     * @param conn
     * @param schema
     * @param tabName
     * @param objNames
     * @param prefix hh,pg
     */
    public HHdbFk(Connection conn, String schema, String tabName, List<String> objNames,
            HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName, objNames);
        this.prefix = prefix;
    }

    @Override
    public String getRefTabName(String objName) throws SQLException {
        // Returns the relname of the class that the constraint's confrelid points to.
        return HHdbConUtil.getFkeyReftable(conn, schema, tabName, objName, prefix);
    }

    @Override
    public List<String> getRefTabColNames(String objName) throws SQLException {
        // false takes the confkey positions and looks them up in the referenced table within its
        // own schema, returning them in key order.
        return new ArrayList<>(HHdbConUtil.getColumnNameList(conn, schema, tabName, objName,
            getTabObjType(), prefix, false));
    }

    /**
     * 得到外键的创建SQL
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
        // true takes the conkey positions, which are columns of this table.
        return new ArrayList<>(HHdbConUtil.getColumnNameList(conn, schema, tabName, keyName,
            getTabObjType(), prefix, true));
    }

    /**
     * 得到外键的属性
     * 
     * @return
     * @throws SQLException
     */
    public Map<String, String> getProp() throws SQLException {
        // Only objNames.get(0) is read, so objNames must not be empty.
        return ConsUtil.getConstraintPropMap(conn, schema, tabName, objNames.get(0), TabObjEnum.FK, prefix);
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
