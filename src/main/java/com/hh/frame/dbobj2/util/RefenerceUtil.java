/*
 * Lists the foreign keys that point at any of the given tables in one schema. It builds a catalog
 * query for the connection's database type and runs it as a list of string maps. Every branch
 * returns constraint_name, table_schema and table_name for the referencing table, and
 * ref_table_name for the referenced one; the hh/pg branch also returns oid. The table list becomes
 * one quoted IN list, used by the base filter and by the optional exclude filter. main runs the
 * lookup once against a dm connection and prints the result.
 */
package com.hh.frame.dbobj2.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RefenerceUtil {
	/**
	 * With exclude true, a referencing table is kept only if it is in another schema, or in the
	 * same schema but not in the list. For example, with the list (DEP_1, EMP_1), a key from EMP_1
	 * to DEP_1 is dropped, while a key from a third table to DEP_1 stays.
	 */
	public static List<Map<String,String>> getByRefInfoMap(Connection conn,String schema,List<String> tableNameList,boolean exclude) throws SQLException{
		DBTypeEnum dbTypeEnum = DriverUtil.getDbType(conn);
		// The foreign-key type code is looked up per database, with MariaDB using the MySQL code.
		// Each branch compares this code to its catalog's constraint-type column.
		String type = TabObjEnum.getDBTypeName(TabObjEnum.FK,dbTypeEnum == DBTypeEnum.mariadb ? DBTypeEnum.mysql : dbTypeEnum);
		// Every branch puts the schema literal into the SQL as is, with no quotes added around it.
		String newSchema = SqlStrUtil.dealSingleQuote(dbTypeEnum , schema);
        StringBuffer sql = new StringBuffer();
        // A null or empty list returns an empty list before any query, so no branch ever builds an
        // empty IN ().
        if(tableNameList == null || tableNameList.isEmpty()){
            return new ArrayList<>();
        }
        // Each name is wrapped in single quotes with its inner quotes doubled, for example [DEP_1,
        // O'K] gives ('DEP_1','O''K').
        String tabs = tableNameList
                .stream()
                .map(t -> "'" + t.replaceAll("'", "''") + "'")
                .collect(Collectors.joining(",", "(", ")"));
		switch (dbTypeEnum) {
		case hhdb:
		case pgsql:
			// pgsql uses the pg prefix and hhdb the hh prefix for every catalog table named below.
			HHdbPgsqlPrefixEnum prefix = dbTypeEnum == DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh;
			sql.append(" SELECT ct.oid,");
			sql.append(" ct.conname AS constraint_name,");
			sql.append(" np.nspname AS table_schema,");
			sql.append(" cl2.relname AS table_name,");
			sql.append(" cl1.relname AS ref_table_name");
			sql.append(" FROM ");
			sql.append(prefix + "_class cl1");
			sql.append(" LEFT JOIN "+prefix+"_constraint ct ON ct.confrelid = cl1.oid");
			sql.append(" LEFT JOIN "+prefix+"_namespace np ON np.oid = ct.connamespace");
			sql.append(" LEFT JOIN "+prefix+"_class cl2 ON cl2.oid = ct.conrelid");
			sql.append(" WHERE");
			// Only the referenced table must be in the given schema, found through a subquery by
			// namespace name. The referencing table may be in any schema.
			sql.append(" cl1.relnamespace = (SELECT oid FROM "+prefix+"_namespace WHERE nspname = "+newSchema+")");
			sql.append(" AND ct.contype = '"+type+"'");
			sql.append(" AND cl1.relname in "+tabs);
			if (exclude) {
				sql.append(String.format(" AND ((np.nspname = %s and cl2.relname not in %s) OR (np.nspname != %s))", newSchema, tabs, newSchema));
			}
			break;
		case oracle:
			sql.append(" SELECT con2.CONSTRAINT_NAME AS constraint_name,");
			sql.append(" con2.OWNER AS table_schema,");
			sql.append(" con2.TABLE_NAME AS table_name,");
			sql.append(" con1.TABLE_NAME AS ref_table_name ");
			sql.append(" FROM ");
			sql.append(" ALL_CONSTRAINTS con1 ");
			// con1 is the key on the referenced table, and con2 is a foreign key whose
			// R_CONSTRAINT_NAME names it. The owner match below stops same-named keys of other
			// owners from pairing.
			sql.append(" LEFT JOIN ALL_CONSTRAINTS con2 ON con1.CONSTRAINT_NAME = con2.R_CONSTRAINT_NAME ");
			sql.append(" LEFT JOIN ALL_OBJECTS o ON con2.TABLE_NAME = o.OBJECT_NAME AND o.OWNER = con2.OWNER ");
			sql.append(" LEFT JOIN ALL_NESTED_TABLES nt ON o.OBJECT_NAME = nt.TABLE_NAME AND nt.OWNER = con2.OWNER ");
			sql.append(" WHERE ");
			// Only plain TABLE objects with no ALL_NESTED_TABLES entry are kept. Materialized view
			// log tables, and the RUPD$_ tables for primary-key logs, are left out.
			sql.append(" nt.TABLE_NAME is null ");
			sql.append(" AND O.OBJECT_TYPE = 'TABLE'");
			sql.append(" AND con1.OWNER = con2.R_OWNER");
			sql.append(" AND con1.OWNER = " + newSchema);
			sql.append(" AND con1.TABLE_NAME IN "+tabs);
			sql.append(" AND con2.CONSTRAINT_TYPE = '"+type+"'");
			sql.append(" AND con2.TABLE_NAME NOT IN (SELECT LOG_TABLE FROM ALL_MVIEW_LOGS WHERE ALL_MVIEW_LOGS.LOG_OWNER =  con2.OWNER)");
			sql.append(" AND con2.TABLE_NAME NOT IN (SELECT 'RUPD$_' || MASTER FROM ALL_MVIEW_LOGS WHERE ALL_MVIEW_LOGS.LOG_OWNER = con2.OWNER AND PRIMARY_KEY = 'YES') ");
			if (exclude) {
				sql.append(String.format(" AND ((con2.OWNER = %s and con2.TABLE_NAME not in %s) OR (con2.OWNER != %s))", newSchema, tabs, newSchema));
			}
			sql.append(" ORDER BY con2.CONSTRAINT_NAME");
			break;
		case mariadb:
		case mysql:
			// KEY_COLUMN_USAGE has one row per key column, so a multi-column key would repeat.
			// DISTINCT on the BINARY name collapses those rows while keeping names that differ
			// only by case apart.
			sql.append(" SELECT DISTINCT (BINARY k.CONSTRAINT_NAME) AS constraint_name,");
			sql.append(" k.TABLE_SCHEMA AS table_schema,");
			sql.append(" k.TABLE_NAME AS table_name,");
			sql.append(" k.REFERENCED_TABLE_NAME AS ref_table_name ");
			sql.append(" FROM  ");
			sql.append(" INFORMATION_SCHEMA.KEY_COLUMN_USAGE k,INFORMATION_SCHEMA.TABLE_CONSTRAINTS t  WHERE ");
			sql.append(" k.CONSTRAINT_NAME = t.CONSTRAINT_NAME");
			sql.append(" AND t.CONSTRAINT_TYPE = '"+type+"'");
			sql.append(" AND k.REFERENCED_TABLE_NAME IN "+tabs);
			sql.append(" AND k.REFERENCED_TABLE_SCHEMA = " + newSchema);
			if (exclude) {
				sql.append(String.format(" AND ((k.TABLE_SCHEMA = %s and k.TABLE_NAME not in %s) OR (k.TABLE_SCHEMA != %s))", newSchema, tabs, newSchema));
			}
			sql.append(" ORDER BY CONSTRAINT_NAME");
			break;
		case sqlserver:
			sql.append(" SELECT  s1.NAME AS constraint_name,");
			sql.append(" s.NAME AS table_schema,");
			sql.append(" s2.NAME AS table_name,");
			sql.append(" t.TABLE_NAME ref_table_name");
			sql.append(" FROM");
			sql.append(" INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r");
			// The referenced table is reached through the unique or primary key that the foreign
			// key points at. s1 is the constraint object, s2 its parent table and s that table's
			// schema. Matching s.NAME to r.CONSTRAINT_SCHEMA pairs a constraint with its own
			// schema when names repeat.
			sql.append(" LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON (r.UNIQUE_CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND r.UNIQUE_CONSTRAINT_NAME = t.CONSTRAINT_NAME)");
			sql.append(" LEFT JOIN SYS.SYSOBJECTS s1 ON s1.NAME = r.CONSTRAINT_NAME");
			sql.append(" LEFT JOIN SYS.OBJECTS s2 ON s1.PARENT_OBJ = s2.OBJECT_ID");
			sql.append(" LEFT JOIN SYS.SCHEMAS s ON s2.SCHEMA_ID = s.SCHEMA_ID");
			sql.append(" WHERE ");
			sql.append(" s.NAME = r.CONSTRAINT_SCHEMA");
			sql.append(" AND t.TABLE_SCHEMA  = " + newSchema);
			sql.append(" AND t.TABLE_NAME IN" + tabs);
			sql.append(" AND s1.XTYPE = '"+type+"'");
			if (exclude) {
				sql.append(String.format(" AND ((s.NAME = %s and s2.NAME not in %s) OR (s.NAME != %s))", newSchema, tabs, newSchema));
			}
			break;
		case db2:
			sql.append(" SELECT t.CONSTNAME AS constraint_name,");
			sql.append(" t.TABSCHEMA AS table_schema,");
			sql.append(" t.TABNAME  AS table_name,");
			sql.append(" r.REFTABNAME AS ref_table_name");
			sql.append(" FROM  ");
			sql.append(" SYSCAT.REFERENCES r ");
			// The join matches schema and table as well as the constraint name. Results come back
			// in the constraints' creation order.
			sql.append(" LEFT JOIN SYSCAT.TABCONST t on r.CONSTNAME = t.CONSTNAME AND r.TABSCHEMA = t.TABSCHEMA  AND r.TABNAME = t.TABNAME");
			sql.append(" WHERE ");
			sql.append(" REFTABSCHEMA  = " + newSchema);
			sql.append(" AND REFTABNAME IN" + tabs);
			sql.append(" AND t.TYPE = '"+type+"'");
			if (exclude) {
				sql.append(String.format(" AND ((t.TABSCHEMA = %s and t.TABNAME not in %s) OR (t.TABSCHEMA != %s))", newSchema, tabs, newSchema));
			}
			 sql.append(" ORDER BY r.CREATE_TIME");
			break;
		case oscar:
		case kingbase:
			sql.append(" SELECT cons.CONNAME AS constraint_name,");
			sql.append(" nsp.NSPNAME AS table_schema,");
			sql.append(" c2.RELNAME AS table_name,");
			sql.append(" c1.RELNAME as ref_table_name ");
			sql.append(" FROM ");
			sql.append(" SYS_CONSTRAINT cons ");
			sql.append(" LEFT JOIN SYS_CLASS c1 ON cons.CONFRELID = c1.OID ");//查外键被哪张表引用则C1是主表
			sql.append(" LEFT JOIN SYS_CLASS c2 ON cons.CONRELID = c2.OID ");
			sql.append(" LEFT JOIN SYS_NAMESPACE nsp ON c2.RELNAMESPACE = nsp.OID ");
			sql.append(" WHERE ");
			// As in the hh/pg branch, only the referenced table's namespace is fixed, here through
			// the SYS_ catalogs.
			sql.append(" c1.RELNAMESPACE= (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME=" + newSchema + ")");
			sql.append(" AND  cons.CONTYPE='"+type+"' ");
			sql.append(" AND c1.relname in "+tabs);
			if (exclude) {
				sql.append(String.format(" AND ((nsp.NSPNAME = %s and c2.RELNAME not in %s) OR (nsp.NSPNAME != %s))", newSchema, tabs, newSchema));
			}
			break;
		case dm:
			sql.append(" SELECT con2.CONSTRAINT_NAME AS constraint_name,");
			sql.append(" con2.OWNER AS table_schema,");
			sql.append(" con2.TABLE_NAME AS table_name,");
			sql.append(" con1.TABLE_NAME AS ref_table_name ");
			sql.append(" FROM ");
			sql.append(" ALL_CONSTRAINTS con1 ");
			// The pairing is the same as in the Oracle branch, but without the filters for object
			// type, nested tables and materialized view logs.
			sql.append(" LEFT JOIN ALL_CONSTRAINTS con2 ON con1.CONSTRAINT_NAME = con2.R_CONSTRAINT_NAME ");
			sql.append(" WHERE ");
			sql.append(" con1.OWNER = con2.R_OWNER");
			sql.append(" AND con1.OWNER = " + newSchema);
			sql.append(" AND con1.TABLE_NAME IN "+tabs);
			sql.append(" AND con2.CONSTRAINT_TYPE = '"+type+"'");
			if (exclude) {
				sql.append(String.format(" AND ((con2.OWNER = %s and con2.TABLE_NAME not in %s) OR (con2.OWNER != %s))", newSchema, tabs, newSchema));
			}
			sql.append(" ORDER BY con2.CONSTRAINT_NAME");
			break;
		case informix:
			sql.append(" select a.constrname as constraint_name,b.owner as table_schema,b.tabname as table_name,");
			sql.append(" d.tabname as ref_table_name from sysconstraints a ");
			// b is the referencing table and d the referenced one, linked through
			// sysreferences.ptabid. Rows come back in constraint id order.
			sql.append(" join systables b on a.tabid=b.tabid ");
			sql.append(" join sysreferences c on c.constrid = a.constrid ");
			sql.append(" join systables d on c.ptabid=d.tabid ");
			sql.append(" where a.constrtype='").append(type).append("' and d.owner =").append(newSchema);
			sql.append(" and d.tabname in").append(tabs);
			if (exclude) {
                            sql.append(String.format(" and ((b.owner = %s and b.tabname not in %s) OR (b.owner != %s)) ",
                                        newSchema, tabs, newSchema));
			}
			sql.append(" order by a.constrid ");
			break;
		// Any other database type returns an empty list without querying.
		default:
			return new ArrayList<>();
		}
                // The hh/pg, SQL Server and Kingbase/Oscar queries have no ORDER BY, so their rows
                // come in whatever order the database returns.
                return SqlQueryUtil.selectStrMapList(conn, sql.toString());
	}
	
	
	/**
	 * Runs the lookup for DEP_1 and EMP_1 with exclude on, using the dm connection from
	 * FrameTestUtil, and prints the maps.
	 */
	public static void main(String[] args) throws Exception {
		JdbcBean jdbcBean = FrameTestUtil.getJdbcBean(DBTypeEnum.dm);
		Connection conn = ConnUtil.getConn(jdbcBean);
		List<String> list = new ArrayList<>();
		list.add("DEP_1");
		list.add("EMP_1");
		List<Map<String, String>> byRefInfoMap = getByRefInfoMap(conn, jdbcBean.getSchema(), list, true);
		System.out.println(byRefInfoMap);
	}
}
