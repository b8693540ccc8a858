/*
 * Produces the CREATE statement for one named Informix object and checks whether that object
 * exists. Tables are handed to InformixTable. Views, synonyms, sequences, routines, triggers and
 * user-defined types are read from the system catalog by owner and name, usually in two steps:
 * find the object's id, then read its detail or stored text rows. User-defined types also use the
 * Informix JDBC driver's UDT metadata, so the connection must be an IfxConnection. getCreateSql
 * returns null for an object type it does not handle, and most branches also return null when no
 * catalog row matches.
 */
package com.hh.frame.dbobj2.informix;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.informix.tab.InformixTable;
import com.informix.jdbc.IfxColumnInfo;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxUDTInfo;
import com.informix.lang.IfxTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.hh.frame.common.util.db.SqlQueryUtil.selectOneColumn;
import static com.hh.frame.common.util.db.SqlQueryUtil.selectOneStrMap;
import static com.hh.frame.common.util.db.SqlStrUtil.dealDoubleQuote;
import static com.hh.frame.common.util.db.SqlStrUtil.dealSingleQuote;
import static java.lang.String.format;

/**
 * Each instance is bound to one connection, schema, object type and object name, which are set in
 * the constructor and reused by every query.
 */
public class InformixSessionObj extends AbsSessionObj {

    /**
     * The schema as a single-quoted SQL literal, built once here and placed after "owner =" in the
     * catalog filters that are formatted as strings.
     */
    private String qSchema;

    public InformixSessionObj(Connection conn, String schema, Enum<?> objType, String objName) {
        super(conn, schema, objType, objName);
        qSchema = dealSingleQuote(DBTypeEnum.informix, schema);
    }

    @Override
    public Boolean exist() throws SQLException {
        // The name must equal a listed name exactly, because the check is a collection contains on
        // objName.
        if (objType == InformixSessionEnum.table) {
            return new InformixTable(conn, schema, objName).exist();
        }
        // Other object types are checked by the names the Informix session lists.
        return new InformixSession(conn, schema).getSubObjNames(objType).contains(objName);
    }

    /**
     * Function and procedure go through the same lookup, because routines are found only by owner
     * and name. An object type with no branch here returns null.
     */
    @Override
    public String getCreateSql() throws SQLException {

        if (objType == InformixSessionEnum.table) {
            return new InformixTable(conn, schema, objName).getCreateSql();
        }
        if (objType == InformixSessionEnum.view) {
            return getCreateViewSql();
        }
        if (objType == InformixSessionEnum.synonym) {
            return getCreateSynonymSql();
        }
        if (objType == InformixSessionEnum.sequence) {
            return getCreateSequenceSql();
        }
        if (objType == InformixSessionEnum.function) {
            return getFunctionOrProcSql();
        }
        if (objType == InformixSessionEnum.procedure) {
            return getFunctionOrProcSql();
        }
        if (objType == InformixSessionEnum.trigger) {
            return getCreateTriggerSql();
        }
        if (objType == InformixSessionEnum.type) {
            return getCreateTypeSql();
        }

        return null;
    }

    /**
     * Finds the tabid of the view (tabtype 'V') with this owner and name, then joins every
     * sysviews text row for that tabid in seqno order. The joined text is returned with no prefix
     * added.
     */
    private String getCreateViewSql() throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select tabid from systables where tabtype='V' and owner = %s and tabname = %s ");
        Map<String, String> map = selectOneStrMap(conn,
                String.format(sql.toString(), qSchema, dealSingleQuote(DBTypeEnum.informix, objName))
        );

        // An empty or null map means no view with this owner and name, so null is returned.
        if (map != null && map.size() > 0) {
            String tabId = map.get("tabid");

            sql = new StringBuffer();
            sql.append("select viewtext from sysviews where tabid = %s order by seqno");
            List<String> results = selectOneColumn(conn, String.format(sql.toString(), tabId));


            sql = new StringBuffer();
            // Text that is split across rows, such as "create view v as sel" and "ect ...", is
            // joined back with no separator.
            for (String r : results) {
                sql.append(r);
            }
            return sql.toString();
        }
        return null;
    }

    /**
     * Tabtype 'P' is emitted as a private synonym and 'S' as a plain one. The target comes from
     * syssyntable: a local base-table name when one exists, otherwise the database, optional
     * server, owner and table.
     */
    private String getCreateSynonymSql() throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select tabid, tabtype from systables where tabtype in('P','S') and owner = %s and tabname = %s ");
        Map<String, String> map = selectOneStrMap(conn,
                String.format(sql.toString(), qSchema, dealSingleQuote(DBTypeEnum.informix, objName))
        );

        if (map != null && map.size() > 0) {
            String tabId = map.get("tabid");
            String tabtype = map.get("tabtype");

            sql = new StringBuffer();
            // The left join keeps the syssyntable row even when btabid matches no local table. In
            // that case btabname is null and the remote-name branch below is used.
            sql.append("select a.*,b.tabname btabname from syssyntable a left join systables b on a.btabid=b.tabid where a.tabid = %s ");
            map = selectOneStrMap(conn, String.format(sql.toString(), tabId));

            sql = new StringBuffer(" create ");
            if ("P".equals(tabtype)) {
                sql.append(" private ");
            }
            sql.append(" synonym if not exists ").append(dealDoubleQuote(DBTypeEnum.informix, objName)).append(" for ");
            String btabname = map.get("btabname");
            String servername = map.get("servername");
            String dbname = map.get("dbname");
            String owner = map.get("owner");
            String tabname = map.get("tabname");


            // A remote target is written as db@server:"owner"."table". For example, dbname db1,
            // servername srv1, owner own and tabname t1 give db1@srv1:"own"."t1". When the server
            // is blank, "@srv1" is left out.
            if (StringUtils.isBlank(btabname)) {
                sql.append(dbname);
                if (StringUtils.isNotBlank(servername)) {
                    sql.append("@").append(servername);
                }
                sql.append(":").append(dealDoubleQuote(DBTypeEnum.informix, owner)).append(".");
                sql.append(dealDoubleQuote(DBTypeEnum.informix, tabname));
            } else {
                sql.append(dealDoubleQuote(DBTypeEnum.informix, btabname));
            }

            return sql.toString();
        }
        return null;
    }

    /**
     * Reads the sequence's tabid (tabtype 'Q') and then its syssequences row, and rebuilds the
     * options from it. The start value is moved forward to the value after the current one when
     * that can be read.
     */
    private String getCreateSequenceSql() throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select tabid from systables where tabtype='Q' and owner = %s and tabname = %s ");
        Map<String, String> map = selectOneStrMap(conn,
                String.format(sql.toString(), qSchema, dealSingleQuote(DBTypeEnum.informix, objName))
        );

        if (map != null && map.size() > 0) {
            String tabId = map.get("tabid");
            sql = new StringBuffer();
            sql.append("select * from syssequences where tabid= %s ");
            map = selectOneStrMap(conn, String.format(sql.toString(), tabId));

            String minvalue = map.get("min_val");
            String maxvalue = map.get("max_val");
            String increment = map.get("inc_val");
            String cycle = map.get("cycle");
            String order = map.get("order");
            String cache = map.get("cache");
            String start = map.get("start_val");

            sql = new StringBuffer();
            // currval is read through the sequence's quoted name. On success, start becomes
            // currval + 1, so 41 gives a start of 42.
            sql.append("select %s.currval as currvalue from syssequences where tabid= %s ");
            try {
                map = selectOneStrMap(conn, String.format(sql.toString(), dealDoubleQuote(DBTypeEnum.informix, objName), tabId));
                // Any failure here, such as an SQL error, a null value or non-numeric text, is
                // swallowed and leaves start as the catalog's start_val.
                start = String.valueOf(Long.valueOf(map.get("currvalue")) + 1);
            } catch (Exception e) {
            }

            try {
                // Raises start to minvalue when it is lower. For example, start 0 and minvalue 1
                // give "start with 1". If either value fails to parse, start is left unchanged.
                if (Long.parseLong(start) < Long.parseLong(minvalue)) {
                    start = minvalue;
                }
            } catch (Exception e) {
            }

            StringBuffer sb = new StringBuffer();
            sb.append("create sequence if not exists ").append(dealDoubleQuote(DBTypeEnum.informix, objName));
            sb.append(" start with ").append(start).append(" increment by ").append(increment);
            sb.append(" minvalue ").append(minvalue).append(" maxvalue ").append(maxvalue);

            // A cache of "0" becomes nocache; any other value is emitted as given, so "20" gives "
            // cache 20".
            if ("0".equals(cache)) {
                sb.append(" nocache ");
            } else {
                sb.append(" cache ").append(cache);
            }

            // For cycle and order, "0" in the catalog means the no- form and any other value means
            // the option is on.
            if ("0".equals(cycle)) {
                sb.append(" nocycle ");
            } else {
                sb.append(" cycle");
            }


            if ("0".equals(order)) {
                sb.append(" noorder ");
            } else {
                sb.append(" order");
            }


            return sb.toString();
        }

        return null;
    }

    private String getFunctionOrProcSql() throws SQLException {
        // The routine is found by owner and name, as InformixSession lists it; overloads follow one
        // another by procid. The text is stored in seqno-ordered chunks and joined without
        // separators.
        String bodySql = "select b.data from sysprocbody b inner join sysprocedures p on p.procid = b.procid "
                + "where b.datakey='T' and p.owner = ? and p.procname = ? order by b.procid, b.seqno";
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(bodySql)) {
            ps.setString(1, schema);
            ps.setString(2, objName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }

        // No rows means there is no routine with this owner and name, so null is returned instead
        // of an empty string.
        if (result != null && result.size() > 0) {
            StringBuffer sql = new StringBuffer();

            for (String r : result) {
                sql.append(r);
            }

            return sql.toString();
        }
        return null;
    }

    /**
     * Looks up the trigger's id by owner and name, then joins its systrigbody text rows of datakey
     * 'D' and 'A'. Null is returned when the trigger or its text is missing.
     */
    private String getCreateTriggerSql() throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select trigid from systriggers where owner = %s and trigname = %s ");
        Map<String, String> map = selectOneStrMap(conn,
                String.format(sql.toString(), qSchema, dealSingleQuote(DBTypeEnum.informix, objName))
        );

        if (map != null && map.size() > 0) {
            String trigid = map.get("trigid");
            sql = new StringBuffer();
            // Sorting datakey descending puts every 'D' row before every 'A' row, and seqno keeps
            // each group's chunks in order.
            sql.append("select data from systrigbody where trigid = %s and datakey in ('D','A') order by datakey desc,seqno ");
            List<String> result = selectOneColumn(conn, String.format(sql.toString(), trigid));

            if (result != null && result.size() > 0) {
                sql = new StringBuffer();
                for (String r : result) {
                    sql.append(r);
                }
                return sql.toString();
            }
        }
        return null;
    }

    /**
     * Reads the type's extended_id and mode from sysxtdtypes, then builds a row ('R'), distinct
     * ('D') or opaque ('B') type statement from driver UDT metadata. Any other mode throws a
     * RuntimeException saying the type is unsupported. An empty string is returned when no catalog
     * row matches.
     */
    private String getCreateTypeSql() throws SQLException {
        StringBuilder createSql = new StringBuilder();
        String sql = "select extended_id,mode from sysxtdtypes where owner = %s and name = %s";
        Map<String, String> map = selectOneStrMap(conn,
                String.format(sql, qSchema, dealSingleQuote(DBTypeEnum.informix, objName))
        );

        if (map.size() > 0) {
            int extendedId = Integer.parseInt(map.get("extended_id"));
            String mode = map.get("mode");

            // This cast throws ClassCastException unless conn is the Informix driver's own
            // connection class.
            IfxUDTInfo ifxUDTInfo = ((IfxConnection) conn).getUDTInfo(extendedId);

            int source = ifxUDTInfo.getSource();
            int sourceLength = ifxUDTInfo.getSourceLength();

            String underInfo;

            switch (mode) {
                case "R":
                    // When the row type has a parent, the parent's field names are collected so
                    // inherited fields are skipped, and " UNDER parentName" is appended after the
                    // field list.
                    Map<String, String> inherits = InformixObjSqlUtil.getInherits(conn, extendedId, "t");
                    createSql.append(format("CREATE ROW TYPE %s ", objName));
                    createSql.append("(\n");
                    // The row's fields are read as the children of the first column-info entry in
                    // the UDT metadata.
                    List<IfxColumnInfo> children = ifxUDTInfo.getMetaData().getColumnInfoVector().get(0).getChildren();
                    List<String> pColNames = new ArrayList<>();
                    underInfo = "";
                    if (inherits.size() > 0) {
                        String parent = inherits.get("parent");
                        IfxUDTInfo parentUdtInfo = ((IfxConnection) conn).getUDTInfo(Integer.parseInt(parent));
                        List<IfxColumnInfo> pChild = parentUdtInfo.getMetaData().getColumnInfoVector().get(0).getChildren();
                        pColNames = pChild.stream().map(IfxColumnInfo::getColumnName).collect(Collectors.toList());
                        underInfo = " UNDER " + parentUdtInfo.getName();
                    }
                    for (int i = 0; i < children.size(); i++) {
                        IfxColumnInfo ifxColumnInfo = children.get(i);
                        String columnName = ifxColumnInfo.getColumnName();
                        if (pColNames.contains(columnName)) {
                            continue;
                        }
                        createSql.append(columnName).append(" ");
                        createSql.append(getRowTypeDefine(ifxColumnInfo, extendedId));
                        // A comma and newline follow each field whose position is not the last in
                        // children.
                        if (i != children.size() - 1) {
                            createSql.append(",\n");
                        }
                    }
                    createSql.append(")");
                    createSql.append(underInfo);
                    break;
                case "D":
                    createSql.append(format("CREATE DISTINCT TYPE %s as ", objName));
                    String sourceName = IfxTypes.IfxTypeToName(source);
                    // Some source codes map to the name "unknown" in the driver. A nonzero code
                    // like that is treated as the extended id of another UDT, and that UDT's name
                    // is used as the base type.
                    if (source != 0 && "unknown".equals(sourceName)) {
                        IfxUDTInfo sourceUdtInfo = ((IfxConnection) conn).getUDTInfo(source);
                        sourceName = sourceUdtInfo.getName();
                    }
                    createSql.append(sourceName);
                    createSql.append(getDefine(source, sourceLength));
                    break;
                case "B":
                    // An opaque type keeps only its internal length, which is taken from the UDT
                    // source length.
                    createSql.append(format("CREATE OPAQUE TYPE %s (INTERNALLENGTH=%s)", objName, sourceLength));
                    break;
                default:
                    throw new RuntimeException("暂不支持的自定义类型");
            }
        }
        return createSql.toString();
    }

    /**
     * Returns the length or precision suffix for a built-in type code, or an empty string for
     * types that take none, such as INTEGER.
     */
    private String getDefine(int ifxType, int collen) {
        switch (ifxType) {
            // DECIMAL, MONEY
            case IfxTypes.IFX_TYPE_DECIMAL:
            case IfxTypes.IFX_TYPE_MONEY: {
                // Precision and scale are decoded from collen by driver helpers. A scale of 255
                // emits precision only, so d=16 gives "(16)", while d=10 and s=2 give "(10,2)".
                int d = IfxTypes.IfxTypeToDecDigits(ifxType, 0, collen);
                int s = IfxTypes.IfxTypeToRightDecimal(ifxType, 0, collen);
                if (s == 255) {
                    return format("(%s)", d);
                } else {
                    return format("(%s,%s)", d, s);
                }
            }
            // CHAR, VARCHAR, NCHAR, NVARCHAR, LVARCHAR
            case IfxTypes.IFX_TYPE_CHAR:
            case IfxTypes.IFX_TYPE_VARCHAR:
            case IfxTypes.IFX_TYPE_NCHAR:
            case IfxTypes.IFX_TYPE_NVCHAR:
            case IfxTypes.IFX_TYPE_LVARCHAR:
                // VARCHAR and NVARCHAR keep their maximum size in the low byte of collen (the high
                // byte is the reserved minimum); CHAR, NCHAR and LVARCHAR keep the whole length,
                // so CHAR(300) gives "(300)". A length of 0 emits none.
                int len = ifxType == IfxTypes.IFX_TYPE_VARCHAR || ifxType == IfxTypes.IFX_TYPE_NVCHAR ? 0xFF & collen : collen;
                return len == 0 ? "" : format("(%s)", len);
            default:
                return "";
        }
    }

    /**
     * Renders the type of one row-type field and recurses for collection elements. The field's
     * extended type id comes from sysattrtypes, matched by the owning type's extended id and the
     * field name.
     */
    private String getRowTypeDefine(IfxColumnInfo ifxColumnInfo, int extendedId) throws SQLException {
        int sqlType = ifxColumnInfo.getSQLtype();
        int columnLength = ifxColumnInfo.getColumnLength();
        String typeName = IfxTypes.IfxTypeToName(sqlType);
        String columnName = ifxColumnInfo.getColumnName();
        IfxUDTInfo xtdInfo;
        List<String> list = selectOneColumn(conn, format("select xtd_type_id from informix.sysattrtypes where extended_id = %s  and fieldname = %s", extendedId, dealSingleQuote(DBTypeEnum.informix, columnName)));
        switch (sqlType) {
            // SET, MULTISET, LIST
            case IfxTypes.IFX_TYPE_SET:
            case IfxTypes.IFX_TYPE_MULTISET:
            case IfxTypes.IFX_TYPE_LIST:
                // For SET, MULTISET and LIST, only the first element child is used, because the
                // loop returns on its first pass. The element is rendered recursively against the
                // collection's own type id, giving for example SET(<element type> not null).
                if (list.size() > 0) {
                    String xtdTypeId = list.get(0);
                    xtdInfo = ((IfxConnection) conn).getUDTInfo(Integer.parseInt(xtdTypeId));
                    List<IfxColumnInfo> collectionChildren = xtdInfo.getMetaData().getColumnInfoVector().get(0).getChildren();
                    for (IfxColumnInfo colChild : collectionChildren
                    ) {
                        return typeName + format("(%s not null)", getRowTypeDefine(colChild, Integer.parseInt(xtdTypeId)));
                    }
                }
                break;
            // ROW
            case IfxTypes.IFX_TYPE_ROW:
                // A nested ROW field is written as the named type it refers to, not expanded
                // inline.
                if (list.size() > 0) {
                    String xtdTypeId = list.get(0);
                    xtdInfo = null;
                    try {
                        xtdInfo = ((IfxConnection) conn).getUDTInfo(Integer.parseInt(xtdTypeId));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return xtdInfo.getName();
                }
                break;
            default:
                // Built-in types are written as the driver's type name plus any length suffix. For
                // example, a VARCHAR field with column length 50 gets "(50)".
                return typeName + getDefine(sqlType, columnLength);
        }

        // An empty string is returned for a collection or ROW field that has no sysattrtypes row.
        return "";
    }
}
