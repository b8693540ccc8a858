/*
 * Foreign-key handler for one MySQL table that forwards each request to MysqlConUtil with the
 * connection, schema and table held by AbsFK. getAlterSqls turns every name in objNames into one
 * statement, in list order. getProp reads a single FOREIGN KEY row from TABLE_CONSTRAINTS.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsFK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlFK extends AbsFK{
  public MysqlFK(Connection conn, String schema, String tabName) {
    // Starts with an empty name list, so getAlterSqls returns an empty list until names are
    // supplied.
    super(conn, schema, tabName, new ArrayList<>());
  }

  public MysqlFK(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
  }

  @Override
  public String getRefTabName(String objName) throws SQLException {
    // Returns the referenced table name only; the referenced schema in the same row is not used
    // here.
    return MysqlConUtil.getFkeyReftable(conn,schema,tabName,objName).get("referenced_table_name");
  }

  @Override
  public List<String> getRefTabColNames(String objName) throws SQLException {
    return MysqlConUtil.getFkeyRefCol(conn, schema, tabName, objName);
  }

  @Override
  public List<String> getAlterSqls() throws SQLException {
    List<String> sqls = new ArrayList<>();
    for (String objName : objNames) {
      // getTabObjType decides which branch of getConSql builds the statement.
      sqls.add(MysqlConUtil.getConSql(conn,schema,tabName,objName,getTabObjType()));
    }
    return sqls;
  }

  @Override
  public List<String> getBindColumNames(String keyName) throws SQLException {
    // Copies the lookup result into a new ArrayList.
    return new ArrayList<>(MysqlConUtil.getColumnNameList(conn, schema, tabName, keyName));
  }

  public Map<String, String> getProp(String name) throws SQLException {
    // The CONSTRAINT_TYPE filter means a name that belongs to another kind of constraint returns
    // no row.
    String sql = "SELECT CONSTRAINT_SCHEMA,CONSTRAINT_NAME,TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_TYPE "
      + "FROM information_schema.`TABLE_CONSTRAINTS` WHERE CONSTRAINT_SCHEMA = '%s' AND TABLE_NAME = '%s' AND "
      + "CONSTRAINT_NAME = '%s' AND CONSTRAINT_TYPE='FOREIGN KEY'";
    return SqlQueryUtil.selectOneStrMap(conn,String.format(sql,
      schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"),
      tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"),
      name.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
  }
}
