package com.hh.frame.dbobj2.hive.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class HiveTable extends AbsTab
{
    public HiveTable(Connection con,String schema, String tabName) {
        super(con,schema, tabName);
    }

    public Boolean exist() throws SQLException
    {
    	return null;
    }

    public Map<String, String> getStat() throws SQLException
    {
        Map<String, String> map = new LinkedHashMap<>();
        return map;
    }

    /**
     * Constants are compared by identity; any type other than TabObjEnum.COLUMN returns null, not
     * an empty set, so callers must check for null.
     */
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException
    {
        if (subObjType == TabObjEnum.COLUMN)
        {
            return getColumnNameList(schema);
        }
        return null;
    }

    public Set<Enum<?>> getSubObjTypes()
    {
    	List<TabObjEnum> oraTabEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : oraTabEnums)
        {
            enums.add(e);
        }
        return enums;
    }

    public String getCreateSql() throws SQLException
    {
		return null;
    }
    public String getComment() throws SQLException{
    	return null;
    }
    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException
    {
    	// A blank or null schema leaves out the in clause, so the table is looked up in the
    	// connection's current database.
    	String sql ="SHOW COLUMNS FROM " + quoteIdentifier(tabName); 
    	if(StringUtils.isNotBlank(schema)){
    		sql ="SHOW COLUMNS FROM " + quoteIdentifier(tabName) + " in "+quoteIdentifier(schema); 
    	}
    	List<String> cols = SqlQueryUtil.selectOneColumn(conn, sql);
        return new LinkedHashSet<String>(cols);
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`. A
     * null name throws NullPointerException.
     */
    private static String quoteIdentifier(String name)
    {
        return "`" + name.replace("`", "``") + "`";
    }
}
