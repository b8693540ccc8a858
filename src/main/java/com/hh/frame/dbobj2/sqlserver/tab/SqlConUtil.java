/*
 * Builds SQL Server DDL for existing constraints and runs the metadata lookups behind it, as
 * static helpers shared by the table-object classes of this package. getConSql is the entry point.
 * A CK name is resolved through getObjectType to a CHECK, a bound rule, a DEFAULT constraint, a
 * bound default or a NOT NULL column. PK, UK and FK names get their columns from
 * getColumnNameList, and for FK the referenced table and columns come from getFkeyReftable and
 * getFkeyRefCol. Lookup queries either bind values as parameters or double single quotes inside
 * literals; nothing is cached between calls.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.sqlserver.SqlSessionObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SqlConUtil {

    /**
     * 根据条件返回约束的创建sql
     */
    protected static String getConSql(Connection conn, String schema, String tableName, String objName, TabObjEnum enumType) throws SQLException {
        String createSql;
        // PK, UK, FK and CHECK statements start from this prefix, with schema, table and
        // constraint name placed between double quotes as given, e.g. alter table "dbo"."orders"
        // add constraint "pk_o".
        String sql = "alter table \"%s\".\"%s\" add constraint \"%s\"";
        // For CK the object type decides the output. R gives sp_bindrule; D gives the table's
        // DEFAULT constraint, or sp_bindefault for a stand-alone default; and a name containing a
        // dot is a "table.column" NOT NULL column. Any other name gives the CHECK statement built
        // just above.
        if (enumType == TabObjEnum.CK) {
            //check约束
            String checkRule = getCheckRule(conn, schema, objName);
            // The check clause is inserted as read from information_schema, with no parentheses
            // added here.
            sql += " check %s";
            // This CHECK text is built before the type lookup. It is what returns when none of the
            // branches below returns first.
            createSql = String.format(sql, schema, tableName, objName, checkRule);
            // sysobjects.type is char(2), so a default comes back as "D ".
            String objectType = StringUtils.trimToEmpty(getObjectType(conn, schema, objName));
            if (objectType.equalsIgnoreCase("R")) {
                //获取绑定规则的sql
                return getBindRuleSql(conn, schema, objName);
            } else if (objectType.equalsIgnoreCase("D")) {
                //绑定默认值
                String defaultSql = getDefaultConsSql(conn, schema, tableName, objName);
                // getDefaultConsSql returns null, not an empty string, when the name is no DEFAULT
                // constraint of this table. That null is what selects the sp_bindefault path.
                return defaultSql != null ? defaultSql : getBindDefaultSql(conn, schema, objName);
            } else if (objName.contains(".")) {
                // Reached only when the name is neither a rule nor a default, e.g. orders.qty,
                // which getNotNullConsSql splits into table and column.
                return getNotNullConsSql(conn, schema, objName);
            }
        } else {
            // Each column is wrapped in double quotes, with embedded double quotes doubled, and
            // the columns are joined by commas. Columns a and b"c give "a","b""c", and an empty
            // list gives an empty string.
            List<String> columnNameList = getColumnNameList(enumType, conn, schema, tableName, objName);
            StringBuffer columnName = new StringBuffer();
            for (int i = 0; i < columnNameList.size(); i++) {
                columnName.append("\"" + columnNameList.get(i).replaceAll("\"", "\"\"") + "\"");
                if (i < columnNameList.size() - 1) {
                    columnName.append(",");
                }
            }

            if (enumType == TabObjEnum.FK) {
                //获取外键的sql
                List<String> fkeyRefCol = getFkeyRefCol(conn, schema, objName);
                // Referenced columns are quoted the same way and come in the referenced key's
                // ordinal order. They therefore pair by position with the constrained columns,
                // which are also in ordinal order.
                StringBuffer refColumnName = new StringBuffer();
                for (int i = 0; i < fkeyRefCol.size(); i++) {
                    refColumnName.append("\"" + fkeyRefCol.get(i).replaceAll("\"", "\"\"") + "\"");
                    if (i < fkeyRefCol.size() - 1) {
                        refColumnName.append(",");
                    }
                }
                Map<String, String> fkeyReftableMap = getFkeyReftable(conn, schema, objName);
                // Example: alter table "dbo"."orders" add constraint "fk_c" foreign key("cust_id")
                // references "dbo"."customers"("id").
                sql += " foreign key(%s) references \"%s\".\"%s\"(%s)";
                createSql = String.format(sql, schema, tableName, objName, columnName.toString(), fkeyReftableMap.get("table_schema"),
                        fkeyReftableMap.get("table_name"), refColumnName.toString());
            } else {
                //主键、唯一键的sql
                if (enumType == TabObjEnum.PK) {
                    // Example: alter table "dbo"."orders" add constraint "pk_o" primary key
                    // ("id","line").
                    sql += " primary key (%s)";
                } else if (enumType == TabObjEnum.UK) {
                    sql += " unique (%s)";
                }
                createSql = String.format(sql, schema, tableName, objName, columnName.toString());
            }
        }
        return createSql;
    }

    /**
     * Wraps each name in the given character on both sides, so '"' turns abc into "abc". Input
     * order is kept, an empty collection gives an empty list, and the character is not escaped
     * inside a name.
     */
    protected static List<String> renderObjNames(Collection<String> objNames, char render) {
        List<String> renderObjNames = new ArrayList<>();
        for (String cl : objNames) {
            renderObjNames.add(render + cl + render);
        }
        return renderObjNames;
    }


    /**
     * 获取约束绑定的字段
     */
    protected static List<String> getColumnNameList(TabObjEnum tabObjEnum, Connection conn, String schema, String tableName, String objName) throws SQLException {
        // A check's columns are in constraint_column_usage; key_column_usage holds key columns only.
        if (tabObjEnum == TabObjEnum.CK) {
            // Values are bound as parameters here, so no quote doubling is needed. There is no
            // ORDER BY, so the column order is whatever the server returns.
            String ckSql = "SELECT c.column_name FROM information_schema.constraint_column_usage c "
                    + "WHERE c.table_schema=? AND c.table_name=? AND c.constraint_name=?";
            List<String> list = new ArrayList<>();
            for (Map<String, String> map : SqlSessionObj.selectMapList(conn, ckSql, schema, tableName, objName)) {
                list.add(map.get("column_name"));
            }
            return list;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(" SELECT k.column_name FROM information_schema.key_column_usage k ");
        // Key columns come back in their position within the key, which getConSql relies on for
        // multi-column keys and for pairing FK columns with the columns they reference.
        sb.append(" WHERE k.table_schema='%s' AND k.table_name='%s' AND k.constraint_name='%s' ORDER BY k.ordinal_position ");

        return SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), schema.replaceAll("'", "''"), tableName.replaceAll("'", "''"), objName.replaceAll("'", "''")));
    }

    /**
     * 获取check约束的属性
     */
    protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String objName) throws SQLException {
        // Same query as getCheckRule, but the whole row is returned; SqlCK.getCondition reads
        // check_rule from it.
        String sql = "select check_clause AS check_rule from information_schema.check_constraints WHERE constraint_schema='%s' AND constraint_name='%s'";
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, StringUtils.replace(schema, "'", "''"), objName.replaceAll("'", "''")));
    }

    /**
     * 获取检查约束内容
     */
    private static String getCheckRule(Connection conn, String schema, String objName) throws SQLException {
        String sql = "select check_clause AS check_rule from information_schema.check_constraints WHERE constraint_schema='%s' AND constraint_name='%s'";
        // Matches on schema and constraint name only, not on table, and returns check_clause from
        // the single row read.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, schema.replaceAll("'", "''"), objName.replaceAll("'", "''"))).get("check_rule");
    }

    /**
     * 获取外键引用字段
     */
    protected static List<String> getFkeyRefCol(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // Joins the foreign key to the unique or primary key it references, so the columns listed
        // belong to the referenced table, not to the constrained one.
        sb.append("select t.column_name from information_schema.referential_constraints  r ");
        sb.append("LEFT JOIN information_schema.key_column_usage t ");
        sb.append("ON (r.UNIQUE_CONSTRAINT_SCHEMA=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
        sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s' ORDER BY t.ordinal_position ");
        return SqlQueryUtil.selectOneColumn(conn, String.format(sb.toString(), schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));

    }

    /**
     * 获取外键引用表名以及模式名
     */
    protected static Map<String, String> getFkeyReftable(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // Same join as getFkeyRefCol but against table_constraints, yielding the referenced
        // table's name and schema under table_name and table_schema.
        sb.append("select t.table_name,t.table_schema from information_schema.referential_constraints  r ");
        sb.append("LEFT JOIN information_schema.table_constraints t ");
        sb.append("ON (r.UNIQUE_CONSTRAINT_SCHEMA=t.constraint_schema AND  r.unique_constraint_name=t.constraint_name) ");
        sb.append("WHERE r.CONSTRAINT_schema='%s'  AND  r.constraint_name='%s'");
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sb.toString(), schema.replaceAll("'", "''"), objName.replaceAll("'", "''")));
    }

    /**
     * 获取绑定规则的sql
     */
    protected static String getBindRuleSql(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Finds a column whose rule_object_id points at the named rule in the same schema. Only
        // one row is read, so a rule bound to several columns yields a single binding.
        sql.append(" SELECT c.name AS colName,o.name AS tableName,ro.name as bindName FROM sys.all_columns c LEFT JOIN sys.objects o ON c.object_id=o.object_id");
        sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id ");
        sql.append(" LEFT JOIN sys.objects ro ON ro.schema_id=o.schema_id AND ro.object_id=c.rule_object_id ");
        // A blank schema falls back to dbo, as it also does in getBindDefaultSql and
        // getObjectType.
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format(" WHERE ro.[type]='R' AND  s.name='%s' And ro.name='%s'", schema.replaceAll("'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format(" WHERE ro.[type]='R' AND  s.name='dbo' And ro.name='%s'", StringUtils.replace(objName, "'", "''")));
        }
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn,
                sql.toString());
        String colName = map.get("colname");
        String tableName = map.get("tablename");
        // Example: rule r_qty bound to orders.qty gives EXEC sp_bindrule  'r_qty', 'orders.qty';
        return String.format("EXEC %s  '%s', '%s.%s';", "sp_bindrule", objName, tableName, colName);
    }

    /**
     * 生成绑定默认值的方法
     */
    protected static String getBindDefaultSql(Connection conn, String schema, String objName) throws SQLException {

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT t.name AS tableName,ac.name AS colName,o.name as bindName FROM sys.objects o ");
        sql.append(" LEFT JOIN sys.schemas s ON s.schema_id=o.schema_id  ");
        sql.append(" LEFT JOIN sys.all_columns ac ON ac.default_object_id=o.object_id ");
        sql.append(" LEFT JOIN sys.objects t ON ac.object_id=t.object_id ");
        // parent_object_id = 0 keeps stand-alone default objects and excludes DEFAULT constraints,
        // which carry their table's id.
        sql.append(" WHERE o.type='D' AND o.parent_object_id=0  ");

        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format(" AND  s.name='%s' AND o.name ='%s'", schema.replaceAll("'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format(" AND  s.name='dbo' AND o.name ='%s'", StringUtils.replace(objName, "'", "''")));
        }
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        String colName = map.get("colname");
        String tableName = map.get("tablename");

        // Example: EXEC sp_bindefault  'df_zero', 'orders.qty'; where the column is the one whose
        // default_object_id is this default.
        return String.format("EXEC %s  '%s', '%s.%s';", "sp_bindefault", objName, tableName, colName);
    }

    /**
     * The DEFAULT constraint of a column of this table, as alter table ... add constraint ...
     * default ... for "col"; null when the name is no DEFAULT constraint of the table.
     */
    private static String getDefaultConsSql(Connection conn, String schema, String tableName, String objName) throws SQLException {
        String sql = "select c.name as col_name, d.definition from sys.default_constraints d "
                + "inner join sys.schemas s on s.schema_id = d.schema_id "
                + "inner join sys.tables t on t.object_id = d.parent_object_id "
                + "inner join sys.columns c on c.object_id = d.parent_object_id and c.column_id = d.parent_column_id "
                + "where s.name = ? and t.name = ? and d.name = ?";
        // Parameters are bound, so names need no quote doubling. Only the first row is used.
        List<Map<String, String>> list = SqlSessionObj.selectMapList(conn, sql, schema, tableName, objName);
        if (list.isEmpty()) {
            return null;
        }
        // Example: alter table "dbo"."orders" add constraint "df_qty" default ((0)) for "qty",
        // with the definition taken verbatim.
        return String.format("alter table \"%s\".\"%s\" add constraint \"%s\" default %s for \"%s\"", schema, tableName, objName,
                list.get(0).get("definition"), list.get(0).get("col_name").replaceAll("\"", "\"\""));
    }

    /**
     * 获取类型
     */
    private static String getObjectType(Connection conn, String schema, String objName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // Finds the object by name within the schema, whatever table it belongs to. Its type is
        // what getConSql uses to tell a rule from a default.
        sql.append("select o.name,o.type from sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid ");
        if (StringUtils.isNoneBlank(schema)) {
            sql.append(String.format("where  s.name='%s' and o.name='%s'", schema.replaceAll("'", "''"), StringUtils.replace(objName, "'", "''")));
        } else {
            sql.append(String.format("where  s.name='dbo' and o.name='%s'", StringUtils.replace(objName, "'", "''")));
        }
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, sql.toString());
        return map.get("type");
    }

    /**
     * 生成添加非空约束的sql
     */
    private static String getNotNullConsSql(Connection conn, String schema, String objName) throws SQLException {

        // Splits on literal dots: part 0 is the table and part 1 the column, e.g. orders.qty. Any
        // further parts are ignored.
        String[] names = objName.split("\\.");
        String tableName = names[0];
        String colName = names[1];
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT b.NAME as tableName,c.NAME as colName,t.name as typeName,c.scale,c.prec,c.collation,d.name,d.definition   ");
        sql.append("FROM syscolumns c  ");
        sql.append("INNER JOIN sys.TABLES b ON b.object_id = c.id ");
        sql.append("LEFT JOIN sys.SCHEMAS s ON b.schema_id = s.schema_id  ");
        sql.append("LEFT JOIN sys.types t on c.xtype=t.user_type_id  ");
        sql.append("LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id  and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");
        if (StringUtils.isNoneBlank(schema)) {
            // Only non-nullable, non-computed, non-identity columns match, so the statement
            // restates an existing NOT NULL on an ordinary column.
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ", schema.replaceAll("'", "''")));
        } else {
            sql.append(String.format("WHERE c.isnullable = 0 and c.iscomputed= 0 and s.NAME = '%s'  and COLUMNPROPERTY( c.id,c.NAME,'IsIdentity')=0 ", "dbo"));
        }
        sql.append(String.format(" and b.NAME='%s' and c.NAME = '%s'", tableName.replaceAll("'", "''"), colName.replaceAll("'", "''")));
        Map<String, Object> map = SqlQueryUtil.selectOne(conn, sql.toString());

        String typeName = (String) map.get("typename");
        String dataPrecision = (Short) map.get("prec") + "";
        String dataScale = (Integer) map.get("scale") + "";
        String collationName = (String) map.get("collation");
        String define = "";
        // Same length rule as SqlColum.getDefMap: -1 becomes max, char and binary types and float
        // take (prec), and decimal and numeric take (prec,scale).
        if (dataPrecision != null && dataPrecision.equals("-1")) {
            dataPrecision = "max";
        }
        if (typeName.contains("char") || typeName.contains("binary") || StringUtils.equalsAnyIgnoreCase(typeName, "float")) {
            define = String.format("(%s)", dataPrecision);
        } else if (StringUtils.equalsAnyIgnoreCase(typeName, "decimal", "numeric")) {
            define = String.format("(%s,%s)", dataPrecision, dataScale);
        }
        StringBuffer consSql = new StringBuffer();
        // The table is named with its schema (dbo when blank, as in the query above), e.g.
        // ALTER TABLE "s"."t" ALTER COLUMN "c" varchar(50) NOT NULL;
        consSql.append(String.format("ALTER TABLE \"%s\".\"%s\" ALTER COLUMN \"%s\" %s%s ", StringUtils.defaultIfBlank(schema, "dbo"), tableName, colName, typeName, define));
        if (StringUtils.isNotBlank(collationName)) {
            consSql.append(String.format(" COLLATE %s  ", collationName));
        }
        consSql.append(" NOT NULL;");
        return consSql.toString();
    }
}
