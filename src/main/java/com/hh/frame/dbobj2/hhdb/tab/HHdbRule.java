/*
 * Reads one rewrite rule of a table from the catalog and rebuilds its DDL. getCreateSql calls
 * getProp. getProp first resolves the table's oid, then selects the rule row by that oid and by
 * the rule name.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.base.AbsObj;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class HHdbRule extends AbsObj{

	private final String tableName;
	private final String ruleName;
	public HHdbRule(Connection conn, String schemaName,String tableName,String ruleName) {
		super(conn, schemaName);
		this.tableName=tableName;
		this.ruleName=ruleName;
	}

	public Map<String, String> getProp() throws SQLException {
     // The constructor takes no prefix, so the catalog family follows the connection.
     HHdbPgsqlPrefixEnum prefix = DriverUtil.getDbType(conn) == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
     String id	=HHdbObjSqlUtil.getTableOid(conn, schema, tableName, prefix);	
// Rows named _RETURN are excluded, which leaves out the implicit select rule behind a view. The
// definition column is produced by the catalog's get_ruledef function with pretty-printing on.
String sql="SELECT r.oid as oid ,r.rulename AS rule_name ,c.relname AS table_name ,r.ev_type AS type ,"
     + "r.ev_enabled AS enabled ,r.is_instead AS instead ,"
     + prefix+"_get_ruledef(r.oid, TRUE) AS definition ,obj_description(r.oid,'"+prefix+"_rewrite') AS comment "
     + "FROM "+prefix+"_rewrite r,"+prefix+"_class c WHERE r.ev_class = c.oid AND r.rulename <> '_RETURN' AND c.oid ='%s' and  r.rulename  =%s ORDER BY 1,2";
// The oid is placed inside quotes written in the SQL text, while dealSingleQuote supplies the rule
// name together with its own quotes.
return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql,id,
	SqlStrUtil.dealSingleQuote(DBTypeEnum.hhdb, ruleName)));
	}

	public String getCreateSql() throws SQLException {
		Map<String, String>map=getProp();	
		// The DROP line is prefixed with --, so running the script only recreates the rule.
		String sql="--DROP RULE \"" + ruleName + "\" ON \"" + tableName + "\" CASCADE";
		sql=sql+"\n" + map.get("definition");
		return sql;
	}
}
