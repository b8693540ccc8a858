/*
 * Lists the objects in an OceanBase schema and counts them, in either the tenant's Oracle or its
 * MySQL compatibility mode. The constructor asks DriverUtil for the mode once and builds a
 * matching OraSession or MysqlSession delegate. In Oracle mode the later calls mostly run their
 * own catalog queries; in MySQL mode they mostly go to that delegate. getStat counts through
 * getSubObjNames, which sends tables and views to their own helpers and every other type to a
 * generic object lookup.
 */
package com.hh.frame.dbobj2.oceanbase;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.ora.OraSchema;
import com.hh.frame.dbobj2.ora.OraSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class OceanBaseSession extends AbsSession {
  /* OceanBase database 有两种租户模式（租户不同于用户user的概念，带有租户模式 有MySQL 模式 和 Oracle 模式两种）
  继承的方法实现，按照租户模式不同，调用声明的实体类的方法：AbsSession session;
  因为，安装系统的时候，选择一种模式，后续使用不能更改，这个在连接的时候判断数据库连接的类型，只能是其中一种session
  */
  private AbsSession session;
  /**
   * Stays false if the mode lookup throws SQLException, because the catch block only prints the
   * stack trace and construction still finishes.
   */
  private boolean isOracle = false;

  public OceanBaseSession(Connection conn, String schema) {
    super(conn, schema);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        session = new OraSession(conn, schema);
      } else {
        session = new MysqlSession(conn, schema);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Map<String, String> getStat() throws SQLException {
    Map<String, String> map = new LinkedHashMap<>();
    // Each count is the size of a name set, turned into a string by appending an empty string; the
    // LinkedHashMap keeps the labels in insertion order.
    map.put("表格", getSubObjNames(OceanBaseSessionEnum.table).size() + "");
    map.put("视图", getSubObjNames(OceanBaseSessionEnum.view).size() + "");
    map.put("同义词", getSubObjNames(OceanBaseSessionEnum.synonym).size() + "");
    // Sequences are counted only in Oracle mode; in MySQL mode getObjectSubObjNames would return
    // an empty set for them.
    if (isOracle) {
      map.put("序列", getSubObjNames(OceanBaseSessionEnum.sequence).size() + "");
    }
    return map;
  }

  @Override
  public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
    // The comparison is by identity, so only OceanBaseSessionEnum constants match here; any other
    // enum falls through to getObjectSubObjNames, which converts it by constant name.
    if (subObjType == OceanBaseSessionEnum.table) {
      return getTableNames(schema);
    } else if (subObjType == OceanBaseSessionEnum.view) {
      return getViewNames(schema);
    }
    return getObjectSubObjNames(schema, subObjType);
  }

  @Override
  public Set<Enum<?>> getSubObjTypes() throws SQLException {
    // Always all four constants in declaration order (table, view, sequence, synonym), whatever
    // the mode.
    List<OceanBaseSessionEnum> sessionEnums = EnumUtils.getEnumList(OceanBaseSessionEnum.class);
    return new LinkedHashSet<>(sessionEnums);
  }

  private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
    if (isOracle) {
      // The query skips rows with an IOT_NAME and nested tables, and uses the (+) outer join to
      // keep tables that have no comment. selectNames reads only the first column, table_name, and
      // the ORDER BY sets the order the LinkedHashSet keeps.
      String sql =
          "SELECT T.TABLE_NAME as table_name, \n"
              + "            T.OWNER as owner, \n"
              + "            T.TABLESPACE_NAME as table_space, \n"
              + "            TC.COMMENTS \n"
              + "            FROM SYS.ALL_ALL_TABLES T,\n"
              + "                 SYS.ALL_TAB_COMMENTS TC\n"
              + "            WHERE T.IOT_NAME IS NULL\n"
              + "              AND T.NESTED = 'NO'\n"
              + "              AND TC.OWNER(+) = T.OWNER\n"
              + "              AND TC.TABLE_NAME(+) = T.TABLE_NAME\n"
              + "              AND T.OWNER = ?\n"
              + "            ORDER BY T.TABLE_NAME ";
      return new LinkedHashSet<>(selectNames(sql, schema));
    }

    return session.getSubObjNames(OceanBaseSessionEnum.table);
  }

  private LinkedHashSet<String> getViewNames(String schema) throws SQLException {
    if (isOracle) {
      // In Oracle mode, view names come from OraSchema's view list rather than from a query in
      // this class.
      OraSchema oraSchema = new OraSchema(conn, schema);
      return new LinkedHashSet<>(oraSchema.getAllViewName());
    }

    return session.getSubObjNames(OceanBaseSessionEnum.view);
  }

  private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType)
      throws SQLException {
    // valueOf matches by constant name and throws IllegalArgumentException when the name is not in
    // OceanBaseSessionEnum.
    OceanBaseSessionEnum sessionEnum = OceanBaseSessionEnum.valueOf(subObjType.name());
    if (isOracle) {
      String sql =
          "select object_name from "
              + " all_objects where  owner=? "
              + " and object_type=?";
      // object_type is bound to the constant's dbType; for example, sequence binds 'SEQUENCE' and
      // synonym binds 'SYNONYM'.
      return new LinkedHashSet<>(selectNames(sql, schema, sessionEnum.getDbType()));
    }

    if (sessionEnum == OceanBaseSessionEnum.synonym) {
      // In MySQL mode, synonyms come from the internal __all_synonym table, joined to
      // __all_database on database_id and filtered by database_name equal to schema.
      String sql =
          "select\n"
              + "  s.synonym_name\n"
              + "from\n"
              + "  oceanbase.__all_synonym s,\n"
              + "  oceanbase.__all_database d\n"
              + "  where\n"
              + "  s.database_id = d.database_id\n"
              + "  and d.database_name = ?";

      return new LinkedHashSet<>(selectNames(sql, schema));
    }
    // Any other type in MySQL mode, such as sequence, yields an empty set.
    return new LinkedHashSet<>();
  }

  /**
   * Binds params in order to placeholders 1..n and collects column 1 of every row; an empty result
   * gives an empty list, and try-with-resources closes the statement and the result set.
   */
  private List<String> selectNames(String sql, String... params) throws SQLException {
    List<String> names = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setString(i + 1, params[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          names.add(rs.getString(1));
        }
      }
    }
    return names;
  }

  @Override
  public String getSessionId() throws SQLException {
    return session.getSessionId();
  }

  @Override
  public Boolean hasCommit() throws SQLException {
    return session.hasCommit();
  }
}
