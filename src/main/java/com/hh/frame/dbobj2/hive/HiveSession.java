/*
 * Gives the AbsSession framework a schema-level view of a Hive database. getStat counts tables and
 * views by calling getSubObjNames. getSubObjNames sends the table kind to a show tables query and
 * every other kind to getObjectSubObjNames. getSubObjTypes lists the kinds from HiveSessionEnum in
 * declaration order, and every query runs on the conn and schema that AbsSession holds.
 */
package com.hh.frame.dbobj2.hive;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class HiveSession extends AbsSession{
	
    public HiveSession(Connection con,String schema) {
        super(con,schema);
    }

    public Map<String, String> getStat() throws SQLException
    {
        Map<String, String> map = new LinkedHashMap<>();
        // Each count is the size of a name set, turned into a string, so getting the stats runs
        // the same lookups that getSubObjNames runs for each kind.
        map.put("表格", getSubObjNames(HiveSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(HiveSessionEnum.view).size() + "");
        return map;
    }

    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException
    {
        // Kinds are matched by enum name with case ignored, so any enum constant named table, from
        // HiveSessionEnum or from another enum, lists tables.
        if (subObjType.name().equalsIgnoreCase(HiveSessionEnum.table.name()))
        {
            return getTableNames(schema);
        }
        return getObjectSubObjNames(schema, subObjType);
    }

    public Set<Enum<?>> getSubObjTypes() throws SQLException
    {
    	List<HiveSessionEnum> sessionEnums = EnumUtils.getEnumList(HiveSessionEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : sessionEnums)
        {
            enums.add(e);
        }
        return enums;
    }

    /**
     * The tables of the given schema; a blank schema lists the connection's current database.
     * Duplicate names collapse and query order is kept.
     */
    private LinkedHashSet<String> getTableNames(String schema) throws SQLException
    {
        // The schema goes inside backticks with each embedded backtick doubled, so a`b becomes
        // `a``b`.
        String sql = schema != null && !schema.trim().isEmpty() ? "show tables in `" + schema.replace("`", "``") + "`" : "show tables";
        List<String> tabNames = SqlQueryUtil.selectOneColumn(conn, sql);
        return new LinkedHashSet<String>(tabNames);
    }

    //获取其他对象
    private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> HiveObj) throws SQLException
    {
        // A null kind is rejected here; any other kind yields an empty set.
        if (HiveObj == null)
        {
            throw new RuntimeException("HiveObj不能为空");
        }
        return new LinkedHashSet<String>();
    }

	@Override
	public String getSessionId() throws SQLException {
		return null;
	}

	@Override
	public Boolean hasCommit() throws SQLException {
		return null;
	}
}
