/*
 * Builds Informix column definitions and reads inheritance rows from the catalog.
 * getInformixColumns combines two sources. Catalog rows from syscolumns, systables and sysdefaults
 * give each column's coltype and stored default. The metadata of a select * on the table gives the
 * names, type names, precision and scale. Each metadata column is matched to its catalog row by
 * name, which adds the not null and default clauses.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InformixObjSqlUtil
{
	public static LinkedHashMap<String, String> getInformixColumns(Connection con, String owner, String tabname) throws SQLException
	{
		LinkedHashMap<String, String> columns = new LinkedHashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" select c.coltype, c.colname, sd.default, sd.type from syscolumns c join systables t on c.tabid = t.tabid");
		sql.append(" left join sysdefaults sd on c.tabid = sd.tabid and c.colno=sd.colno ");
		sql.append(" where t.owner = %s and t.tabname = %s ");
		// Owner and table name are quoted as string literals before they fill the two %s slots.
		List<Map<String, String>> colRows = SqlQueryUtil.selectStrMapList(con, String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, owner), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabname)));
		try
		{

			sql = new StringBuffer();
			// Only the double-quoted table name is used here, without the owner, and only the
			// metadata of the result is read.
			sql.append("select * from ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, tabname));
			ps = con.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			ResultSetMetaData rm = rs.getMetaData();
			for (int index = 1; index <= rm.getColumnCount(); index++)
			{
				StringBuffer column = new StringBuffer();
				String name = rm.getColumnName(index);
				String type = rm.getColumnTypeName(index);
				int pre = rm.getPrecision(index);
				int scale = rm.getScale(index);
				String def = null;
				boolean isNotNull = false;
				// Names must match exactly; a column with no catalog row gets no default and no
				// not null.
				for (Map<String, String> item : colRows)
				{
					if (!item.get("colname").equals(name))
					{
						continue;
					}
					else
					{
						def = item.get("default");
						String defType = item.get("type");
						// For the default kinds, T gives today and U gives current_user. C turns
						// the type into a current expression, so datetime year to second becomes
						// current year to second.
						if ("T".equals(defType))
						{
							def = "today";
						}
						else if ("U".equals(defType))
						{

							def = "current_user";
						}
						else if ("C".equals(defType))
						{

							def = type.replace("datetime", "current");
						}
						else if ("L".equals(defType))
						{
							// For a literal default on a non-character type, only the text after
							// the first space is kept. For an interval type that value goes after
							// the keyword, so interval day to second with value 5 becomes
							// interval(5) day to second. Character literals are quoted instead.
							List<String> lists = Arrays.asList(new String[] { "char", "nchar", "nvarchar", "varchar", "boolean", "lvarchar" });
							if (lists.indexOf(type) == -1)
							{
								def = def.substring(def.indexOf(" ")).trim();
								if (type.contains("interval"))
								{
									def = type.replace("interval", "interval(" + def + ")");
								}
							}
							else
							{
								def = SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, def);
							}
						}
						int coltype = Integer.valueOf(item.get("coltype"));
						// These coltype values mark the column not null; coltype 4118 instead
						// double-quotes the type name.
						if ((coltype >= 256 && coltype < 2061) || coltype == 2317 || coltype == 4374)
						{
							isNotNull = true;
						}
						if (coltype == 4118)
						{
							type = SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, type);
						}
						break;
					}
				}
				column.append(type);
				// Character types take a length from the precision, as in varchar(20).
				// Decimal-like types take (precision,scale), as in decimal(10,2), or only
				// (precision) when the scale is larger than the precision.
				List<String> lists = Arrays.asList(new String[] { "char", "nchar", "nvarchar", "varchar", "lvarchar" });
				if (lists.indexOf(type) != -1)
				{
					column.append("(").append(pre).append(") ");
				}
				lists = Arrays.asList(new String[] { "decimal", "dec", "numeric", "money" });
				if (lists.indexOf(type) != -1)
				{
					if (scale > pre)
					{
						column.append("(").append(pre).append(") ");
					}
					else
					{
						column.append("(").append(pre).append(",").append(scale).append(") ");
					}
				}
				if (isNotNull)
				{
					column.append(" not null ");
				}
				if (def != null)
				{
					column.append(" default ").append(def);
				}
				// Entries keep the column order of the select * result.
				columns.put(name, column.toString());
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (ps != null)
			{
				ps.close();
			}
		}
		return columns;

	}

	public static Map<String, String> getInherits(Connection conn, int child, String type) throws SQLException
	{
		// Only t or T is accepted; any other value throws before a query runs.
		if (!StringUtils.equalsAny(type, "t", "T"))
		{
			throw new RuntimeException(String.format("无效的类型 %s,t = 命名 ROW 类型 T = 表", type));
		}
		return SqlQueryUtil.selectOneStrMap(conn, String.format("select * from SYSINHERITS where child = %s and class = '%s'", child, type));
	}
}
