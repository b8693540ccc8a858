/*
 * Lists and counts the objects of one Oracle schema, using the connection and schema held by
 * AbsSession. getSubObjNames is the single entry point. It sends jobs, tables, tablespaces,
 * database links and materialized view logs to their own queries, and every other type to a
 * generic object-name query from OraObjSqlUtil. getStat calls it once per counted type and then
 * adds space figures. The isDbaQuery flag, set through setDbaQuery before listing, switches
 * several of these queries from all_ views to dba_ views; session id and open-transaction checks
 * read the v$ views.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * ORACLE数据库SESSION对象
 * 
 *
 */
public class OraSession extends AbsSession {

	// dba look set it true.
	private boolean isDbaQuery = false;

	/**
	 * constructed.
	 *
	 * @param conn   connection from Db
	 * @param schema DB.
	 */
	public OraSession(Connection conn, String schema) {
		super(conn, schema);
	}

	/**
	 * when oracle search from dba set true.
	 */
	public void setDbaQuery() {
		// There is no way to clear the flag, so it stays true for the life of this object. It
		// affects the tablespace, mview log, dblink, job and generic object listings, but not
		// getTableNames, which always reads all_ views.
		isDbaQuery = true;
	}

	/**
	 * oracle统计
	 * 
	 * @throws SQLException
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		// LinkedHashMap keeps the labels in insertion order for display. Each count runs its own
		// query through getSubObjNames, so one call issues one query per counted type before the
		// two space queries.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("表格", getSubObjNames(OraSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(OraSessionEnum.view).size() + "");
		map.put("包", getSubObjNames(OraSessionEnum.pack).size() + "");
		map.put("包体", getSubObjNames(OraSessionEnum.packbody).size() + "");
		map.put("类型", getSubObjNames(OraSessionEnum.type).size() + "");
		map.put("类型体", getSubObjNames(OraSessionEnum.typebody).size() + "");
		map.put("物化视图", getSubObjNames(OraSessionEnum.mview).size() + "");
		map.put("函数", getSubObjNames(OraSessionEnum.function).size() + "");
		map.put("存储过程", getSubObjNames(OraSessionEnum.procedure).size() + "");
		map.put("DBLINK", getSubObjNames(OraSessionEnum.dblink).size() + "");
		map.put("序列", getSubObjNames(OraSessionEnum.sequence).size() + "");
		map.put("触发器", getSubObjNames(OraSessionEnum.trigger).size() + "");
		map.put("同义词", getSubObjNames(OraSessionEnum.synonym).size() + "");
		map.put("JOB", getSubObjNames(OraSessionEnum.job).size() + "");
		map.put("物化视图日志", getSubObjNames(OraSessionEnum.mviewlog).size() + "");

		// A null map is handled as the dba views being unreadable, so both space entries get a
		// message in place of a size.
		Map<String, Long> dbFreeSpaceMap = OraObjSqlUtil.getDBFreeSpaceSize(conn, schema);
		if (dbFreeSpaceMap == null) {
			map.put("可用表空间", "当前用户无访问dba视图权限");
			map.put("已用表空间", "当前用户无访问dba视图权限");
		} else {
			// Dividing by 1024 twice in long arithmetic truncates bytes to whole megabytes, e.g.
			// 1,572,864 bytes gives 1MB.
			map.put("可用表空间", (dbFreeSpaceMap.get("availablespace") / 1024 / 1024) + "MB");
			map.put("已用表空间", (dbFreeSpaceMap.get("totalspace") / 1024 / 1024) + "MB");
		}

		map.put("模式占用空间", OraObjSqlUtil.getDBTotalSize(conn, schema) / 1024 / 1024 + "MB");

		return map;
	}

	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		// Identity comparison works because enum constants are singletons. Types not matched here,
		// such as user, role and privilege, fall through to the generic object query.
		if (subObjType == OraSessionEnum.job) {
			return getJobSubObjNames(schema);
		}
		if (subObjType == OraSessionEnum.table) {
			return getTableNames(schema);
		}
		if (subObjType == OraSessionEnum.tab_space) {
			return getTabSpaceNames(schema);
		}
		if (subObjType == OraSessionEnum.dblink) {
			return getDbLinkNames(schema);
		}
		if (subObjType == OraSessionEnum.mviewlog) {
			return getMViewLogNames(schema);
		}
		return getObjectSubObjNames(schema, subObjType);
	}

	@Override
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// EnumUtils returns constants in declaration order, and the LinkedHashSet keeps that
		// order.
		List<OraSessionEnum> oraTabEnums = EnumUtils.getEnumList(OraSessionEnum.class);
		return new LinkedHashSet<>(oraTabEnums);
	}

	private LinkedHashSet<String> getTabSpaceNames(String schema) throws SQLException {
		String sql = OraObjSqlUtil.getQueryTabSpaceSubObjSQL(schema, isDbaQuery);
		List<String> tabSpaceNameList = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<>(tabSpaceNameList);
	}

	// 物化视图日志,格式为 master||','||log_table,如 DBT,DBT_MLOG
	private LinkedHashSet<String> getMViewLogNames(String schema) throws SQLException {
		// The schema is passed through SqlStrUtil.toWhereStr before being placed inside the quoted
		// literal, the same pattern used for the dblink and table queries.
		List<String> mviewLogNameList = SqlQueryUtil.selectOneColumn(conn,
				"select master||','||log_table from " + (isDbaQuery ? "dba" : "all") + "_mview_logs where log_owner='"
						+ SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema) + "'");
		return new LinkedHashSet<>(mviewLogNameList);
	}

	private LinkedHashSet<String> getDbLinkNames(String schema) throws SQLException {
		String sql = "select db_link from " + (isDbaQuery ? "dba" : "all") + "_db_links where owner='"
				+ SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema) + "'";
		List<String> dblinkNames = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<>(dblinkNames);
	}

	private LinkedHashSet<String> getTableNames(String schema) throws SQLException {
		String owner = SqlStrUtil.toWhereStr(DBTypeEnum.oracle, schema);
		// Starts from all_objects of type TABLE and removes: nested tables (the left join finds a
		// match), recycle-bin names starting with BIN$, container tables of materialized views
		// except prebuilt ones, materialized view log tables, and RUPD$_ tables of primary-key
		// logs. The outer group by drops duplicate names and the order by sorts them, so the set
		// comes back alphabetical.
		String sql = "select table_name from " +
				// 嵌套表排除
				"(select o.object_name as table_name from all_objects o left join all_nested_tables nt on o.OBJECT_NAME = nt.TABLE_NAME and o.OWNER = nt.OWNER  where nt.TABLE_NAME is null and o.object_type='TABLE' "
				// 物化视图日志排除
                + " and o.object_name not like 'BIN$%'" + String.format(
                    " and o.object_name not in (select MVIEW_NAME from all_mviews where all_mviews.owner='%s' and BUILD_MODE != 'PREBUILT') ",
                    owner)
                + String.format(
                    " and o.object_name not in (select log_table from all_mview_logs where all_mview_logs.log_owner='%s') ",
                    owner)
                + String.format(
                    " and o.object_name not in (select 'RUPD$_'||master from all_mview_logs where all_mview_logs.log_owner='%s' and primary_key='YES') ",
                    owner)
                + " and  o.owner='" + owner + "' ) tt "
                + " group by tt.table_name   "
                + " order by  table_name";

        List<String> names = SqlQueryUtil.selectOneColumn(conn, sql);
        return new LinkedHashSet<>(names);
    }

	private LinkedHashSet<String> getJobSubObjNames(String schema) throws SQLException {
		// The job SQL is built from versionBean, inherited from AbsSession, together with the
		// schema and the dba flag.
		String sql = OraObjSqlUtil.getQueryJobSubObjNamesSQL(versionBean, schema, isDbaQuery);
		List<String> jobList = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<>(jobList);
	}

	private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType) throws SQLException {
		// Descending object_id order is kept by the LinkedHashSet, so these names are not
		// alphabetical, unlike the table list.
		String sql = OraObjSqlUtil.getQueryObjectSubObjNameSQL(schema, subObjType, isDbaQuery)
				+ " order by object_id desc";
		List<String> objNameList = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<>(objNameList);
	}

	@Override
	public String getSessionId() throws SQLException {
		// 当前会话的 sid,serial#
		String sql = "SELECT (s.sid || ',' || s.serial#) as sid" + " " + " FROM v$session s WHERE "
                + " s.sid = (SELECT SID FROM V$MYSTAT WHERE ROWNUM =1)";
        // The value has the form sid,serial#, e.g. 57,1203; only the first row of the result is
        // used.
        return SqlQueryUtil.selectOneColumn(conn, sql).get(0);
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        // True when this session (sid from USERENV) has an open transaction in v$transaction.
        int count = SqlQueryUtil.getCountSql(conn, "select t.addr from v$transaction t, v$session s"
                + " where s.taddr = t.addr and s.sid = sys_context('USERENV','SID')");
        return count > 0;
    }
}
