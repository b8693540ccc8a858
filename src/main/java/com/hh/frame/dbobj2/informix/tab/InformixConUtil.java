/*
 * Static helpers that read Informix constraint catalogs and render constraint DDL. getConSql is
 * the entry point. It picks the alter table prefix and gets key columns through getColumnNameList.
 * For foreign keys it resolves the referenced table and key through getConstraintPropMap, and for
 * checks it reads the condition through getCheckConditions. It then appends the constraint name
 * and the state suffix from getState. The check and foreign-key classes also call the other
 * helpers directly. The column, condition and reference lookups key on the constraint name alone.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class InformixConUtil {

	protected static String getConSql(Connection conn, String schema, String tabName, String objName,
			TabObjEnum enumType,boolean containsStoreInfo) throws SQLException {
		StringBuffer createSQL = new StringBuffer();
		// The session schema is trimmed before it is compared with schema and with the referenced
		// owner. Only a foreign key on a table outside the session schema gets an owner-qualified
		// table name; every other case uses the bare table name.
		String sessionSchema = SqlWinUtil.getCurrSchema(conn).trim();
		//当为外键，且非当前命名空间的表时，修改语句为alter table owner.tabname ...
		if (!sessionSchema.equals(schema)&&enumType==TabObjEnum.FK) {
			createSQL.append(String.format("alter table %s.%s add constraint ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, schema),
					SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, tabName)));
		} else {
			createSQL.append(String.format("alter table %s add constraint ", SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, tabName)));
		}

		// Column lists for primary, unique and foreign keys come from the index tied to the
		// constraint, in key position order.
		LinkedHashSet<String> colNames = getColumnNameList(conn, objName);
		String colStr = StringUtils.join(renderObjNames(colNames), ",");
		String typeStr = "";
		if (enumType == TabObjEnum.PK) {
			typeStr = String.format(" PRIMARY KEY(%s)", colStr);
		} else if (enumType == TabObjEnum.UK) {
			typeStr = String.format(" UNIQUE(%s)", colStr);
		} else if (enumType == TabObjEnum.FK) {
			// For a foreign key, the referenced constraint's name yields the referenced columns in
			// index order. A delrule of C adds on delete cascade, and any other rule adds nothing.
			// The reference is owner-qualified only when its owner differs from the session
			// schema.
			Map<String, String> objProMap = getConstraintPropMap(conn, objName);
			String refConsName = objProMap.get("constrname");
			String refSchema = objProMap.get("owner").trim();
			String refTableName = objProMap.get("tabname");
			String deleteRule = objProMap.get("delrule");
			LinkedHashSet<String> refColList = getColumnNameList(conn, refConsName);
			String refColStr = StringUtils.join(renderObjNames(refColList), ",");
			if(deleteRule.equalsIgnoreCase("C")) {
				deleteRule=" on delete cascade ";
			}else {
				deleteRule="";
			}
			if(sessionSchema.equals(refSchema)) {
				typeStr = String.format(" FOREIGN KEY(%s) references %s (%s) %s", colStr, SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, refTableName), refColStr,deleteRule);
			}else {
				typeStr = String.format(" FOREIGN KEY(%s) references %s.%s (%s) %s", colStr, SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, refSchema), SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, refTableName), refColStr,deleteRule);
			}
		} else {
			String condition = getCheckConditions(conn, objName);
			typeStr = String.format(" check(%s)", condition);
		}

		// Worked case: a primary key pk1 on table t with index columns a then b renders alter
		// table t add constraint PRIMARY KEY(a,b) constraint pk1, followed by any state suffix,
		// with each name as quoted by dealDoubleQuote.
		createSQL.append(typeStr).append(" constraint ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, objName));
		createSQL.append(getState(conn,tabName,objName));
		return createSQL.toString();
	}

	protected static List<String> renderObjNames(Collection<String> objNames) {
		List<String> renderObjNames = new ArrayList<String>();
		for (String cl : objNames) {
			renderObjNames.add(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix, cl));
		}
		return renderObjNames;
	}
	
	/**
	 * 获取约束的字段
	 * PK,UK,FK都是根据sysconstraints.idxname 关联sysindexes获取唯一的索引，
	 * 	再通过索引的part1~part16关联syscolumns获取constraint相应的字段，按其在索引中的位置排序
	 * */
	protected static LinkedHashSet<String> getColumnNameList(Connection conn, String objName) throws SQLException {
		// 通过sysindexes获取约束的字段
		StringBuffer sql = new StringBuffer("select c.colname, case c.colno when d.part1 then 1 when d.part2 then 2 ");
		// The CASE turns a column number into its position among part1 to part16, so the result
		// can be ordered by key position. The join keeps only table columns that appear in some
		// part of the index named by the constraint.
		sql.append("when d.part3 then 3 when d.part4 then 4 when d.part5 then 5 when d.part6 then 6 when d.part7 then 7 ");
		sql.append("when d.part8 then 8 when d.part9 then 9 when d.part10 then 10 when d.part11 then 11 when d.part12 then 12 ");
		sql.append("when d.part13 then 13 when d.part14 then 14 when d.part15 then 15 when d.part16 then 16 end as keypos from syscolumns c join( ");
		sql.append("select b.* from sysconstraints a,sysindexes b where a.idxname = b.idxname and a.constrname=%s ");
		sql.append(
				") d on c.tabid = d.tabid and (c.colno = d.part1 or c.colno = d.part2 or c.colno = d.part3 or c.colno = d.part4  ");
		sql.append("or c.colno = d.part5 or c.colno = d.part6 or c.colno = d.part7 or c.colno = d.part8 ");
		sql.append("or c.colno = d.part9 or c.colno = d.part10 or c.colno = d.part11 or c.colno = d.part12 ");
		sql.append("or c.colno = d.part13 or c.colno = d.part14 or c.colno = d.part15 or c.colno = d.part16) order by keypos");
		List<String> colNames = SqlQueryUtil.selectOneColumn(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, objName)));
		// The set drops repeated column names and keeps the first-seen order, so callers receive
		// columns in key order. No matching rows give an empty set.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String str : colNames) {
			set.add(str);
		}

		return set;
	}

	/**
	 * 获取检查约束的字段: a check has no index (idxname is null), its columns are in syscoldepend.
	 */
	protected static List<String> getCheckColumnNameList(Connection conn, String objName) throws SQLException {
		// Check columns come from syscoldepend, with the name bound as a statement parameter. They
		// are ordered by column number, not by where they occur in the condition. An unknown name
		// gives an empty list.
		String sql = "select c.colname from sysconstraints a, syscoldepend d, syscolumns c "
				+ "where a.constrid = d.constrid and d.tabid = c.tabid and d.colno = c.colno and a.constrname = ? order by c.colno";
		List<String> list = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, objName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(rs.getString(1));
				}
			}
		}
		return list;
	}
	
	/**
	 * 根据表名获取约束状态
	 * @param conn
	 * @param tabName
	 * @param objName
	 * @return
	 * @throws SQLException
	 */
	private static String getState(Connection conn, String tabName, String objName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select a.state from sysobjstate a,systables b  ");
		sql.append("where a.objtype='C' and b.tabname=%s and a.name=%s ");
		Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(),
				SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, tabName), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, objName)));
		// State codes D, F and G map to the disabled and filtering suffixes, each with surrounding
		// spaces. E, any other code and no row all give an empty suffix.
		if (map != null && !map.isEmpty()) {
			String state = map.get("state");
			if ("D".equals(state)) {
				return " disabled ";
			}
			if ("F".equals(state)) {
				return " filtering without error ";
			}
			if ("G".equals(state)) {
				return " filtering with error ";
			}
			if ("E".equals(state)) {
				return "";
			}
		}
		return "";
	}

	/**
	 * 获取约束的检查条件
	 * @param objName
	 * @return
	 * @throws SQLException
	 */
	protected static String getCheckConditions(Connection conn, String objName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(
				" select b.checktext from sysconstraints a,syschecks b where a.constrid = b.constrid and b.type='T' ");
		sql.append(" and a.constrname=%s order by b.seqno");
		List<String> lists = SqlQueryUtil.selectOneColumn(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, objName)));
		// Condition pieces of type T are joined in seqno order with nothing between them, so a
		// condition stored over several rows is rebuilt as one string. With no rows the result is
		// empty.
		sql = new StringBuffer();
		for (String s : lists) {
			sql.append(s);
		}
		return sql.toString();
	}
	
	/**
	 * 获取主外键的关联信息
	 * @param objName 子表约束名称
	 * @return
	 * @throws SQLException
	 */
	protected static Map<String, String> getConstraintPropMap(Connection conn, String objName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(" select b.delrule,c.tabname,c.owner,d.constrname ");
		sql.append(" from sysconstraints a,sysreferences b,systables c,sysconstraints d ");
		sql.append("where a.constrid = b.constrid and b.ptabid = c.tabid and b.primary = d.constrid ");
		sql.append(" and a.constrname=%s ");
		// Starting from the child constraint, sysreferences gives the parent table through ptabid
		// and the referenced constraint through primary. The map holds delrule, tabname, owner and
		// that constraint's constrname.
		return SqlQueryUtil.selectOneStrMap(conn,
				String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, objName)));
	}

}
