/*
 * Shared catalog lookups for the Kingbase constraint classes CK, FK, PK and UK.
 * getConstraintPropMap is the core query: for one named constraint of a given type it returns its
 * name, key arrays, full definition, check text and referenced schema, and the other methods build
 * on it. getConSql turns that definition into an ALTER TABLE ADD CONSTRAINT statement,
 * getColumnNameList maps key arrays to column names, and getFkeyReftable finds the table a foreign
 * key points to. Each method runs fresh queries on the given connection, so results reflect the
 * catalog at call time.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseObjSqlUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class KingbaseConUtil {

	protected static String getConSql(Connection conn, String schema, String tabName, String objName, TabObjEnum enumType) throws SQLException {
		Map<String, String> map = KingbaseConUtil.getConstraintPropMap(conn, schema, tabName, objName, enumType);
		String sql;
		String sessionSchema = SqlWinUtil.getCurrSchema(conn);
		// The table is schema-qualified only when the session's current schema differs from the
		// target. For example, schema s1 while the session is in public gives ALTER TABLE s1.t
		// with quoting from dealDoubleQuote.
		if (!sessionSchema.equals(schema)) {
			sql = String.format("ALTER TABLE %s.%s ADD CONSTRAINT \"%s\" ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase, schema),
					SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase, tabName), map.get("conname"));
		} else {
			sql = String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.kingbase, tabName), map.get("conname"));
		}
		// drop the session schema prefix from referenced names
		sql = sql + map.get("constraintdef").replaceAll("[\"]?" + sessionSchema + "[\"]?\\.", "");
		return sql;
	}

	/**
	 * true reads conkey against this table, false reads confkey against the table the foreign key
	 * references, in that table's schema. Names come back in key position order. The result is an
	 * empty set when the key array is null.
	 */
	protected static LinkedHashSet<String> getColumnNameList(Connection conn, String schema, String tabName, String objName, TabObjEnum enumType,
			boolean isRefConPostion) throws SQLException {
		// The referenced table is looked up only when confkey is read; for conkey the table itself
		// is used.
		String tab = isRefConPostion ? tabName : getFkeyReftable(conn, schema, tabName, objName);
		Map<String, String> map = KingbaseConUtil.getConstraintPropMap(conn, schema, tabName, objName, enumType);
		String conkey = isRefConPostion ? map.get("conkey") : map.get("confkey");
		String tabSchema = isRefConPostion ? schema : map.get("refschema");
		if (conkey != null) {
			StringBuffer sb = new StringBuffer();

			// turn the array literal {1,2} into an IN list (1,2)
			conkey = conkey.replace("{", "(");
			conkey = conkey.replace("}", ")");
			// Double quotes are dropped while copying, so the text holds only digits, commas and
			// parentheses.
			for (int i = 0; i < conkey.length(); i++) {
				if (conkey.charAt(i) != '"') {
					sb.append(conkey.charAt(i));
				}
			}
			// Key numbers are matched against ordinal_position. For key (b,a) this returns b, a.
			List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, String.format(
					"select column_name from information_schema.columns where table_schema='%s' and table_name='%s' and ordinal_position in %s order by strpos('%s', ','||ordinal_position||',')",
					tabSchema.replaceAll("'", "''"), tab == null ? null : tab.replaceAll("'", "''"),
					sb, sb.toString().replace('(', ',').replace(')', ',')));
			// The set keeps query order and drops any repeated name.
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			for (String columnName : columnNames) {
				set.add(columnName);
			}
			return set;
		}
		return new LinkedHashSet<>();
	}

	protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String tabName, String objName, TabObjEnum enumType)
			throws SQLException {

		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);

		// For non-CHECK constraints the regexp does not match, and consrc is the full definition
		// unchanged. refschema comes from the namespace of the table in confrelid, so it is only
		// found for constraints that reference a table.
		String sql = "select cons.conname,cons.conkey,cons.confkey,sys_get_constraintdef(cons.oid) as constraintdef,"
				+ "regexp_replace(sys_get_constraintdef(cons.oid), 'CHECK \\((.*)\\)', '\\1') as consrc,"
				+ "(select n.nspname from sys_class r inner join sys_namespace n on r.relnamespace = n.oid where r.oid = cons.confrelid) as refschema from sys_constraint cons "
				+ "inner join sys_class  c on cons.conrelid = c.oid "
				+ "where c.relnamespace='%s' and c.relname = '%s' and  cons.contype='%s' and cons.conname = '%s' ";

		// The contype filter value is derived from enumType through TabObjEnum.getDBTypeName.
		return SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql, schemaOid, tabName.replaceAll("'", "''"), TabObjEnum.getDBTypeName(enumType, DBTypeEnum.oscar),
						objName == null ? null : objName.replaceAll("'", "''")));
	}

	/**
	 * Returns the referenced table's bare name, without schema, for a constraint found by schema
	 * OID, table OID and name. The left join gives a null relname when the constraint references
	 * no table.
	 */
	protected static String getFkeyReftable(Connection conn, String schema, String tabName, String objName) throws SQLException {
		String schemaOid = KingbaseObjSqlUtil.getSchemaId(conn, schema);
		String tableOid = KingbaseObjSqlUtil.getTableOid(conn, tabName, schema);

		String sql = "select relname from sys_constraint c left join sys_class h on c.confrelid=h.oid  where connamespace='%s' and conrelid='%s' and conname='%s'  ";

		Map<String, String> map = SqlQueryUtil.selectOneStrMap(false, conn,
				String.format(sql, schemaOid, tableOid, objName == null ? null : objName.replaceAll("'", "''")));
		return map.get("relname");
	}

}
