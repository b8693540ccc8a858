/*
 * Checks whether one named DB2 object exists and builds a CREATE script for it, using the
 * connection, schema, kind and name held by AbsSessionObj. getCreateSql picks a path by kind:
 * tables go to Db2Table, table spaces yield null, and each other supported kind queries its syscat
 * catalog view and builds DDL text from the columns it reads. Every query formats schema and name
 * into the SQL only after literal doubles their single quotes. getDefine renders a column, field
 * or parameter type and hands lengths and string units to Db2ConUtil.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSessionObj;
import com.hh.frame.dbobj2.db2.tab.Db2ConUtil;
import com.hh.frame.dbobj2.db2.tab.Db2Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own, so every call runs fresh catalog queries on the inherited connection
 * and reflects the catalog at call time.
 */
public class Db2SessionObj extends AbsSessionObj {

    public Db2SessionObj(Connection conn, String schema, Enum<?> objtype, String objname) {
        super(conn, schema, objtype, objname);
    }

    @Override
    public Boolean exist() throws SQLException {
        // Tables are checked through Db2Table; every other kind by the names the DB2 session lists.
        if (objType == Db2SessionEnum.table) {
            Db2Table db2Table = new Db2Table(conn, schema, objName);
            return db2Table.exist();
        } else {
            // A new Db2Session is built on each call, and contains matches with equals, so objName
            // must match a listed name exactly, including case.
            return new Db2Session(conn, schema).getSubObjNames(objType).contains(objName);
        }
    }

    @Override
    public String getCreateSql() throws SQLException {
        // Kinds are compared by identity, so an objType from any other enum reaches the
        // RuntimeException at the end.
        if (objType == Db2SessionEnum.table) {
            Db2Table db2Table = new Db2Table(conn, schema, objName);
            return db2Table.getCreateSql();
        } else if (objType == Db2SessionEnum.tab_space) {
            // Table spaces get no script here; callers receive null rather than an exception.
            return null;
        } else if (objType == Db2SessionEnum.function ||
                objType == Db2SessionEnum.procedure ||
                objType == Db2SessionEnum.method) {
            // Functions, procedures and methods all use the same syscat.routines lookup.
            return getRoutinesCreateSql();
        } else if (objType == Db2SessionEnum.sequence) {
            return getCreateSequenceSql();
        } else if (objType == Db2SessionEnum.trigger) {
            return getTriggerCreateSql();
        } else if(objType == Db2SessionEnum.synonym) {
            return getAliasesCreateSql();
        } else if(objType == Db2SessionEnum.view) {
            return getViewCreateSql();
        } else if (objType == Db2SessionEnum.usage) {
            return getUsageCreateSql();
        } else if (objType == Db2SessionEnum.type) {
            return getTypeCreateSql();
        } else {
            // The message carries the object name, not the kind, followed by the Chinese for "not
            // supported".
            throw new RuntimeException(objName + "不支持");
        }
    }

    private String getTriggerCreateSql() throws SQLException {
        // Returns the trigger's stored text from syscat.triggers as is; no terminator is added.
        String sql = "select text from syscat.triggers where trigschema=\'%s\' and trigname=\'%s\'";
        // Result columns are read by lower-case name, the convention every query in this class
        // follows.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        return map.get("text");
    }

    /**
     * 获取 function procedure method 等元数据
     *
     * @return String
     */
    public String getRoutinesCreateSql() throws SQLException {
        // Matches on specificname rather than routinename, so objName must be the routine's
        // specific name.
        String sql = "SELECT text from syscat.routines where routineschema=\'%s\' and specificname=\'%s\'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        return map.get("text");
    }

    /**
     * 获取 alias 相关的元数据
     *
     * @return
     */
    public String getAliasesCreateSql() throws SQLException {
        // Looks objName up first as a table alias through base_tabname, then as a sequence alias
        // through base_seqname; each target found adds one CREATE ALIAS statement.
        String sql = "SELECT base_tabname from syscat.tables where tabschema=\'%s\' and tabname=\'%s\'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        String text = map.get("base_tabname");

        StringBuilder alias = new StringBuilder();
        if (StringUtils.isNotBlank(text)) {
            // Example: objName A1 with base_tabname T1 gives create alias "A1" for "T1";
            alias.append("create alias \"").append(objName).append("\" for \"").append(text).append("\";");
        }
        sql = "select base_seqname from syscat.sequences where seqschema=\'%s\' and seqname = '%s'";
        map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        text = map.get("base_seqname");
        if (StringUtils.isNotBlank(text)) {
            // If both lookups find a target the two statements are concatenated; if neither does,
            // the result is an empty string, not null.
            alias.append("create alias \"").append(objName).append("\" for sequence \"").append(text).append("\";");
        }
        return alias.toString();
    }

    /**
     * 获取视图创建的元数据
     *
     * @return
     */
    private String getViewCreateSql() throws SQLException {
        // Reads the view body first, then the object's type from syscat.tables.
        String sql = "select text from syscat.views where viewschema=\'%s\' and viewname=\'%s\'";
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        String text = map.get("text");
        sql = "select type from syscat.tables where tabschema=\'%s\' and tabname=\'%s\'";
        map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql, literal(schema), literal(objName)));
        String type = map.get("type");
        // For type S the body is closed with a semicolon when it lacks one and a SET INTEGRITY ...
        // FULL ACCESS statement is appended, giving a two-statement script.
        if ("S".equals(type)) {
            if (!text.endsWith(";")) {
                text += ";";
            }
            text += " SET INTEGRITY FOR \"" + objName + "\" IMMEDIATE CHECKED FULL ACCESS ";
        }
        return text;
    }

    /**
     * 获取序列创建脚本
     *
     * @return
     */
    private String getCreateSequenceSql() throws SQLException {
        // Uses select * so every sequence attribute can be read by lower-case column name.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.
                format("select * from syscat.sequences where seqschema=\'%s\' and seqname=\'%s\'", literal(schema), literal(objName)));
        // An empty map is treated as no matching sequence, and the method returns null.
        if (map.size() > 0) {
            String minvalue = map.get("minvalue");
            String maxvalue = map.get("maxvalue");
            String increment = map.get("increment");
            String cycle = map.get("cycle");
            String order = map.get("order");
            String cache = map.get("cache");
            // The start value comes from nextcachefirstvalue, not from an original start column.
            String start = map.get("nextcachefirstvalue");
            //检查一下值是否超出限制
            try {
                // Example: start 0 with minvalue 1 becomes 1. A null or non-numeric value makes
                // parseLong throw, and the empty catch keeps start as read.
                if (Long.parseLong(start) < Long.parseLong(minvalue)) {
                    start = minvalue;
                }
            } catch (Exception e) {
            }

            StringBuilder sb = new StringBuilder();
            sb.append("create sequence \"").append(objName).append("\"");
            sb.append(" start with ").append(start);
            sb.append(" increment by ").append(increment).append(" minvalue ").append(minvalue).append(
                    " maxvalue ").append(maxvalue);
            // A cache of 0 or 1 is written as nocache; any other value, such as 20, is written as
            // cache 20.
            if ("0".equals(cache) || "1".equals(cache)) {
                sb.append(" nocache ");
            } else {
                sb.append(" cache ").append(cache);
            }
            // Only Y turns on cycle here, and below only Y turns on order; any other value, null
            // included, writes the no form.
            if ("Y".equals(cycle)) {
                sb.append(" cycle ");
            } else {
                sb.append(" nocycle ");
            }
            if ("Y".equals(order)) {
                sb.append(" order ");
            } else {
                sb.append(" noorder ");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 创建Usage sql
     *
     * @return
     */
    private String getUsageCreateSql() throws SQLException {
        // Reads the usage list row by schema and name; an empty map gives null.
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.
                format("select * from syscat.usagelists where usagelistschema=\'%s\' and usagelistname=\'%s\'", literal(schema), literal(objName)));
        if (map.size() > 0) {
            String objecttype = map.get("objecttype");
            String objectname = map.get("objectname");
            String maxlistsize = map.get("maxlistsize");
            String whenfull = map.get("whenfull");
            String autostart = map.get("autostart");

            // Only objecttype T maps to table; every other value is written as index.
            objecttype = "T".equals(objecttype) ? "table" : "index";
            StringBuilder sb = new StringBuilder();
            sb.append(" create usage list \"").append(objName).
                    append("\" for ").append(objecttype).append(" ").append(objectname);
            sb.append(" list size ").append(maxlistsize).append(" when full ");
            // W writes wrap; every other whenfull value falls through to deactivate.
            if ("W".equals(whenfull)) {
                sb.append(" wrap ");
            } else {
                //"D deactivate" for when full
                sb.append(" deactivate ");
            }
            // Example: objecttype T, objectname EMP, maxlistsize 100, whenfull W and autostart Y
            // give create usage list "U1" for table EMP list size 100 when full wrap active on
            // start database.
            if ("Y".equals(autostart)) {
                sb.append(" active on start database ");
            } else {
                sb.append(" inactive on start database ");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 获取create type 脚本
     *
     * @return
     */
    private String getTypeCreateSql() throws SQLException {
        // The syscat.datatypes row chosen here supplies metatype, which selects one of the layouts
        // below; an unlisted metatype leaves only the create type "name" as prefix.
        StringBuffer sql = new StringBuffer("select * from syscat.datatypes where typeschema='%s' and typename='%s'");
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), literal(schema), literal(objName)));

        if (map.size() > 0) {
            String metatype = map.get("metatype");
            String dataType = map.get("sourcename");
            String length = map.get("length");
            String scale = map.get("scale");
            String typerules = map.get("typerules");
            String nulls = map.get("nulls");
            String check = map.get("constraint_text");
            String typestringunits = map.get("typestringunits");
            String stringunitslength = map.get("stringunitslength");

            StringBuffer sb = new StringBuffer();
            sb.append(" create type \"").append(objName).append("\" as ");
            /**
             distinct 一个类型的实例在内部以只有一个属性的结构化类型存储，可以通过它的生成函数和观察函数来访问该属性，与单一属性的结构化类型不同，
             distinct 类型的名称是命名样式的，并且与该类型的实例一起返回时需要额外的信息。
             */
            if ("T".equals(metatype)) {
                // Distinct types open with their source type, rendered by getDefine from
                // sourcename, length, scale and string units.
                sb.append(getDefine(dataType, length, scale, typestringunits, stringunitslength));
                // Only weak type rules add NOT NULL and the check constraint text; S writes strong
                // type rules and any other value writes with comparisons.
                if ("W".equals(typerules)) {
                    sb.append(" with weak type rules ");
                    if ("N".equals(nulls)) {
                        sb.append(" not null ");
                    }
                    if (StringUtils.isNotBlank(check)) {
                        sb.append(" check(").append(check).append(") ");
                    }
                } else if ("S".equals(typerules)) {
                    sb.append(" with strong type rules ");
                } else {
                    sb.append(" with comparisons ");
                }

            }
            /*
            数组类型
            ARRAY ([index-element-data-type], size-integer)
            */
            else if ("A".equals(metatype) || "L".equals(metatype)) {
                // Array types. With array_length set, the bracket holds the fixed size. Otherwise
                // the index element type is written with its own length, as for an associative array.
                sb.append(getDefine(dataType, length, scale, typestringunits, stringunitslength)).append(" array[");
                //数组的索引元素<<index-element-data-type>>
                String arrayindextypename = map.get("arrayindextypename");
                String arrayindextype_stringunits = map.get("arrayindextype_stringunits");
                String arrayindextype_stringunitslength = map.get("arrayindextype_stringunitslength");
                //数组大小 size-integer
                String array_length = map.get("array_length");
                // Example: array_length 10 closes the clause as array[10].
                if (StringUtils.isNotBlank(array_length)) {
                    sb.append(array_length);
                } else {
                    // The index type's scale is fixed at 0; if arrayindextypelength is 0,
                    // getDefine writes the index type name in quotes.
                    sb.append(getDefine(arrayindextypename, map.get("arrayindextypelength"), "0", arrayindextype_stringunits, arrayindextype_stringunitslength));
                }
                sb.append("] ");
            }
            /*
              行类型
              ROW (field-name data-type, ...)
              */
            else if ("F".equals(metatype)) {
                // Row types list each field from syscat.rowfields in ordinal order as a name
                // followed by its type.
                sb.append(" row (");
                sql = new StringBuffer("select * from syscat.rowfields where typeschema='%s' and typename='%s' order by ordinal");
                List<Map<String, String>> list = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), literal(schema), literal(objName)));
                String fieldname, fieldtypename, fieldlength, fieldscale, fieldtypestringunits, fieldstringunitslength;
                for (Map<String, String> field : list) {
                    fieldname = field.get("fieldname");
                    fieldtypename = field.get("fieldtypename");
                    fieldlength = field.get("length");
                    fieldscale = field.get("scale");
                    fieldtypestringunits = field.get("typestringunits");
                    fieldstringunitslength = field.get("stringunitslength");
                    // The field name is appended directly because getDefine's output always starts
                    // with a space.
                    sb.append(fieldname);
                    sb.append(getDefine(fieldtypename, fieldlength, fieldscale, fieldtypestringunits, fieldstringunitslength)).append(",");
                }
                // Removes the comma after the last field; with no fields nothing is removed and
                // the clause ends as row ().
                if (sb.toString().endsWith(",")) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append(")");
            }
            /*
              cursor 的元数语句
              CURSOR [LIKE-TARGET]
              LIKE-TARGET:TABLE table-name ｜ VIEW view-name｜ Type structured-type-name
              */
            else if ("C".equals(metatype)) {
                // Cursor types look up their dependencies in syscat.datatypedep to build the
                // optional anchor text.
                sql = new StringBuffer("select bname,btype from syscat.datatypedep where typeschema='%s' and typename='%s' ");
                List<Map<String, String>> mapLists = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), literal(schema), literal(objName)));
                // With no dependency rows the script is just the create type prefix followed by
                // cursor.
                if (!mapLists.isEmpty()) {
                    String desc = "", bname = "", btype = "";
                    // The loop stops at the first row with btype R or v; other rows keep
                    // overwriting desc, so without such a row the last one read wins.
                    for (Map<String, String> mapCursor : mapLists) {
                        bname = mapCursor.get("bname");
                        btype = mapCursor.get("btype");
                        //R,TYPE
                        if ("R".equals(btype)) {
                            desc = " \"" + bname + "\" ";
                            break;
                        }
                        //VIEW
                        else if ("v".equals(btype)) {
                            desc = " anchor data type to \"" + bname + "\" ";
                            break;
                        }
                        //TABLE（V,T）
                        else {
                            desc = " anchor data type to row of \"" + bname + "\" ";
                        }
                    }
                    sb.append(desc);
                }
                sb.append(" cursor ");
            } else if ("R".equals(metatype)) {
                // Structured types replace the whole buffer and drop the as prefix, so that UNDER
                // can come before AS (...).
                sb = new StringBuffer(" create type \"").append(objName).append("\" ");
                List<String> cols = new ArrayList<>();
                //字段
                sql = new StringBuffer("select * from syscat.attributes where typeschema='%s' and typename='%s' order by ordinal ");
                List<Map<String, String>> lists = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), literal(schema), literal(objName)));
                String attr_name, attr_typename, source_typename, attr_length, attr_scale, attr_typestringunits, attr_stringunitslength;
                for (Map<String, String> attribute : lists) {
                    attr_name = attribute.get("attr_name");
                    attr_typename = attribute.get("attr_typename");
                    source_typename = attribute.get("source_typename");
                    attr_length = attribute.get("length");
                    attr_scale = attribute.get("scale");
                    attr_typestringunits = attribute.get("typestringunits");
                    attr_stringunitslength = attribute.get("stringunitslength");
                    // Only attributes whose source_typename equals objName are written; rows
                    // naming another source type are skipped.
                    if (objName.equals(source_typename)) {
                        cols.add(attr_name + " " + getDefine(attr_typename, attr_length, attr_scale, attr_typestringunits, attr_stringunitslength));
                    }
                }
                //继承类型
                String parentSql = "select super_name from syscat.hierarchies where sub_schema='%s' and sub_name='%s' ";
                // A blank or missing super_name means no UNDER clause.
                Map<String, String> parentMap = SqlQueryUtil.selectOneStrMap(conn, String.format(parentSql, literal(schema), literal(objName)));
                String parent = parentMap.get("super_name");
                if (StringUtils.isNotBlank(parent)) {
                    sb.append(" under \"").append(parent).append("\" ");
                }
                // With no attributes kept, the AS (...) list is left out entirely.
                if (cols.size() > 0) {
                    sb.append(" as (");
                    sb.append(StringUtils.join(cols, ","));
                    sb.append(") ");
                }
                //instantiable
                String instantiable = map.get("instantiable");
                if ("N".equals(instantiable)) {
                    sb.append(" not instantiable ");
                }
                String finals = map.get("final");
                // Only Y writes final; any other value, null included, writes not final.
                if ("Y".equals(finals)) {
                    sb.append(" final ");
                } else {
                    sb.append(" not final ");
                }
                // MODE DB2SQL is written for every structured type, whatever the catalog row
                // holds.
                sb.append(" mode db2sql ");
                String with_func_access = map.get("with_func_access");
                if ("Y".equals(with_func_access)) {
                    sb.append(" with function access ");
                }
                //如下方法
                sql = new StringBuffer("select * from syscat.routines ");
                // Method specifications come from routines of type M whose subject type is
                // objName, ordered by specificname so the output order is stable.
                sql.append(" where routineschema='%s' and routinetype='M' and subject_typename='%s' order by specificname ");
                lists = SqlQueryUtil.selectStrMapList(conn, String.format(sql.toString(), literal(schema), literal(objName)));
                for (Map<String, String> method : lists) {
                    String routinename = method.get("routinename");
                    //参数按 specificname 查询
                    String specificname = method.get("specificname");
                    // Only rows with a blank methodeffect get a method specification; all others
                    // are skipped.
                    if (StringUtils.isBlank(method.get("methodeffect"))) {
                        //关键字定义一般加引号
                        sb.append(" method \"").append(routinename).append("\" (");
                        //returns
                        List<Map<String, String>> paramList = SqlQueryUtil.selectStrMapList(conn, String.
                                format("select * from syscat.routineparms  where routineschema = '%s' and specificname='%s' order by ordinal", literal(schema), literal(specificname)));
                        String rowtype, parmname, typename, paramLength, paramScale, paramTypestringunits, paramStringunitslength;
                        // Return type text is gathered separately and appended only after the
                        // parameter list closes.
                        StringBuilder returns = new StringBuilder(" returns ");
                        for (Map<String, String> param : paramList) {
                            //参数类型
                            rowtype = param.get("rowtype");
                            parmname = param.get("parmname");
                            typename = param.get("typename");
                            paramLength = param.get("length");
                            paramScale = param.get("scale");
                            paramTypestringunits = param.get("typestringunits");
                            paramStringunitslength = param.get("stringunitslength");
                            // Rows with rowtype P become parameters and rows with C give the
                            // return type; other rowtypes are ignored.
                            if ("P".equals(rowtype)) {
                                //隐含的自引用,不展示
                                if (!"SELF".equals(parmname)) {
                                    // A null parameter name becomes empty, so only the type is
                                    // written for it.
                                    parmname = parmname == null ? "" : parmname;
                                    sb.append(parmname);
                                    sb.append(getDefine(typename, paramLength, paramScale, paramTypestringunits, paramStringunitslength));
                                    sb.append(",");
                                }
                            }
                            //返回类型
                            else if ("C".equals(rowtype)) {
                                //定义类型
                                returns.append(getDefine(typename, paramLength, paramScale, paramTypestringunits, paramStringunitslength));
                            }
                        }
                        // Removes the comma after the last parameter; with no visible parameters
                        // the buffer ends in an opening parenthesis, nothing is removed and the
                        // list becomes ().
                        if (sb.toString().endsWith(",")) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        sb.append(") ");
                        sb.append(returns);
                        //没有指定的视为default parameter style
                        String language = method.get("language");
                        if (StringUtils.isNotBlank(language)) {
                            sb.append(" language ").append(language);
                        }
                        String parameter_style = method.get("parameter_style");
                        if (StringUtils.isNotBlank(parameter_style)) {
                            sb.append(" parameter style ").append(parameter_style);
                        }
                        //编码方式：A-ASCII，E-EBCDIC，U-Unicode
                        String encoding_scheme = method.get("encoding_scheme");
                        // Any other encoding value, such as E, adds no CCSID clause.
                        if ("U".equals(encoding_scheme)) {
                            sb.append(" parameter ccsid unicode ");
                        } else if ("A".equals(encoding_scheme)) {
                            sb.append(" parameter ccsid ascii ");
                        }

                        // This and each later flag write a clause only for the codes tested; null
                        // or other values add nothing.
                        String deterministic = method.get("deterministic");
                        if ("Y".equals(deterministic)) {
                            sb.append(" deterministic ");
                        } else if ("N".equals(deterministic)) {
                            sb.append(" not deterministic ");
                        }
                        String fenced = method.get("fenced");
                        if ("Y".equals(fenced)) {
                            sb.append(" fenced ");
                            // threadsafe is read only for fenced methods, and for them anything
                            // but Y writes not threadsafe.
                            String threadsafe = method.get("threadsafe");
                            if ("Y".equals(threadsafe)) {
                                sb.append(" threadsafe ");
                            } else {
                                sb.append(" not threadsafe ");
                            }
                        } else if ("N".equals(fenced)) {
                            sb.append(" not fenced ");
                        }
                        String nullcall = method.get("nullcall");
                        if ("Y".equals(nullcall)) {
                            sb.append(" called on null input ");
                        } else if ("N".equals(nullcall)) {
                            sb.append(" returns null on null input ");
                        }
                        String sql_data_access = method.get("sql_data_access");
                        if ("N".equals(sql_data_access)) {
                            sb.append(" no sql ");
                        } else if ("C".equals(sql_data_access)) {
                            sb.append(" contains sql ");
                        } else if ("R".equals(sql_data_access)) {
                            sb.append(" reads sql data ");
                        }
                        String external_action = method.get("external_action");
                        if ("N".equals(external_action)) {
                            sb.append(" no external action ");
                        } else if ("E".equals(external_action)) {
                            sb.append(" external action ");
                        }
                        String scratchpad = method.get("scratchpad");
                        if ("N".equals(scratchpad)) {
                            sb.append(" no scratchpad ");
                        } else if ("Y".equals(scratchpad)) {
                            String scratchpad_length = method.get("scratchpad_length");
                            // Example: scratchpad Y with scratchpad_length 100 writes scratchpad
                            // 100.
                            sb.append(" scratchpad ").append(scratchpad_length).append(" ");
                        }
                        String finalcall = method.get("finalcall");
                        if ("N".equals(finalcall)) {
                            sb.append(" no final call ");
                        } else if ("Y".equals(finalcall)) {
                            sb.append(" final call ");
                        }
                        String parallel = method.get("parallel");
                        if ("N".equals(parallel)) {
                            sb.append(" disallow parallel ");
                        } else if ("Y".equals(parallel)) {
                            sb.append(" allow parallel ");
                        }
                        String dbinfo = method.get("dbinfo");
                        if ("N".equals(dbinfo)) {
                            sb.append(" no dbinfo ");
                        } else if ("Y".equals(dbinfo)) {
                            sb.append(" dbinfo ");
                        }
                        // A comma follows every method specification, separating consecutive ones.
                        sb.append(",");
                    }
                }
                // Removes the comma after the last method so the script ends with that method's
                // last clause.
                if (sb.toString().endsWith(",")) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            // For every metatype except R the returned script starts with create type "name" as.
            return sb.toString();
        }
        // null means syscat.datatypes returned no row for this schema and name.
        return null;
    }

    /**
     * A length of "0" returns the type name quoted and padded with spaces; otherwise the unquoted
     * name is followed by what Db2ConUtil.getDefine builds from length, scale and string units.
     */
    private String getDefine(String dataType, String length, String scale, String unitsType, String unitsLength) {
        if ("0".equals(length)) {
            return " \"" + dataType + "\" ";
        }
        String define = Db2ConUtil.getDefine(dataType, length, scale, unitsType, unitsLength);
        return " " + dataType + define;
    }

    /**
     * Doubles single quotes so a value fits inside the '%s' literals of the formatted queries,
     * e.g. A'B becomes A''B; null stays null, which String.format writes as the text null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
