/*
 * Builds Dameng dictionary SQL for a schema, and in one case runs it. getTableNameSql and
 * getObjNameSql only return query text, which DmSession runs as a single-column select.
 * getDBTotalSize queries dba_segments itself; it turns an empty sum into 0 and an SQLException
 * into null. Schema names are escaped before they go into the text, either by doubling single
 * quotes inside a quoted literal or through SqlStrUtil.dealSingleQuote where the template's %s has
 * no quotes around it.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 达梦 数据库对象sql工具类
 */
public class DmObjSqlUtil {
	/** 获取指定模式占用空间的总大小(字节) */
	public static Long getDBTotalSize(Connection conn, String schema) {
		try {
			StringBuffer sql = new StringBuffer();
			// A blank schema falls back to the connection's user name, so callers may pass null to
			// measure the login user's own schema.
			if (StringUtils.isBlank(schema)) {
				schema = conn.getMetaData().getUserName();
			}
			// The name is normalised with the Dameng rules before it is used, and the result is
			// matched exactly against dba_segments.owner.
			schema = SqlStrUtil.toProperDbObjName(schema.trim(), DBTypeEnum.dm);
			sql.append(String.format("select sum(bytes) as totalspace from dba_segments where owner='%s'",
					schema.replace("'", "''")));
			Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql.toString());
			// A sum over no rows yields SQL NULL, so a schema with no segments reports 0 instead
			// of failing.
			if (map.get("totalspace") != null) {
				// The cast expects the driver to return the sum as a BigDecimal, and longValue
				// drops any fraction.
				BigDecimal totalspace = (BigDecimal) map.get("totalspace");
				return totalspace.longValue();
			}
			return 0L;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取指定模式下表名称的sql
	 */
	public static String getTableNameSql(String schema) {
		// SYS.SYSOBJECTS is joined three times: the table row, its schema row and the schema's
		// owning user row. The privilege check below needs the user's ID and INFO1 from that last
		// row.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT TAB_OBJ_INNER.NAME as table_name ");
		sql.append("FROM ");
		sql.append("\tSYS.SYSOBJECTS TAB_OBJ_INNER, ");
		sql.append("\tSYS.SYSOBJECTS SCH_OBJ_INNER, ");
		sql.append("\tSYS.SYSOBJECTS USER_OBJ_INNER  ");
		sql.append("WHERE TAB_OBJ_INNER.type$ = 'SCHOBJ'  ");
		// These INFO3 bit tests and the NAME NOT LIKE patterns drop rows that carry those flags or
		// name suffixes. What is left are rows with SUBTYPE$ 'UTAB' and PID -1 or 0.
		sql.append("\tAND TAB_OBJ_INNER.INFO3 & 0x100000 != 0x100000  ");
		sql.append("\tAND TAB_OBJ_INNER.INFO3 & 0x200000 != 0x200000  ");
		sql.append("\tAND TAB_OBJ_INNER.INFO3 & 0x003F NOT IN ( 0x0A, 0x20 )  ");
		sql.append("\tAND ( TAB_OBJ_INNER.INFO3 & 0x100000000 ) = 0  ");
		sql.append("\tAND TAB_OBJ_INNER.NAME NOT LIKE 'CTI$%$_'  ");
		sql.append("\tAND TAB_OBJ_INNER.NAME NOT LIKE '%$AUX'  ");
		sql.append("\tAND TAB_OBJ_INNER.NAME NOT LIKE '%$_AUX'  ");
		sql.append("\tAND TAB_OBJ_INNER.NAME NOT LIKE '%$ALOG'  ");
		sql.append("\tAND TAB_OBJ_INNER.SUBTYPE$ = 'UTAB'  ");
		sql.append("\tAND ( TAB_OBJ_INNER.PID =- 1 OR TAB_OBJ_INNER.PID = 0 )  ");
		sql.append("\tAND TAB_OBJ_INNER.INFO3 & 0x003F != 13  ");
		// The schema id is looked up by name in all_objects. The name sits between single quotes
		// with each inner quote doubled, e.g. O'K becomes 'O''K'.
		sql.append("\tAND TAB_OBJ_INNER.SCHID = ");
		sql.append("\t(select object_id from all_objects where object_name='")
				.append(schema == null ? null : schema.replace("'", "''"))
				.append("' and object_type='SCH') ");
		sql.append("\tAND USER_OBJ_INNER.SUBTYPE$ = 'USER'  ");
		sql.append("\tAND SCH_OBJ_INNER.ID = TAB_OBJ_INNER.SCHID  ");
		sql.append("\tAND SCH_OBJ_INNER.PID = USER_OBJ_INNER.ID  ");
		// A row is kept only when SF_CHECK_PRIV_OPT returns 1 for the current user, so the list
		// depends on the caller's privileges.
		sql.append(
				"\tAND SF_CHECK_PRIV_OPT( UID(), CURRENT_USERTYPE(), TAB_OBJ_INNER.ID, USER_OBJ_INNER.ID, USER_OBJ_INNER.INFO1, TAB_OBJ_INNER.ID ) = 1  ");
		// Ordered by creation date, not by name, unlike DmSchema's table list.
		sql.append("ORDER BY TAB_OBJ_INNER.CRTDATE");
		return sql.toString();
	}

	/**
	 * 根据不同的对象选择 不同的sql 获取单 schema指定 对象 的名称集合
	 */
	public static String getObjNameSql(String schema, DmSessionEnum dmObj) {
		// Both values fill %s slots that have no quotes around them, so they are placed exactly as
		// dealSingleQuote returns them.
		schema = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, schema);
		String dmType = SqlStrUtil.dealSingleQuote(DBTypeEnum.dm, dmObj.getDbType());
		StringBuffer sql = new StringBuffer();
		// The type and typebody branches both match object_type CLASS or TYPE. Typebody differs by
		// keeping only names whose join with all_source yields more than one row.
		if (dmObj == DmSessionEnum.type) {// 区分出 type 和typebody
			sql.append("select object_name from all_objects ");
			sql.append("where owner=%s and object_type in('CLASS','TYPE') ");
			sql.append(" order by created ");
			return String.format(sql.toString(), schema);
		} else if (dmObj == DmSessionEnum.typebody) {
			sql.append("select b.name,c.created from  all_source b , all_objects c ");
			sql.append("where b.owner=c.owner and b.name=c.object_name and b.type=c.object_type ");
			sql.append("and c.owner=%s and c.object_type in('CLASS','TYPE') ");
			sql.append(" group by b.name,c.created having count(1)>1 ");
			sql.append(" order by c.created ");
			return String.format(sql.toString(), schema);
		} else if (dmObj == DmSessionEnum.mview) {// mview 以 schid 关联 需要先查询模式的 object_id
			sql.append("select mview_name from user_mviews where schid =(");
			sql.append("select object_id from all_objects where object_name=%s and object_type='SCH') ");
			return String.format(sql.toString(), schema);
		} else if (dmObj == DmSessionEnum.mviewlog) {// 直接查询 SYS.SYSOBJECTS
			// The inner query keeps _TAB objects that have that INFO3 flag set and joins each to
			// its parent object through PID. The outer query then filters by the schema's id and
			// orders by name.
			sql.append("SELECT TAB_OBJ.NAME FROM ( ");
			sql.append("\tSELECT ");
			sql.append("\t\tdistinct TAB_OBJ_INNER.NAME, ");
			sql.append("\t\tTAB_OBJ_INNER.ID, ");
			sql.append("\t\tTAB_OBJ_INNER.SUBTYPE$, ");
			sql.append("\t\tTAB_OBJ_INNER.INFO1, ");
			sql.append("\t\tTAB_OBJ_INNER.INFO2, ");
			sql.append("\t\tTAB_OBJ_INNER.INFO3, ");
			sql.append("\t\tTAB_OBJ_INNER.SCHID, ");
			sql.append("\t\tTAB_OBJ_INNER.CRTDATE, ");
			sql.append("\t\tPTAB_OBJ_INNER.NAME as PARENT_TABLE_NAME");
			sql.append("\tFROM SYS.SYSOBJECTS TAB_OBJ_INNER,SYS.SYSOBJECTS SCH_OBJ_INNER,SYS.SYSOBJECTS USER_OBJ_INNER ");
			sql.append(" ,SYS.SYSOBJECTS PTAB_OBJ_INNER ");
			sql.append("\tWHERE TAB_OBJ_INNER.type$= 'SCHOBJ' ");
			sql.append("\t\tand TAB_OBJ_INNER.SUBTYPE$ like '_TAB' and TAB_OBJ_INNER.INFO3&0x100000=0x100000  ");
			sql.append("\t\tand USER_OBJ_INNER.SUBTYPE$= 'USER' ");
			sql.append("\t\tand SCH_OBJ_INNER.ID = TAB_OBJ_INNER.SCHID  ");
			sql.append("\t\tand SCH_OBJ_INNER.PID= USER_OBJ_INNER.ID  ");
			sql.append("\t\tand TAB_OBJ_INNER.PID = PTAB_OBJ_INNER.ID ");
			sql.append("\t\tand SF_CHECK_PRIV_OPT(UID(), CURRENT_USERTYPE(),TAB_OBJ_INNER.ID,USER_OBJ_INNER.ID,USER_OBJ_INNER.INFO1,TAB_OBJ_INNER.ID) = 1 ");
			sql.append(") TAB_OBJ ");
			sql.append("WHERE TAB_OBJ.SCHID = (select object_id from all_objects where object_name=%s and object_type='SCH') ");
			sql.append("ORDER BY TAB_OBJ.NAME");
			return String.format(sql.toString(), schema);
		} else if (dmObj == DmSessionEnum.view) {// 视图 排除物化视图
			sql.append("select a.view_name from all_views a,all_objects c where a.owner=%s ");
			sql.append(" and a.owner=c.owner and c.object_name=a.view_name and c.object_type=%s ");
			sql.append(" and not exists(select 1 from user_mviews b where b.schid in(");
			sql.append(" select object_id from all_objects where object_name=%s and object_type='SCH') ");
			sql.append(" and b.mview_name= a.view_name)");
			sql.append(" order by c.created ");
			// The three arguments fill the slots in order: the owner, the object_type from the
			// enum's dbType ('VIEW'), and the schema name again for the materialized-view
			// subquery.
			return String.format(sql.toString(), schema, dmType, schema);
		} else {// 其他直接使用 通用的
			// This branch serves every other type. For example, procedure gives object_type
			// 'PROCEDURE' and packbody gives 'PACKAGE BODY'.
			sql.append("select object_name from all_objects where owner=%s ");
			sql.append(" and object_type=%s ");
			// Triggers keep only rows whose GENERATED column is 'N', the same filter DmSchema
			// uses.
			if (dmObj == DmSessionEnum.trigger) {
				sql.append(" and GENERATED = 'N' ");
			}
			sql.append(" order by created ");
			return String.format(sql.toString(), schema, dmType);
		}
	}
}
