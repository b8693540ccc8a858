/*
 * Lists the objects of one Dameng schema and builds DROP/CREATE text for it. getChildList picks a
 * SQL template from GET_CHILD_SQL_MAP by object type, fills in the schema name and returns the
 * rows as string maps. getAllTabName and getAllViewName reduce those rows to one column each.
 * getCreateSql calls getProp first to learn the schema owner.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmSchema {
	private final String schemaName;

	private final Connection conn;

	public DmSchema(Connection conn, String schemaName) {
		this.conn = conn;
		this.schemaName = schemaName;
	}

	/**
	 * Only the eight types put into GET_CHILD_SQL_MAP have a template. The name is passed twice
	 * because the view and mview templates use it twice, and String.format ignores the extra
	 * argument for templates with one slot. Quotes are doubled here because the templates already
	 * wrap the slot in single quotes.
	 */
	public List<Map<String, String>> getChildList(DmSessionEnum childType) throws SQLException {
		String name = schemaName == null ? null : schemaName.replace("'", "''");
		return SqlQueryUtil.selectStrMapList(conn,
				String.format(GET_CHILD_SQL_MAP.get(childType), name, name));
	}

	public List<String> getAllTabName() throws SQLException {
		List<Map<String, String>> list = getChildList(DmSessionEnum.table);
		List<String> names = new ArrayList<String>();
		for (Map<String, String> map : list) {
			// The key matches the table_name alias of GET_ALL_TABLE. That template inner-joins
			// all_tab_COMMENTS, so only tables with a matching comments row are returned.
			names.add(map.get("table_name"));
		}
		return names;
	}

	public List<String> getAllViewName() throws SQLException {
		List<Map<String, String>> list = getChildList(DmSessionEnum.view);
		List<String> names = new ArrayList<String>();
		for (Map<String, String> map : list) {
			// view_name comes from GET_ALL_VIEW, which leaves out names listed in user_mviews for
			// this schema.
			names.add(map.get("view_name"));
		}
		return names;
	}

	public Map<String, String> getProp() throws SQLException {
		String sql = "select object_id as oid,object_name as schema_name,owner from all_objects o,all_users u where o.owner=u.username and object_type = 'SCH' and object_name=%s";
		// Quoting uses the database type detected from the connection, not DBTypeEnum.dm. The row
		// carries oid, schema_name and owner, and owner comes from the join with all_users.
		return SqlQueryUtil.selectOneStrMap(false, conn,
				String.format(sql, SqlStrUtil.dealSingleQuote(DriverUtil.getDbType(conn), schemaName)));
	}

	public String getCreateSql() throws SQLException {
		Map<String, String> valueMap = getProp();
		StringBuilder sb = new StringBuilder();
		// 先级联删除再创建
		String quotedSchema = SqlStrUtil.dealDoubleQuote(DBTypeEnum.dm, schemaName);
		// The script drops the schema with CASCADE before recreating it, so running it removes
		// every object inside. The AUTHORIZATION owner is taken from getProp as is.
		sb.append("DROP SCHEMA ").append(quotedSchema).append(" CASCADE;\n");
		sb.append("CREATE SCHEMA ").append(quotedSchema).append("\tAUTHORIZATION ").append(valueMap.get("owner"))
				.append(";\n");
		return sb.toString();
	}

	/**
	 * This is an instance field, built once per object. The static template strings declared below
	 * are already set when it runs, because static fields are initialised before any instance.
	 */
	private final Map<DmSessionEnum, String> GET_CHILD_SQL_MAP = new HashMap<DmSessionEnum, String>() {
		private static final long serialVersionUID = -5942071816905925031L;
		{
			put(DmSessionEnum.table, GET_ALL_TABLE);
			put(DmSessionEnum.view, GET_ALL_VIEW);
			put(DmSessionEnum.mview, GET_ALL_M_VIEW);
			put(DmSessionEnum.sequence, GET_ALL_SEQUENCE);
			put(DmSessionEnum.function, GET_ALL_FUNCTION);
			put(DmSessionEnum.trigger, GET_ALL_TRIGGER);
			put(DmSessionEnum.type, GET_ALL_TYPE);
			put(DmSessionEnum.pack, GET_ALL_PACKAGE);
		}
	};

	private static final String GET_ALL_TABLE = "select t.table_name,t.owner,TABLESPACE_NAME,tc.COMMENTS from all_tables t,all_tab_COMMENTS tc where t.table_name=tc.table_name and t.owner=tc.owner and t.owner='%s' order by t.table_name";

	/*** 单独 去掉 mview */
	private static final String GET_ALL_VIEW = "select a.view_name,a.owner from all_views a,all_objects c where a.owner='%s' and a.owner=c.owner and c.object_name=a.view_name and c.object_type='VIEW' and not exists(select 1 from user_mviews b where b.schid in(select object_id from all_objects where object_name='%s' and object_type='SCH') and b.mview_name= a.view_name) order by a.view_name";

	/** 单独 获取 mview */
	private static final String GET_ALL_M_VIEW = "select mview_name,'%s' as owner from user_mviews where schid in(select object_id from all_objects where object_name='%s' and object_type='SCH') order by mview_name";

	private static final String GET_ALL_FUNCTION = "select object_name as function_name,owner from all_objects where owner='%s' and object_type='FUNCTION' order by object_name";

	private static final String GET_ALL_SEQUENCE = "select object_name as sequence_name,owner from all_objects where owner='%s' and object_type='SEQUENCE' order by object_name";

	private static final String GET_ALL_TYPE = "select object_name as type_name,owner from all_objects where owner='%s' and object_type in('CLASS','TYPE') order by object_name";

	private static final String GET_ALL_TRIGGER = "select object_name as trigger_name,owner from all_objects where owner='%s' and object_type='TRIGGER' and GENERATED = 'N' order by object_name";

	private static final String GET_ALL_PACKAGE = "select object_id as id,object_name as package_name,owner from all_objects where owner='%s' and object_type='PACKAGE' order by object_name";
}
