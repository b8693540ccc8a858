/*
 * Primary-key handler for one MySQL table that forwards to MysqlConUtil with the connection,
 * schema and table held by AbsPK. getAlterSqls builds one statement per name in objNames, using
 * the type getTabObjType reports. getBindColumNames returns the key's columns in ordinal order.
 * getProp looks up a PRIMARY KEY row in TABLE_CONSTRAINTS.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsPK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlPk extends AbsPK {

  public MysqlPk(Connection conn, String schema, String tabName) {
    // Delegates to the four-argument constructor with an empty name list, which leaves
    // getAlterSqls empty.
    this(conn, schema, tabName, new ArrayList<>());
  }

  public MysqlPk(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
  }

  @Override
  public List<String> getAlterSqls() throws SQLException {
    List<String> sqls = new ArrayList<>();
    for (String objName : objNames) {
      sqls.add(MysqlConUtil.getConSql(conn,schema,tabName,objName,getTabObjType()));
    }
    return sqls;
  }

  @Override
  public List<String> getBindColumNames(String keyName) throws SQLException {
    // Returns a new ArrayList, so callers can change it without touching the lookup's list.
    return new ArrayList<>(MysqlConUtil.getColumnNameList(conn, schema, tabName, keyName));
  }

  public Map<String, String> getProp(String name) throws SQLException {
    // The PRIMARY KEY filter means names of other constraint kinds return no row; in MySQL a
    // table's primary key is named PRIMARY.
    String sql = "SELECT CONSTRAINT_SCHEMA,CONSTRAINT_NAME,TABLE_SCHEMA,TABLE_NAME,CONSTRAINT_TYPE "
      + "FROM information_schema.`TABLE_CONSTRAINTS` WHERE CONSTRAINT_SCHEMA = '%s' AND TABLE_NAME = '%s' AND "
      + "CONSTRAINT_NAME = '%s' AND CONSTRAINT_TYPE='PRIMARY KEY'";
    return SqlQueryUtil.selectOneStrMap(conn,String.format(sql,
      schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"),
      tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"),
      name.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
  }
}
