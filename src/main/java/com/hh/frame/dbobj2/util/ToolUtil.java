/*
 * Builds the CREATE or ALTER text for one database object described by a DDLBean. getDDL reads the
 * bean, finds the database type from the connection, and switches on the tree node type. Tables,
 * indexes and the four constraint kinds go to their own tools. Every other type goes to
 * SessionObjTool, whose key objType2Enum finds by name in the session enum of the detected
 * database.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.CKTool;
import com.hh.frame.dbobj2.FKTool;
import com.hh.frame.dbobj2.IndexTool;
import com.hh.frame.dbobj2.PKTool;
import com.hh.frame.dbobj2.SessionObjTool;
import com.hh.frame.dbobj2.TableTool;
import com.hh.frame.dbobj2.UKTool;
import com.hh.frame.dbobj2.cirrodata.CirrSessionEnum;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hive.HiveSessionEnum;
import com.hh.frame.dbobj2.informix.InformixSessionEnum;
import com.hh.frame.dbobj2.kingbase.KingbaseSessionEnum;
import com.hh.frame.dbobj2.mogodb.MongoDbSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.oceanbase.OceanBaseSessionEnum;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.oscar.OscarSessionEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionEnum;
import com.hh.frame.dbobj2.util.bean.DDLBean;

import java.sql.Connection;
import java.util.Collections;

public class ToolUtil {

	/**
	 * A null node type throws NullPointerException at the switch. The dedicated tools build their
	 * own statements; the session branches depend on objType2Enum resolving a key.
	 */
	public static String getDDL(DDLBean ddlBean) throws Exception {
		Connection conn = ddlBean.getConn();
		String schema = ddlBean.getSchema();
		String objName = ddlBean.getObjName();
		TreeMrType treeMrType = ddlBean.getTreeMrType();
		String tableName = ddlBean.getTableName();
		// The database type is used only by the SessionObjTool branches below.
		DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);

		switch (treeMrType) {
		case TABLE:
			TableTool tableTool = new TableTool(conn, schema, objName);
			return tableTool.getCreateSql();
		case INDEX:
			// The tool gets a one-element list holding the object name, and only the first
			// statement is returned; an empty result list throws IndexOutOfBoundsException at
			// get(0).
			IndexTool indexTool = new IndexTool(conn, schema, tableName, Collections.singletonList(objName));
			return indexTool.getCreateSqls().get(0);
		case PRIMARY_KEY:
			// Unlike the other constraint tools, PKTool gets no object name: the key is found from
			// the table alone.
			PKTool pkTool = new PKTool(conn, schema, tableName);
			return pkTool.getAlterSql();
		case FOREIGN_KEY:
			FKTool fkTool = new FKTool(conn, schema, tableName, Collections.singletonList(objName));
			return fkTool.getAlterSqls().get(0);
		case CHECK_KEY:
			CKTool ckTool = new CKTool(conn, schema, tableName, Collections.singletonList(objName));
			return ckTool.getAlterSqls().get(0);
		case UNIQUE_KEY:
			UKTool ukTool = new UKTool(conn, schema, tableName, Collections.singletonList(objName));
			return ukTool.getAlterSqls().get(0);
		case M_VIEW:
			// The OraSessionEnum constant only supplies the name, here "mview"; objType2Enum then
			// looks that name up in the enum for the actual database, so each enum used must have
			// a constant with that name.
			SessionObjTool objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, OraSessionEnum.mview.name()), objName);
			return objTool.getCreateSql();
		case M_VIEW_LOG:
			objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, OraSessionEnum.mviewlog.name()), objName);
			return objTool.getCreateSql();
		case TYPE_BODY:
			objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, OraSessionEnum.typebody.name()), objName);
			return objTool.getCreateSql();
		case PACKAGE:
			objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, OraSessionEnum.pack.name()), objName);
			return objTool.getCreateSql();
		case PACKAGE_BODY:
			objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, OraSessionEnum.packbody.name()), objName);
			return objTool.getCreateSql();
		default:
			// Other node types use their own name in lower case, so a node type named VIEW is
			// looked up as "view"; a name absent from the database's enum makes valueOf throw
			// IllegalArgumentException.
			objTool = new SessionObjTool(conn, schema,
					objType2Enum(dbTypeEnum, treeMrType.name().toLowerCase()), objName);
			return objTool.getCreateSql();
		}
	}

	/**
	 * Maps a lower-case object type name to the session enum constant of the given database.
	 * PostgreSQL shares the HHdb enum and MariaDB shares the MySQL enum. valueOf throws
	 * IllegalArgumentException for an unknown name and NullPointerException for a null name.
	 */
	public static Enum<?> objType2Enum(DBTypeEnum dbTypeEnum, String objType) {
		// Stays null for hsql and for any database type not listed, so SessionObjTool may receive
		// a null key.
		Enum<?> key = null;
		if (dbTypeEnum == DBTypeEnum.oracle) {
			key = OraSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.hhdb) {
			key = HHdbSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.mariadb) {
			key = MysqlSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.pgsql) {
			key = HHdbSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.hive) {
			key = HiveSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.sqlserver) {
			key = SqlSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.mysql) {
			key = MysqlSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.mongodb) {
			key = MongoDbSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.informix) {
			key = InformixSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.cirrodata) {
			key = CirrSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.db2) {
			key = Db2SessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.hsql) {
			// hsql 没有对应的会话对象类型，返回 null
		} else if (dbTypeEnum == DBTypeEnum.oceanbase) {
			key = OceanBaseSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.dm) {
			key = DmSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.oscar) {
			key = OscarSessionEnum.valueOf(objType);
		} else if (dbTypeEnum == DBTypeEnum.kingbase) {
			key = KingbaseSessionEnum.valueOf(objType);
		}
		return key;
	}

}
