/*
 * Fetches one trigger's catalog row, including the definition text the database regenerates for
 * it, and turns that into a create script. getProp first resolves the owning table's oid, then
 * selects the trigger by name on that table only, skipping internal triggers; getCreateSql places
 * a commented-out DROP line before the definition.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class HHdbTrigger extends AbsObj {

    private final String              schemaName;
    private final String              tabName;
    private final String              objName;

    public HHdbTrigger(Connection conn, String schema, String tabName, String trigName) {
        super(conn, schema);
        this.schemaName = schema;
        this.tabName = tabName;
        this.objName = trigName;
    }

    public Map<String, String> getProp() throws SQLException {
        // The constructor takes no prefix, so the catalog family follows the connection.
        HHdbPgsqlPrefixEnum prefix = DriverUtil.getDbType(conn) == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
        // The table oid ties the lookup to this one table, so a trigger with the same name on
        // another table does not match.
        String id = HHdbObjSqlUtil.getTableOid(conn, schemaName, tabName, prefix);

        // The first %s takes the quoted literal from dealSingleQuote, and the second puts the oid
        // inside quotes. get_triggerdef with TRUE asks for the pretty-printed form, and ORDER BY
        // 1,2 sorts by oid and then by name.
        String sql = "select t.oid as oid,t.tgname as trigger_name, c.relname as table_name, "
            + prefix + "_get_triggerdef(t.oid, TRUE) as definition, "
            + "obj_description(t.oid,'" + prefix + "_trigger') as comment "
            + " from " + prefix + "_trigger t inner join " + prefix
            + "_class c on t.tgrelid = c.oid and t.tgisinternal = FALSE where t.tgname=%s and c.oid = '%s' ORDER BY 1,2";
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql,
            SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb,objName), id));
    }

    /**
     * 获取触发器创建SQL
     * 
     * @return 触发器创建SQL
     * @throws SQLException
     */
    public String getCreateSql() throws SQLException {
        Map<String, String> map = getProp();
        // The DROP line starts with "--", so running the script executes only the definition; the
        // table name in it has no schema.
        return  "-- DROP  TRIGGER \""+objName+"\" ON \"" + tabName + "\";\n"+ map.get("definition");
    }

}
