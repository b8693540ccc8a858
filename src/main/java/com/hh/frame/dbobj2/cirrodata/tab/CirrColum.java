/*
 * Reads column metadata for one table from the all_tab_columns and all_col_comments dictionary
 * views and turns it into maps keyed by column name. getDefMap fetches rows ordered by column_id
 * and passes them to buildColDefine, which rewrites each row into a type clause with an optional
 * default. getCommentMap and getProp each run their own queries for comments and for the
 * properties of a single column. The connection, schema, tabName and qConTabName all come from
 * AbsColumn.
 */
package com.hh.frame.dbobj2.cirrodata.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CirrColum extends AbsColumn {

	public CirrColum(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	@Override
	public LinkedHashMap<String, String> getDefMap() throws SQLException {
		StringBuffer sb = new StringBuffer();
		// buildColDefine reads these columns by position, so changing the order of this select
		// list changes which value lands in each part of a definition.
		sb.append("select COLUMN_NAME, DATA_TYPE,DATA_LENGTH, DATA_PRECISION, DATA_DEFAULT,DATA_SCALE,NULLABLE,DATA_TYPE_OWNER from  "); // 加 schema
		sb.append(" all_tab_columns ");
		sb.append(" where table_name='%s' ");
		sb.append(" and owner='%s' ");
		sb.append(" order by column_id");
		List<List<String>> dataList = SqlQueryUtil.selectStrList(conn,
				String.format(sb.toString(), qConTabName, schema.replaceAll("'", "''")));// 加schema
		return buildColDefine(dataList);
	}

	@Override
	public LinkedHashMap<String, String> getCommentMap() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select a.comments,a.column_name from ");
		sb.append(" all_col_comments a join all_tab_columns b");
		sb.append(" on a.table_name=b.table_name and a.column_name=b.column_name");
		sb.append(" where a.table_name='%s' ");
		sb.append(" and a.owner='%s' ");// 加schema
		sb.append(" and b.owner='%s' ");// 加schema
		sb.append(" order by b.column_id ");
		String schemaStr = schema.replaceAll("'", "''");
		List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true, conn,
				String.format(sb.toString(), qConTabName, schemaStr, schemaStr));// 加schema
		LinkedHashMap<String, String> comMap = new LinkedHashMap<String, String>();
		// The LinkedHashMap keeps the column_id order of the rows and takes each row's COLUMN_NAME
		// and COMMENTS entries as key and value.
		comList.forEach(x -> comMap.put(x.get("COLUMN_NAME"), x.get("COMMENTS")));
		return comMap;
	}

	private LinkedHashMap<String, String> buildColDefine(List<List<String>> dataList) {
		LinkedHashMap<String, String> defMap = new LinkedHashMap<String, String>();
		// The loop starts at 1, so the first element of dataList never becomes a column
		// definition.
		for (int i = 1; i < dataList.size(); i++) {
			List<String> data = dataList.get(i);
			String columnName = data.get(0);// 字段名称
			String dataType = data.get(1);// 字段数据类型
			String dataLen = data.get(2);// 字段长度
			String dataPreci = data.get(3);
			String dataDefv = data.get(4);
			String dataScale = data.get(5);
			String dataTypeOwner = data.get(7);
			String define = "";
			// NUMBER maps three ways. No precision and no scale stays plain NUMBER, and no
			// precision with scale "0" becomes INT. Anything else becomes NUMBER(p,s) with "*" for
			// a missing precision, so precision 10 with scale 2 gives NUMBER(10,2), and a blank
			// precision with scale 3 gives NUMBER(*,3).
			if (dataType.equals("NUMBER")) {
				if (StringUtils.isBlank(dataPreci) && StringUtils.isBlank(dataScale)) {// 长度为空说明是浮点数
					dataType = "NUMBER";
					define = "";
				} else if (StringUtils.isBlank(dataPreci) && dataScale.equals("0")) {
					dataType = "INT";
					define = "";
				} else {
					dataType = "NUMBER";
					if (StringUtils.isBlank(dataPreci)) {
						dataPreci = "*";
					}
					define = String.format("(%s,%s)", dataPreci, dataScale);
				}
			}
			if (dataType.equals("VARCHAR2") || dataType.equals("CHAR") || dataType.equals("RAW")) {
				define = String.format("(%s)", dataLen);
			}
			if (dataType.equals("NVARCHAR2") || dataType.equals("NCHAR")) {
				// DATA_LENGTH is halved, so 40 gives (20); a null or non-numeric length makes
				// parseInt throw NumberFormatException.
				define = String.format("(%d)", Integer.parseInt(dataLen) / 2);
			}
			if (dataType.equals("FLOAT")) {
				define = String.format("(%s)", dataPreci);
				// Precision 126 is written as bare FLOAT, and any other precision, such as 53, as
				// FLOAT(53).
				if (define.equals("(126)")) {
					define = "";
				}
			}
			if (StringUtils.isNotBlank(dataTypeOwner)) {
				dataType = "\"" + dataType + "\"";
			}
			StringBuffer colDefine = new StringBuffer();
			// With a default this gives two spaces, as in NUMBER(10,2)  default 0; trim only
			// removes the trailing space that is left when there is no default.
			colDefine.append(String.format("%s%s ", dataType, define));
			if (StringUtils.isNotBlank(dataDefv)) {
				colDefine.append(String.format(" default %s", dataDefv));
			}
			defMap.put(columnName, colDefine.toString().trim());
		}
		return defMap;
	}


	/**
	 * Returns one row for a single column of tabName, with lower-case aliases for type,
	 * nullability, default, precision, scale, length and comment. The schema, table and column
	 * names all have their quotes doubled before being formatted in.
	 */
	public Map<String, String> getProp(String columnName) throws SQLException {
		String sql = "SELECT ut.COLUMN_NAME  as \"column_name\",\n" +
				"       ut.DATA_TYPE    as \"type\",\n" +
				"       ut.NULLABLE     as \"is_null_value\",\n" +
				"       ut.DATA_DEFAULT as \"default_value\",\n" +
				"       ut.DATA_PRECISION as \"precision\",\n" +
				"       ut.DATA_SCALE as \"scale\",\n" +
				"       ut.DATA_LENGTH as \"length\",\n" +
				"       uc.COMMENTS     as \"comment\"\n" +
				"FROM all_tab_columns ut\n" +
				"         INNER JOIN all_col_comments uc ON ut.TABLE_NAME = uc.table_name\n" +
				"    AND ut.COLUMN_NAME = uc.column_name\n" +
				"WHERE ut.owner = '%s'\n" +
				"  and ut.table_name = '%s' and ut.COLUMN_NAME = '%s'";

		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql,
				StringUtils.replace(schema, "'", "''"), StringUtils.replace(tabName, "'", "''"),
				StringUtils.replace(columnName, "'", "''")));
	}
}
