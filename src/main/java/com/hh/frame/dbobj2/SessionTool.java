/*
 * Gives one API over the objects inside a schema for every supported database. The constructor
 * detects the database type, keeps it, and builds the matching AbsSession subclass. The
 * name-listing methods turn a plain type word into that database's own session enum through
 * valueOf and ask the session for the names. So the switch in the constructor and the switch in
 * getOtherNames must cover the same database types. The session id, commit state and statistics
 * calls go straight to the session.
 */
package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.cirrodata.CirrSession;
import com.hh.frame.dbobj2.cirrodata.CirrSessionEnum;
import com.hh.frame.dbobj2.db2.Db2Session;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.dm.DmSession;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSession;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hive.HiveSession;
import com.hh.frame.dbobj2.hive.HiveSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSession;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSession;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSession;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSession;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionEnum;
import com.hh.frame.dbobj2.ora.OraSession;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSession;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSession;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * @Description: 会话工具类
 */
public class SessionTool {

	/**
	 * The database-specific session built once in the constructor and used by every later call.
	 */
	private AbsSession session;
	/**
	 * Kept after construction so that getOtherNames can choose the enum class that matches the
	 * session type.
	 */
	private DBTypeEnum dbTypeEnum;

	/**
	 * 初始化会话
	 * 
	 * @param conn   使用的连接
	 * @param schema 使用的模式名称
	 * @throws SQLException
	 */
	public SessionTool(Connection conn, String schema) throws SQLException {
		// Detected from the connection itself, so the same tool works for any supported driver.
		dbTypeEnum = DriverUtil.getDbType(conn);
		switch (dbTypeEnum) {
		case oracle:
			session = new OraSession(conn, schema);
			break;
		case sqlserver:
			session = new SqlSession(conn, schema);
			break;
		case mysql:
		case mariadb:
			session = new MysqlSession(conn, schema);
			break;
		case hive:
			session = new HiveSession(conn, schema);
			break;
		case pgsql:
		case hhdb:
			// PostgreSQL and hhdb share HHdbSession, and only the pg or hh prefix passed in tells
			// them apart.
			session = new HHdbSession(conn, schema,dbTypeEnum==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh);
			break;
		case db2:
			session = new Db2Session(conn, schema);
			break;
		case oscar:
			session = new OscarSession(conn, schema);
			break;
		case dm:
			session = new DmSession(conn, schema);
			break;
		case kingbase:
			session = new KingbaseSession(conn, schema);
			break;
		case informix:
			session = new InformixSession(conn, schema);
			break;
		case cirrodata:
			session = new CirrSession(conn, schema);
			break;
		case oceanbase:
			session = new OceanBaseSession(conn, schema);
			break;
		default:
			// An unsupported type fails here, so every later method can assume the session is set.
			throw new RuntimeException("暂不支持的数据库类型");
		}
	}

	/**
	 * oracle设置DBA权限查询
	 */
	public void setOraDBAQuery() {
		// Does nothing for databases other than Oracle. It only changes how the Oracle session
		// queries, so call it before the name lookups.
		if (null != session && session instanceof OraSession) {
			((OraSession) session).setDbaQuery();
		}
	}

	/**
	 * 获取该会话对象下表对象名称
	 * 
	 * @return 返回表名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getTabNames() throws SQLException {
		// Relies on each database's session enum having a constant named exactly "table". valueOf
		// is case-sensitive.
		return getOtherNames("table");
	}

	/**
	 * 获取该会话对象下视图对象名称
	 * 
	 * @return 返回视图名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getViewNames() throws SQLException {
		// Uses the same lookup with the constant name "view".
		return getOtherNames("view");
	}

	/**
	 * 获取该会话对象下函数对象名称
	 * 
	 * @return 返回函数名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getFunNames() throws SQLException {
		// Uses the same lookup with the constant name "function".
		return getOtherNames("function");
	}

	/**
	 * 获取该会话对象下其他对象名称
	 * 
	 * @param type 需要获取的对象类型名称
	 * @return 返回对象名称集合
	 * @throws SQLException
	 */
	public LinkedHashSet<String> getOtherNames(String type) throws SQLException {
		// type must equal a constant name in the chosen enum. For example, "table" on Oracle
		// becomes OraSessionEnum.table, while a name the enum lacks throws
		// IllegalArgumentException from valueOf.
		Enum<?> enumType;
		switch (dbTypeEnum) {
		case oracle:
			enumType = OraSessionEnum.valueOf(type);
			break;
		case sqlserver:
			enumType = SqlSessionEnum.valueOf(type);
			break;
		case mysql:
		case mariadb:
			enumType = MysqlSessionEnum.valueOf(type);
			break;
		case hive:
			enumType = HiveSessionEnum.valueOf(type);
			break;
		case pgsql:
		case hhdb:
			// pgsql and hhdb share HHdbSessionEnum, just as they share the session class.
			enumType = HHdbSessionEnum.valueOf(type);
			break;
		case db2:
			enumType = Db2SessionEnum.valueOf(type);
			break;
		case oscar:
			enumType = OscarSessionEnum.valueOf(type);
			break;
		case dm:
			enumType = DmSessionEnum.valueOf(type);
			break;
		case kingbase:
			enumType = KingbaseSessionEnum.valueOf(type);
			break;
		case informix:
			enumType = InformixSessionEnum.valueOf(type);
			break;
		case cirrodata:
			enumType = CirrSessionEnum.valueOf(type);
			break;
		case oceanbase:
			enumType = OceanBaseSessionEnum.valueOf(type);
			break;
		default:
			// Cannot be reached after a successful constructor, because both switches list the
			// same database types.
			throw new RuntimeException("暂不支持的数据库类型");
		}
		// The session reads the enum constant to decide which kind of object names to query, and
		// returns them as an insertion-ordered set.
		return session.getSubObjNames(enumType);
	}

	/**
	 * 获取当前连接对应的SessionId
	 * 
	 * @return 返回SessionId
	 * @throws SQLException
	 */
	public String getSessionId() throws SQLException {
		// The id is whatever the database-specific session reports for this connection.
		return session.getSessionId();
	}

	/**
	 * 获取当前事务是否已经提交或回滚
	 * 
	 * @return 已经提交或回滚返回真,否则返回假
	 * @throws SQLException
	 */
	public Boolean hasCommit() throws SQLException {
		// Reports whether the current transaction has already been committed or rolled back, as
		// judged by the database-specific query.
		return session.hasCommit();
	}

	/**
	 * 获取会话的删除、插入、更新数量
	 * 
	 * @return 返回会话的删除、插入、更新数量
	 * @throws SQLException
	 */
	public Map<String, String> getStat() throws SQLException {
		// The map keys and values are strings defined by each database's session implementation.
		return session.getStat();
	}

}
