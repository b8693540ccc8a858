/*
 * Reads Informix system catalogs for one table, named by owner (schema) and tabName, and turns the
 * rows into DDL, statistics, an existence check and lists of columns, indexes and constraints.
 * getCreateSql picks one of two statement shapes from the table's catalog row (from
 * getTableNormalMap), then may add partition text or a dbspace clause. getStat and getTabSpace
 * share getSpaceName to map a partition number to its dbspace. Every query is a format string
 * whose %s slots get names passed through SqlStrUtil.dealSingleQuote.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class InformixTable extends AbsInformixTable {

	public InformixTable(Connection conn,String schema, String tabName) {
		super(conn,schema,tabName);
	}

	/**
	 * Entries keep insertion order. BYTES and TAB_SPACE are null when their queries return
	 * nothing. OWNER_NAME is the schema as passed to the constructor.
	 */
	@Override
	public Map<String, String> getStat() throws SQLException {
		Map<String,String> map = new LinkedHashMap<>();
		map.put("BYTES", this.getBytes());
		map.put("OWNER_NAME", schema);
		map.put("TAB_SPACE", this.getTabSpace());
		
		return map;
	}

	/**
	 * Each of the six handled TabObjEnum kinds maps to one catalog query. Any other value, or
	 * null, returns null rather than an empty set.
	 */
	@Override
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		if(subObjType == TabObjEnum.INDEX) {
			return this.getIndexNameSet(schema);
		}else if(subObjType == TabObjEnum.COLUMN) {
			return this.getColumnNameList();
		}else if (subObjType == TabObjEnum.CK) {
			return getConsNameSetByType(schema,TabObjEnum.CK);
		}else if (subObjType == TabObjEnum.FK) {
			return getConsNameSetByType(schema,TabObjEnum.FK);
		}else if (subObjType == TabObjEnum.PK) {
			return getConsNameSetByType(schema,TabObjEnum.PK);
		}else if (subObjType == TabObjEnum.UK) {
			return getConsNameSetByType(schema,TabObjEnum.UK);
		}
		return null;
	}

	/**
	 * Holds every TabObjEnum constant, in declaration order.
	 */
	@Override
	public Set<Enum<?>> getSubObjTypes() {
		List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
		Set<Enum<?>> enums = new LinkedHashSet<>();
		for(Enum<?> e:tabObjEnums) {
			enums.add(e);
		}
		return enums;
	}

	/**
	 * When type_xid is "0", the statement lists the columns from InformixColum.getDefMap and then
	 * appends any partition text. Otherwise it becomes CREATE TABLE name OF TYPE typename, where
	 * the type name comes from sysxtdtypes by owner and type_xid. In both shapes, a flags value of
	 * "16" inserts RAW.
	 */
	@Override
	public String getCreateSql() throws SQLException {
		String createSql = "";
		Map<String, String> tableNormalMap = getTableNormalMap(schema);
		String partInfo = "";
		if ("0".equals(tableNormalMap.get("type_xid"))) {
			InformixColum informixColum = new InformixColum(conn,schema,tabName);
			LinkedHashMap<String, String> definedMap =  informixColum.getDefMap();
			createSql = getTabCreateSql(definedMap, tableNormalMap.get("flags"));
			partInfo = getPartitionInfo(schema,tableNormalMap.get("tabid"));
			createSql = createSql + partInfo;
		} else {// 对象表
			StringBuffer sql = new StringBuffer();
			sql.append("select name from sysxtdtypes where owner = %s and extended_id = %s ");
			Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema),tableNormalMap.get("type_xid")));
			sql = new StringBuffer();
			sql.append(" CREATE ");
			if ("16".equals(tableNormalMap.get("flags"))) {
				sql.append(" RAW ");
			}
			sql.append(" TABLE ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix,tabName)).append(" OF TYPE ")
					.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix,map.get("name")));
			createSql = sql.toString();
		}
		// The dbspace clause is added only when constainStoreInfo is set and no partition text was
		// appended. An OF TYPE table never has partition text, so it can get the clause. A blank
		// dbspace name leaves the statement as it is.
		if(constainStoreInfo && "".equals(partInfo)) {
			Map<String, String> tableInfo = getSpaceName(tableNormalMap.get("partnum"));
			if(StringUtils.isBlank(tableInfo.get("spacename"))) {
				return createSql;
			}
			StringBuffer otherInfo = new StringBuffer(createSql);
			otherInfo.append(" in ").append(tableInfo.get("spacename"));
			return otherInfo.toString();
		}
		return createSql;
	}

	/**
	 * Entries are joined as name then definition, with a comma and newline between entries and
	 * none after the last. For example, entries id/integer and nm/char(10) give the lines "id
	 * integer," and "nm char(10)" inside the parentheses.
	 */
	private String getTabCreateSql(LinkedHashMap<String, String> definedMap,String flags) {
		StringBuffer sb = new StringBuffer(" CREATE ");
		if ("16".equals(flags)) {
			sb.append(" RAW ");
		}
		sb.append(" table ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix,tabName)).append(" (").append("\n");
		int num = 0;
		for(Map.Entry<String, String> entry:definedMap.entrySet()) {
			if(num > 0) {
				sb.append(",").append("\n"); 
			}
			sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.informix,entry.getKey())).append(" ").append(entry.getValue());
			num ++;
		}
		sb.append("\n").append(")");
		return sb.toString();
	}
	
	/**
	 * Maps a partition number to the dbspace that holds it through sysmaster:partdbsnum. The
	 * result map is keyed by the alias spacename.
	 */
	private  Map<String, String> getSpaceName(String partnum) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select sp.name as spacename from sysmaster:sysdbspaces sp ");
		sql.append("where sp.dbsnum = sysmaster:partdbsnum(%s) ");
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,partnum)));
	}

	/**
	 * Multiplies pagesize by nptotal and sums over the table's own partnum and each fragment's
	 * partn, giving allocated bytes. The UNION merges a partnum that appears in both lists, so it
	 * is counted once.
	 */
	private String getBytes() throws SQLException {
		String sql ="select sum(pagesize * nptotal) from sysmaster:sysptnhdr where partnum in( select partnum from systables where tabname = %s "
				+ "  union select partn from sysfragments f, systables t where f.tabid = t.tabid and t.tabname = %s)";
		List<String> sizes = SqlQueryUtil.selectOneColumn(conn, String.format(sql,SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)));
		if (sizes.size()>0) {
			return sizes.get(0);
		}else {			
			return null;
		}
	}

	/**
	 * Looks up the partnum from the table's catalog row first, then resolves it to a dbspace name.
	 * An empty result gives null.
	 */
	private String getTabSpace() throws SQLException {
		Map<String, String> map = this.getTableNormalMap(schema);
		map = getSpaceName(map.get("partnum"));
		if(!map.isEmpty()) {
			return map.get("spacename");
		}
		return null;
	}

	/**
	 * Names come back ordered by colno, and the LinkedHashSet keeps that order.
	 */
	private LinkedHashSet<String> getColumnNameList() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT c.colname FROM syscolumns c, systables t WHERE c.tabid = t.tabid and t.owner = %s and t.tabname = %s order by c.colno");
		List<String> dataList = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)));
		return new LinkedHashSet<>(dataList);
	}

	/**
	 * Lists only indexes whose names do not appear in sysconstraints for the same owner and table.
	 * Indexes that back constraints are therefore left to the constraint listings.
	 */
	private LinkedHashSet<String> getIndexNameSet(String schema) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select a.idxname from sysindexes a,systables b ").append(" where b.tabid=a.tabid and b.owner = %s ")
				.append(" and b.tabname = %s ").append(" and a.idxname not in(")
				.append(" select a.idxname from sysconstraints a,systables b")
				.append(" where a.tabid=b.tabid and b.owner = %s and b.tabname = %s)");
		List<String> indexNames = SqlQueryUtil.selectOneColumn(conn, String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)
				,SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)));
		return new LinkedHashSet<>(indexNames);
	}

	/**
	 * A non-null type adds a constrtype filter with the code from TabObjEnum.getDBTypeName. A null
	 * type lists every constraint of the table. The owner slot is filled from the schema field.
	 */
	private LinkedHashSet<String> getConsNameSetByType(String schema, TabObjEnum subObjType)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(" select a.constrname from sysconstraints a,systables b where a.tabid=b.tabid and b.owner = %s and b.tabname = %s ");
		if (subObjType != null) {
			sql.append(" and a.constrtype=");
			sql.append(SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,TabObjEnum.getDBTypeName(subObjType, DBTypeEnum.informix)));
		}
		LinkedHashSet<String> set = new LinkedHashSet<>();
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,this.schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)));
		for (Map<String, String> map : mapList) {
			set.add(map.get("constrname"));
		}
		return set;
	}

	/**
	 * Only rows with tabtype 'T' count, so an object of the same name with another tabtype gives
	 * false.
	 */
	@Override
	public Boolean exist() throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select tabname from systables where tabtype='T' and owner = %s and tabname = %s");
		List<String> names = SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,schema),SqlStrUtil.dealSingleQuote(DBTypeEnum.informix,tabName)));
		if (names.size()>0) {
			return true;
		}else {			
			return false;
		}
	}

	/**
	 * Always returns an empty string; no catalog query runs.
	 */
	@Override
	public String getComment() throws SQLException {
		return "";
	}

}
