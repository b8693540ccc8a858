/*
 * Recreates ordinary indexes of one table as CREATE statements: each index name is resolved to its
 * oid, and the database's own sys_get_indexdef renders the definition text.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OscarIndex extends AbsIndex {
    public OscarIndex(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    /**
     * One statement per name in objNames. Prefixes of this object's schema are stripped from the
     * definition, quoted or not.
     */
    @Override
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // The oid goes into the call unquoted, as a plain numeric argument.
        String sql = "select sys_get_indexdef(%s) as indexdef";
        for (String objName : objNames) {
            Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, getIndexOid(objName)));
            sqls.add(map.get("indexdef").replaceAll("[\"]?" + schema + "[\"]?\\.", ""));
        }
        return sqls;
    }


    /**
     * Looks up a non-primary, non-unique index by schema name, table name and index name,
     * excluding tables of relkind 'l'. The %s slots carry no quotes of their own, so each value
     * goes in as the literal that dealSingleQuote returns. Returns null when no row or an empty
     * row comes back.
     */
    private String getIndexOid(String objName) throws SQLException {
        String sql = "select ci.oid as oid\n" +
                "from sys_class ci\n" +
                "         left join sys_index i on ci.oid = i.indexrelid\n" +
                "         left join sys_class c on c.oid = i.indrelid\n" +
                "  WHERE ci.relnamespace in (select oid from sys_namespace where nspname = %s)\n" +
                "  AND i.indisprimary = FALSE\n" +
                "  AND i.indisunique = FALSE\n" +
                "  AND c.relkind != 'l'\n" +
                "  AND c.relname = %s\n" +
                "  AND ci.relname = %s";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, schema), SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, tabName), SqlStrUtil.dealSingleQuote(DBTypeEnum.oscar, objName)));
        if (map != null && map.size() > 0) {
            return map.get("oid");
        }
        return null;
    }
}
