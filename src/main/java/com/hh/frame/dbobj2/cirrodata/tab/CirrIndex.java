/*
 * Generates a CREATE INDEX statement for each name in objNames, using the all_indexes family of
 * dictionary views. getCreateSql first loads the index row through getIndexProp, which also marks
 * expression-based indexes, and then builds the column list with getColumnNameList. For a
 * partitioned index it adds locality, the partitioning clause and one clause per partition, read
 * from all_part_indexes, all_ind_partitions and all_ind_subpartitions. The inherited
 * constainStoreInfo flag decides whether tablespace clauses are written at each level. Only the
 * index and table names appear in the output, quoted; the schema is used for lookups only.
 */
package com.hh.frame.dbobj2.cirrodata.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CirrIndex extends AbsIndex {

	public CirrIndex(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		List<String> sqls = new ArrayList<String>();
		// One statement is produced per entry, in objNames order, so an empty list gives an empty
		// result.
		for (String objName : objNames) {
			sqls.add(getCreateSql(schema, objName));
		}
		return sqls;
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.INDEX;
	}

	private String getCreateSql(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		Map<String, String> indexPropMap = getIndexProp(schema, indexName);
		// ~ uniqueness index_type status logging
		String uniqueness = indexPropMap.get("uniqueness");// UNIQUE 或 NONUNIQUE
		String indexType = indexPropMap.get("index_type");// NORMAL / BITMAP / NORMAL/REV
		String status = indexPropMap.get("status");
		String logging = indexPropMap.get("logging");
		String partitioned = indexPropMap.get("partitioned"); // 是否是分区索引
		String prefix = "";
		String postfix = "";
		// 进行前缀处理
		if (StringUtils.isNoneBlank(uniqueness) && uniqueness.equals("UNIQUE")) {
			prefix = uniqueness;
		} else if (StringUtils.isNoneBlank(indexType) && indexType.equals("BITMAP")) {
			prefix = indexType;
		} else if (StringUtils.isNoneBlank(indexType) && indexType.equals("NORMAL/REV")) {
			postfix = "REVERSE";
		}
		sql.append(String.format("create %s index \"%s\" on \"%s\" ", prefix, indexName, tabName));
		// 加标识 isFuncIndex
		String isFuncIndexStr = indexPropMap.get("isFuncIndex");
		boolean isFuncIndex = false;
		// getIndexProp puts the TRUE marker in the map when all_ind_expressions has rows for this
		// index.
		if (isFuncIndexStr != null && isFuncIndexStr.equals("TRUE")) {
			isFuncIndex = true;
		}
		LinkedHashSet<String> colNameList = getColumnNameList(schema, indexName, isFuncIndex);
		sql.append(String.format("(%s)", StringUtils.join(colNameList, ",")));
		if (StringUtils.isNoneBlank(status) && status.equals("UNUSABLE")) {
			sql.append(" ").append(status);
		}
		// postfix is appended even when it is empty, which leaves only a trailing space.
		sql.append(" ").append(postfix);

		if (StringUtils.isNoneBlank(logging) && logging.equalsIgnoreCase("NO")) {
			sql.append(" ").append("NOLOGGING");
		}
		// A partitioned index gets its locality, partition scheme and partition list; an
		// unpartitioned one only gets the optional index tablespace at the end.
		if (partitioned.equals("YES")) {
			Map<String, String> partIndexTypeMap = getPartIndexTypeMap(schema, indexName);
			String locality = partIndexTypeMap.get("locality");
			String partitioningType = partIndexTypeMap.get("partitioning_type");// HASH /list/RANGE
			String subPartitioningType = partIndexTypeMap.get("subpartitioning_type");
			String defTablespaceName = partIndexTypeMap.get("def_tablespace_name");
			if (constainStoreInfo && StringUtils.isNotBlank(defTablespaceName)) {
				sql.append("\n");
				sql.append(" tablespace ").append(defTablespaceName);
			}
			List<Map<String, String>> partIndexListMap = getPartIndexListMap(schema, indexName);
			// A locality other than local, in any case, gets an explicit partition by clause; a
			// local index only repeats its locality.
			if (!locality.equalsIgnoreCase("local")) {
				sql.append(" ").append(locality);
				// partition by range(col)
				sql.append(" partition by ").append(partitioningType);
				// The partition key columns are taken as the leading index columns, one for each
				// comma-separated value in the first partition's high_value. For high_value
				// "100,'A'" the split gives two values, so the first two entries of colNameList
				// are used. Without a high_value, all index columns are listed.
				if (partIndexListMap.size() > 0 && partIndexListMap.get(0).get("high_value") != null) {
					String[] valArr = partIndexListMap.get(0).get("high_value").split(",");
					List<String> colList = new ArrayList<String>(colNameList);
					sql.append(String.format("(%s)", StringUtils.join(colList.subList(0, valArr.length), ",")));
				} else {
					sql.append(String.format("(%s)", StringUtils.join(colNameList, ",")));
				}
			} else {
				sql.append(" ").append(locality);
			}
			sql.append("\n(\n");
			// add index partition
			String delimiter = "";
			for (Map<String, String> partIndex : partIndexListMap) {
				String paritionName = partIndex.get("partition_name");
				sql.append(delimiter).append(" PARTITION ").append("\"").append(paritionName).append("\"");

				// partitioningType is compared exactly with upper-case RANGE, LIST and HASH; any
				// other value writes just the partition name.
				if (partitioningType.equals("RANGE")) {
					// Bounds are written only when locality is not exactly "LOCAL"; a local index
					// partition is listed by name with its optional storage.
					if (!locality.equals("LOCAL")) {
						sql.append(" values less than ");
						sql.append(" (" + partIndex.get("high_value") + ")");
					}
					// TABLESPACE ,
					if (constainStoreInfo) {
						sql.append(getPartTabIndexStoreInfo(partIndex));
					}
					// Subpartitions are read only inside the RANGE branch, and only when
					// subpartitioning_type is present and not NONE. Each one gets its own bounds
					// for RANGE or LIST, and none for HASH.
					if (subPartitioningType != null && !subPartitioningType.equalsIgnoreCase("NONE")) {
						List<Map<String, String>> subPartitionList = getSubPartIndexListMap(schema, indexName,
								paritionName);
						sql.append("\n(\n");
						String subDelimiter = "";
						for (Map<String, String> subPartInfo : subPartitionList) {
							sql.append(subDelimiter);
							String subPartitionName = subPartInfo.get("subpartition_name");
							sql.append("subpartition \"" + subPartitionName + "\"");// subpartition sp1
							if (!locality.equals("LOCAL")) {
								if (subPartitioningType.equals("RANGE")) {
									sql.append(" values less than ");
									sql.append(" (" + subPartInfo.get("high_value") + ")");
								} else if (subPartitioningType.equals("LIST")) {
									sql.append(" values ");
									sql.append(" (" + subPartInfo.get("high_value") + ")");
								} else if (subPartitioningType.equals("HASH")) {
								}
							}
							// add ts
							if (constainStoreInfo && subPartInfo.get("tablespace_name") != null) {
								sql.append(" tablespace ").append(subPartInfo.get("tablespace_name"));
							}
							subDelimiter = ",\n";
						}
						sql.append("\n)\n");// end subPartition
					}
				} else if (partitioningType.equals("LIST")) {
					if (!locality.equals("LOCAL")) {
						sql.append(" values ");
						sql.append(" (" + partIndex.get("high_value") + ")");
					}
					// TABLESPACE ,
					if (constainStoreInfo) {
						sql.append(getPartTabIndexStoreInfo(partIndex));
					}
				} else if (partitioningType.equals("HASH")) {// 此处需要考虑hash分区的索引
					// HASH partitions carry no bounds, only the partition's tablespace when store
					// info is wanted.
					if (constainStoreInfo && partIndex.get("tablespace_name") != null) {
						sql.append(" tablespace ").append(partIndex.get("tablespace_name"));
					}
				}
				delimiter = ",\n";
			}
			sql.append("\n) ");
		} else {
			// For an unpartitioned index the tablespace comes from the all_indexes row loaded at
			// the start.
			if (constainStoreInfo) {
				sql.append("\n");
				sql.append(" tablespace ").append(indexPropMap.get("tablespace_name"));
			}
		}
		return sql.toString();
	}

	/**
	 * Returns " tablespace NAME" for a partition row, or an empty string when its tablespace_name
	 * is null, so callers can append the result unconditionally.
	 */
	private String getPartTabIndexStoreInfo(Map<String, String> partTabIndexInfo) {
		if (partTabIndexInfo.get("tablespace_name") == null) {
			return "";
		}
		StringBuffer otherInfo = new StringBuffer("");
		otherInfo.append(" tablespace ").append(partTabIndexInfo.get("tablespace_name"));
		return otherInfo.toString();
	}

	private List<Map<String, String>> getSubPartIndexListMap(String schema, String indexName, String partitionName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_ind_subpartitions");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		// The owner filter is added only for a non-blank schema; without it, subpartitions of
		// same-named indexes under any owner match.
		if (StringUtils.isNotBlank(schema)) {
			sql.append(String.format(" and index_owner='%s'", StringUtils.replace(schema, "'", "''")));
		}
		sql.append(String.format(" and partition_name='%s'", partitionName.replaceAll("'", "''")));
		sql.append(" order by subpartition_position    ");
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	private List<Map<String, String>> getPartIndexListMap(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_ind_partitions");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and index_owner='%s'", StringUtils.replace(schema, "'", "''")));
		// Ordering by partition_position keeps partitions in their defined order, and getCreateSql
		// relies on the first row when it derives the partition key columns.
		sql.append(" order by partition_position    ");
		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	private Map<String, String> getPartIndexTypeMap(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_part_indexes");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));

		// A single row is expected; getCreateSql reads its locality, partitioning_type,
		// subpartitioning_type and def_tablespace_name keys.
		return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
	}

	private Map<String, String> getIndexProp(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_indexes");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and owner='%s'", StringUtils.replace(schema, "'", "''")));
		Map<String, String> indexProp = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
		// The marker is added to the returned row, so getCreateSql learns about expressions from
		// the same map it reads uniqueness and status from.
		if (isFuncIndex(schema, indexName)) {
			indexProp.put("isFuncIndex", "TRUE");
		}
		return indexProp;
	}

	/**
	 * ~判断是否索引函数
	 */
	private boolean isFuncIndex(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append(String.format("select * from "));
		sql.append("  all_ind_expressions");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and index_owner='%s'", StringUtils.replace(schema, "'", "''")));
		// Any expression row for the index under this owner makes it count as function-based.
		return SqlQueryUtil.getCountSql(conn, sql.toString()) > 0;
	}

	/**
	 * ~ 获取索引的字段或函数表达式
	 */
	private LinkedHashSet<String> getColumnNameList(String schema, String indexName, boolean isFuncIndex)
			throws SQLException {
		// The LEFT JOIN keeps plain columns, whose expression side is null. The expression side is
		// matched by owner in the join, because a WHERE on b would drop those null rows.
		StringBuffer sql = new StringBuffer();
		sql.append("select a.COLUMN_NAME, a.DESCEND, b.COLUMN_EXPRESSION,a.column_position from ");
		sql.append("all_ind_columns a LEFT JOIN all_ind_expressions b ");
		sql.append(" ON a.index_owner = b.index_owner AND a.index_name = b.index_name AND a.column_position = b.column_position");
		sql.append(String.format(" where a.index_name = '%s'", indexName.replaceAll("'", "''")));
		if (StringUtils.isNotBlank(schema)) {
			sql.append(String.format(" and a.index_owner='%s'", StringUtils.replace(schema, "'", "''")));
		}
		sql.append(" order by a.COLUMN_POSITION");
		List<Map<String, Object>> resultList = SqlQueryUtil.select(conn, sql.toString());
		LinkedHashSet<String> columnNameList = new LinkedHashSet<String>();
		List<Object> colIndexList = new ArrayList<Object>();
		for (Map<String, Object> result : resultList) {
			StringBuilder sb = new StringBuilder();
			Object columnExpression = result.get("column_expression");
			// ~ add column index 的判断 有可能会获取到重复的column_position的属性
			Object column_position = result.get("column_position");
			// Only the first row for each column_position is used; later rows with the same
			// position are skipped.
			if (colIndexList.contains(column_position)) {
				continue;
			}
			colIndexList.add(column_position);
			if (columnExpression != null) { // function的情况
				// When no schema was given, the connection's user name is used as the prefix to
				// strip; the reassignment stays local to this call.
				if (StringUtils.isBlank(schema)) {
					schema = conn.getMetaData().getUserName();
				}
				// A leading quoted schema qualifier is removed. With schema HR,
				// "HR".MYFUNC("NAME") becomes MYFUNC("NAME"), while expressions qualified by any
				// other owner are kept whole.
				if (columnExpression.toString().startsWith("\"" + schema + "\".")) {
					sb.append(columnExpression.toString().substring(("\"" + schema + "\".").length()));
				} else {
					sb.append(columnExpression.toString());
				}
				// Only expression entries get DESC appended; plain columns are written as the bare
				// quoted name.
				String descend = result.get("descend").toString();
				if (descend.equals("DESC")) {
					sb.append(" DESC");
				}
			} else {
				sb.append("\"").append(result.get("column_name").toString()).append("\"");
			}
			// Identical entries collapse in the LinkedHashSet, and insertion order keeps
			// COLUMN_POSITION order.
			columnNameList.add(sb.toString());
		}
		return columnNameList;
	}

	/**
	 * Looks up only the first name in objNames, filtered by TABLE_OWNER. It returns the index
	 * name, its table name under the alias owner, its uniqueness and its type.
	 */
	public Map<String, String> getProp() throws SQLException {
		String sql = "select index_name as name,table_name as owner,uniqueness as is_unique,index_type as type from all_indexes where index_name = '%s' AND TABLE_OWNER = '%s' ";
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql,
				StringUtils.replace(objNames.get(0), "'", "''"), StringUtils.replace(schema, "'", "''")));
	}
}
