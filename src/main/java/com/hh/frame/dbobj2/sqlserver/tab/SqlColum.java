/*
 * Reads the column metadata of one SQL Server table from the catalog views and turns it into text.
 * getDefMap builds, per column and in column order, a definition fragment such as "varchar(50)
 * COLLATE x  default ('a')". getCommentMap maps columns to their MS_Description text. getProp and
 * getPropAll share the query from getSelectSql and return raw properties for one column or for all
 * of them. Each call queries the connection afresh and keeps no state beyond the connection,
 * schema and table given to the constructor.
 */
package com.hh.frame.dbobj2.sqlserver.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlColum extends AbsColumn {


    public SqlColum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }


    /**
     * 获取字段定义
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // Insertion order follows the ORDER BY c.colid of the query, so the map lists columns in
        // table order.
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        StringBuilder sb = new StringBuilder();
        // Rows are read by position: 0 name, 1 type, 3 precision, 4 scale, 5 collation, 7 default
        // definition, 9 computed flag, 10 computed expression, 11 persisted flag, and 12 and 13
        // identity seed and increment. The other selected columns are fetched but not read here.
        sb.append("SELECT c.name,t.name,c.isnullable,c.prec,c.SCALE, c.collation,d.name,d.definition ,d.is_system_named ,c.iscomputed,cc.definition,cc.is_persisted ,cast(a.seed_value as varchar(500)),cast(a.increment_value as varchar(500)),cast(a.last_value as varchar(500))  ");
        sb.append("FROM syscolumns c  ");
        sb.append("INNER JOIN sys.tables b ON b.object_id=c.id  ");
        sb.append("LEFT JOIN sys.types t ON c.xtype = t.system_type_id AND t.user_type_id=c.xusertype  ");
        sb.append("LEFT JOIN sys.schemas s ON s.schema_id=b.schema_id  ");
        sb.append("LEFT JOIN sys.identity_columns a ON (a.name=c.name and a.object_id=b.object_id)  ");
        sb.append("LEFT JOIN sys.default_constraints d ON (d.schema_id=s.schema_id  and  d.parent_column_id=c.colid  AND d.parent_object_id=c.id)  ");
        sb.append("left join sys.computed_columns cc on c.name = cc.name and cc.column_id = c.colid  and cc.object_id = c.id ");
        sb.append("WHERE  s.name='%s' AND b.name='%s'  order by c.colid ");
        List<List<String>> dataList = SqlQueryUtil.selectStrList(conn, String.format(sb.toString(), schema.replaceAll("'", "''"), qConTabName));
        // The loop starts at index 1, so the first list returned by selectStrList is not treated
        // as a column.
        for (int i = 1; i < dataList.size(); i++) {
            List<String> data = dataList.get(i);
            String columnName = data.get(0);
            String dataType = data.get(1);
            String dataPrecision = data.get(3);
            // A precision of -1 is written as max, e.g. nvarchar with -1 gives nvarchar(max).
            if (dataPrecision != null && dataPrecision.equals("-1")) {
                dataPrecision = "max";
            }
            String dataScale = data.get(4);
            String collation = data.get(5);
            String defaultValue = data.get(7);
            String isComputed = data.get(9);
            String definition = data.get(10);
            String isPersisted = data.get(11);
            String seedValue = data.get(12);
            String incrementValue = data.get(13);

            String define = "";
            String persisted = "";
            // A computed column takes its expression in place of a type: dataType is cleared and
            // define becomes " as <expr>". The persisted flag is parsed only here, where the
            // computed_columns join has supplied a row.
            if (Integer.parseInt(isComputed) == 1) {
                define = " as " + definition;
                dataType = "";
                if (Integer.parseInt(isPersisted) == 1) {
                    persisted = "YES";
                }
            } else {
                // Names containing char or binary (varchar, nchar, varbinary, etc.) and float take
                // (precision); decimal and numeric take (precision,scale), so decimal 10,2 gives
                // decimal(10,2). Types such as int take no suffix.
                if (dataType.contains("char") || dataType.contains("binary") || StringUtils.equalsAnyIgnoreCase(dataType, "float")) {
                    define = String.format("(%s)", dataPrecision);
                } else if (StringUtils.equalsAnyIgnoreCase(dataType, "decimal", "numeric")) {
                    define = String.format("(%s,%s)", dataPrecision, dataScale);
                }
            }

            // Identity is appended after any length, e.g. int with seed 1 and increment 1 gives
            // "int IDENTITY(1,1)  ".
            if (StringUtils.isNoneBlank(seedValue) && StringUtils.isNoneBlank(incrementValue)) {
                define += " IDENTITY(" + seedValue + "," + incrementValue + ") ";
            }
            StringBuilder defineBean = new StringBuilder();
            defineBean.append(String.format("%s%s ", dataType, define));

            if (collation != null) {
                defineBean.append(String.format(" COLLATE %s  ", collation));
            }
            // Clauses follow in a fixed order: type and length, COLLATE, PERSISTED, then default.
            // A persisted computed column with no collation therefore reads " as ([a]+[b])
            // PERSISTED".
            if (persisted.equals("YES")) {
                defineBean.append("  PERSISTED");
            }
            // The default is the stored constraint definition taken verbatim, e.g. ((0)) on an int
            // gives "int  default ((0))".
            if (StringUtils.isNotBlank(defaultValue)) {
                defineBean.append(String.format(" default %s", defaultValue));
            }
            defMap.put(columnName, defineBean.toString());
        }
        return defMap;
    }

    /**
     * 获取字段注释
     */
    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // Because ep.name is filtered in WHERE, columns without a description drop out, so the map
        // holds only described columns. The convert cuts each description to 100 characters.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT  ISNULL(convert(varchar(100),ep.[value]), '') as REMARKS ");
        sb.append(",col.name as NAME ");

        sb.append("from dbo.syscolumns col ");
        sb.append(" LEFT JOIN dbo.systypes t ON col.xtype = t.xusertype   ");
        sb.append("left JOIN dbo.sysobjects obj ON (col.id = obj.id  ");
        sb.append("AND obj.xtype = 'U'  ");
        sb.append("AND obj.status >= 0 )  ");
        sb.append(" LEFT JOIN sys.schemas s ON (s.schema_id=obj.uid) ");
        sb.append(" LEFT JOIN sys.extended_properties ep ON col.id = ep.major_id  ");
        sb.append(" AND col.colid = ep.minor_id  ");

        sb.append(" WHERE s.name='%s' AND  ");

        sb.append(" obj.name = '%s' ");
        sb.append(" AND ep.name='MS_Description' ");
        sb.append(" order by col.colid");
        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true, conn, String.format(sb.toString(), schema.replaceAll("'", "''"), qConTabName));
        LinkedHashMap<String, String> comMap = new LinkedHashMap<String, String>();
        comList.forEach(x -> {
            comMap.put(x.get("NAME"), x.get("REMARKS"));
        });
        return comMap;
    }

    /**
     * Appends a column filter to the shared query. Arguments follow its placeholders: table,
     * schema, then column, each with single quotes doubled, so o'x becomes 'o''x'.
     */
    public Map<String, String> getProp(String columnName) throws SQLException {
        return SqlQueryUtil.selectOneStrMap(conn, String.format(getSelectSql() + " and c.name = '%s'",
                StringUtils.replace(tabName, "'", "''"), StringUtils.replace(schema, "'", "''"),
                StringUtils.replace(columnName, "'", "''")));
    }

    /**
     * Same query without the column filter, giving one row for every column of the table.
     */
    public List<Map<String, Object>> getPropAll() throws SQLException {
        return SqlQueryUtil.select(conn, String.format(getSelectSql(),
                StringUtils.replace(tabName, "'", "''"), StringUtils.replace(schema, "'", "''")));
    }


    /**
     * Placeholders are the table name, then the schema. Flags come back as 0 or 1 through bit,
     * scale falls back to 0 and the comment to an empty string. default_value is the syscomments
     * text of the object that cdefault points at.
     */
    private String getSelectSql() {
        return "select\n" +
                "     c.name as column_name,t.name as type\n" +
                "     ,cast(convert(bit,c.isnullable) as varchar(500))  as is_null_value\n" +
                "     ,cast(convert(bit,columnproperty(c.id,c.name,'isidentity')) as varchar(500)) as auto_increment\n" +
                "     ,cast(columnproperty(c.id,c.name,'precision') as varchar(500)) as precision\n" +
                "     ,cast(C.Length as varchar(500)) as length\n" +
                "     ,cast(isnull(columnproperty(c.id,c.name,'scale'),0) as varchar(500)) as scale\n" +
                "     ,cast(cm.text as varchar(500)) as default_value\n" +
                "     ,cast(isnull(etp.value,'') as varchar(500)) as comment\n" +
                "from syscolumns c\n" +
                "inner join systypes t on c.xusertype = t.xusertype \n" +
                "left join sys.extended_properties etp on etp.major_id = c.id and etp.minor_id = c.colid and etp.name ='ms_description' \n" +
                "left join syscomments cm on c.cdefault=cm.id\n" +
                "where c.id = (select so.id from sysobjects so where so.name = '%s'   and so.uid  = (select ss.schema_id from sys.schemas ss where ss.name = '%s'))";
    }
}
