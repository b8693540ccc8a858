/*
 * Produces CREATE INDEX statements for named indexes of one table by reading indexdef from
 * sys_indexes, giving one statement per entry in objNames in the same order. getTabObjType marks
 * these objects as indexes.
 */
package com.hh.frame.dbobj2.kingbase.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KingbaseIndex extends AbsIndex {

	public KingbaseIndex(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public List<String> getCreateSqls() throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (String objName : objNames) {
			String sql = "select indexdef from sys_indexes where schemaname='%s' and tablename='%s' and indexname ='%s'";
			Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
					String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"), objName.replaceAll("'", "''")));
			// Strips the schema prefix, quoted or not, so the table is named bare, e.g. CREATE
			// INDEX i ON s1.t USING btree (a) becomes CREATE INDEX i ON t USING btree (a).
			sqls.add(map.get("indexdef").replaceAll("[\"]?" + schema + "[\"]?\\.", ""));
		}
		return sqls;
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.INDEX;
	}

}
