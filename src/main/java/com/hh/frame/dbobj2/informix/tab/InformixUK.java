/*
 * Treats Informix unique constraints through the primary-key DDL path, changing only the type it
 * reports to UK.
 */
package com.hh.frame.dbobj2.informix.tab;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.util.List;

public class InformixUK extends InformixPk {


	public InformixUK(Connection conn, String schema, String tabName, List<String> objNames) {
		super(conn, schema, tabName, objNames);
	}

	@Override
	public TabObjEnum getTabObjType() {
		return TabObjEnum.UK;
	}

}
