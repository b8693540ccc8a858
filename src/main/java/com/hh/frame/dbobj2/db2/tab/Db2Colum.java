/*
 * Produces per-column DB2 DDL fragments and column comments for one table from SYSCAT.COLUMNS.
 * getColumnBeanList loads each column's type, size and flags into a ColDefineBean, storing only
 * non-blank flags as props. getDefMap then turns each bean into text: type and size, DEFAULT, NOT
 * NULL, a GENERATED or IDENTITY clause, and LOGGED and COMPACT options. Both result maps are
 * LinkedHashMaps keyed by column name that keep the COLNO order of their queries. The catalog
 * query depends on versionBean's major version, and each identity column needs a separate
 * Db2ConUtil lookup.
 */
package com.hh.frame.dbobj2.db2.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsColumn;
import com.hh.frame.dbobj2.base.ColDefineBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 列信息
 */

public class Db2Colum extends AbsColumn {

    public Db2Colum(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    /**
     * 获取表的字段的配置以及描述
     *
     * @param
     * @return
     * @throws SQLException
     */
    @Override
    public LinkedHashMap<String, String> getDefMap() throws SQLException {
        // Insertion order follows getColumnBeanList, which is COLNO order; hidden columns get no
        // entry at all.
        LinkedHashMap<String, String> defMap = new LinkedHashMap<>();
        List<ColDefineBean> list = getColumnBeanList();
        for (int i = 0; i < list.size(); i++) {
            StringBuffer sb = new StringBuffer();
            ColDefineBean colBean = list.get(i);
            Map<String, String> prop = colBean.getProp();
            String hidden = prop.get("hidden");
            if (StringUtils.isNotBlank(hidden)) {
                //HIDDEN 非空时为隐藏列，不导出
            } else {
                // The type and define are joined with no space between them and followed by one
                // space, before any other clause.
                sb.append(String.format("%s%s ", colBean.getType(), colBean.getDefine()));
                if (StringUtils.isNotBlank(colBean.getDefValue())) {//参数默认值
                    // The catalog DEFAULT text is inserted unchanged.
                    sb.append(String.format(" DEFAULT %s", colBean.getDefValue()));
                }

                String isNull = prop.get("isNull");
                if (StringUtils.isNotBlank(isNull)) {
                    // Only "N" adds NOT NULL; "Y" adds nothing, and a missing isNull behaves the
                    // same way.
                    sb.append("N".equals(isNull) ? " NOT NULL" : "");
                }
                String generated = prop.get("generated");
                // This branch runs only when identity is exactly "N". If identity was absent from
                // the props, neither this branch nor the identity branch runs, even when GENERATED
                // is set.
                if (StringUtils.isNotBlank(generated) && "N".equals(prop.get("identity"))) {
                    String genType = "";
                    switch (generated) {
                        case "A":
                            // A 代表始终生成列（始终生成指定的值。无法提供插入和更新语句中的生成列的值。）
                            genType = "ALWAYS";
                            break;
                        case "D":
                            // D 将默认生成列值。（允许提供系统在插入和更新语句中生成的列的值。）
                            genType = "BY DEFAULT";
                            break;
                        default:
                            break;
                    }
                    // A GENERATED value other than A or D leaves genType empty and gives "
                    // GENERATED  ". For example, generated A with text X yields " GENERATED ALWAYS
                    // X".
                    sb.append(String.format(" GENERATED %s ", genType));
                    String text = prop.get("text");
                    if (StringUtils.isNotBlank(text)) {
                        sb.append(text);
                    }

                    String rowchangetimestamp = prop.get("rowchangetimestamp");
                    if ("Y".equals(rowchangetimestamp)) {
                        // The row-change-timestamp clause comes after any text.
                        sb.append(" FOR EACH ROW ON UPDATE AS ROW CHANGE TIMESTAMP");
                    }
                } else if ("Y".equals(prop.get("identity"))) {
                    // Identity options from SYSCAT.COLIDENTATTRIBUTES; CACHE 0 means NO CACHE.
                    Map<String, Object> ident = Db2ConUtil.getIdentityInfo(conn, schema, tabName, colBean.getName());
                    // Any generated value other than "A" gives BY DEFAULT. For example, D with
                    // START 1, INCREMENT 1, MINVALUE 1, MAXVALUE 100, CYCLE N, CACHE 20 and ORDER
                    // N gives " GENERATED BY DEFAULT AS IDENTITY (START WITH 1 INCREMENT BY 1
                    // MINVALUE 1 MAXVALUE 100 NO CYCLE CACHE 20 NO ORDER)"; a CACHE of 0 writes NO
                    // CACHE instead.
                    sb.append(String.format(" GENERATED %s AS IDENTITY (START WITH %s INCREMENT BY %s MINVALUE %s MAXVALUE %s %sCYCLE %s %sORDER)",
                            "A".equals(generated) ? "ALWAYS" : "BY DEFAULT", ident.get("START"), ident.get("INCREMENT"), ident.get("MINVALUE"), ident.get("MAXVALUE"),
                            "Y".equals(ident.get("CYCLE")) ? "" : "NO ", "0".equals(String.valueOf(ident.get("CACHE"))) ? "NO CACHE" : "CACHE " + ident.get("CACHE"),
                            "Y".equals(ident.get("ORDER")) ? "" : "NO "));
                }
                String logged = prop.get("logged");// Y N 默认为 Y
                if (StringUtils.isNotBlank(logged)) {
                    // "N" writes NOT LOGGED, and a missing flag writes nothing.
                    sb.append("Y".equals(logged) ? " LOGGED" : " NOT LOGGED");
                }

                String compact = prop.get("compact");//Y N 默认为 Y
                if (StringUtils.isNotBlank(compact)) {
                    // Follows the same rule as logged: "N" writes NOT COMPACT, and a missing flag
                    // writes nothing.
                    sb.append("Y".equals(compact) ? " COMPACT" : " NOT COMPACT");
                }
                // A repeated column name would overwrite the earlier fragment but keep its first
                // position in the LinkedHashMap.
                defMap.put(colBean.getName(), sb.toString());
            }
        }
        return defMap;
    }

    /**
     * 获取comment
     *
     * @param
     * @return
     * @throws SQLException
     */
    @Override
    public LinkedHashMap<String, String> getCommentMap() throws SQLException {
        // ORDER BY COLNO makes the comment map follow the table's column order.
        String sql = " SELECT COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE  TABSCHEMA='%s' AND TABNAME='%s' ORDER BY COLNO ";
        // Doubles single quotes and then each backslash, so a\b'c becomes a\\b''c.
        String schName = schema.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        String tabName = this.tabName.replaceAll("'", "''").replaceAll("\\\\", "\\\\\\\\");
        List<Map<String, String>> comList = SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schName, tabName));
        LinkedHashMap<String, String> comMap = new LinkedHashMap<>();
        // Keys are the COLNAME values read by their uppercase names; a repeated name keeps its
        // first position.
        comList.forEach(x -> comMap.put(x.get("COLNAME"), x.get("REMARKS")));
        return comMap;
    }

    /**
     * 获取各字段的信息
     *
     * @param
     * @return
     * @throws SQLException
     */
    private List<ColDefineBean> getColumnBeanList() throws SQLException {
        List<ColDefineBean> list = new ArrayList<>();
        String sql = "";
        // Major versions above 9 also select TYPESTRINGUNITS, STRINGUNITSLENGTH and RANDDISTKEY.
        // On 9 and below those columns are not selected, so their lookups below return null.
        if (versionBean.getBigVer() > 9) {
            sql = "SELECT COLNAME,TYPENAME,LENGTH,SCALE,DEFAULT,NULLS,LOGGED,COMPACT,TARGET_TYPENAME,IDENTITY,GENERATED,TEXT,TYPESTRINGUNITS," +
                    "STRINGUNITSLENGTH,ROWCHANGETIMESTAMP,HIDDEN,RANDDISTKEY " +
                    " FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s' ORDER BY COLNO";
        } else {
            sql = "SELECT COLNAME,TYPENAME,LENGTH,SCALE,DEFAULT,NULLS,LOGGED,COMPACT,TARGET_TYPENAME,IDENTITY,GENERATED,TEXT,ROWCHANGETIMESTAMP,HIDDEN " +
                    " FROM SYSCAT.COLUMNS WHERE TABSCHEMA='%s' AND TABNAME='%s' ORDER BY COLNO";
        }

        // The schema has its quotes doubled inline, while the table name comes from qConTabName.
        List<Map<String, String>> allProp = SqlQueryUtil.selectStrMapList(true, conn, String.format(sql, schema.replaceAll("'", "''"), this.qConTabName));
        for (Map<String, String> map : allProp) {
            ColDefineBean colDefineBean = new ColDefineBean();
            String colname = map.get("COLNAME");
            String dataType = map.get("TYPENAME");
            String lenth = map.get("LENGTH");
            String dataScale = map.get("SCALE");
            String defaultValue = map.get("DEFAULT");
            String isNull = map.get("NULLS");//Y N
            String identity = map.get("IDENTITY");//Y N
            String generated = map.get("GENERATED");//A D
            String text = map.get("TEXT");
            String typeStringUnits = map.get("TYPESTRINGUNITS");//OCTETS 或 CODEUNITS32
            String stringUnitsLength = map.get("STRINGUNITSLENGTH");
            String rowchangetimestamp = map.get("ROWCHANGETIMESTAMP");//Y N
            String hidden = map.get("HIDDEN");
            String randdistkey = map.get("RANDDISTKEY");
            String logged = map.get("LOGGED");//Y N 默认为 Y
            String compact = map.get("COMPACT");//Y N 默认为 Y
            // Define is computed from the raw TYPENAME before REFERENCE is rewritten, so getDefine
            // sees REFERENCE, not REF(...).
            String define = Db2ConUtil.getDefine(dataType, lenth, dataScale, typeStringUnits, stringUnitsLength);
            if ("REFERENCE".equals(dataType)) {
                String target_typename = map.get("TARGET_TYPENAME");
                // For example, TARGET_TYPENAME EMP_T turns the type into REF("EMP_T").
                dataType = String.format("REF(\"%s\")", target_typename);
            }
            // Flags are stored only when non-blank, so getDefMap treats a missing and a blank
            // catalog value the same way.
            if (StringUtils.isNotBlank(logged)) {
                colDefineBean.addProp("logged", logged);
            }
            if (StringUtils.isNotBlank(compact)) {
                colDefineBean.addProp("compact", compact);
            }
            if (StringUtils.isNotBlank(identity)) {
                //Y N
                colDefineBean.addProp("identity", identity);
            }
            if (StringUtils.isNotBlank(generated)) {
                //A D
                colDefineBean.addProp("generated", generated);
            }
            if (StringUtils.isNotBlank(text)) {
                colDefineBean.addProp("text", text);
            }
            if (StringUtils.isNotBlank(rowchangetimestamp)) {
                colDefineBean.addProp("rowchangetimestamp", rowchangetimestamp);
            }
            if (StringUtils.isNotBlank(hidden)) {
                colDefineBean.addProp("hidden", hidden);
            }
            if (StringUtils.isNotBlank(randdistkey)) {
                colDefineBean.addProp("randdistkey", randdistkey);
            }

            if (StringUtils.isNotBlank(isNull)) {
                colDefineBean.addProp("isNull", isNull);
            }
            colDefineBean.setName(colname);
            colDefineBean.setType(dataType);
            colDefineBean.setDefine(define);
            // The default value is stored even when blank, and getDefMap skips blank defaults when
            // it writes DEFAULT.
            colDefineBean.setDefValue(defaultValue);
            list.add(colDefineBean);
        }
        return list;
    }

    /**
     * Returns one SYSCAT.COLUMNS row for the named column under aliases such as column_name, type,
     * is_null_value and auto_increment, the last taken from IDENTITY.
     */
    public Map<String, String> getProp(String columnName) throws SQLException {
        String sql = "SELECT\n" +
                "\"COLNAME\" column_name, \n" +
                "\"TYPENAME\" AS type, \n" +
                "\"NULLS\" is_null_value,\n" +
                "\"IDENTITY\" auto_increment,\n" +
                "\"LENGTH\",\n" +
                "\"SCALE\",\n" +
                "\"DEFAULT\" default_value,\n" +
                "\"REMARKS\" as comment\n" +
                "from syscat.columns \n" +
                "where tabschema = '%s' \n" +
                "and tabname = '%s'\n" +
                "AND COLNAME = '%s'";
        // The schema, table and column name each have their single quotes doubled before they fill
        // the three literals.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, StringUtils.replace(schema, "'", "''"), StringUtils.replace(tabName, "'", "''"), StringUtils.replace(columnName, "'", "''")));
    }
}
