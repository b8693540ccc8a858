/*
 * Reads column definitions, comments and properties of one DM table from all_tab_columns and
 * all_col_comments. getDefMap fetches rows in column_id order and hands them to buildColDefine,
 * which turns each row into a type text with size and default keyed by column name. getCommentMap
 * keys comments by column name in the same order, and getProp returns one column's properties
 * under lower-case aliases. A blank schema is filled at construction from the connection's user
 * name.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DmColum extends AbsColumn {

	public DmColum(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
		// If reading the user name fails, the trace is printed and the schema stays blank.
		if (StringUtils.isBlank(this.schema)) {
			try {
				this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public LinkedHashMap<String, String> getDefMap() throws SQLException {

		StringBuffer sb = new StringBuffer();
		// The user_types join matches when data_type equals typecode joined with typeid, so
		// datatype becomes the user type's name and type_name is non-null for such columns.
		sb.append(
				"select a.column_name,NVL(b.type_name,a.data_type) datatype,a.data_length,a.data_precision,a.data_default,");
		sb.append("a.data_scale,a.nullable,a.data_type_owner,b.type_name from ");
		sb.append(" all_tab_columns a ");
		sb.append("left join user_types b on a.data_type=concat(b.typecode,b.typeid) ");
		sb.append(" where table_name='%s' ");
		sb.append(" and owner='%s' ");
		sb.append(" order by column_id");

		// The select list order fixes the indexes buildColDefine reads: 0 name, 1 type, 2 length,
		// 3 precision, 4 default, 5 scale, 8 type_name.
		List<List<String>> dataList = SqlQueryUtil.selectStrList(conn,
				String.format(sb.toString(), StringUtils.replace(qConTabName, "'", "''"), schema.replaceAll("'", "''")));

		return buildColDefine(dataList);

	}

	@Override
	public LinkedHashMap<String, String> getCommentMap() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select a.column_name,a.comments from ");
		sb.append(" all_col_comments a join all_tab_columns b");
		sb.append(" on a.table_name=b.table_name and a.column_name=b.column_name");
		sb.append(" where a.table_name='%s' ");
		sb.append(" and a.schema_name='%s' ");
		sb.append(" and b.owner='%s' ");
		sb.append(" order by b.column_id ");
		String schemaStr=schema.replaceAll("'", "''");

		// The same escaped schema fills both the comment view's schema_name and the column view's
		// owner; rows are read back by the upper-case keys COLUMN_NAME and COMMENTS.
		List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true, conn,
				String.format(sb.toString(), StringUtils.replace(qConTabName, "'", "''"),schemaStr,schemaStr));
		LinkedHashMap<String, String> comMap =new LinkedHashMap<>();
		comList.forEach(x -> comMap.put(x.get("COLUMN_NAME"), x.get("COMMENTS")));
		return comMap;
	}

	private LinkedHashMap<String, String> buildColDefine(List<List<String>> dataList) {

		LinkedHashMap<String, String> defMap = new LinkedHashMap<>();

		// The loop starts at index 1, so the list at index 0 never becomes a column entry.
		for (int i = 1; i < dataList.size(); i++) {
			List<String> data = dataList.get(i);
			String columnName = data.get(0);
			String dataType = data.get(1);

			String dataLen = data.get(2);
			String dataPreci = data.get(3);
			String dataDefv = data.get(4);
			String dataScale = data.get(5);

			String typeName = data.get(8);

			String define = "";
			// Numeric types get "(precision,scale)" only when precision is non-null, e.g. NUMBER
			// with 10 and 2 gives NUMBER(10,2), and a null precision leaves plain NUMBER.
			if (dataType.equals("NUMERIC") || dataType.equals("DECIMAL") || dataType.equals("NUMBER")
					|| dataType.equals("DEC")) {
				if (dataPreci != null) {
					define = String.format("(%s,%s)", dataPreci, dataScale);
				}
			} else if (dataType.equals("VARCHAR2") || dataType.equals("VARCHAR") || dataType.equals("CHAR")
					|| dataType.equals("CHARACTER") || dataType.equals("BINARY") || dataType.equals("VARBINARY")) {
				// Character and binary types take their length, e.g. VARCHAR of length 50 gives
				// VARCHAR(50).
				define = String.format("(%s)", dataLen);
			} else if (dataType.equals("TIME") || dataType.equals("TIMESTAMP") || dataType.equals("DATETIME")) {
				// Time types take their fractional precision from data_scale, e.g. TIMESTAMP with
				// scale 6 gives TIMESTAMP(6).
				define = String.format("(%s)", dataScale);
			}

			// A non-blank type_name marks a user-defined type, whose name is then double-quoted.
			if (StringUtils.isNotBlank(typeName)) {
				dataType = "\"" + dataType + "\"";
			}

			StringBuffer colDefine = new StringBuffer();
			colDefine.append(String.format("%s%s", dataType, define));
			// A default is appended as stored, e.g. a default of 0 turns NUMBER(10,2) into
			// "NUMBER(10,2) DEFAULT 0".
			if (StringUtils.isNotBlank(dataDefv)) {
				colDefine.append(String.format(" DEFAULT %s", dataDefv));
			}

			defMap.put(columnName, colDefine.toString());

		}

		return defMap;
	}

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

		// The plain table name is used here, and only one row is expected for the given owner,
		// table and column.
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, StringUtils.replace(schema, "'", "''"),
				StringUtils.replace(tabName, "'", "''"), StringUtils.replace(columnName, "'", "''")));
	}
}
