/*
 * Gives one API over a single table for every supported database. The constructor detects the
 * database from the connection, builds the matching AbsTab subclass and then sets whether storage
 * details are included. Every other method asks that one table object, and the key and index
 * lookups pass a TabObjEnum constant to getSubObjNames. getPkName narrows the primary-key set to
 * one name.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsTab;
import com.hh.frame.dbobj2.cirrodata.tab.CirrTable;
import com.hh.frame.dbobj2.db2.tab.Db2Table;
import com.hh.frame.dbobj2.dm.tab.DmTable;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;
import com.hh.frame.dbobj2.hive.tab.HiveTable;
import com.hh.frame.dbobj2.informix.tab.InformixTable;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseTable;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseTable;
import com.hh.frame.dbobj2.ora.tab.OraTable;
import com.hh.frame.dbobj2.oscar.tab.OscarTable;
import com.hh.frame.dbobj2.sqlserver.tab.SqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 表工具类
 */
public class TableTool {

	/**
	 * The database-specific table object, built and set up entirely in the constructor.
	 */
	private AbsTab tab;

	/**
	 * 初始化表工具
	 * 
	 * @param conn            使用的连接
	 * @param schema          使用的模式名称
	 * @param tabName         需要获取的表名
	 * @param constainStoreInfo :是否包含存储信息
	 * @throws SQLException
	 */
	public TableTool(Connection conn, String schema, String tabName, boolean constainStoreInfo) throws SQLException {
		// Read from the connection, so schema and tabName must be valid names in that database.
		DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
		switch (dbTypeEnum) {
		case oracle:
			tab = new OraTable(conn, schema, tabName);
			break;
		case sqlserver:
			tab = new SqlTable(conn, schema, tabName);
			break;
		case hive:
			tab = new HiveTable(conn, schema, tabName);
			break;
		case mysql:
		case mariadb:
			tab = new MysqlTable(conn, schema, tabName);
			break;
		case pgsql:
		case hhdb:
			// pgsql and hhdb share HHdbTable and are told apart by the prefix enum.
			tab = new HHdbTable(conn, schema, tabName,dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
			break;
		case db2:
			tab = new Db2Table(conn, schema, tabName);
			break;
		case oscar:
			tab = new OscarTable(conn, schema, tabName);
			break;
		case dm:
			tab = new DmTable(conn, schema, tabName);
			break;
		case kingbase:
			tab = new KingbaseTable(conn, schema, tabName);
			break;
		case informix:
			tab = new InformixTable(conn, schema, tabName);
			break;
		case cirrodata:
			tab = new CirrTable(conn, schema, tabName);
			break;
		case oceanbase:
			tab = new OceanBaseTable(conn, schema, tabName);
			break;
		default:
			// Unsupported types throw before the storage flag is set, so tab is never null once
			// this line is reached.
			throw new RuntimeException("暂不支持的数据库类型");
		}
		// Must come after the switch so the flag is set on the object that was just chosen. It
		// likely affects what getCreateSql includes.
		tab.setConstainStoreInfo(constainStoreInfo);
	}

	/**
	 * 初始化表工具
	 * 
	 * @param conn    使用的连接
	 * @param schema  使用的模式名称
	 * @param tabName 需要获取的表名
	 * @throws SQLException
	 */
	public TableTool(Connection conn, String schema, String tabName) throws SQLException {
		// Storage information is left out by default.
		this(conn, schema, tabName, false);
	}

	/**
	 * 校验表是否存在
	 * 
	 * @return 存在返回真，否则返回假
	 * @throws SQLException
	 */
	public Boolean exist() throws SQLException {
		return tab.exist();
	}

	/**
	 * 获取建表语句
	 * 
	 * @return 返回表的创建语句
	 * @throws SQLException
	 */
	public String getCreateSql() throws SQLException {
		return tab.getCreateSql();
	}

	/**
	 * 获取表描述信息
	 * 
	 * @return 返回表描述信息
	 * @throws SQLException
	 */
	public String getComment() throws SQLException {
		return tab.getComment();
	}

	/**
	 * 获取表的删除、插入、更新数量
	 * 
	 * @return 返回表的删除、插入、更新数量
	 * @throws SQLException
	 */
	public Map<String, String> getStat() throws SQLException {
		return tab.getStat();
	}

	/**
	 * 获取表的检查约束名称集合
	 * 
	 * @return 返回表的检查约束名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getCkNames() throws SQLException {
		// Each subclass turns the CK constant into its own query, which may use
		// TabObjEnum.getDBTypeName.
		return tab.getSubObjNames(TabObjEnum.CK);
	}

	/**
	 * 获取表的唯一键名称集合
	 * 
	 * @return 返回表的唯一键名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getUkNames() throws SQLException {
		return tab.getSubObjNames(TabObjEnum.UK);
	}

	/**
	 * 获取表的外键名称集合
	 * 
	 * @return 返回表的外键名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getFkNames() throws SQLException {
		return tab.getSubObjNames(TabObjEnum.FK);
	}

	/**
	 * 获取表的索引名称集合
	 * 
	 * @return 返回表的索引名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getIndexNames() throws SQLException {
		return tab.getSubObjNames(TabObjEnum.INDEX);
	}

	/**
	 * 获取表的主键名称
	 * 
	 * @return 返回主键名称，没有主键返回null
	 * @throws SQLException
	 */
	public String getPkName() throws SQLException {
		// The PK constant asks the table for its primary-key names, which come back in insertion
		// order.
		LinkedHashSet<String> pkSet = tab.getSubObjNames(TabObjEnum.PK);
		// An empty set means the table has no primary key, so null is returned.
		if (pkSet.size() != 0) {
			// Only the first name is returned. A table normally has at most one primary key.
			return pkSet.iterator().next();
		} else {
			return null;
		}
	}

	/**
	 * 获取表的从属对象名称集合
	 * 
	 * @return 返回表的从属对象名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
		// Accepts any enum constant, so it can be used for types listed by getSubObjTypes as well
		// as TabObjEnum values.
		return tab.getSubObjNames(subObjType);
	}

	/**
	 * 获取支持的从属对象类型
	 * 
	 * @return 表的从属对象类型集合
	 * @throws SQLException
	 */
	public Set<Enum<?>> getSubObjTypes() throws SQLException {
		// The set of types comes from the database-specific table class, so it can differ from one
		// database to another.
		return tab.getSubObjTypes();
	}

}
