/*
 * Reads one Hive table through SQL on the connection held by AbsTab. It checks existence with show
 * tables, reads columns with SHOW COLUMNS, gets the DDL with show create table and finds the
 * comment in describe formatted. Schema and table names pass through quoteIdentifier before they
 * enter any statement. getQualifiedName builds the schema.table form that the DDL and comment
 * queries use.
 */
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
    	// The names show tables gives for the schema (the current database when blank).
    	String sql = StringUtils.isNotBlank(schema) ? "show tables in " + quoteIdentifier(schema) : "show tables";
    	// contains is an exact, case-sensitive match against the returned names.
    	return SqlQueryUtil.selectOneColumn(conn, sql).contains(tabName);
    }

    public Map<String, String> getStat() throws SQLException
    {
        return new LinkedHashMap<>();
    }

    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException
    {
        // Only the COLUMN constant, compared by identity, has a lister; any other kind returns
        // null.
        if (subObjType == TabObjEnum.COLUMN)
        {
            return getColumnNameList(schema);
        }
        return null;
    }

    public Set<Enum<?>> getSubObjTypes()
    {
    	List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabObjEnums)
        {
            enums.add(e);
        }
        return enums;
    }

    public String getCreateSql() throws SQLException
    {
		// show create table gives the statement one line a row.
		List<String> lines = SqlQueryUtil.selectOneColumn(conn, "show create table " + getQualifiedName());
		// Lines are joined with newlines, and a result with no rows gives null rather than an
		// empty string.
		return lines.isEmpty() ? null : String.join("\n", lines);
    }
    public String getComment() throws SQLException{
    	// describe formatted lists the table parameters as rows with a blank first column, e.g.
    	// ("", "comment", "the text").
    	List<List<String>> rows = SqlQueryUtil.selectStrList(conn, "describe formatted " + getQualifiedName());
    	// The first row is skipped, and Math.min keeps subList valid on an empty result by turning
    	// it into subList(0, 0). The first matching row wins, and no match gives null.
    	for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
    		if (row.size() > 2 && StringUtils.isBlank(row.get(0)) && "comment".equals(StringUtils.trim(row.get(1)))) {
    			return StringUtils.trim(row.get(2));
    		}
    	}
    	return null;
    }

    // the table name, qualified by the schema when one is given
    private String getQualifiedName()
    {
    	// For schema db and table t this gives `db`.`t`; a blank schema gives just `t`.
    	return StringUtils.isNotBlank(schema) ? quoteIdentifier(schema) + "." + quoteIdentifier(tabName) : quoteIdentifier(tabName);
    }
    public LinkedHashSet<String> getColumnNameList(String schema) throws SQLException
    {
    	// This uses the schema argument, not the field, so the caller chooses the database, as in
    	// SHOW COLUMNS FROM `t` in `db`.
    	String sql ="SHOW COLUMNS FROM " + quoteIdentifier(tabName); 
    	if(StringUtils.isNotBlank(schema)){
    		sql ="SHOW COLUMNS FROM " + quoteIdentifier(tabName) + " in "+quoteIdentifier(schema); 
    	}
    	List<String> cols = SqlQueryUtil.selectOneColumn(conn, sql);
        return new LinkedHashSet<String>(cols);
    }

    private static String quoteIdentifier(String name)
    {
        // Doubling embedded backticks keeps the name a single identifier, so x`y becomes `x``y`; a
        // null name throws NullPointerException.
        return "`" + name.replace("`", "``") + "`";
    }
}
