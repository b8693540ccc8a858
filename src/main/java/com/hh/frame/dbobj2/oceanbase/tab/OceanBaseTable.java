/*
 * Gives an OceanBase table's statistics, sub-objects, columns, comment, existence and create
 * statement in either compatibility mode. The constructor builds an OraTable or MysqlTable
 * delegate once, and most methods forward to it. In Oracle mode, getCreateSql builds the DDL
 * itself from OceanBaseColum definitions plus an optional tablespace clause.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class OceanBaseTable extends AbsTab {

  /* OceanBase database 有两种租户模式（租户不同于用户user的概念，带有租户模式 有MySQL 模式 和 Oracle 模式两种）
  继承的方法实现，按照租户模式不同，调用声明的实体类的方法：AbsTab tab;
  因为，安装系统的时候，选择一种模式，后续使用不能更改，这个在连接的时候判断数据库连接的类型，只能是其中一种session
  */
  private boolean isOracle = false;
  private AbsTab tab;

  public OceanBaseTable(Connection conn, String schema, String tabName) {
    super(conn, schema, tabName);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        this.tab = new OraTable(conn, schema, tabName);
      } else {
        this.tab = new MysqlTable(conn, schema, tabName);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Map<String, String> getStat() throws SQLException {
    return tab.getStat();
  }

  @Override
  public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
    return tab.getSubObjNames(subObjType);
  }

  @Override
  public Set<Enum<?>> getSubObjTypes() {
    // Every TabObjEnum constant in declaration order, with no filtering by mode.
    List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
    Set<Enum<?>> enums = new LinkedHashSet<>();
    for (Enum<?> e : tabObjEnums) {
      enums.add(e);
    }
    return enums;
  }

  @Override
  public String getCreateSql() throws SQLException {
    if (isOracle) {
      // The cast holds because the constructor creates an OraTable whenever isOracle is true.
      OraTable oraTable = (OraTable) this.tab;
      String createSql = "";

      OceanBaseColum oceanBaseColum = new OceanBaseColum(conn, schema, this.tabName);
      LinkedHashMap<String, String> definedMap = oceanBaseColum.getDefMap();
      // Column definitions come from OceanBaseColum, which uses OraColum in this mode; OraTable
      // then turns them into the CREATE TABLE text.
      createSql = oraTable.getTabCreateSql(definedMap, this.tabName);

      // Without store info the statement ends here; with it, the tablespace is looked up by
      // qConTabName, and a null tablespace_name also returns the bare statement.
      if (!constainStoreInfo) {
        return createSql;
      }

      Map<String, String> tableInfo = oraTable.getTabInfo(schema, qConTabName);
      if (tableInfo.get("tablespace_name") == null) {
        return createSql;
      }

      StringBuffer otherInfo = new StringBuffer(" ");
      // Example: tablespace USERS appends "  tablespace USERS", with two leading spaces, because
      // the buffer starts with one and the literal adds another.
      otherInfo.append(" tablespace ").append(tableInfo.get("tablespace_name"));

      return createSql + otherInfo;

    } else {
      // MySQL mode builds a fresh MysqlTable here instead of using the delegate.
      MysqlTable mysqlTable = new MysqlTable(conn, schema, this.tabName);
      return mysqlTable.getCreateSql();
    }
  }

  public LinkedHashSet<String> getColumnNameList() throws SQLException {
    if (isOracle) {
      OraTable oraTable = (OraTable) this.tab;
      return oraTable.getColumnNameList();
    } else {
      MysqlTable mysqlTable = (MysqlTable) this.tab;
      // The MySQL variant needs the schema passed in explicitly.
      return mysqlTable.getColumnNameList(schema);
    }
  }

  @Override
  public Boolean exist() throws SQLException {
    return this.tab.exist();
  }

  @Override
  public String getComment() throws SQLException {
    return this.tab.getComment();
  }
}
