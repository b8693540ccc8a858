/*
 * Builds Oracle data-dictionary query text for listing object names, job names and tablespaces,
 * and runs space queries over a connection. Each builder reads the dba_ view or the all_/user_
 * view according to isDbaQuery, and embeds the schema as a literal quoted by escapeQuote.
 * getDBFreeSpaceSize fills one template twice, once for autoextensible and once for fixed data
 * files, and adds the two results. On SQLException the space methods print the trace and return
 * null or 0.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.version.VersionBean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OraObjSqlUtil {
	
	/**
	 * subObjType is matched by constant name against OraSessionEnum, so a name with no such
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	protected static String getQueryObjectSubObjNameSQL(String schema,Enum<?> subObjType,boolean isDbaQuery){
		StringBuffer sql=new StringBuffer();
		sql.append("select object_name from ");
		sql.append(String.format((isDbaQuery?"dba":"all")+"_objects where  owner='%s' ", escapeQuote(schema)));
		sql.append(String.format(" and object_type='%s'", OraSessionEnum.valueOf(subObjType.name()).getDbType()));
		return sql.toString();
	}

	
	protected static String getQueryJobSubObjNamesSQL(VersionBean versionBean,String schema,boolean isDbaQuery){
		StringBuffer sql=new StringBuffer();
		// Only major version 19 reads scheduler jobs alone; every other version takes the else
		// branch, including versions above 19.
		if (versionBean.getBigVer()==19) {
			sql.append("select job_name  ");
			sql.append(String.format(" from " + (isDbaQuery?"dba":"all") + "_scheduler_jobs where   owner='%s' ", escapeQuote(schema)));
		}else {
			sql.append("select cast(job as varchar(100)) as job_name  ");
			sql.append(String.format(" from " + (isDbaQuery?"dba":"all") + "_jobs where   schema_user='%s' ", escapeQuote(schema)));	
			// Legacy job ids are cast to varchar so they union with job_name. For example, version
			// 11 lists both kinds of job, while version 9 lists only legacy jobs.
			if(versionBean.getBigVer()>9) {
				sql.append("\n");
				sql.append("union all\n");
				sql.append(
						"select job_name  ");
				sql.append(String.format(" from " + (isDbaQuery?"dba":"all") + "_scheduler_jobs where   owner='%s' ", escapeQuote(schema)));
			}
		}
		return sql.toString();
	}

	protected static String getQueryTabSpaceSubObjSQL(String schema,boolean isDbaQuery) {
		return "select TABLESPACE_NAME from "+(isDbaQuery ? "dba" : "user")+"_tablespaces order by tablespace_name";
	}

	/**
	 * 查询数据库数据空间大小 oracle单位byte
	 * 统计可用的部分：分为 自动扩展 和 非自动扩展,分别计算可用的大小
	 * 自动扩展：可扩展最大-使用；(availablespace-totalbytes)
	 * 非自动扩展：free_space剩余的。
	 * @param conn 数据连接
	 * @param schema 模式名可为空
	 * @return 可用空间与使用量
	 */
	protected static Map<String, Long> getDBFreeSpaceSize(Connection conn,String schema) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(
					"select dbf.tablespace_name,dbf.totalspace ,dbf.tablesapce_count,dbf.maxsize,dfs.freespace  ");
			sql.append("from ");
			sql.append("(select t.tablespace_name,count(t.tablespace_name) as tablesapce_count,sum(t.bytes)  totalspace,sum(t.maxbytes)  maxsize\n");
			// Both '%s' slots take the same autoextensible flag at each selectOne call, so free
			// space is summed only over files of the same kind as the totals.
			sql.append("  from dba_data_files t where autoextensible ='%s'  ");
			sql.append("group by t.tablespace_name) dbf  \n");
			sql.append("  inner join \n");
			sql.append(
					" (select tt.tablespace_name,sum(tt.bytes) freespace from dba_free_space tt where tt.file_id in (select file_id from dba_data_files where autoextensible ='%s') group by tt.tablespace_name) dfs  \n");
			sql.append(
					" on trim(dbf.tablespace_name) =trim(dfs.tablespace_name)  ");
			sql.append(
					" inner join dba_users on trim(dbf.tablespace_name) = trim(dba_users.default_tablespace)  \n");
			// A null or empty schema falls back to the connection user from metadata; it is
			// upper-cased below to match dictionary user names.
			if(schema==null||"".equals(schema)) {
				schema=conn.getMetaData().getUserName();
			}
			sql.append(String.format("where dba_users.username='%s'", escapeQuote(schema.toUpperCase())));
			Map<String, Object> mapAutoExtent = SqlQueryUtil.selectOne(conn, String.format(sql.toString(), "YES", "YES"));
			Map<String, Object> mapNotAutoExtent = SqlQueryUtil.selectOne(conn, String.format(sql.toString(), "NO", "NO"));
			long availableSpace = 0L;//可用空间
			long usedSpace = 0L;
			Map<String,Long> mapSpace=new HashMap<String,Long>();
			if(mapAutoExtent.size()!=0) {
				BigDecimal maxsize = (BigDecimal) mapAutoExtent.get("maxsize");
				if (maxsize == null) {
					maxsize = BigDecimal.valueOf(0);
				}
				BigDecimal totalspace = (BigDecimal) mapAutoExtent.get("totalspace");
				if (totalspace == null) {
					totalspace = BigDecimal.valueOf(0);
				}
				BigDecimal freespace = (BigDecimal) mapAutoExtent.get("freespace");
				if (freespace == null) {
					freespace = BigDecimal.valueOf(0);
				}
				// Autoextensible available space is maxsize plus free minus allocated. For
				// example, maxsize 100, freespace 10 and totalspace 60 give 50 available and 60 -
				// 10 = 50 used.
				BigDecimal sum = maxsize.add(freespace);
				availableSpace = sum.subtract(totalspace).longValue();
		//使用量
				usedSpace = totalspace.subtract(freespace).longValue();
			}
			// Fixed files add their free bytes to available space and allocated minus free to
			// used; for example, 40 and 15 add 15 and 25.
			if(mapNotAutoExtent.size()!=0) {
				BigDecimal totalspace = (BigDecimal) mapNotAutoExtent.get("totalspace");
				BigDecimal freespace = (BigDecimal) mapNotAutoExtent.get("freespace");
				if (freespace != null) {
					availableSpace += freespace.longValue();
				}else {
					freespace = BigDecimal.valueOf(0);
				}
				if (totalspace != null) {
					usedSpace += totalspace.subtract(freespace).longValue();
				}
			}
			
			mapSpace.put("availablespace", availableSpace);
			// Despite its name, the "totalspace" key carries the used bytes.
			mapSpace.put("totalspace", usedSpace);
			return mapSpace;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 查询数据库大小
	 * @param conn
	 * @param schema 模式名可为空
	 * @return 存储空间
	 */
	protected static long getDBTotalSize(Connection conn,String schema){
		try {
			StringBuilder sql = new StringBuilder();
			// A non-blank schema sums that owner's extents in dba_extents, upper-cased; a null or
			// blank one sums the connected user's user_extents.
			if(StringUtils.isNoneBlank(schema)) {
				sql.append(String.format("select sum(bytes) as totalspace from dba_extents u where owner='%s'", escapeQuote(schema.toUpperCase()) ));
			}else {
				sql.append("select sum(bytes) as totalspace from user_extents u");
			}
			Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql.toString());
			// A sum over zero extents is NULL, so an empty schema reports 0.
			if(map.get("totalspace")==null) {
				return 0;
			}
			BigDecimal totalspace = (BigDecimal) map.get("totalspace");
			return totalspace.longValue();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	//单引号转义,用于拼接到SQL字符串常量中
	private static String escapeQuote(String value) {
		// Doubling quotes keeps the value inside one SQL literal; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
}
