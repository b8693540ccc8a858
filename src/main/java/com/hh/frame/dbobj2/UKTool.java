/*
 * Builds ALTER statements and looks up column lists for a table's named unique keys on any
 * supported database. The constructor detects the database type and builds the matching unique-key
 * class for the given table and key names. The two getter methods then call that object. Hive and
 * cirrodata have no case and are rejected at construction.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsPK;
import com.hh.frame.dbobj2.db2.tab.Db2UK;
import com.hh.frame.dbobj2.dm.tab.DmUK;
import com.hh.frame.dbobj2.hhdb.tab.HHdbUk;
import com.hh.frame.dbobj2.informix.tab.InformixUK;
import com.hh.frame.dbobj2.kingbase.tab.KingbaseUK;
import com.hh.frame.dbobj2.mysql.tab.MysqlUK;
import com.hh.frame.dbobj2.oceanbase.tab.OceanBaseUK;
import com.hh.frame.dbobj2.ora.tab.OraUK;
import com.hh.frame.dbobj2.oscar.tab.OscarUk;
import com.hh.frame.dbobj2.sqlserver.tab.SqlUK;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * @Description: 唯一键工具类
 */
public class UKTool {

	/**
	 * Typed as AbsPK because each unique-key class is used through that base type.
	 */
	private AbsPK absUK;

	/**
	 * 初始化唯一键工具
	 * 
	 * @param conn     使用的连接
	 * @param schema   使用的模式名称
	 * @param tabName  需要获取的表名
	 * @param objNames 唯一键名称集合
	 * @throws SQLException
	 */
	public UKTool(Connection conn, String schema, String tabName, List<String> objNames) throws SQLException {
		// The database type comes from the connection, so the key names in objNames must exist in
		// that database.
		DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
		switch (dbTypeEnum) {
		case oracle:
			absUK = new OraUK(conn, schema, tabName, objNames);
			break;
		case sqlserver:
			absUK = new SqlUK(conn, schema, tabName, objNames);
			break;
		case pgsql:
		case hhdb:
			// pgsql and hhdb share HHdbUk, and the pg or hh prefix sets the behaviour.
			absUK = new HHdbUk(conn, schema, tabName, objNames,dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
			break;
		case mariadb:
		case mysql:
			absUK = new MysqlUK(conn, schema, tabName, objNames);
			break;
		case db2:
			absUK = new Db2UK(conn, schema, tabName, objNames);
			break;
		case dm:
			absUK = new DmUK(conn, schema, tabName, objNames);
			break;
		case informix:
			absUK = new InformixUK(conn, schema, tabName, objNames);
			break;
		case oceanbase:
			absUK = new OceanBaseUK(conn, schema, tabName, objNames);
			break;
		case oscar:
			absUK = new OscarUk(conn, schema, tabName, objNames);
			break;
		case kingbase:
			absUK = new KingbaseUK(conn, schema, tabName, objNames);
			break;
		default:
			// Database types missing here, such as cirrodata and hive, throw even though TableTool
			// accepts them.
			throw new RuntimeException("暂不支持的数据库类型");
		}
	}

	/**
	 * 获取唯一键的添加语句集合
	 * 
	 * @return 返回唯一键的添加语句集合
	 * @throws SQLException
	 */
	public List<String> getAlterSqls() throws SQLException {
		// Produces the add statements for the unique keys named at construction.
		return absUK.getAlterSqls();
	}

	/**
	 * 获取唯一键绑定的列名集合
	 * 
	 * @param keyName 键名
	 * @return 返回唯一键绑定的列名集合
	 * @throws SQLException
	 */
	public List<String> getBindColumNames(String keyName) throws SQLException {
		// keyName picks the key whose columns are returned, and the list keeps the order the
		// implementation gives.
		return absUK.getBindColumNames(keyName);
	}

}
