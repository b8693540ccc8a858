/*
 * Base class for tables in a database whose catalogs carry the prefix: it classifies a table by
 * its partitioning role and reads the partition key, the partition bound and the parent of a table
 * oid. isTableNormal finds the table by schema and name, while the other three helpers take an oid
 * the caller already holds. The prefix field picks the catalog family named in every query.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class AbsHHTable extends AbsTab {

    /**
     * It is public and not final, and each query reads it when it runs, so a change after
     * construction affects later calls.
     */
    public HHdbPgsqlPrefixEnum prefix;

    /**
     * 表
     *
     * @param conn
     * @param schema
     * @param tabName
     * @param prefix 类型hh，pg
     */
    public AbsHHTable(Connection conn, String schema, String tabName, HHdbPgsqlPrefixEnum prefix) {
        super(conn, schema, tabName);
        this.prefix = prefix;
    }

    /**
     * 是否是普通表
     *
     * @return 0:非分区表 1:分区主表 2:分区二级主表 3:分区子表 4:未知类型
     * @throws SQLException
     */
    public int isTableNormal() throws SQLException {
        StringBuffer sql = new StringBuffer();
        // relispartition is selected only when the major version is above 9. Without it, map.get
        // gives null, and Boolean.valueOf("null") is false, so 'r' gives 0 and 'p' gives 1.
        sql.append(
            versionBean.getBigVer() > 9 ? " SELECT c.oid,c.relispartition,c.relname,c.relkind "
                : " SELECT c.oid,c.relname,c.relkind ");
        // The schema filter sits in the LEFT JOIN's ON clause. Rows for other namespaces come back
        // with null class columns, and the WHERE on c.relkind then drops them.
        sql.append(" FROM " + prefix + "_namespace nsp LEFT JOIN " + prefix
            + "_class c ON c.relnamespace = nsp.oid AND nsp.nspname = '" + String.valueOf(schema).replace("'", "''") + "'");
        sql.append(
            " WHERE c.relkind IN ('r' , 'p') AND c.relname = '" + tabName.replace("'", "''") + "'; ");
        List<Map<String, Object>> list = SqlQueryUtil.select(conn, sql.toString());
        // Only the first row decides the result: r with false gives 0, p with false gives 1, p
        // with true gives 2, and r with true gives 3. Appending "" turns the value into text for
        // Boolean.valueOf. No row at all gives 4.
        for (Map<String, Object> map : list) {
            if (map.get("relkind").equals("r") && !Boolean.valueOf(map.get("relispartition") + "")) {
                return 0;
            } else if (map.get("relkind").equals("p")
                && !Boolean.valueOf(map.get("relispartition") + "")) {
                return 1;
            } else if (map.get("relkind").equals("p")
                && Boolean.valueOf(map.get("relispartition") + "")) {
                return 2;
            } else if (map.get("relkind").equals("r")
                && Boolean.valueOf(map.get("relispartition") + "")) {
                return 3;
            }
        }
        return 4;
    }

    /**
     * 获取getPartkeydef信息
     *
     * @param oid
     * @return
     * @throws SQLException
     */
    public String getPartkeydef(String oid) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The oid is spliced in as a bare number, and the result column is named after the
        // function, which is why the lookup key repeats the prefix.
        sql.append(" select " + prefix + "_get_partkeydef(" + oid + "); ");
        List<Map<String, Object>> list = SqlQueryUtil.select(conn, sql.toString());
        return list.get(0).get(prefix + "_get_partkeydef").toString();
    }

    /**
     * 获取getPartitionConstraintdef信息
     *
     * @param oid
     * @return
     * @throws SQLException
     */
    public String getPartitionConstraintdef(String oid) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append(" select " + prefix + "_get_partition_constraintdef(" + oid + "); ");
        List<Map<String, Object>> list = SqlQueryUtil.select(conn, sql.toString());
        // A null bound returns DEFAULT, and so does a bound whose text starts with "(NOT" once
        // spaces are removed. Any other text is returned unchanged, for example a FOR VALUES
        // clause.
        Object obj = list.get(0).get(prefix + "_get_partition_constraintdef");
        if (null != obj) {
            String str = obj.toString();
            if (str.replace(" ", "").startsWith("(NOT")) {
                return "DEFAULT";
            } else {
                return str;
            }
        }
        return "DEFAULT";
    }

    /**
     * 获取getParent信息
     *
     * @param oid
     * @return
     * @throws SQLException
     */
    public Map<String, Object> getParent(String oid) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Joins the table's inherits row to the parent's class row and, where one exists, its
        // partitioned_table row; the p.* columns are null for a parent that is not partitioned.
        // Only the first row is returned, so the oid must belong to a table that has a parent.
        sql.append(" SELECT c.relname,p.* FROM " + prefix + "_inherits i LEFT JOIN " + prefix
            + "_class c on c.oid = i.inhparent LEFT JOIN " + prefix
            + "_partitioned_table p ON c.oid=p.partrelid WHERE i.inhrelid = " + oid + "; ");
        List<Map<String, Object>> list = SqlQueryUtil.select(conn, sql.toString());
        return list.get(0);
    }

}
