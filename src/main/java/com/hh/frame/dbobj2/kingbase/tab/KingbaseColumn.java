/*
 * Builds column definition fragments and column comments for one Kingbase table, each keyed by
 * column name in column position order. getDefMap reads information_schema.columns and turns each
 * row into a type, with any size suffix, plus an optional DEFAULT clause;
 * KingbaseTable.getCreateSql joins these into a CREATE TABLE statement. getCommentMap reads
 * comments from the sys_class and sys_attribute catalogs. Both queries name the table through the
 * inherited field qConTabName, while the schema is escaped here.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KingbaseColumn extends AbsColumn {

	public KingbaseColumn(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
	}

	@Override
	public LinkedHashMap<String, String> getDefMap() throws SQLException {
		LinkedHashMap<String, String> definedMap = new LinkedHashMap<>();
		String sql = "select column_name,udt_name,domain_name,character_maximum_length,numeric_precision,numeric_scale,datetime_precision,is_nullable,ordinal_position,column_default  "
				+ "from information_schema.columns where table_schema='%s' and table_name = '%s' order by ordinal_position";
		List<Map<String, String>> allProp = SqlQueryUtil.selectStrMapList(conn, String.format(sql, schema.replaceAll("'", "''"), qConTabName));
		for (Map<String, String> map : allProp) {
			StringBuffer sb = new StringBuffer();
			String columnName = map.get("column_name");
			String typeName = map.get("udt_name");
			String length = map.get("character_maximum_length");
			String numericPrecision = map.get("numeric_precision");
			String numericScale = map.get("numeric_scale");
			String defaultValue = map.get("column_default");
			String datetimePrecision = map.get("datetime_precision");
			String domainName = map.get("domain_name");

			String define = "";

			// Only these uppercase udt_name values get a size suffix, and any other type keeps
			// define empty. For example, VARCHAR with length 20 gives VARCHAR(20), and NUMERIC
			// with precision 10 and scale 2 gives NUMERIC(10,2).
			switch (typeName) {
				case "VARCHAR":
				case "BPCHAR":
				case "BIT":
				case "VARBIT":
					define = StringUtils.isNotBlank(length) ? String.format("(%s)", length) : "";
					break;
				case "NUMERIC":
					if (numericPrecision != null) {
						define = String.format("(%s,%s)", numericPrecision, numericScale);
					}
					break;
				case "TIME":
				case "TIMETZ":
				case "TIMESTAMP":
				case "TIMESTAMPTZ":
					// A blank precision adds no suffix, so the type falls back to the bare name.
					if (StringUtils.isNotBlank(datetimePrecision)) {
						define = String.format("(%s)", datetimePrecision);
					}
					break;
			}
			// A domain name, when present, replaces the type name and its size suffix. The trailing
			// space separates it from DEFAULT.
			sb.append(String.format("%s ", StringUtils.isNotBlank(domainName) ? domainName : typeName + define));
			// sequence-backed defaults are left out
			if (StringUtils.isNotBlank(defaultValue) && !defaultValue.contains("NEXTVAL('")) {
				// The type part already ends in a space, so the result has two spaces before
				// DEFAULT, e.g. INT4  DEFAULT 0.
				sb.append(String.format(" DEFAULT %s", defaultValue));
			}
			definedMap.put(columnName, sb.toString());
		}
		return definedMap;
	}

	@Override
	public LinkedHashMap<String, String> getCommentMap() throws SQLException {
		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);

		// attnum > 0 drops system columns, and relnamespace is compared with the schema OID
		// fetched just before.
		String sql = "SELECT col_description(a.attrelid,a.attnum) as comment,a.attname FROM sys_class as c,sys_attribute as a where a.attrelid = c.oid and a.attnum>0 and c.relname = '%s' and c.relnamespace='%s' order by a.attnum";
		List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(conn, String.format(sql, qConTabName, schemaOid));

		LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
		comList.forEach(x -> comMap.put(x.get("attname"), x.get("comment")));
		return comMap;
	}

}
