/*
 * Builds DB2 DDL fragments from the SYSCAT catalog views: column size suffixes, identity
 * attributes, and full ALTER TABLE ... ADD CONSTRAINT statements for primary, unique and foreign
 * keys. getConSql is the hub. It reads the session schema and server version, then calls the
 * helpers below for the key columns, the referenced table and columns, the delete and update
 * rules, and the ENFORCED/TRUSTED state, and formats them into one statement. Most queries embed
 * names as string literals with single quotes doubled; getConstraintPropMap binds them as
 * parameters instead. The major version decides which catalog columns are read and whether PK and
 * UK statements carry a constraint state.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.sqlwin.util.SqlWinUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * constraint util
 */
public class Db2ConUtil {

    /**
     * get data type define
     *
     * @param dataType   data type
     * @param length     length
     * @param dataScale  data scale
     * @param unitsType  units type, appended after the units length when not blank
     * @param unitsLength length in the given units
     * @return
     */
    public static String getDefine(String dataType, String length, String dataScale, String unitsType, String unitsLength) {
        // Types not listed in the switch, such as INTEGER or DATE, return an empty string, so the
        // caller appends no size.
        String define = "";
        switch (dataType) {
            case "VARCHAR":
            case "CHARACTER":
            case "CHAR":
            case "GRAPHIC":
            case "VARGRAPHIC":
            case "CLOB":
            case "DBCLOB":
            case "BLOB":
            case "FLOAT":
                // A null or blank unitsType gives the plain length, e.g. VARCHAR with length 20
                // gives "(20)"; otherwise the units length and type are used, e.g. unitsLength 10
                // and unitsType OCTETS give "(10 OCTETS)".
                if (!StringUtils.isNotBlank(unitsType)) {
                    define = String.format("(%s)", length);
                } else{
                    define = String.format("(%s %s)", unitsLength, unitsType);
                }
                break;
            case "DECIMAL":
                // DECIMAL with length 10 and scale 2 gives "(10,2)".
                define = String.format("(%s,%s)", length, dataScale);
                break;
            case "DECFLOAT":
                // LENGTH is the storage size in bytes: 8 for DECFLOAT(16), 16 for DECFLOAT(34).
                define = "8".equals(length) ? "(16)" : "(34)";
                break;
        }
        return define;
    }

    /**
     * get identity info
     *
     * @param conn
     * @param schema    current schema
     * @param tabName   current table name
     * @param colName   current column name
     * @return identity attributes of the column
     */
    public static Map<String, Object> getIdentityInfo(Connection conn, String schema, String tabName, String colName) throws SQLException {
        // The placeholders carry no quotes of their own, so the whole literal text for each name
        // comes from dealSingleQuote.
        String sql = "SELECT START ,INCREMENT,MINVALUE ,MAXVALUE ,CYCLE ,CACHE ,\"ORDER\" FROM SYSCAT.COLIDENTATTRIBUTES  WHERE TABSCHEMA = %s AND TABNAME = %s AND COLNAME = %s";
        return SqlQueryUtil.selectOne(true, conn, String.format(sql, SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, schema),
                SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, tabName), SqlStrUtil.dealSingleQuote(DBTypeEnum.db2, colName)));
    }

    /**
     * Returns the ALTER TABLE statement that recreates the existing constraint objName; enumType
     * FK selects the foreign-key form, and any other value selects the PK/UK form.
     */
    protected static String getConSql(Connection conn, String tableSchema, String tableName, String objName, TabObjEnum enumType) throws SQLException {
        String sessionSchema = SqlWinUtil.getCurrSchema(conn);
        tableName = tableName.replaceAll("'", "''");
        // The constraint name is doubled only for the output; the catalog helpers below receive
        // the raw objName.
        String keyName = objName.replaceAll("'", "''");
        VersionBean dbVersion = VersionUtil.getDbVersion(conn);
        List<String> columnNameList = getColumnNameList(conn, tableSchema, tableName, objName);
        // Each key column is double-quoted and joined in key order, e.g. columns A and B give
        // "A","B".
        String columnName = columnNameList.stream().map((col) -> "\"" + col + "\"").collect(Collectors.joining(","));
        String consInfo = getConsInfo(conn, tableSchema,tableName,objName);
        String sql;
        // The largest use fills nine slots (FK in another schema); String.format ignores the
        // unused trailing elements.
        Object[] params = new String[16];
        if (enumType == TabObjEnum.FK) {
            int i = 0;
            // The table is written unqualified only when its schema equals the session schema
            // after trimming both sides.
            if (sessionSchema.trim().equals(tableSchema.trim())) {
                sql = "ALTER TABLE  \"%s\" ADD CONSTRAINT \"%s\"";
                params[i++] = tableName;
                params[i++] = keyName;
            } else {
                sql = "ALTER TABLE  \"%s\".\"%s\" ADD CONSTRAINT \"%s\"";
                params[i++] = tableSchema;
                params[i++] = tableName;
                params[i++] = keyName;
            }
            Map<String, String> map = getFkeyReftable(conn, tableSchema, tableName, objName);
            String refSchema = map.get("REFTABSCHEMA");
            String fkeyReftable = map.get("REFTABNAME");
            List<String> fkeyRefCol = getFkeyRefCol(conn, tableSchema, tableName, objName);
            String refColumnName = fkeyRefCol.stream().map((refcol)->"\""+refcol+"\"").collect(Collectors.joining(","));
            String otherInfo = getFKOtherInfo(conn,tableSchema,tableName,objName);
            // The referenced table is qualified on its own, by comparing its schema to the session
            // schema, independent of how the constrained table was written.
            if (refSchema.trim().equals(sessionSchema.trim())) {
                // For example: FOREIGN KEY("A") REFERENCES "P"("ID") followed by the rule and
                // state clauses, each of which brings its own leading space.
                sql += " FOREIGN KEY(%s) REFERENCES \"%s\"(%s) %s %s";
                params[i++] = columnName;
                params[i++] = fkeyReftable;
                params[i++] = refColumnName;
                params[i++] = otherInfo;
                params[i++] = consInfo;
            } else {
                sql += " FOREIGN KEY(%s) REFERENCES \"%s\".\"%s\"(%s) %s %s";
                params[i++] = columnName;
                params[i++] = refSchema;
                params[i++] = fkeyReftable;
                params[i++] = refColumnName;
                params[i++] = otherInfo;
                params[i++] = consInfo;
            }
        } else {
            // PK and UK statements name the schema and the constraint as the FK branch does. An
            // enum type other than PK or UK leaves the keyword empty.
            int i = 0;
            if (sessionSchema.trim().equals(tableSchema.trim())) {
                sql = "ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" %s(%s) %s";
            } else {
                sql = "ALTER TABLE \"%s\".\"%s\" ADD CONSTRAINT \"%s\" %s(%s) %s";
                // Only the other-schema form has the extra leading placeholder, so the schema goes
                // in first and shifts the remaining values by one.
                params[i++] = tableSchema;
            }
            String keyType = "";
            if (enumType == TabObjEnum.PK) {
                keyType = "PRIMARY KEY";
            } else if (enumType == TabObjEnum.UK) {
                keyType = "UNIQUE";
            }
            params[i++] = tableName;
            params[i++] = keyName;
            params[i++] = keyType;
            params[i++] = columnName;
            // On major version 9 or below the last placeholder gets an empty string, so PK/UK
            // statements carry no ENFORCED/TRUSTED clause; the FK branch always appends consInfo.
            if (dbVersion.getBigVer() <= 9) {
                params[i] = "";
            } else {
                params[i] = consInfo;
            }
        }
        return String.format(sql, params);
    }

    /**
     * Returns the constrained columns in key order (COLSEQ). Single quotes are doubled and
     * backslashes doubled before being embedded in the literals.
     */
    protected static List<String> getColumnNameList(Connection conn, String schema, String curTableName, String consName) throws SQLException {
        String sql = "select COLNAME from SYSCAT.KEYCOLUSE where TABSCHEMA = '%s' and TABNAME = '%s' and CONSTNAME = '%s' ORDER BY COLSEQ";
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tableName = curTableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        return SqlQueryUtil.selectOneColumn(conn, String.format(sql, schName, tableName, keyName));
    }

    /**
     * get constraint properties
     *
     * @param conn
     * @param schema
     * @param tabName
     * @param objName constrain objName
     * @return
     */
    protected static Map<String, String> getConstraintPropMap(Connection conn, String schema, String tabName, String objName) throws SQLException {
        // Check names are unique only within a table, so the table is part of the filter.
        String sql = "SELECT TEXT FROM SYSCAT.CHECKS WHERE TABSCHEMA = ? AND TABNAME = ? AND CONSTNAME = ?";
        Map<String, String> map = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, tabName);
            ps.setString(3, objName);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; when no check matches, the map is returned
                // empty rather than null.
                if (rs.next()) {
                    map.put("TEXT", rs.getString(1));
                }
            }
        }
        return map;
    }

    protected static List<String> getFkeyRefCol(Connection conn, String schema, String curTableName, String consName) throws SQLException {
        String sql = "SELECT PK_COLNAMES FROM SYSCAT.REFERENCES WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND CONSTNAME = '%s' ";
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tableName = curTableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schName, tableName, keyName));
        if (map.get("PK_COLNAMES") != null) {
            // PK_COLNAMES holds the referenced columns as one blank-separated string. Trimming
            // before splitting on whitespace runs avoids an empty first element, e.g. " ID   CODE
            // " becomes [ID, CODE].
            String[] arr = map.get("PK_COLNAMES").trim().split("\\s+");
            // The list is fixed-size, so callers that need to add or remove entries must copy it.
            return Arrays.asList(arr);
        }
        // A null PK_COLNAMES yields an empty, modifiable list, which getConSql joins into an empty
        // reference column list.
        return new ArrayList<>();
    }

    /**
     * Returns the referenced table's schema and name under the keys REFTABSCHEMA and REFTABNAME.
     * getConSql and Db2FK.getRefTabName read these keys.
     */
    protected static Map<String, String> getFkeyReftable(Connection conn, String schema, String curTableName, String consName) throws SQLException {
        String sql = "SELECT REFTABSCHEMA,REFTABNAME FROM SYSCAT.REFERENCES WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND CONSTNAME = '%s'";
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tableName = curTableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        return SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schName, tableName, keyName));
    }

    /**
     * get tableSpace by space id
     *
     * @param conn
     * @param id
     * @return tablespace name
     */
    protected static String getTableSpaceBySpaceid(Connection conn, int id) throws SQLException {
        // The id is an int, so it goes straight into the SQL without quoting.
        String sql = "SELECT TBSPACE FROM SYSCAT.TABLESPACES WHERE TBSPACEID = %s";
        List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql, id));
        if (!list.isEmpty()) {
            return list.get(0);
        }
        // An id with no tablespace gives an empty string rather than null.
        return "";
    }

    /**
     * judge if partition table
     *
     * @param conn
     * @param schema
     * @param tableName
     * @return true if partition table ,else not
     */
    protected static boolean isPartitionTable(Connection conn, String schema, String tableName) throws SQLException {
        String sql = "SELECT 1 FROM SYSCAT.DATAPARTITIONEXPRESSION WHERE TABSCHEMA = '%s' AND TABNAME = '%s'";
        List<String> list = SqlQueryUtil.selectOneColumn(conn, String.format(sql, schema.replaceAll("'", "''"), tableName.replaceAll("'", "''")));
        // Only the presence of a row is checked; any partition expression row marks the table as
        // partitioned.
        if (!list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the ON DELETE and ON UPDATE clauses of one foreign key, each with a leading space.
     */
    private static String getFKOtherInfo(Connection conn,String schema, String curTableName, String consName) throws SQLException{
        // get foreign key delete and update rule
        String sql = "SELECT t2.DELETERULE,t2.UPDATERULE FROM SYSCAT.TABCONST t1,SYSCAT.REFERENCES t2 WHERE t1.CONSTNAME = t2.CONSTNAME " +
                "AND t2.TABSCHEMA = '%s' AND t2.TABNAME = '%s' AND t2.CONSTNAME = '%s' ";
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tableName = curTableName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String keyName = consName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        Map<String,String> otherInfo = SqlQueryUtil.selectOneStrMap(true, conn, String.format(sql, schName,tableName,keyName));
        StringBuffer info = new StringBuffer();
        // When no row is found, no rule clauses are written at all.
        if (otherInfo==null || otherInfo.size()==0) {
            return info.toString();
        }
        String deleterule = otherInfo.get("DELETERULE");
        String updaterule = otherInfo.get("UPDATERULE");
        // DELETERULE
        switch (deleterule) {
            // The codes C, R and N become CASCADE, RESTRICT and SET NULL; any other code appends
            // nothing, so no ON DELETE clause is written.
            case "C":
                info.append(" ON DELETE CASCADE");
                break;
            case "R":
                info.append(" ON DELETE RESTRICT");
                break;
            case "N":
                info.append(" ON DELETE SET NULL");
                break;
        }
        // UPDATERULE
        switch (updaterule) {
            // Only R produces an ON UPDATE clause; any other code writes none.
            case "R":
                info.append(" ON UPDATE RESTRICT");
                break;
        }

        return info.toString();
    }

    /**
     * Returns the constraint-state suffix, e.g. " ENFORCED TRUSTED" or " NOT ENFORCED", with each
     * part carrying a leading space.
     */
    protected static String getConsInfo(Connection conn, String schema, String tabName, String consName) throws SQLException {
        // TRUSTED NOT TRUSTED ENFORCED NOT ENFORCED
        VersionBean dbVersion = VersionUtil.getDbVersion(conn);
        String sql = "";
        // TRUSTED is selected only above major version 9. On older servers the row lacks that
        // column, and no TRUSTED clause is added.
        if (dbVersion.getBigVer()>9) {
            sql = "SELECT ENFORCED,TRUSTED FROM SYSCAT.TABCONST WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND CONSTNAME = '%s'";
        } else {
            sql = "SELECT ENFORCED FROM SYSCAT.TABCONST WHERE TABSCHEMA = '%s' AND TABNAME = '%s' AND CONSTNAME = '%s'";
        }
        Map<String, Object> consInfo = SqlQueryUtil.selectOne(true, conn, String.format(sql, schema.replaceAll("'", "''"), tabName.replaceAll("'", "''"),consName.replaceAll("'","''")));
        StringBuffer info = new StringBuffer();
        if (consInfo.get("ENFORCED") != null && StringUtils.isNotBlank(consInfo.get("ENFORCED").toString())) {
            // Only "N" means not enforced; any other non-blank value writes ENFORCED.
            info.append("N".equals(consInfo.get("ENFORCED")) ? " NOT ENFORCED" : " ENFORCED");
        }
        if (consInfo.get("TRUSTED") != null && StringUtils.isNotBlank(consInfo.get("TRUSTED").toString())) {
            info.append("N".equals(consInfo.get("TRUSTED").toString()) ? " NOT TRUSTED" : " TRUSTED");
        }
        return info.toString();
    }
}
