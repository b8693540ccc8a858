/*
 * Unique-key variant of OceanBasePk; returning UK from getTabObjType makes the inherited
 * constructor pick OraUK or MysqlUK.
 */
package com.hh.frame.dbobj2.oceanbase.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

public class OceanBaseUK extends OceanBasePk {

  public OceanBaseUK(Connection conn, String schema, String tabName, List<String> objNames) {
    super(conn, schema, tabName, objNames);
  }

  @Override
  public TabObjEnum getTabObjType() {
    return TabObjEnum.UK;
  }
}
