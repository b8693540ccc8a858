/*
 * Rebuilds ALTER TABLE ... ADD statements for named MySQL indexes from
 * information_schema.STATISTICS. getCreateSqls calls getCreateSql for each name in objNames. For
 * each name, getCreateSql reads the index rows in SEQ_IN_INDEX order and takes uniqueness, type
 * and comment from the first row. It joins the per-column prefix lengths, fetches the column names
 * with a separate query and pairs the two lists by position. getProp returns the first SHOW
 * INDEXES row for a name.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MysqlIndex extends AbsIndex{

  public MysqlIndex(Connection conn, String schema, String tabName) {
    super(conn, schema, tabName, new ArrayList<>());
  }

  public MysqlIndex(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
  }

  @Override
  public List<String> getCreateSqls() throws SQLException {
    List <String> sqls = new ArrayList<>();
    for (String objName : objNames) {
      sqls.add(this.getCreateSql(this.schema,objName));
    }
    return sqls;
  }

  @Override
  public TabObjEnum getTabObjType() {
    return TabObjEnum.INDEX;
  }

  private String getCreateSql(String schema, String indexName) throws SQLException {
    String sql ="select NON_UNIQUE,COLUMN_NAME,INDEX_TYPE,SUB_PART," +
      	  "INDEX_COMMENT from information_schema.STATISTICS where TABLE_SCHEMA='%s' and table_name='%s' and index_name='%s' " +
      	  " ORDER BY SEQ_IN_INDEX";
    String qTabName = this.tabName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String qIndexName = indexName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql,
      schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"), qTabName, qIndexName));
    // The index must have at least one row; get(0) on an empty result throws
    // IndexOutOfBoundsException.
    String nonUnique = mapList.get(0).get("non_unique");
    String indexType = mapList.get(0).get("index_type");
    String indexComment = mapList.get(0).get("index_comment");
    StringBuffer keySb = new StringBuffer();
    for (int i = 0; i < mapList.size(); i++) {
      // A null SUB_PART is appended as the text "null", so lengths [null, 10] become "null,10".
      keySb.append(mapList.get(i).get("sub_part"));
      if(i<mapList.size()-1){ keySb.append(","); }
    }
    // Fills in table, kind, index name, columns, USING clause and comment; the table is not
    // schema-qualified.
    sql = "ALTER TABLE  `%s` ADD %s `%s`(%s)  %s comment %s ";
    List<String> list = this.getColumnNameList(conn, tabName, indexName);
    StringBuffer columnName = new StringBuffer();
    // Splitting "null,10" gives ["null", "10"], indexed by the same position as the column names.
    List<String> keyLength = Arrays.asList(keySb.toString().split(","));
    if (list.size() > 0) {
      for (int i = 0; i < list.size(); i++) {
        columnName.append("`" + list.get(i).replaceAll("`", "``") + "`");
        // Skips the prefix both for a null entry and for the "null" text produced above. A SPATIAL
        // index reports a SUB_PART that it does not take.
        if (keyLength.get(i) != null && !"null".equals(keyLength.get(i)) && !"SPATIAL".equals(indexType)) {
          columnName.append("(").append(keyLength.get(i)).append(")");
        }
        if (i != list.size() - 1) { columnName.append(","); }
      }
    }
    String colStr = columnName.toString();
    // NON_UNIQUE "0" becomes a UNIQUE index, and any other value becomes a plain INDEX. FULLTEXT
    // and SPATIAL indexes are added by their kind instead, with no USING clause.
    boolean byKind = "FULLTEXT".equals(indexType) || "SPATIAL".equals(indexType);
    // Example: a non-unique BTREE index idx on a and b(10) yields ALTER TABLE  `t` ADD index
    // `idx`(`a`,`b`(10))  USING BTREE, then comment and the quoted comment text.
    return String.format(sql, tabName.replace("`", "``"), byKind ? indexType : nonUnique.equals("0")?"unique":"index",
      indexName.replace("`", "``"), colStr, byKind ? "" : "USING " + indexType, SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, indexComment));
  }

  /**
   * Uses the schema field, not a parameter, and the same SEQ_IN_INDEX order as getCreateSql so
   * positions line up.
   */
  private List<String> getColumnNameList(Connection conn, String tableName, String curIndexName) throws SQLException {
    String sql = "select COLUMN_NAME from information_schema.STATISTICS where TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND INDEX_NAME='%s' ORDER BY SEQ_IN_INDEX";
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tabName = tableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String indexName = curIndexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    return SqlQueryUtil.selectOneColumn(conn, String.format(sql, schName,tabName,indexName));
  }

  public Map<String, String> getProp(String indexName) throws SQLException {
    // Schema and table are backtick-quoted identifiers, while the index name is a quoted literal;
    // only the first row, the index's first column, is returned.
    String sql = "show indexes from `%s`.`%s` where key_name = '%s'";
    return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, this.schema.replace("`", "``"), this.tabName.replace("`", "``"),
      indexName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
  }
}
