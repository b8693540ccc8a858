/*
 * Wraps the primary-key constraint names of one DM table. It builds per-name constraint SQL
 * through DmConUtil and lists the key's bound columns. Unlike DmFK, it passes constainStoreInfo so
 * storage details can be kept. getProp and drop use only the first name, and DmUK reuses all of
 * this for unique keys.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DmPk extends AbsPK {

    public DmPk(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
        // A blank schema becomes the normalised connection user name. If the metadata read fails,
        // the trace is printed and the schema is left as it was.
        if (StringUtils.isBlank(this.schema)){
            try {
                this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public DmPk(Connection conn, String tabName, List<String> objNames) {
        this(conn, null, tabName, objNames);
    }

    @Override
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            // getTabObjType() is called virtually, so DmUK's override changes the kind of SQL
            // produced here.
            sqls.add(DmConUtil.getConSql(conn, schema, tabName, objName, getTabObjType(), constainStoreInfo));
        }
        return sqls;
    }

    @Override
    public List<String> getBindColumNames(String keyName) throws SQLException {
        return new ArrayList<>(DmConUtil.getColumnNameList(conn, schema, tabName, keyName));
    }

    public Map<String, String> getProp() throws SQLException {
        // Only the first name counts, and an empty objNames throws on get(0).
        return DmConUtil.getConstraintProp(conn, schema, objNames.get(0));
    }

    public void drop() throws SQLException {
        DmConUtil.dropCons(conn, schema, tabName, objNames.get(0));
    }

}
