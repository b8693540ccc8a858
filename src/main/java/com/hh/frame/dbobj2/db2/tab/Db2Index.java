package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * index sql class
 */
public class Db2Index extends AbsIndex {

    public Db2Index(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
    }

    @Override
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            sqls.add(getCreateSql(schema, objName));
        }
        return sqls;
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.INDEX;
    }

    /**
     * Throws IndexOutOfBoundsException when no index row matches, since the first row is read
     * unchecked.
     */
    private String getCreateSql(String schema, String indexName) throws SQLException {
        String sql = "SELECT UNIQUERULE,INDEXTYPE " +
                " FROM SYSCAT.INDEXES " +
                " WHERE 1=1 " +
                " AND TABSCHEMA = '%s' " +
                " AND TABNAME = '%s' " +
                " AND INDNAME = '%s'";
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        indexName = indexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schema.replaceAll("'", "''"), tabName, indexName));
        // Whether it is unique
        String uniqueRule = mapList.get(0).get("UNIQUERULE");
        String indextype = mapList.get(0).get("INDEXTYPE");
        // Only UNIQUERULE "U" adds UNIQUE, so other unique rules produce a plain CREATE INDEX. A
        // null rule throws NullPointerException.
        String prefix = uniqueRule.equals("U") ? "UNIQUE" : "";
        // Placeholder order: prefix, index name, table, column list, partition clause, CLUSTER.
        // The table is schema-qualified when its schema is not the session schema.
        sql = "CREATE %s INDEX \"%s\" ON %s(%s) %s %s";
        String onTable = SqlWinUtil.getCurrSchema(conn).trim().equals(schema.trim()) ? "\"" + tabName + "\"" : "\"" + schema + "\".\"" + tabName + "\"";
        // get column names
        List<Map<String, String>> maps = getColumnNameList(conn, tabName, indexName);
        StringBuffer columnName = new StringBuffer();
        if (maps.size() > 0) {
            for (int i = 0; i < maps.size(); i++) {
                String virtual = maps.get(i).get("VIRTUAL");
                String colorder = maps.get(i).get("COLORDER");
                String colname = "";
                // VIRTUAL "S" means the key is an expression, so its TEXT is used instead of
                // COLNAME. On major version 9 or lower VIRTUAL is not selected, so COLNAME is
                // always used.
                if ("S".equals(virtual)) {
                    colname = maps.get(i).get("TEXT");
                } else {
                    colname = "\"" + maps.get(i).get("COLNAME") + "\"";
                }
                // Builds a list like "\"A\" ASC,UPPER(B) DESC". Each name is quoted, an expression
                // is not, and each is followed by a space before its order.
                if (columnName.length() > 0) {
                    columnName.append(",");
                }
                columnName.append(colname).append(" ");
                String order = "";
                // A null COLORDER throws NullPointerException; an unknown code adds no order
                // keyword.
                switch (colorder) {
                    case "A":
                        order = "ASC";
                        break;
                    case "D":
                        order = "DESC";
                        break;
                    case "R":
                        order = "RANDOM";
                        break;
                }
                columnName.append(order);
            }
        }
        // Whether it is a cluster index
        String postfix = "";
        if ("CLUS".equals(indextype)) {
            // Cluster index
            postfix = "CLUSTER";
        }
        // Partition or not
        String partitionClause = "";
        // Whether the table is partitioned
        if (Db2ConUtil.isPartitionTable(conn, schema, tabName)) {
            if (isPartitionIndex(schema, tabName, indexName)) {   // If it is a partitioned index
                partitionClause = "PARTITIONED";
            } else {   // If not a partitioned index
                partitionClause = "NOT PARTITIONED";
            }
        }
        String colStr = columnName.toString();
        return String.format(sql, prefix, indexName, onTable, colStr, partitionClause,postfix);
    }

    /**
     * Query the index column name
     *
     * @param conn          database connection
     * @param tableName     table name
     * @param curIndexName  index name
     * @return Index column name
     * @throws SQLException
     */
    private List<Map<String, String>> getColumnNameList(Connection conn, String tableName, String curIndexName) throws SQLException {
        String sql = "";
        // VIRTUAL and TEXT are selected only above major version 9. Rows are ordered by COLSEQ so
        // the key column order is preserved.
        if (versionBean.getBigVer() > 9) {
            sql = "SELECT t2.COLNAME,t2.COLORDER,t2.VIRTUAL,t2.TEXT " +
                    "FROM SYSCAT.INDEXES t1 ,SYSCAT.INDEXCOLUSE t2 " +
                    "WHERE t1.INDSCHEMA = t2.INDSCHEMA " +
                    "AND t1.INDNAME = t2.INDNAME " +
                    "AND  t1.TABSCHEMA = '%s' " +
                    "AND t1.TABNAME = '%s' " +
                    "AND t1.INDNAME = '%s' " +
                    "order by COLSEQ";
        } else {
            sql = "SELECT t2.COLNAME,t2.COLORDER " +
                    "FROM SYSCAT.INDEXES t1 ,SYSCAT.INDEXCOLUSE t2 " +
                    "WHERE t1.INDSCHEMA = t2.INDSCHEMA " +
                    "AND t1.INDNAME = t2.INDNAME " +
                    "AND  t1.TABSCHEMA = '%s' " +
                    "AND t1.TABNAME = '%s' " +
                    "AND t1.INDNAME = '%s' " +
                    "order by COLSEQ";
        }
        String schema = this.schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tabName = tableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String indexName = curIndexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        return SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schema, tabName, indexName));
    }

    /**
     * judge whether index is partition index
     *
     * @param schema
     * @param tableName
     * @param curIndexName
     * @return true if partition index, false is not partition index
     * @throws SQLException
     */
    private boolean isPartitionIndex(String schema, String tableName, String curIndexName) throws SQLException {
        String sql = "SELECT 1 FROM SYSCAT.INDEXPARTITIONS WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND INDNAME = '%s'";
        List<String> list = SqlQueryUtil.selectOneColumn(conn,
                String.format(sql, schema.replaceAll("'", "''"), tableName.replaceAll("'", "''"), curIndexName.replaceAll("'", "''")));
        // Any row in INDEXPARTITIONS means the index is partitioned.
        if (list.isEmpty()) {
            return false;
        }
        return true;
    }
}
