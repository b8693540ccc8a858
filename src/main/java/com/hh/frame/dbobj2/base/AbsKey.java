/*
 * Common base for primary, foreign, unique and check keys. Construction goes through AbsTabObj,
 * which quote-escapes the table name and sorts the key names. Subclasses answer per key name with
 * the bound columns, and give the ALTER statements.
 */
package com.hh.frame.dbobj2.base;

import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 键 抽象类，包括 主键 外键 唯一键 检查约束
 */
public abstract class AbsKey extends AbsTabObj {


    public AbsKey(Connection conn,
                  String schema,
                  String tabName,
                  List<String> objNames) {

        super(conn,
                schema,
                tabName,
                objNames);
    }

    /**
     * getTabObjType is redeclared abstract here, so each key subclass must name its own kind;
     * AbsPK, AbsFK, AbsUK and AbsCK return the matching TabObjEnum constant.
     */
    @Override
    public abstract TabObjEnum getTabObjType();

    /**
     * 获取键的列名
     *
     * @param keyName
     * @return
     */
    public abstract List<String> getBindColumNames(String keyName) throws SQLException;


    /**
     * 获取修改sql
     *
     * @return
     * @throws SQLException
     */
    public abstract List<String> getAlterSqls() throws SQLException;
}
