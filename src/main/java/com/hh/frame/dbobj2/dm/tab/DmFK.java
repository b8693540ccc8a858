/*
 * Wraps the foreign-key constraint names of one DM table. It resolves each key's referenced table
 * and columns through DmConUtil, and it emits one constraint SQL statement per name. Every lookup
 * is keyed by the table's schema, which the constructor fills from the connection's user name when
 * it is blank. getProp and drop act only on the first name in objNames.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DmFK extends AbsFK {

    public DmFK(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
        // A blank schema (null, empty or whitespace) falls back to the connection user name,
        // normalised for DM. If the metadata read fails, the trace is printed and the schema stays
        // as given.
        if (StringUtils.isBlank(this.schema)){
            try {
                this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public DmFK(Connection conn, String tabName, List<String> objNames) {
        // Passing a null schema means this constructor always takes the user-name default.
        this(conn, null, tabName, objNames);
    }

    @Override
    public String getRefTabName(String objName) throws SQLException {
        // The referenced table takes two lookups. This constraint's r_constraint_name names the
        // referenced key (owned by r_owner), and that key's table_name is the table.
        Map<String, String> objProMap = DmConUtil.getConstraintPropMap(conn, schema, objName);
        String refObjName = objProMap.get("r_constraint_name");
        // The referenced key is looked up under r_owner rather than this.schema, so a key that
        // lives in another schema still resolves.
        Map<String, String> refObjProMap = DmConUtil.getConstraintPropMap(conn, objProMap.get("r_owner"), refObjName);
        return refObjProMap.get("table_name");
    }

    @Override
    public List<String> getRefTabColNames(String objName) throws SQLException {
        Map<String, String> objProMap = DmConUtil.getConstraintPropMap(conn, schema, objName);
        String refObjName = objProMap.get("r_constraint_name");
        Map<String, String> refObjProMap = DmConUtil.getConstraintPropMap(conn, objProMap.get("r_owner"), refObjName);
        String refTableName = refObjProMap.get("table_name");
        // This repeats the two lookups of getRefTabName. It then lists the referenced key's
        // columns on the referenced table, using r_owner as the owner.
        return new ArrayList<>(DmConUtil.getColumnNameList(conn, objProMap.get("r_owner"), refTableName, refObjName));
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            // One statement is produced per name, in objNames order. The storage flag is always
            // false here, while DmPk passes constainStoreInfo.
            sqls.add(DmConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), false));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        // The columns come from this table under this.schema, not from the referenced table.
        return new ArrayList<>(DmConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }

    public Map<String, String> getProp() throws SQLException {
        // Only the first name is used, so an empty objNames makes get(0) throw
        // IndexOutOfBoundsException.
        return DmConUtil.getConstraintProp(conn, schema, objNames.get(0));
    }

    public void drop() throws SQLException {
        DmConUtil.dropCons(conn, schema, tabName, objNames.get(0));
    }
}
