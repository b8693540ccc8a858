/*
 * Gives check-constraint DDL, bound column names and conditions for an OceanBase table by passing
 * every call to an OraCK or a MysqlCK, chosen once in the constructor from the connection's
 * compatibility mode.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsCK;
import com.hh.frame.dbobj2.mysql.tab.MysqlCK;
import com.hh.frame.dbobj2.ora.tab.OraCK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OceanBaseCK extends AbsCK {
  private boolean isOracle = false;
  private AbsCK absCK;

  public OceanBaseCK(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
    try {
      // If mode detection throws SQLException, the exception is only printed, so construction
      // succeeds with absCK unassigned.
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        this.absCK = new OraCK(conn, schema, tabName, objNames);
      } else {
        this.absCK = new MysqlCK(conn, schema, tabName, objNames);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public List<String> getAlterSqls() throws SQLException {
    return this.absCK.getAlterSqls();
  }

  @Override
  public List<String> getBindColumNames(String keyName) throws SQLException {
    return this.absCK.getBindColumNames(keyName);
  }

  @Override
  public String getCondition(String ckName) throws SQLException {
    return this.absCK.getCondition(ckName);
  }
}
