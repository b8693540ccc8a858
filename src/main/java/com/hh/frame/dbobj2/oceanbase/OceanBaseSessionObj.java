/*
 * Describes one named object in an OceanBase schema and gives its existence check and create
 * statement in the connection's compatibility mode. The constructor detects the mode and builds an
 * OraSessionObj or MysqlSessionObj delegate, converting objType to that dialect's enum by constant
 * name. In MySQL mode a synonym gets no delegate and is read here from internal catalog tables.
 * exist and getCreateSql choose, by type and mode, between the delegate, OceanBaseTable and
 * getSynCreateSql.
 */
package com.hh.frame.dbobj2.oceanbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseTable;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionObj;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class OceanBaseSessionObj extends AbsSessionObj {
  /* OceanBase database 有两种租户模式（租户不同于用户user的概念，带有租户模式 有MySQL 模式 和 Oracle 模式两种）
  继承的方法实现，按照租户模式不同，调用声明的实体类的方法：AbsSessionObj sessionObj;
  因为，安装系统的时候，选择一种模式，后续使用不能更改，这个在连接的时候判断数据库连接的类型，只能是其中一种session
  */
  private AbsSessionObj sessionObj;
  private boolean isOracle = false;

  public OceanBaseSessionObj(
      Connection conn, String schema, Enum<?> objType, String objName) {
    super(conn, schema, objType, objName);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        // OraSessionEnum.valueOf needs objType's name to exist in OraSessionEnum; otherwise
        // IllegalArgumentException leaves the constructor, because only SQLException is caught.
        sessionObj =
            new OraSessionObj(conn, schema, OraSessionEnum.valueOf(objType.name()), objName);
      } else {
        // mysql 模式下的 synonym 由本类自行处理，不委托给 MysqlSessionObj
        if (OceanBaseSessionEnum.valueOf(objType.name()) != OceanBaseSessionEnum.synonym) {
          sessionObj =
              new MysqlSessionObj(
                  conn, schema, MysqlSessionEnum.valueOf(objType.name()), objName);
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Boolean exist() throws SQLException {
    // mysql 模式下的 synonym 没有委托对象，由本类按创建语句能否取得判断
    if (sessionObj == null && !isOracle && OceanBaseSessionEnum.valueOf(objType.name()) == OceanBaseSessionEnum.synonym) {
      // A synonym exists when getSynCreateSql finds a row; a null result means that schema has no
      // synonym by this name.
      return getSynCreateSql(schema) != null;
    }
    return sessionObj.exist();
  }

  @Override
  public String getCreateSql() throws SQLException {
    // The cast requires objType to be an OceanBaseSessionEnum constant, whereas the constructor
    // matched only by name.
    OceanBaseSessionEnum type = (OceanBaseSessionEnum) objType;
    switch (type) {
      case table:
        if (isOracle) {
          // Oracle-mode tables go through OceanBaseTable, which builds the DDL from column
          // definitions and an optional tablespace clause.
          return new OceanBaseTable(conn, schema, objName).getCreateSql();

        } else {
          return sessionObj.getCreateSql();
        }
      case synonym:
        if (isOracle) {
          return sessionObj.getCreateSql();
        } else {
          return getSynCreateSql(schema);
        }
      default:
        return sessionObj.getCreateSql();
    }
  }

  private String getSynCreateSql(String schema) throws SQLException {
    // __all_database is joined twice: d ties the synonym's own database to schema, and d2 resolves
    // the database of its target. The synonym name comes from the inherited qCondObjName string.
    String sql =
        "select\n"
            + "  s.object_name,\n"
            + "  d2.database_name\n"
            + "from\n"
            + "  oceanbase.__all_synonym s,\n"
            + "  oceanbase.__all_database d,\n"
            + "  oceanbase.__all_database d2\n"
            + "  where\n"
            + "  s.database_id = d.database_id\n"
            + "  and s.object_database_id = d2.database_id\n"
            + "  and d.database_name = ?"
            + "  and s.synonym_name = '"
            + qCondObjName
            + "'";
    Map<String, String> map = selectFirstRow(sql, schema);
    // Example: synonym s1 in schema a that points to b.t1 gives "create or replace synonym " + s1
    // + " for " + b + "." + t1, with each name quoted by SqlStrUtil for MySQL.
    if (map.size() > 0) {
      String tabOwner = map.get("database_name");
      String tabName = map.get("object_name");
      StringBuilder sb = new StringBuilder();
      sb.append("create or replace synonym ");
      sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, this.objName));
      sb.append(" for ");
      sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, tabOwner));
      sb.append(".");
      sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.mysql, tabName));
      return sb.toString();
    } else {
      return null;
    }
  }

  /**
   * Reads only the first row and keys each column by its lower-cased label, so the lookups of
   * "database_name" and "object_name" work however the server cases the labels; it returns an
   * empty map when there are no rows.
   */
  private Map<String, String> selectFirstRow(String sql, String param) throws SQLException {
    Map<String, String> map = new LinkedHashMap<>();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, param);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          ResultSetMetaData md = rs.getMetaData();
          for (int i = 1; i <= md.getColumnCount(); i++) {
            map.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
          }
        }
      }
    }
    return map;
  }
}
