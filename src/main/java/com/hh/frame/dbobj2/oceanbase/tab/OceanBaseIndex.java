/*
 * Produces index create statements for an OceanBase table through an OraIndex or MysqlIndex
 * delegate, chosen from the connection's mode; getTabObjType always reports INDEX whatever the
 * mode.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;
import com.hh.frame.dbobj2.mysql.tab.MysqlIndex;
import com.hh.frame.dbobj2.ora.tab.OraIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OceanBaseIndex extends AbsIndex {
  private boolean isOracle = false;
  private AbsIndex index;

  public OceanBaseIndex(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        this.index = new OraIndex(conn, schema, tabName, objNames);
      } else {
        this.index = new MysqlIndex(conn, schema, tabName, objNames);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public List<String> getCreateSqls() throws SQLException {
    // The store-info flag lives on this wrapper, so it is copied to the delegate just before each
    // call, and the delegate then uses the wrapper's current value.
    this.index.setConstainStoreInfo(constainStoreInfo);
    return this.index.getCreateSqls();
  }

  @Override
  public TabObjEnum getTabObjType() {
    return TabObjEnum.INDEX;
  }
}
