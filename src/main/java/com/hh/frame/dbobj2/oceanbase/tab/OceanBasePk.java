/*
 * Produces primary-key or unique-key DDL and bound column names for an OceanBase table. The
 * constructor picks one of four delegates, OraPk, OraUK, MysqlPk or MysqlUK, from the mode and
 * from getTabObjType, and both public methods pass straight through to it.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsPK;
import com.hh.frame.dbobj2.mysql.tab.MysqlPk;
import com.hh.frame.dbobj2.mysql.tab.MysqlUK;
import com.hh.frame.dbobj2.ora.tab.OraPk;
import com.hh.frame.dbobj2.ora.tab.OraUK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OceanBasePk extends AbsPK {
  private boolean isOracle = false;
  private AbsPK absPK;

  public OceanBasePk(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      // OceanBaseUK overrides getTabObjType, so its unique keys go to the dialect's UK class.
      boolean isUk = getTabObjType() == TabObjEnum.UK;
      if (isOracle) {
        this.absPK = isUk ? new OraUK(conn, schema, tabName, objNames) : new OraPk(conn, schema, tabName, objNames);
      } else {
        this.absPK = isUk ? new MysqlUK(conn, schema, tabName, objNames) : new MysqlPk(conn, schema, tabName, objNames);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public List<String> getAlterSqls() throws SQLException {
    return this.absPK.getAlterSqls();
  }

  @Override
  public List<String> getBindColumNames(String keyName) throws SQLException {
    return this.absPK.getBindColumNames(keyName);
  }
}
