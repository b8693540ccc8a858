/*
 * Rebuilds Oracle CREATE INDEX statements by reading the data dictionary views all_indexes,
 * all_ind_columns, all_ind_expressions, all_part_indexes, all_ind_partitions and
 * all_ind_subpartitions through SqlQueryUtil. getCreateSqls runs getCreateSql once for each name,
 * and getCreateSql assembles the statement in order: keyword prefix, column list, status, reverse
 * and logging flags, then either a partition clause or a plain tablespace. The inherited
 * constainStoreInfo flag decides whether tablespace clauses appear at any level. Names and owners
 * are placed in quoted SQL literals after their single quotes are doubled.
 */
package com.hh.frame.dbobj2.ora.tab;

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

public class OraIndex extends AbsIndex {

	public OraIndex(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			sqls.add(getCreateSql(schema, objName));
		}
		return sqls;
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.INDEX;
	}

	/**
	 * 得到索引定义脚本
	 * 
	 * @param indexName
	 *            索引名称
	 */
	private String getCreateSql(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		Map<String, String> indexPropMap = getIndexProp(schema, indexName);
		String uniqueness = indexPropMap.get("uniqueness");
		String indexType = indexPropMap.get("index_type");
		String status = indexPropMap.get("status");
		String logging = indexPropMap.get("logging");
		String partitioned = indexPropMap.get("partitioned");

		// UNIQUE wins over BITMAP, and a reverse-key index gets REVERSE after the columns rather
		// than before. For example, uniqueness NONUNIQUE with index_type NORMAL/REV gives "create
		// index ..." with an empty prefix and " REVERSE" at the end.
		String prefix = "";
		String postfix = "";
		if (StringUtils.isNoneBlank(uniqueness) && uniqueness.equals("UNIQUE")) {
			prefix = uniqueness;
		} else if (StringUtils.isNoneBlank(indexType) && indexType.equals("BITMAP")) {
			prefix = indexType;
		} else if (StringUtils.isNoneBlank(indexType) && indexType.equals("NORMAL/REV")) {
			postfix = "REVERSE";
		}

		// Only the table name is quoted; no schema prefix is written, so the statement resolves
		// against the executing session's schema.
		sql.append(String.format("create %s index \"%s\" on \"%s\" ", prefix, indexName, tabName));

		// Entries come back in column_position order, and the set drops a repeated rendered
		// column.
		LinkedHashSet<String> colNameList = getColumnNameList(schema, indexName);
		sql.append(String.format("(%s)", StringUtils.join(colNameList, ",")));
		
		// UNUSABLE is the only status that is written out.
		if(StringUtils.isNoneBlank(status) && status.equals("UNUSABLE")) {
			sql.append(" ").append(status);
		}
		// The postfix is appended even when it is empty, which leaves a bare space.
		sql.append(" ").append(postfix);
		if (StringUtils.isNoneBlank(logging) && logging.equalsIgnoreCase("NO")) {
			sql.append(" ").append("NOLOGGING");
		}

		// partitioned must be present in the all_indexes row, since it is compared without a null
		// check.
		if (partitioned.equals("YES")) {
			Map<String, String> partIndexTypeMap = getPartIndexTypeMap(schema, indexName);
			String locality = partIndexTypeMap.get("locality");
			String partitioningType = partIndexTypeMap.get("partitioning_type");
			String subPartitioningType = partIndexTypeMap.get("subpartitioning_type");
			String defTablespaceName = partIndexTypeMap.get("def_tablespace_name");

			if (constainStoreInfo && StringUtils.isNotBlank(defTablespaceName)) {
				sql.append("\n");
				sql.append(" tablespace ").append(defTablespaceName);
			}

			List<Map<String, String>> partIndexListMap = getPartIndexListMap(schema, indexName);
			// A non-local index gets its own partition by clause with key columns, while a local
			// one gets only its locality keyword.
			if (!locality.equalsIgnoreCase("local")) {

				sql.append(" ").append(locality);
				sql.append(" partition by ").append(partitioningType);
				// The key width is all_part_indexes.partitioning_key_count. The same number of
				// leading index columns is used, so a key of 2 columns gives the first 2 columns.
				if (partIndexListMap.size() > 0 && partIndexListMap.get(0).get("high_value") != null) {
					int keyCount = Integer.parseInt(partIndexTypeMap.get("partitioning_key_count"));
					List<String> colList = new ArrayList<String>(colNameList);
					sql.append(String.format("(%s)", StringUtils.join(colList.subList(0, keyCount), ",")));
				} else {
					sql.append(String.format("(%s)", StringUtils.join(colNameList, ",")));
				}

			} else {

				sql.append(" ").append(locality);
			}

			sql.append("\n(\n");
			// delimiter starts empty, so ",\n" only goes between partitions and never before the
			// first.
			String delimiter = "";
			for (Map<String, String> partIndex : partIndexListMap) {
				String paritionName = partIndex.get("partition_name");
				sql.append(delimiter).append(" PARTITION ").append("\"").append(paritionName).append("\"");

				// RANGE and LIST bounds are written only when locality is not exactly LOCAL; HASH
				// partitions never get a bound.
				if (partitioningType.equals("RANGE")) {
					if (!locality.equals("LOCAL")) {
						sql.append(" values less than ");
						sql.append(" (" + partIndex.get("high_value") + ")");
					}

					if (constainStoreInfo) {
						sql.append(getPartTabIndexStoreInfo(partIndex));
					}

					// 二级分区处理
					if (subPartitioningType != null && !subPartitioningType.equalsIgnoreCase("NONE")) {
						List<Map<String, String>> subPartitionList = getSubPartIndexListMap(schema, indexName,
								paritionName);
						sql.append("\n(\n");
						String subDelimiter = "";
						for (Map<String, String> subPartInfo : subPartitionList) {
							sql.append(subDelimiter);
							String subPartitionName = subPartInfo.get("subpartition_name");
							sql.append("subpartition \"" + subPartitionName + "\"");

							// HASH subpartitions get no bound clause, only the optional
							// tablespace.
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

							if (constainStoreInfo && subPartInfo.get("tablespace_name") != null) {
								sql.append(" tablespace ").append(subPartInfo.get("tablespace_name"));
							}
							subDelimiter = ",\n";
						}
						sql.append("\n)\n");
					}

				} else if (partitioningType.equals("LIST")) {

					if (!locality.equals("LOCAL")) {
						sql.append(" values ");
						sql.append(" (" + partIndex.get("high_value") + ")");
					}

					if (constainStoreInfo) {
						sql.append(getPartTabIndexStoreInfo(partIndex));
					}

				} else if (partitioningType.equals("HASH")) {

					if (constainStoreInfo) {
						if (partIndex.get("tablespace_name") != null) {
							sql.append(" tablespace ").append(partIndex.get("tablespace_name"));
						}
					}
				}

				delimiter = ",\n";
			}

			sql.append("\n) ");

		} else if (constainStoreInfo) {
			sql.append("\n");
			sql.append(" tablespace ").append(indexPropMap.get("tablespace_name"));
		}

		return sql.toString();
	}

	/**
	 * 分区索引表存储信息描述
	 * 
	 * @param partTabIndexInfo
	 */
	private String getPartTabIndexStoreInfo(Map<String, String> partTabIndexInfo) {
		if (partTabIndexInfo.get("tablespace_name") == null) {
			return "";
		}

		StringBuffer otherInfo = new StringBuffer("");
		otherInfo.append(" tablespace ").append(partTabIndexInfo.get("tablespace_name"));

		return otherInfo.toString();
	}

	/**
	 * Rows come ordered by subpartition_position so that the output keeps dictionary order; the
	 * owner filter is added only for a non-blank schema.
	 */
	private List<Map<String, String>> getSubPartIndexListMap(String schema, String indexName, String partitionName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_ind_subpartitions");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		if (StringUtils.isNotBlank(schema)) {
			sql.append(String.format(" and index_owner='%s'", escapeLiteral(schema)));
		}
		sql.append(String.format(" and partition_name='%s'", partitionName.replaceAll("'", "''")));
		sql.append(" order by subpartition_position    ");

		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	/**
	 * Partitions come ordered by partition_position, and the owner filter is always applied here.
	 */
	private List<Map<String, String>> getPartIndexListMap(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_ind_partitions");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and index_owner='%s'", escapeLiteral(schema)));
		sql.append(" order by partition_position    ");

		return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}

	/**
	 * Returns the single all_part_indexes row that supplies locality, partitioning_type,
	 * subpartitioning_type, partitioning_key_count and def_tablespace_name.
	 */
	private Map<String, String> getPartIndexTypeMap(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_part_indexes");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and owner='%s'", escapeLiteral(schema)));

		return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
	}

	private Map<String, String> getIndexProp(String schema, String indexName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("select *");
		sql.append(" from all_indexes");
		sql.append(String.format(" where index_name = '%s'", indexName.replaceAll("'", "''")));
		sql.append(String.format(" and owner='%s'", escapeLiteral(schema)));

		return SqlQueryUtil.selectOneStrMap(conn, sql.toString());
	}

	/**
	 * Renders each indexed column as a quoted name. A SYS_NC...$ column is swapped for its
	 * matching all_ind_expressions entry, found by index name and column_position.
	 */
	private LinkedHashSet<String> getColumnNameList(String schema, String indexName) throws SQLException {
		StringBuffer indexSql = new StringBuffer();
		indexSql.append("select a.COLUMN_NAME, a.DESCEND, a.column_position from all_ind_columns a where ");
		indexSql.append(String.format(" a.index_name = '%s'", indexName.replaceAll("'", "''")));
		if (StringUtils.isNotBlank(schema)) {
			indexSql.append(String.format(" and a.index_owner='%s'", escapeLiteral(schema)));
		}
		indexSql.append(" order by a.COLUMN_POSITION");
		List<Map<String, Object>> indexColList = SqlQueryUtil.select(conn, indexSql.toString());

		LinkedHashSet<String> columnNameList = new LinkedHashSet<String>();
		for (Map<String, Object> result : indexColList) {
			StringBuilder sb = new StringBuilder();
			// 系统字段的处理sys_nc00016$
			Object columnName = result.get("column_name");
			Object column_position = result.get("column_position");
			// The prefix and suffix test ignores case by upper-casing first.
			if (columnName.toString().toUpperCase().startsWith("SYS_NC")
					&& columnName.toString().toUpperCase().endsWith("$")) {
				// 获取对应的索引表达式
				StringBuffer indexExpSql = new StringBuffer();
				indexExpSql.append("select b.COLUMN_EXPRESSION from  all_ind_expressions b where ");
				indexExpSql.append(String.format(" b.index_name = '%s'", indexName.replaceAll("'", "''")));
				indexExpSql.append(String.format(" and b.column_position='%s'", column_position));
				if (StringUtils.isNotBlank(schema)) {
					indexExpSql.append(String.format(" and b.index_owner='%s'", escapeLiteral(schema)));
				}

				List<String> columnExprList = SqlQueryUtil.selectOneColumn(conn, indexExpSql.toString());
				// If no expression row matches, the column is quoted like a plain column.
				if (columnExprList == null || columnExprList.size() == 0) {
					// 可能代表普通字段
					sb.append("\"").append(result.get("column_name").toString()).append("\"");
				} else {
					String columnExpression = columnExprList.get(0);
					// A blank schema falls back to the connection's user name. This reassigns only
					// the parameter, so it carries into later iterations of this call but not back
					// to the field.
					if (StringUtils.isBlank(schema)) {
						schema = conn.getMetaData().getUserName();
					}

					// Strips this owner's prefix from the expression. For example, with schema
					// APP, "\"APP\".\"F\"(\"X\")" becomes "\"F\"(\"X\")", while expressions with
					// other owners stay whole.
					if (columnExpression.toString().startsWith("\"" + schema + "\".")) {
						sb.append(columnExpression.toString().substring(("\"" + schema + "\".").length()));
					} else {
						sb.append(columnExpression.toString());
					}

					// DESC is added only for expression columns; plain quoted columns get no
					// direction suffix.
					String descend = result.get("descend").toString();
					if (descend.equals("DESC")) {
						sb.append(" DESC");
					}
				}
			} else {
				sb.append("\"").append(result.get("column_name").toString()).append("\"");
			}
			columnNameList.add(sb.toString());
		}

		return columnNameList;
	}
	
	public Map<String, String> getProp() throws SQLException {
		// Aliases map index_name to name, table_name to owner, uniqueness to is_unique and
		// index_type to type. The filter is on TABLE_OWNER.
		String sql = "select index_name as name,table_name as owner,uniqueness as is_unique,index_type as type from all_indexes where index_name = '%s' AND TABLE_OWNER = '%s' ";
		// Uses only the first entry of objNames; an empty list throws IndexOutOfBoundsException.
		return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapeLiteral(objNames.get(0)), escapeLiteral(schema)));
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal, so A'B becomes A''B.
	 * A null stays null, and String.format then writes the text null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
