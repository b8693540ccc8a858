/*
 * Static helpers that rebuild a constraint's ALTER TABLE ... ADD statement from Oracle's
 * all_constraints, all_cons_columns and all_indexes views. getConSql drives the flow: it qualifies
 * the table name only when the table's schema differs from the session schema, fetches the
 * constraint's ordered columns and properties, renders a PRIMARY KEY, UNIQUE, FOREIGN KEY or CHECK
 * body, then appends status flags from mergeConStatusInfo. For foreign keys it follows r_owner and
 * r_constraint_name to the referenced constraint to find its table and columns. The helpers keep
 * no state and query only through the caller's Connection.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class OraConUtil {


    protected static String getConSql(Connection conn, String tableSchema, String tabName, String objName, TabObjEnum enumType,boolean containsStoreInfo) throws SQLException {

        StringBuffer createSQL = new StringBuffer();
        String sessionSchema = SqlWinUtil.getCurrSchema(conn);
        // Leaving out CONSTRAINT "SYS_C..." lets Oracle assign a fresh generated name when the
        // statement runs.
        if (StringUtils.isNotBlank(objName) && objName.startsWith("SYS_C")) {
            //系统生成的约束名不写入语句
            if (sessionSchema.equals(tableSchema)) {
                createSQL.append(String.format("alter table \"%s\" add ", tabName));
            } else {
                // A table outside the session schema is qualified, e.g. session HR and table
                // SCOTT.T give alter table "SCOTT"."T" add.
                createSQL.append(String.format("alter table \"%s\".\"%s\" add ", tableSchema, tabName));
            }

        } else {
            if (sessionSchema.equals(tableSchema)) {
                createSQL.append(String.format("alter table \"%s\" add constraint \"%s\"", tabName, objName));
            } else {
                createSQL.append(String.format("alter table \"%s\".\"%s\" add constraint \"%s\"", tableSchema, tabName, objName));

            }
        }
        //字段集合
        LinkedHashSet<String> columnNames = getColumnNameList(conn, tableSchema, tabName, objName);
        // Columns keep their POSITION order and are quoted and comma-joined, e.g. A and B give
        // "A","B".
        String colStr = StringUtils.join(renderObjNames(columnNames, '\"'), ",");
        //当前约束属性集合
        Map<String, String> objProMap = getConstraintPropMap(conn, tableSchema, objName);

        String typeStr;
        //构建约束类型部分字符串
        if (enumType == TabObjEnum.PK) {
            typeStr = String.format(" PRIMARY KEY(%s)", colStr);
        } else if (enumType == TabObjEnum.UK) {
            typeStr = String.format(" UNIQUE(%s)", colStr);
        } else if (enumType == TabObjEnum.FK) {
            //r_owner,r_constraint_name 对应的是被引用的约束
            String refConsName = objProMap.get("r_constraint_name");
            String refSchema = objProMap.get("r_owner");
            //获取被引用约束的属性
            Map<String, String> refObjProMap = getConstraintPropMap(conn, refSchema, refConsName);
            String refTableName = refObjProMap.get("table_name");
            //获取被引用约束的字段
            LinkedHashSet<String> refColList = getColumnNameList(conn, refSchema, refTableName, refConsName);
            String refColStr = StringUtils.join(renderObjNames(refColList, '\"'), ",");
            // NO ACTION is Oracle's default and is omitted; another rule such as CASCADE becomes
            // ON DELETE CASCADE.
            String deleteRule = objProMap.get("delete_rule");
            //NO ACTION 不需要输出
            if (deleteRule.equalsIgnoreCase("NO ACTION")) {
                deleteRule = "";
            } else {
                deleteRule = " ON DELETE " + deleteRule;
            }
            // The referenced table is qualified only when its owner differs from the session
            // schema, the same rule used for the constrained table.
            if (sessionSchema.equals(refSchema)) {
                typeStr = String.format(" FOREIGN KEY(%s) references \"%s\" (%s) %s", colStr, refTableName, refColStr, deleteRule);
            } else {
                typeStr = String.format(" FOREIGN KEY(%s) references \"%s\".\"%s\" (%s) %s", colStr, refSchema, refTableName, refColStr, deleteRule);

            }
        } else {
            // Any type other than PK, UK or FK, null included, is written as CHECK with the stored
            // search_condition text.
            typeStr = String.format(" CHECK(%s)", objProMap.get("search_condition"));
        }
        createSQL.append(typeStr);
        //构建约束属性部分字符串
        String status = objProMap.get("STATUS".toLowerCase());
        String validated = objProMap.get("VALIDATED".toLowerCase());
        String deferrable = objProMap.get("DEFERRABLE".toLowerCase());
        String deffered = objProMap.get("DEFERRED".toLowerCase());
        String propInfo = mergeConStatusInfo(status, validated, deferrable, deffered);
        //需要存储信息时, 主键和唯一键附带索引的表空间
        if (containsStoreInfo && (enumType == TabObjEnum.PK || enumType == TabObjEnum.UK)) {
            //获取索引信息部分
            Map<String, String> indexInfo = getIndexInfoForConstraintName(conn, tableSchema, objName);
            // With store info, status text goes before USING INDEX unless it contains novalidate,
            // in which case it follows the tablespace, e.g. PRIMARY KEY("ID") then using index
            // tablespace USERS then novalidate.
            if (!propInfo.trim().contains("novalidate")) {
                createSQL.append(" ").append(propInfo);
            }
            // USING INDEX is written only when an all_indexes row named like the constraint exists
            // and has a non-null tablespace_name.
            if (indexInfo != null && indexInfo.size() != 0) {
                if (indexInfo.get("tablespace_name") != null) {
                    createSQL.append("\n using index \n");
                    createSQL.append(" tablespace ").append(indexInfo.get("tablespace_name"));
                }
            }
            if (propInfo.trim().contains("novalidate")) {
                createSQL.append(" ").append(propInfo);
            }

        }else{
            // mergeConStatusInfo's output always starts with a space, so it can be appended
            // straight after the constraint body.
            createSQL.append(propInfo);
        }


        return createSQL.toString();
    }
    /**
     * 给目标集合中的内容添加重构符号,通常用来处理特殊字符(关键字,特殊名称等)
     *
     * @param objNames
     * @param render
     * @return
     */
    protected static List<String> renderObjNames(Collection<String> objNames, char render) {
        // Each name is wrapped in the render character, e.g. ID with '"' becomes "ID"; the list
        // keeps the input's iteration order.
        List<String> renderObjNames = new ArrayList<>();
        for (String cl : objNames) {
            renderObjNames.add(render + cl + render);
        }
        return renderObjNames;
    }
    /**
     * 根据表名和约束名获响应字段
     *
     * @param schema  schema名称
     * @param tabName 表名
     * @param objName 约束名
     * @return
     * @throws SQLException
     */
    protected static LinkedHashSet<String> getColumnNameList(Connection conn, String schema, String tabName, String objName) throws SQLException {
        // objName and tabName must be non-null, as replaceAll is called on them; ordering by
        // POSITION keeps composite key columns in definition order, and the LinkedHashSet drops
        // repeats while keeping that order.
        StringBuffer sql = new StringBuffer("select COLUMN_NAME from ");
        sql.append(" all_cons_columns");
        sql.append(String.format(" where Constraint_NAME='%s'", objName.replaceAll("'", "''")));
        sql.append(String.format(" and TABLE_NAME='%s'", tabName.replaceAll("'", "''")));
        sql.append(String.format(" and owner='%s'", escapeQuote(schema)));
        sql.append(" order by POSITION");
        List<String> names = SqlQueryUtil.selectOneColumn(conn, sql.toString());
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String str : names) {
            set.add(str);
        }
        return set;
    }
    private static String escapeQuote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Null arguments count as the defaults; e.g. DEFERRABLE, DEFERRED, ENABLED, VALIDATED give "
     * deferrable initially deferred ", while NOT DEFERRABLE, DISABLED, NOT VALIDATED give "
     * disable novalidate".
     */
    protected static String mergeConStatusInfo(String status, String validated, String deferrable, String deferred) {
        StringBuilder sb = new StringBuilder();

        //the deferrable default value is  "NOT DEFERRABLE"
        //the deferred default value is IMMEDIATE,only deferrable not null,so need be processed

        if (deferrable != null && !deferrable.equalsIgnoreCase("not deferrable")) {
            if (deferred != null && !deferred.equalsIgnoreCase("immediate")) {
                sb.append(" deferrable initially deferred");
            } else {
                sb.append(" deferrable initially immediate");
            }
        } else {
            sb.append("");
        }
        //the status default value is "ENABLED"
        if (status != null && !status.equalsIgnoreCase("enabled")) {
            sb.append(" disable");
        } else {
            sb.append("");
        }
        if (validated != null && !validated.equalsIgnoreCase("validated")) {
            sb.append(" novalidate");
        } else {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * The constraint name is looked up as an index name in the given schema, and one row or an
     * empty result is returned.
     */
    private static Map<String, String> getIndexInfoForConstraintName(Connection conn, String schema, String indexName) throws SQLException {
        StringBuffer sql = new StringBuffer("select * from ");
        sql.append(" all_indexes where owner='" + escapeQuote(schema) + "'");
        sql.append(" and index_name='%s' ");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), indexName.replaceAll("'", "''")));
    }
    /**
     * 根据约束名获取约束属性集合
     *
     * @param schema  schema名称
     * @param objName 约束名
     * @return
     * @throws SQLException
     */
    protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName) throws SQLException {

        // The constraint-name placeholder has no surrounding quotes, so dealSingleQuote must yield
        // the full quoted literal; a blank schema drops the owner filter and matches the name in
        // any schema.
        StringBuffer sql = new StringBuffer("select OWNER,R_OWNER,R_constraint_name,search_condition, TABLE_NAME,STATUS,VALIDATED,DEFERRABLE,DEFERRED,DELETE_RULE from ");
        sql.append(" all_constraints");
        sql.append(" where Constraint_NAME = %s ");
        if (StringUtils.isNotBlank(schema)) {
            sql.append(" and owner =" + SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, schema) + "");
        }
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), SqlStrUtil.dealSingleQuote(DBTypeEnum.oracle, objName)));
    }
}
