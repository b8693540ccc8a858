/*
 * Static helpers that rebuild and drop DM table constraints using the all_constraints and
 * all_cons_columns views. getConSql composes an ALTER TABLE ... ADD statement from three sources:
 * the constraint's columns from getColumnNameList, its properties from getConstraintPropMap, and
 * for a foreign key the referenced constraint's table and columns. It then appends the deferral
 * and disabled state from mergeConStatusInfo. Names inlined into queries have single quotes
 * doubled, and names in dropCons have double quotes doubled.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class DmConUtil {

	protected static String getConSql(Connection conn, String schema, String tabName, String objName,
			TabObjEnum enumType, boolean containsStoreInfo) throws SQLException {

		StringBuffer createSQL = new StringBuffer();
		String sessionSchema = SqlWinUtil.getCurrSchema(conn);

		// Names starting with CONS are left out, so the statement adds an unnamed constraint; the
		// schema prefix is dropped whenever it equals the session schema.
		if (StringUtils.isNotBlank(objName) && objName.startsWith("CONS")) {
			if (sessionSchema.equals(schema)) {
				createSQL.append(String.format("alter table \"%s\" add ", tabName));
			} else {
				createSQL.append(String.format("alter table \"%s\".\"%s\" add ", schema, tabName));
			}
		} else {
			if (sessionSchema.equals(schema)) {
				createSQL.append(String.format("alter table \"%s\" add constraint \"%s\"", tabName, objName));
			} else {
				createSQL.append(String.format("alter table \"%s\".\"%s\" add constraint \"%s\"", schema, tabName, objName));
			}
		}

		// Columns come back in POSITION order and are double-quoted and comma-joined, e.g.
		// "ID","CODE".
		LinkedHashSet<String> colNames = getColumnNameList(conn, schema, tabName, objName);
		String colStr = StringUtils.join(renderObjNames(colNames, '"'), ",");
		Map<String, String> objProMap = getConstraintPropMap(conn, schema, objName);

		String typeStr;
		// For table T in the session schema, a PK named PK_T on ID gives: alter table "T" add
		// constraint "PK_T" PRIMARY KEY("ID").
		if (enumType == TabObjEnum.PK) {
			typeStr = String.format(" PRIMARY KEY(%s)", colStr);
		} else if (enumType == TabObjEnum.UK) {
			typeStr = String.format(" UNIQUE(%s)", colStr);
		} else if (enumType == TabObjEnum.FK) {
			// A foreign key is followed to the constraint it references to learn the referenced
			// table and its ordered columns.
			String refConsName = objProMap.get("r_constraint_name");
			String refSchema = objProMap.get("r_owner");
			Map<String, String> refObjProMap = getConstraintPropMap(conn, refSchema, refConsName);
			String refTableName = refObjProMap.get("table_name");
			LinkedHashSet<String> refColList = getColumnNameList(conn, refSchema, refTableName, refConsName);
			String refColStr = StringUtils.join(renderObjNames(refColList, '"'), ",");
			String deleteRule = objProMap.get("delete_rule");
			// A NO ACTION delete rule is omitted; any other rule is appended, e.g. " ON DELETE
			// CASCADE".
			if(deleteRule.equalsIgnoreCase("NO ACTION")){
				deleteRule = "";
			} else {
				deleteRule = " ON DELETE " + deleteRule;
			}

			// The referenced table is schema-qualified only when its owner differs from the
			// session schema.
			if (sessionSchema.equals(refSchema)) {
				typeStr = String.format(" FOREIGN KEY(%s) references \"%s\" (%s) %s", colStr, refTableName, refColStr, deleteRule);
			} else {
				typeStr = String.format(" FOREIGN KEY(%s) references \"%s\".\"%s\" (%s) %s", colStr, refSchema, refTableName, refColStr, deleteRule);
			}

		} else { // 检查
			String search_condition = objProMap.get("search_condition");
			// A condition that starts with "(" and has its only ")" at the end is used as is, e.g.
			// "(A>0)". Otherwise it is wrapped, so "A>0" becomes "(A>0)" and "(A>0) AND (B>0)"
			// becomes "((A>0) AND (B>0))".
			if (search_condition.trim().startsWith("(") && search_condition.trim().indexOf(')') == search_condition.trim().length() - 1) {
				typeStr = String.format(" CHECK %s ", objProMap.get("search_condition"));
			} else {
				typeStr = String.format(" CHECK (%s) ", objProMap.get("search_condition"));
			}

		}
		createSQL.append(typeStr);

		// The property map is read with lowercase keys, matching the other lookups on its rows.
		String status = objProMap.get("STATUS".toLowerCase());
		String deferrable = objProMap.get("DEFERRABLE".toLowerCase());
		String deffered = objProMap.get("DEFERRED".toLowerCase());

		String propInfo = mergeConStatusInfo(status, deferrable, deffered);
		createSQL.append(propInfo);

		return createSQL.toString();

	}

	// 给每个名称两端加上指定的字符
	protected static List<String> renderObjNames(Collection<String> objNames, char render) {
		// Each name is wrapped as is, without escaping, e.g. ID with '"' becomes "ID".
		List<String> renderObjNames = new ArrayList<>();
		for (String name : objNames) {
			renderObjNames.add(render + name + render);
		}
		return renderObjNames;
	}

	/**
	 * Looks up the constraint's columns for the given owner and table in POSITION order; the
	 * LinkedHashSet keeps that order and keeps only the first of any repeated name.
	 */
	protected static LinkedHashSet<String> getColumnNameList(Connection conn, String schema, String tabName,
			String objName) throws SQLException {
		StringBuffer sql = new StringBuffer("select COLUMN_NAME from ");
		sql.append(" all_cons_columns");
		sql.append(String.format(" where constraint_name='%s'", objName.replaceAll("'", "''")));
		sql.append(String.format(" and table_name='%s'", tabName.replaceAll("'", "''")));
		sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));
		sql.append(" order by POSITION");

		List<String> columnNames = SqlQueryUtil.selectOneColumn(conn, sql.toString());
		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (String columnName : columnNames) {
			set.add(columnName);
		}
		return set;
	}

	protected static String mergeConStatusInfo(String status, String deferrable, String deferred) {

		StringBuilder sb = new StringBuilder();
		// A deferrable constraint gets an initially-deferred or initially-immediate clause; a null
		// or NOT DEFERRABLE value adds nothing.
		if (deferrable != null && !deferrable.equalsIgnoreCase("not deferrable")) {
			if (deferred != null && !deferred.equalsIgnoreCase("immediate")) {
				sb.append(" deferrable initially deferred");
			} else {
				sb.append(" deferrable initially immediate");
			}
		} else {
			sb.append("");
		}

		// Any non-null status other than ENABLED appends " disable", so DEFERRABLE, DEFERRED and
		// DISABLED together give " deferrable initially deferred disable".
		if (status != null && !status.equalsIgnoreCase("enabled")) {
			sb.append(" disable");
		} else {
			sb.append("");
		}

		return sb.toString();
	}

	protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName) throws SQLException {
		// Returns one row per constraint name and owner, read by getConSql for the check
		// condition, status, deferral, delete rule and foreign-key target.
		StringBuffer sql = new StringBuffer("select owner,r_owner,r_constraint_name,search_condition,table_name,status,validated,deferrable,deferred,delete_rule from ");
		sql.append(" all_constraints");
		sql.append(" where constraint_name='%s' and owner='%s'");
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), objName.replaceAll("'", "''"), StringUtils.replace(schema, "'", "''")));

	}

	/**
	 * @param objName  完整约束名
	 */
	public static Map<String, String> getConstraintProp(Connection conn, String schema, String objName) throws SQLException {
		// In the result, "owner" holds the table name and "definition" holds the search condition.
		StringBuilder sql = new StringBuilder("select constraint_name \"constraint_name\",");
		sql.append("table_name \"owner\",");
		// 约束类型
		sql.append("constraint_type \"type\",");
		// 是否延迟？
		sql.append("deferrable as \"deferrable\",");
		// 表达式
		sql.append("search_condition \"definition\" from");
		sql.append(" all_constraints");
		sql.append(" where constraint_name=%s and owner=%s ");
		// The template has no quotes of its own, so quoting both literals is left to
		// SqlStrUtil.dealSingleQuote.
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, objName),
						SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema)));

	}

	/**
	 * Embedded double quotes are doubled. The table is qualified with the given schema.
	 */
	public static void dropCons(Connection conn, String schema, String tableName, String objName) throws SQLException {
		String sql = "alter table \"%s\".\"%s\" drop constraint \"%s\"";
		// The statement runs straight away through SqlExeUtil, with no check that the constraint
		// exists.
		SqlExeUtil.executeUpdate(conn, String.format(sql, schema.replaceAll("\"", "\"\""), tableName.replaceAll("\"", "\"\""), objName.replaceAll("\"", "\"\"")));
	}

}
