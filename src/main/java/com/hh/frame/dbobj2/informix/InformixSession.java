/*
 * Lists and counts the objects an owner holds in an Informix database, with the schema field
 * standing for the owner name. getSubObjNames sends tables and dbspaces to their own queries and
 * every other kind to getObjectSubObjNames, which picks one catalog query for each kind. getStat
 * calls getSubObjNames once for each kind it counts. hasCommit first calls getSessionId, then
 * reads that session's locks in sysmaster.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

public class InformixSession extends AbsSession
{
	public InformixSession(Connection con,String schema) {
		super(con,schema);
	}

	public Map<String, String> getStat() throws SQLException
	{
		Map<String, String> map = new LinkedHashMap<>();
		// This runs eight separate queries, and neither schema nor tab_space is counted.
		map.put("表格", getSubObjNames(InformixSessionEnum.table).size() + "");
		map.put("视图", getSubObjNames(InformixSessionEnum.view).size() + "");
		map.put("类型", getSubObjNames(InformixSessionEnum.type).size() + "");
		map.put("函数", getSubObjNames(InformixSessionEnum.function).size() + "");
		map.put("存储过程", getSubObjNames(InformixSessionEnum.procedure).size() + "");
		map.put("序列", getSubObjNames(InformixSessionEnum.sequence).size() + "");
		map.put("触发器", getSubObjNames(InformixSessionEnum.trigger).size() + "");
		map.put("同义词", getSubObjNames(InformixSessionEnum.synonym).size() + "");
		return map;
	}

	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException
	{

		// Constants are compared by identity, so only InformixSessionEnum values reach the table
		// and dbspace queries.
		if (subObjType == InformixSessionEnum.table)
		{
			return getTableNames(schema);
		}
		else if (subObjType == InformixSessionEnum.tab_space)
		{
			return getTabSpaceNames(schema);
		}
		return getObjectSubObjNames(schema, subObjType);
	}

	public Set<Enum<?>> getSubObjTypes() throws SQLException
	{
		List<InformixSessionEnum> sessionEnums = EnumUtils.getEnumList(InformixSessionEnum.class);
		return new LinkedHashSet<Enum<?>>(sessionEnums);
	}

	private LinkedHashSet<String> getTabSpaceNames(String schema) throws SQLException
	{
		// Dbspaces are listed for the whole server from sysmaster, and the schema argument is not
		// used.
		String sql = "select sp.name as spacename from sysmaster:sysdbspaces sp";
		List<String> tabSpaceNameList = SqlQueryUtil.selectOneColumn(conn, sql);
		return new LinkedHashSet<String>(tabSpaceNameList);
	}

	private LinkedHashSet<String> getTableNames(String schema) throws SQLException
	{

		StringBuffer sb = new StringBuffer();
		// tabid > 99 leaves out the system catalog tables, and the names come back in tabid order.
		sb.append("select tabname from systables where tabtype='T' and owner = %s and tabid > 99 order by tabid ");
		List<String> names = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema)));
		return new LinkedHashSet<String>(names);
	}

	// 获取其他对象
	private LinkedHashSet<String> getObjectSubObjNames(String schema, Enum<?> subObjType) throws SQLException
	{
		// The cast runs outside the try, so an enum from another class throws ClassCastException
		// unchanged. Failures inside the try come back as SQLException carrying only the message.
		InformixSessionEnum objType = (InformixSessionEnum) subObjType;
		List<String> list = new ArrayList<String>();

		try
		{
			String qSchema = SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema);
			StringBuffer sql = new StringBuffer();
			if (objType == null)
			{
				throw new RuntimeException(objType + "不能为空");
			}
			else if (objType == InformixSessionEnum.view)
			{
				// Each branch filters one catalog table by a kind code and the owner, plus an id
				// cutoff where one is given, and orders by the catalog id.
				sql.append("select tabname from systables where tabtype='V' and owner = %s and tabid > 99");
				sql.append(" order by tabid ");
			}
			else if (objType == InformixSessionEnum.synonym)
			{
				sql.append("select tabname from systables where tabtype in('P','S') and owner = %s and tabid > 99");
				sql.append(" order by tabid ");
			}
			else if (objType == InformixSessionEnum.sequence)
			{
				sql.append("select tabname from systables where tabtype='Q' and owner = %s and tabid > 99");
				sql.append(" order by tabid ");
			}
			else if (objType == InformixSessionEnum.function)
			{
				// isproc splits functions (f) from procedures (t), and rows with mode o or d are
				// left out.
				sql.append("select procname from sysprocedures where isproc='f' and owner = %s and mode not in ('o','d') ");
				sql.append(" order by procid ");
			}
			else if (objType == InformixSessionEnum.procedure)
			{
				sql.append("select procname from sysprocedures where isproc='t' and owner = %s and mode not in ('o','d') ");
				sql.append(" order by procid ");
			}
			else if (objType == InformixSessionEnum.trigger)
			{
				sql.append("select trigname from systriggers where owner = %s ");
				sql.append(" order by trigid ");
			}
			else if (objType == InformixSessionEnum.type)
			{
				sql.append("select name from sysxtdtypes where owner = %s and extended_id > 26 and mode not in ('C')");
				sql.append(" order by extended_id ");
			}
			else if (objType == InformixSessionEnum.schema)
			{
				// Informix has no schema object: the owners of the database's user tables stand for it.
				sql.append("select distinct trim(owner) from systables where tabid > 99 order by 1");
			}

			// Every branch but schema leaves exactly one %s, filled with the quoted owner.
			list = SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(), qSchema));
			return new LinkedHashSet<String>(list);
		}
		catch (Exception e)
		{
			throw new SQLException(e.getMessage());
		}
	}

	// 获取sessionId
	public String getSessionId() throws SQLException
	{
		// The id of this connection's own session.
		String sql = "select dbinfo('sessionid') as sid from systables where tabid = 1";
		// tabid = 1 selects a single catalog row, so dbinfo is evaluated once and get(0) reads
		// that value.
		return SqlQueryUtil.selectOneColumn(conn, sql).get(0);
	}

	// 获取是否提交
	public Boolean hasCommit() throws SQLException
	{
		// Counts this session's lock rows whose type is not S; any such lock gives true. Getting
		// the session id costs one more query.
		int count = SqlQueryUtil.getCountSql(conn, String.format("select * from sysmaster:informix.syslocks where owner=%s and type != 'S' ", this.getSessionId()));
		return count > 0 ? true : false;
	}
	/**
	 * 获取当前模式下的扩展类型，按 extended_id 倒序
	 * @return [mode,name]
	 */
	public List<Map<String,String>> getAllType() throws SQLException{
		// Uses the same filter as the type listing, but puts the highest extended_id first and
		// adds the mode column.
		String sql = "select mode,name from sysxtdtypes where owner = %s and extended_id > 26 and mode not in ('C') order by extended_id desc";
		return SqlQueryUtil.selectStrMapList(conn,String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.informix, schema)));
		
	}
}
