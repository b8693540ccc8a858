/*
 * Produces DDL, catalog properties and a drop statement for indexes of one table. Every query is
 * sent through conn, and prefix is prepended to catalog names to pick which family is read.
 * getCreateSqls covers every name in objNames, while getProp and drop act on the first name only.
 * No call order is needed between these methods.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HHdbIndex extends AbsIndex {

	/**
	 * The constructor always overwrites this default. The chosen value is concatenated in front of
	 * catalog names such as _indexes, _index and _class.
	 */
	public HHdbPgsqlPrefixEnum prefix=HHdbPgsqlPrefixEnum.hh;
	
	public HHdbIndex(Connection conn, String schema, String tabName, List<String> objNames, HHdbPgsqlPrefixEnum prefix) {
		super(conn, schema, tabName, objNames);
		this.prefix=prefix;
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		List<String> sqls=new ArrayList<String>();
		for(String objName:objNames){
			// Quotes inside each name are doubled before formatting, so a name like o'x becomes
			// the literal 'o''x'.
			String sql="select indexdef from "+prefix+"_indexes where schemaname='%s' and tablename='%s' and indexname ='%s'";
			Map<String,String>map=SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"),tabName.replaceAll("'", "''"),objName.replaceAll("'", "''")));
			String createSql=map.get("indexdef");
			// strip the schema qualifier from the "ON schema.table" part
			createSql=createSql.replaceFirst(" ON (ONLY )?\\S*?\\.", " on ");
			// After the schema is stripped, a row like CREATE INDEX ix ON public.t USING btree (a)
			// is stored as CREATE INDEX ix on t USING btree (a). This keeps the statement free of
			// its source schema.
			sqls.add(createSql);
		}
		return sqls;
	}

	/**
	 * Reads the first of objNames (AbsTabObj keeps them sorted), as drop does, when it backs no
	 * primary-key, unique or exclusion constraint (as HHdbTable.getIndexs); the %s placeholders are
	 * unquoted, so dealSingleQuote supplies the literal, and the index name is a parameter.
	 */
	public Map<String, String> getProp() throws SQLException {
String sql="SELECT  i.indexrelid as oid,"//索引的oid
		+ "ci.relname as name,"//索引名称
		+ "ind.indexdef as definition,"
		+ "obj_description(i.indexrelid,'"+prefix+"_class') as comment "
		+ "FROM "+prefix+"_index i "
		+ "LEFT JOIN "+prefix+"_class ci ON ci.oid = i.indexrelid,"+prefix+"_indexes ind  "
		+ "WHERE ind.indexname=ci.relname and ci.relnamespace = (SELECT oid FROM "+prefix+"_namespace WHERE nspname = ind.schemaname) and ind.schemaname = %s and ind.tablename = %s and ind.indexname = ? "
		+ " AND i.indisprimary = FALSE AND i.indexrelid NOT IN (SELECT conindid FROM "+prefix+"_constraint WHERE contype IN ('p', 'u', 'x')) ;";
		// The map keys are the column aliases oid, name, definition and comment, in that order.
		// The map stays empty when no matching index row exists.
		Map<String, String> map = new LinkedHashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, schema),
				SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, tabName)))) {
			ps.setString(1, objNames.get(0));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						map.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
					}
				}
			}
		}
		return map;
	}

	
	public void drop() throws SQLException {
		String sql=" drop index %s.%s";
		// Schema and index name are quoted as identifiers with inner double quotes doubled, so
		// my"ix is written as "my""ix". The table name is not part of the statement.
		SqlExeUtil.executeUpdate(conn, String.format(sql,"\""+schema.replace("\"", "\"\"")+"\"","\""+objNames.get(0).replace("\"", "\"\"")+"\""));
	}

}
