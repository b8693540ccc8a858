/*
 * Gives an OceanBase table's column definitions and comments as ordered maps, by passing the calls
 * to OraColum or MysqlColum according to the mode detected at construction.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.mysql.tab.MysqlColum;
import com.hh.frame.dbobj2.ora.tab.OraColum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class OceanBaseColum extends AbsColumn {
  private boolean isOracle = false;
  private AbsColumn colum;

  public OceanBaseColum(Connection conn, String schema, String tabName) {
    super(conn, schema, tabName);
    try {
      isOracle = DriverUtil.getOceanBaseMode(conn) == DBTypeEnum.oracle;
      if (isOracle) {
        this.colum = new OraColum(conn, schema, tabName);
      } else {
        this.colum = new MysqlColum(conn, schema, tabName);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public LinkedHashMap<String, String> getDefMap() throws SQLException {
    // In Oracle mode, OceanBaseTable.getCreateSql feeds this map to OraTable to build the column
    // list.
    return this.colum.getDefMap();
  }

  @Override
  public LinkedHashMap<String, String> getCommentMap() throws SQLException {
    return this.colum.getCommentMap();
  }
}
