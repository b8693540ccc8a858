/*
 * Rebuilds the MySQL ALTER TABLE statement that recreates a table's primary key, unique key,
 * foreign key or check constraint from its INFORMATION_SCHEMA metadata. getConSql is the entry
 * point. It gathers the key's ordered columns and any prefix lengths, then branches by constraint
 * type. The foreign-key branch calls the lookups for the referenced table, its columns and the ON
 * DELETE/ON UPDATE rules, and a NOT NULL pseudo-constraint goes to getNotNullSql. Each lookup
 * doubles single quotes and backslashes in its literal values, and every identifier placed in the
 * output is backtick-quoted with inner backticks doubled. The helpers keep no state and query the
 * given connection on every call.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only; MysqlFK and MysqlPk call them with their own connection, schema and table.
 */
class MysqlConUtil {

  /**
   * 生成约束的建立语句
   * @param conn
   * @param tableSchema
   * @param tableName
   * @param objName
   * @param enumType
   * @return
   * @throws SQLException
   */
  protected static String getConSql(Connection conn, String tableSchema, String tableName, String objName, TabObjEnum enumType) throws SQLException {
    // The current schema decides whether the statements qualify table names with a schema.
    String sessionSchema = SqlWinUtil.getCurrSchema(conn);
    // Doubling backticks keeps a name inside a backtick-quoted identifier, e.g. a`b is written as
    // `a``b`.
    String qTableName = tableName.replaceAll("`", "``");
    String keyName = objName.replaceAll("`", "``");
    // For table t in schema s this gives `t` when s is the session schema, otherwise `s`.`t`.
    String alterTable = tableSchema.equals(sessionSchema) ? "`" + qTableName + "`"
      : "`" + escapeBacktick(tableSchema) + "`.`" + qTableName + "`";
    List<String> columnNameList = getColumnNameList(conn, tableSchema, tableName, objName);
    // Prefix lengths are read by index name in SEQ_IN_INDEX order, so entry i belongs to column i;
    // if no index carries the constraint's name the list is empty and no lengths are added.
    List<String> keyLength = getKeyLength(conn, tableSchema, tableName, objName);
    StringBuffer columnName = new StringBuffer();
    // Example: columns a, b with lengths [10, null] produce `a`(10),`b`; a null length means the
    // whole column is used.
    for (int i = 0; i < columnNameList.size(); i++) {
      columnName.append("`" + columnNameList.get(i).replaceAll("`", "``") + "`");
      if(keyLength.size()>0 && keyLength.get(i)!=null){
        columnName.append("(").append(keyLength.get(i)).append(")");
      }
      if (i != columnNameList.size() - 1) {
        columnName.append(",");
      }
    }
    String createSql;
    // A check-type name of the form table.column stands for a NOT NULL column and is rebuilt as a
    // MODIFY COLUMN statement. Any other check name is a CHECK constraint.
    if(enumType == TabObjEnum.CK) {
      // 非空约束名形如 表名.列名
      if (objName.contains(".")) {
        // For objName "t.c" on table "t", objNames[1] is "c"; if the part before the dot is
        // another table's name, the name falls through to the CHECK branch.
        String[] objNames = objName.split("\\.");
        if (objNames[0].equals(tableName)) {
          return getNotNullSql(conn, tableSchema, tableName, objNames[1], alterTable);        }
      }
      // The clause text comes from CHECK_CLAUSE, looked up by schema and constraint name only, not
      // by table.
      return String.format("ALTER TABLE %s ADD CONSTRAINT `%s` CHECK (%s)", alterTable, keyName,
        getConstraintPropMap(conn, tableSchema, objName).get("check_rule"));
    }
    else if (enumType == TabObjEnum.FK) {
      // The schema qualifier is left off the altered table and off the referenced table when each
      // is in the session's current schema.
      createSql = String.format("ALTER TABLE %s ADD CONSTRAINT `%s` ", alterTable, keyName);
      Map<String, String> map = getFkeyReftable(conn, tableSchema, tableName, objName);
      String fkeyReftable = map.get("referenced_table_name");
      String refSchema = map.get("referenced_table_schema");
      // Referenced columns come back in ordinal order, so each pairs with the local column at the
      // same position.
      List<String> fkeyRefCol = getFkeyRefCol(conn, tableSchema, tableName, objName);
      StringBuffer refColumnName = new StringBuffer();
      for (String refColName : fkeyRefCol) {
        // Each name is followed by a comma and the substring below drops the last one, e.g. [id,
        // code] gives `id`,`code`.
        refColumnName.append("`" + refColName.replaceAll("`", "``") + "`,");
      }
      if (refSchema.equals(sessionSchema)) {
        createSql = createSql + String.format(
          "FOREIGN KEY(%s) REFERENCES `%s`(%s)", columnName.toString(),
          escapeBacktick(fkeyReftable), refColumnName.substring(0, refColumnName.length() - 1));
      } else {
        createSql = createSql + String.format(
          "FOREIGN KEY(%s) REFERENCES `%s`.`%s`(%s)", columnName.toString(),escapeBacktick(refSchema),
          escapeBacktick(fkeyReftable),refColumnName.substring(0, refColumnName.length() - 1));
      }
      // Example value: "ON DELETE CASCADE ON UPDATE NO ACTION"; a null or blank result adds
      // nothing.
      String otherInfo = getFKOtherInfo(conn, tableSchema, tableName, objName);
      if (StringUtils.isNotBlank(otherInfo)) {
        createSql = createSql + "  " + otherInfo;
      }
    } else {
      // Primary and unique keys share one template; a unique key keeps its name. Any other type
      // gets an empty key word.
      String keyType = "";
      // PK on id gives ALTER TABLE `t` ADD PRIMARY KEY(`id`); UK u on a, b gives ALTER TABLE `t`
      // ADD UNIQUE `u`(`a`,`b`).
      if(enumType == TabObjEnum.PK) { keyType = "PRIMARY KEY";}
      else if(enumType == TabObjEnum.UK) {keyType = "UNIQUE `" + keyName + "`";}
      String sql = "ALTER TABLE %s ADD %s(%s)";
      createSql = String.format(sql, alterTable, keyType, columnName.toString());
    }
    return createSql;
  }

  /**
   * Null passes through unchanged.
   */
  private static String escapeBacktick(String name) {
    return name == null ? null : name.replace("`", "``");
  }

  /**
   * 为key名称添加指定边界符
   *
   * @param objNames
   * @param render
   * @return
   */
  protected static List<String> renderObjNames(Collection<String> objNames, char render) {
    // Wraps each name in the given character without escaping, in input order; ab with a backtick
    // gives `ab`.
    List<String> renderObjNames = new ArrayList<>();
    for (String cl : objNames) {
      renderObjNames.add(render + cl + render);
    }
    return renderObjNames;
  }

  /**
   * 获取建立约束所需的字段列表
   *
   * @param conn
   * @param schema
   * @param curTableName
   * @param consName
   * @return
   * @throws SQLException
   */
  protected static List<String> getColumnNameList(Connection conn, String schema, String curTableName, String consName)
    throws SQLException {
    // ordinal_position ordering keeps the columns in the key's own order, which getConSql relies
    // on when pairing them with prefix lengths.
    String sql = "select COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
      + "where CONSTRAINT_SCHEMA='%s' and table_name='%s' and constraint_name='%s' ORDER BY ordinal_position";
    // Doubling quotes and backslashes keeps the value inside its quoted literal, e.g. O'x becomes
    // O''x. The replacement is escaped twice, once for Java and once for replaceAll, so one
    // backslash becomes two.
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tableName = curTableName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    return SqlQueryUtil.selectOneColumn(conn, String.format(sql, schName, tableName, keyName));
  }

  /**
   * 获取约束相关参数
   *
   * @param conn
   * @param schema
   * @param objName
   * @return
   * @throws SQLException
   */
  protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName)
    throws SQLException {
    // Unlike the other lookups, this one passes schema and name as bound parameters instead of
    // formatting them into the text.
    String sql = "select check_clause AS check_rule from information_schema.check_constraints "
      + "WHERE constraint_schema=? "
      + "AND constraint_name=?";
    List<Map<String, String>> rows = SqlSessionObj.selectMapList(conn, sql, schema, objName);
    // Only the first row is used; with no match the map is empty, so get("check_rule") returns
    // null.
    return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
  }
  protected static List<String> getFkeyRefCol(Connection conn, String schema, String curTableName, String consName)
    throws SQLException {
    String sql = "select REFERENCED_COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where "
      + "CONSTRAINT_SCHEMA='%s' and table_name='%s' and CONSTRAINT_NAME='%s' ORDER BY ordinal_position";
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tableName = curTableName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    return SqlQueryUtil.selectOneColumn(conn, String.format(sql, schName, tableName, keyName));
  }
  protected static Map<String, String> getFkeyReftable(Connection conn, String schema, String curTableName, String consName)
    throws SQLException {
    // DISTINCT folds the one-row-per-column result of a multi-column foreign key into a single
    // row.
    String sql = "select DISTINCT REFERENCED_TABLE_NAME,REFERENCED_TABLE_SCHEMA from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where "
      + "CONSTRAINT_SCHEMA='%s' and table_name='%s' and CONSTRAINT_NAME='%s'";
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tableName = curTableName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, tableName, keyName));
  }
  private static List<String> getKeyLength(Connection conn, String schema, String curTableName, String consName)
    throws SQLException {
    // SUB_PART is null when the whole column is indexed and holds the prefix length otherwise.
    String sql = "SELECT SUB_PART FROM information_schema.STATISTICS WHERE TABLE_SCHEMA='%s' AND "
      + "TABLE_NAME='%s' AND INDEX_NAME='%s'  ORDER BY SEQ_IN_INDEX";
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tableName = curTableName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    return SqlQueryUtil.selectOneColumn(conn,String.format(sql, schName, tableName, keyName));
  }
  private static String getFKOtherInfo(Connection conn, String schema, String curTableName, String consName)
          throws SQLException {
    // CONCAT builds the clause in SQL, e.g. ON DELETE RESTRICT ON UPDATE CASCADE.
    String sql = "select CONCAT('ON DELETE ',DELETE_RULE ,' ON UPDATE ',UPDATE_RULE) as OTHER_INFO from INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS where CONSTRAINT_SCHEMA='%s' and TABLE_NAME='%s' and CONSTRAINT_NAME='%s'";
    String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    String tableName = curTableName.replaceAll("'","''").replaceAll("\\\\","\\\\\\\\");
    String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
    Map<String, String> otherInfo = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schName, tableName,keyName));
    // A missing row gives null, which getConSql treats as no extra clause.
    if (otherInfo == null || otherInfo.size() == 0) {
      return null;
    }
    return otherInfo.get("other_info");
  }

  /**
   * Rebuilds a column definition from INFORMATION_SCHEMA.COLUMNS so a MODIFY COLUMN restores type,
   * charset, collation, nullability, default, extra and comment. alterTable is the table as the
   * statement names it.
   */
  private static String getNotNullSql(Connection conn, String schema, String tableName, String colName, String alterTable)
    throws SQLException{
    // Values are read by lowercase column labels such as column_type and is_nullable.
    Map<String, Object> tableColNotNullMap = getTableColNotNullMap(conn, schema, tableName, colName);
    String coment = null;
    if (tableColNotNullMap.get("column_comment") != null) {
      coment = tableColNotNullMap.get("column_comment") + "";
    }
    String columnName = tableColNotNullMap.get("column_name") + "";
    String columnType = tableColNotNullMap.get("column_type") + "";
    String characterSetName = "";
    if (tableColNotNullMap.get("character_set_name") != null) {
      characterSetName = tableColNotNullMap.get("character_set_name") + "";
    }
    String collationName = "";
    if (tableColNotNullMap.get("collation_name") != null) {
      collationName = tableColNotNullMap.get("collation_name") + "";
    }
    String isNullable = "";
    if (tableColNotNullMap.get("is_nullable") != null) {
      isNullable = tableColNotNullMap.get("is_nullable") + "";
    }
    String columnDefault = null;
    if (tableColNotNullMap.get("column_default") != null) {
      columnDefault = tableColNotNullMap.get("column_default") + "";
    }
    String extra = "";
    if (tableColNotNullMap.get("extra") != null) {
      extra = tableColNotNullMap.get("extra") + "";
    }

    String nullSql;
    // Only YES maps to NULL; NO, or a missing value that left the string empty, maps to NOT NULL.
    if (StringUtils.equalsIgnoreCase(isNullable, "YES")) {
      nullSql = " NULL ";
    } else {
      nullSql = " NOT NULL ";
    }
    // datetime and timestamp columns, also with a fractional precision such as datetime(3). A zero
    // default is written as DEFAULT CURRENT_TIMESTAMP.
    if (StringUtils.equalsAnyIgnoreCase(StringUtils.substringBefore(columnType, "("), "datetime", "timestamp") && columnDefault != null) {
      // A datetime or timestamp default of all zeros is not copied; CURRENT_TIMESTAMP is written
      // instead.
      if (columnDefault.equalsIgnoreCase("0000-00-00 00:00:00")) {
        nullSql = nullSql + " DEFAULT CURRENT_TIMESTAMP ";
      } else {
        //进行字符串规则下
        if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?")
          .matcher(columnDefault)
          .matches()) {
          // A default shaped like a date-time literal is quoted through dealSingleQuote, except on
          // MariaDB where it is written as reported.
          nullSql =
            nullSql + String.format
              (" DEFAULT %s ", VersionUtil.isMariaDB(conn)?columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
        } else {
          // A default that is not a plain literal, such as an expression, is written without
          // quotes.
          nullSql = nullSql + " DEFAULT " + columnDefault + " ";
        }
      }
    } else if (StringUtils.equalsAnyIgnoreCase(columnType, "time") && columnDefault != null) {
      // An all-zero time default is left out.
      if (!columnDefault.equalsIgnoreCase("00:00:00")) {
        //进行字符串规则下
        if (Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}")
          .matcher(columnDefault)
          .matches()) {
          nullSql =
            nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn)?columnDefault:SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
        } else {
          nullSql = nullSql + " DEFAULT " + columnDefault + " ";
        }
      }
    } else if (StringUtils.equalsAnyIgnoreCase(columnType, "date") && columnDefault != null) {
      // An all-zero date default is left out; the type must equal date exactly.
      if (!columnDefault.equalsIgnoreCase("0000-00-00")) {
        //进行字符串规则下
        if (Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}")
          .matcher(columnDefault)
          .matches()) {
          nullSql =
            nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn)?columnDefault:SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
        } else {
          nullSql = nullSql + " DEFAULT " + columnDefault + " ";
        }
      }
    } else if (columnDefault != null) {
      // Any other type with a default gets it quoted, or as reported on MariaDB.
      nullSql = nullSql + String.format(" DEFAULT %s ", VersionUtil.isMariaDB(conn)?columnDefault: SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, columnDefault));
    }

    // EXTRA, e.g. auto_increment or an ON UPDATE clause, follows the default. MySQL 8 marks an
    // expression default with DEFAULT_GENERATED there, a word that no column definition takes.
    nullSql = nullSql + extra.replace("DEFAULT_GENERATED", "");

    StringBuffer createSql = new StringBuffer();
    // The three placeholders take the table, column name and column type; the comment placeholder
    // is added only when there is a comment, and String.format ignores the surplus argument
    // otherwise.
    createSql.append("alter table %s MODIFY column `%s` %s ");
    if (StringUtils.isNotBlank(characterSetName)) {
      createSql.append(" CHARACTER SET " + characterSetName);
    }

    if (StringUtils.isNotBlank(collationName)) {
      createSql.append(" COLLATE " + collationName);
    }
    // The default may hold a '%', which the template must keep as text.
    createSql.append(nullSql.replace("%", "%%"));

    if (StringUtils.isNotBlank(coment)) {
      createSql.append(" comment %s ");

    }

    createSql.append(";");

    // Example: ALTER TABLE `t` MODIFY column `c` varchar(20) CHARACTER SET utf8mb4 COLLATE
    // utf8mb4_bin NOT NULL followed by any comment and a semicolon.
    return String.format(createSql.toString(), alterTable, escapeBacktick(columnName), columnType,
      SqlStrUtil.dealSingleQuote(DBTypeEnum.mysql, coment));
  }

  private static Map<String, Object> getTableColNotNullMap(Connection conn, String schema, String tableName, String colName)
    throws SQLException {
    // The schema is formatted in twice, once for COLUMNS and once for the TABLES subquery, which
    // keeps views out.
    StringBuffer sql = new StringBuffer("select TABLE_NAME,COLUMN_TYPE,COLUMN_COMMENT, COLUMN_NAME, CHARACTER_SET_NAME ,COLLATION_NAME,IS_NULLABLE,COLUMN_DEFAULT,EXTRA from information_schema.`COLUMNS` where TABLE_SCHEMA='%s'");
    sql.append(" and table_name in (select table_name from information_schema.`TABLES` tt where tt.table_schema='%s' and tt.table_type='BASE TABLE')");
    // Only NOT NULL columns match, so a nullable column yields no row.
    sql.append(" and  IS_NULLABLE ='NO' ");
    sql.append(String.format(" and TABLE_NAME='%s'", tableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
    sql.append(String.format(" and COLUMN_NAME='%s'", colName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));
    return SqlQueryUtil.selectOne(conn,
      String.format(sql.toString(), schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\"), schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\")));

  }
}
