/*
 * Builds the partition clause of a DM table's DDL by querying dictionary views over the table's
 * connection. getNestedTableOrPartitionInfo calls getPartitionInfo, which reads the partition and
 * subpartition types and the interval from all_part_tables, and the key columns from
 * all_part_key_columns or all_subpart_key_columns. It then reads each partition in position order
 * from all_tab_partitions, and for RANGE partitions that report subpartitions it fetches those by
 * the partition's object id. Every query doubles embedded single quotes before inlining names, and
 * a blank schema is filled at construction from the connection's user name.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsTab;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

abstract class AbsDmTable extends AbsTab {

	public AbsDmTable(Connection conn, String schema, String tabName) {
		super(conn, schema, tabName);
		// A blank schema is replaced by the connection's user name, normalised for DM; if the
		// metadata call fails the stack trace is printed and the schema stays blank.
		if (StringUtils.isBlank(this.schema)) {
			try {
				this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns just the partition clause, or an empty string when the table has no row in
	 * all_part_tables.
	 */
	protected String getNestedTableOrPartitionInfo(String schema, String qConTabName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		String partitionInfo = getPartitionInfo(schema, qConTabName);
		if (StringUtils.isNotEmpty(partitionInfo)) {
			sb.append(partitionInfo);
		}
		return sb.toString();
	}

	private String getPartitionInfo(String schema, String qConTabName) throws SQLException {
		StringBuffer sb = new StringBuffer();
		List<Map<String, String>> mapList = getPartitionType(schema, qConTabName);
		// No row in all_part_tables means the table is not partitioned, so no clause is emitted at
		// all.
		if (mapList.size() == 0) {
			return sb.toString();
		}
		sb.append(" partition by ");
		// Only the first row is used, and its type name is appended as stored, e.g. RANGE, LIST or
		// HASH.
		Map<String, String> partitionType = mapList.get(0);

		String partitionTypeName = partitionType.get("partitioning_type");

		sb.append(partitionTypeName);
		// The key columns come back quoted and comma-joined, so a RANGE table keyed on ID gives "
		// partition by RANGE("ID")".
		String partitionKeyName = getPartitionKeyName(schema, qConTabName, false);

		if(StringUtils.isNotBlank(partitionKeyName)) {
			sb.append("(").append(partitionKeyName).append(")");
		}

		// The interval clause is added only when the dictionary row holds a non-null interval
		// value.
		if (partitionType.get("interval") != null) {
			sb.append(" interval(").append(partitionType.get("interval")).append(")");
		}

		// 子分区类型
		String subPartitionTypeName = partitionType.get("subpartitioning_type");
		// 子分区类型不为空并且不为NONE
		if (subPartitionTypeName != null && !subPartitionTypeName.equalsIgnoreCase("NONE")) {
			sb.append("\n subpartition by ").append(subPartitionTypeName);
			// 子分区的列
			String subPartitionKeyName = getPartitionKeyName(schema, qConTabName, true);
			if(StringUtils.isNoneBlank(subPartitionKeyName)){
				sb.append("(").append(subPartitionKeyName).append(")");
			}
		}

		// The partition list is wrapped in its own parentheses; entries are joined with ",\n",
		// with an empty delimiter before the first.
		sb.append("\n(\n");

		List<Map<String, String>> mapObjList = getPartitionList(schema, qConTabName);

		String delimiter = "";
		for (Map<String, String> partTabInfo : mapObjList) {
			String partitionName = partTabInfo.get("partition_name");
			// subpartition_count must parse as a number, since Long.valueOf throws
			// NumberFormatException on null or non-numeric text.
			long subpartitionCount = Long.valueOf(partTabInfo.get("subpartition_count"));
			sb.append(delimiter);
			sb.append("partition \"" + partitionName + "\"");
			// Type names are compared case-sensitively in upper case. Two RANGE partitions with
			// bounds 100 and 200 give "partition "P1" values less than  (100),\npartition "P2"
			// values less than  (200)".
			if (partitionTypeName.equals("RANGE")) {
				sb.append(" values less than ");
				sb.append(" (" + partTabInfo.get("high_value") + ")");

				// 判读是否要输出存储信息
				if (constainStoreInfo) {
					sb.append(getPartTabStoreInfo(partTabInfo));
				}

				// 子分区
				if (subpartitionCount > 0) {
					List<Map<String, String>> subPartitionList = getSubPartitionList(schema, qConTabName, partitionName);

					sb.append("\n(\n");
					String subDelimiter = "";
					for (Map<String, String> subPartInfo : subPartitionList) {
						String subPartitionName = subPartInfo.get("partition_name");
						sb.append(subDelimiter);
						sb.append("subpartition \"" + subPartitionName + "\"");
						// RANGE and LIST subpartitions carry their high_value bound; HASH and any
						// other type get only the quoted name.
						if (subPartitionTypeName.equals("RANGE")) {
							sb.append(" values less than ");
							sb.append(" (" + subPartInfo.get("high_value") + ")");
						} else if (subPartitionTypeName.equals("LIST")) {
							sb.append(" values ");
							sb.append(" (" + subPartInfo.get("high_value") + ")");
						} else if (subPartitionTypeName.equals("HASH")) {

						}
						subDelimiter = ",\n";
					}
					sb.append("\n)\n");
				}

			} else if (partitionTypeName.equals("LIST")) {
				sb.append(" values ");
				sb.append(" (" + partTabInfo.get("high_value") + ")");
				// 判读是否要输出存储信息
				if (constainStoreInfo) {
					sb.append(getPartTabStoreInfo(partTabInfo));
				}

			} else if (partitionTypeName.equals("HASH")) {
				// 判读是否要输出存储信息
				if (constainStoreInfo) {
					// HASH partitions emit only the tablespace, and only when storage info is
					// requested and tablespace_name is non-null.
					if (partTabInfo.get("tablespace_name") != null) {
						sb.append(" storage(on \"").append(partTabInfo.get("tablespace_name")).append("\") ");
					}
				}
			}

			delimiter = ",\n";
		}

		sb.append(")");
		return sb.toString();
	}

	/**
	 * For tablespace TS1 this yields " storage (on "TS1") "; a map without the tablespace_name key
	 * yields an empty string.
	 */
	private String getPartTabStoreInfo(Map<String, String> partTabInfo) {
		if(!partTabInfo.containsKey("tablespace_name")){
			return "";
		}
		StringBuffer otherInfo = new StringBuffer("");
		otherInfo.append(" storage (on \"").append(partTabInfo.get("tablespace_name")).append("\") ");
		return otherInfo.toString();
	}

	/**
	 * Returns the key column names quoted and comma-joined in column_position order, e.g. "A","B",
	 * or an empty string when no rows match.
	 */
	private String getPartitionKeyName(String schema, String tableName, Boolean isSubPartition) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select column_name");
		if(isSubPartition){
			sql.append(" from all_subpart_key_columns");
		} else {
			sql.append(" from all_part_key_columns");
		}
		sql.append(" where name = '").append(StringUtils.replace(tableName, "'", "''")).append("' ");
		sql.append(" and owner='").append(StringUtils.replace(schema, "'", "''")).append("' ");
		// For top-level keys, a subquery over the same name and owner keeps only column names that
		// occur exactly once among the matching rows.
		if (!isSubPartition) {
			String tsql = sql.toString();
			sql.append(" and column_name in(").append(tsql).append(" group by column_name having count(1)=1 ) ");
		}

		sql.append(" order by column_position");
		List<Map<String, String>> mapList = SqlQueryUtil.selectStrMapList(conn, sql.toString());
		StringBuffer res = new StringBuffer();
		if (mapList == null || mapList.size() == 0) {
			return res.toString();
		} else {
			String delimiter = "";
			for (Map<String, String> part : mapList) {
				res.append(delimiter).append("\"").append(part.get("column_name")).append("\"");
				delimiter = ",";
			}
		}

		return res.toString();

	}

	/**
	 * getPartitionInfo reads only the first returned row, by the lowercase keys partitioning_type,
	 * subpartitioning_type and interval.
	 */
	private List<Map<String, String>> getPartitionType(String schema, String qConTabName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select PARTITIONING_TYPE,SUBPARTITIONING_TYPE,\"INTERVAL\" from all_part_tables");
		sql.append(String.format(" where table_name = '%s'", StringUtils.replace(qConTabName, "'", "''")));
		sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	/**
	 * All columns are selected so each row can supply partition_name, subpartition_count,
	 * high_value and tablespace_name.
	 */
	private List<Map<String, String>> getPartitionList(String schema, String qConTabName) throws SQLException {
		StringBuffer sql = new StringBuffer("select * ");
		sql.append(String.format(" from all_tab_partitions"));
		sql.append(String.format(" where table_name = '%s'", StringUtils.replace(qConTabName, "'", "''")));
		sql.append(String.format(" and table_owner='%s'", StringUtils.replace(schema, "'", "''")));
		sql.append(" order by partition_position");
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	private List<Map<String, String>> getSubPartitionList(String schema, String qConTabName, String mainPartitionName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// The partition's object is looked up by the name table + "_" + partition, so table T with
		// partition P1 is searched as T_P1.
		sql.append(String.format(" select object_id from all_objects where object_type='TABLE PARTITION' "));
		sql.append(String.format(" and object_name = '%s'",
				StringUtils.replace(qConTabName + "_" + mainPartitionName, "'", "''")));
		sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));

		Map<String, String> partitionMap = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
		String objectId = partitionMap.get("object_id");

		// The second query lists every row of syshparttableinfo under that base id, with its bound
		// computed by SF_GET_PART_HIGH_VALUE.
		sql = new StringBuffer();
		sql.append(
				" select partition_name,SF_GET_PART_HIGH_VALUE(base_table_id,part_table_id) as high_value from syshparttableinfo ");
		sql.append(String.format(" where base_table_id = '%s'", StringUtils.replace(objectId, "'", "''")));

		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}
}
