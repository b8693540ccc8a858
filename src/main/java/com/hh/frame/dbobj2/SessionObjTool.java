/*
 * Wraps the lookup of one named object inside a schema behind a single API, whatever the database.
 * The constructor detects the database from the connection and builds the matching AbsSessionObj
 * subclass for the schema, object type and object name. setOraDBAQuery only affects Oracle. exist
 * and getCreateSql both call through to the same session object, so one instance answers for one
 * object only.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.cirrodata.CirrSessionObj;
import com.hh.frame.dbobj2.db2.Db2SessionObj;
import com.hh.frame.dbobj2.dm.DmSessionObj;
import com.hh.frame.dbobj2.hhdb.HHdbSessionObj;
import com.hh.frame.dbobj2.informix.InformixSessionObj;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionObj;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionObj;
import com.hh.frame.dbobj2.ora.OraSessionObj;
import com.hh.frame.dbobj2.oscar.OscarSessionObj;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * @Description: 会话对象工具类
 */
public class SessionObjTool {

	/**
	 * Set once in the constructor for one schema, type and name, and read by every later call.
	 */
	private AbsSessionObj session;

	/**
	 * 初始化会话对象
	 * 
	 * @param conn    使用的连接
	 * @param schema  使用的模式名称
	 * @param objName 需要获取的对象名称
	 * @throws SQLException
	 */
	public SessionObjTool(Connection conn, String schema, Enum<?> objType, String objName) throws SQLException {
		// The database type is read from the live connection, so no separate connection details
		// are needed here.
		DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
		switch (dbTypeEnum) {
		case oracle:
			session = new OraSessionObj(conn, schema, objType, objName);
			break;
		case sqlserver:
			session = new SqlSessionObj(conn, schema, objType, objName);
			break;
		case mysql:
		case mariadb:
			session = new MysqlSessionObj(conn, schema, objType, objName);
			break;
		case db2:
			session = new Db2SessionObj(conn, schema, objType, objName);
			break;
		case dm:
			session = new DmSessionObj(conn, schema, objType, objName);
			break;
		case informix:
			session = new InformixSessionObj(conn, schema, objType, objName);
			break;
		case hhdb:
		case pgsql:
			// pgsql and hhdb share HHdbSessionObj, and the ternary picks the pg or hh prefix. This
			// constructor, like the Kingbase and Oscar ones, takes objName before objType.
			session = new HHdbSessionObj(conn, schema, objName, objType,dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
			break;
		case kingbase:
			session = new KingbaseSessionObj(conn, schema, objName, objType);
			break;
		case oscar:
			session = new OscarSessionObj(conn, schema, objName, objType);
			break;
		case cirrodata:
			session = new CirrSessionObj(conn, schema, objType, objName);
			break;
		case oceanbase:
			session = new OceanBaseSessionObj(conn, schema, objType, objName);
			break;
		default:
			// Database types with no case here, such as hive, fail at construction time, so a
			// built tool always holds a session.
			throw new RuntimeException("暂不支持的数据库类型");
		}
	}

	/**
	 * oracle设置DBA权限查询
	 */
	public void setOraDBAQuery() {
		// Has no effect on any database other than Oracle. Call it before exist or getCreateSql so
		// that those queries use the DBA variant.
		if (null != session && session instanceof OraSessionObj) {
			((OraSessionObj) session).setDbaQuery();
		}
	}

	/**
	 * 校验对象是否存在
	 * 
	 * @return 存在返回真，否则返回假
	 * @throws SQLException
	 */
	public Boolean exist() throws SQLException {
		// Returns a boxed Boolean produced by the database-specific session object.
		return session.exist();
	}

	/**
	 * 获取建对象语句
	 * 
	 * @return 返回对象的创建语句
	 * @throws SQLException
	 */
	public String getCreateSql() throws SQLException {
		// The create statement is built by the database-specific subclass for the object chosen at
		// construction.
		return session.getCreateSql();
	}

}
