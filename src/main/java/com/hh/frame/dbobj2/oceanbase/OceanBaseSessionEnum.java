/*
 * Lists the kinds of schema object that the OceanBase session reports; each kind pairs its
 * all_objects object_type string with a Chinese description.
 */
package com.hh.frame.dbobj2.oceanbase;

import java.util.LinkedHashMap;
import java.util.Map;

public enum OceanBaseSessionEnum {
  table("TABLE", "表格集合"),
  view("VIEW", "视图集合"),
  sequence("SEQUENCE", "序列"),
  synonym("SYNONYM", "同义词");

  private final String dbType;
  private final String desc;

  OceanBaseSessionEnum(String dbType, String desc) {
    this.dbType = dbType;
    this.desc = desc;
  }

  public String getDesc() {
    return this.desc;
  }

  public String getDbType() {
    return this.dbType;
  }

  /**
   * Maps every constant to its description, in declaration order.
   */
  public static Map<Enum<?>, String> getEnumMap() {
    Map<Enum<?>, String> rootenums = new LinkedHashMap<>();
    OceanBaseSessionEnum[] enums = OceanBaseSessionEnum.values();
    for (OceanBaseSessionEnum sessionEnum : enums) {
      rootenums.put(sessionEnum, sessionEnum.getDesc());
    }
    return rootenums;
  }
}
