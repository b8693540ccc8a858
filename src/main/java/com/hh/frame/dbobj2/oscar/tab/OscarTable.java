/*
 * Reads the statistics, sub-object names and DDL of one table, named by schema and tabName, over
 * the shared conn. getStat combines the table's size and owner. getSubObjNames sends each
 * TabObjEnum kind to an index, column or constraint query. getCreateSql takes the column text from
 * OscarColumn, then appends partition clauses built by getPartitionSql, getPartTypeName and
 * getBoundSql. All catalog reads here go through selectOneColumn, so each returns the first column
 * of every row.
 */
package com.hh.frame.dbobj2.oscar.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;

/**
 * Reads an Oscar table from the sys_ catalogs. Names are passed to every query as parameters.
 */
public class OscarTable extends AbsOscarTable {

    public OscarTable(Connection conn, String schema, String tabName) {
        super(conn, schema, tabName);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        // Insertion order fixes the display order: BYTES first, then OWNER_NAME. Either value is
        // "" when the table is not found.
        map.put("BYTES", getBytes());
        map.put("OWNER_NAME", getOwner());
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        // Enum constants are singletons, so == is enough here; a subObjType of any other enum
        // class falls through to the null return.
        if (subObjType == TabObjEnum.INDEX) {
            return getIndexNameSet();
        } else if (subObjType == TabObjEnum.COLUMN) {
            //获取所有字段名
            return new LinkedHashSet<>(new OscarColumn(conn, schema, tabName).getDefMap().keySet());
        } else if (subObjType == TabObjEnum.CK || subObjType == TabObjEnum.FK
                || subObjType == TabObjEnum.PK || subObjType == TabObjEnum.UK) {
            // sys_constraint contype codes: c check, f foreign, p primary, u unique.
            return getConsNameSet(TabObjEnum.getDBTypeName((TabObjEnum) subObjType, DBTypeEnum.oscar));
        }
        // Any other type returns null rather than an empty set.
        return null;
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() {
        // Every TabObjEnum constant is listed in declaration order, including any that
        // getSubObjNames answers with null.
        List<TabObjEnum> tabObjEnums = EnumUtils.getEnumList(TabObjEnum.class);
        Set<Enum<?>> enums = new LinkedHashSet<>();
        for (Enum<?> e : tabObjEnums) {
            enums.add(e);
        }
        return enums;
    }

    /**
     * The same test as the table list of OscarSession: a TABLE row of v_sys_tables in this schema.
     */
    @Override
    public Boolean exist() throws SQLException {
        String sql = "select table_name from v_sys_tables where table_schem = ? and table_name = ? and table_type = 'TABLE'";
        // True as soon as one matching row exists; the name itself is not read.
        return !selectOneColumn(sql, schema, tabName).isEmpty();
    }

    /**
     * Returns "" when the table is not found.
     */
    @Override
    public String getComment() throws SQLException {
        String sql = "select obj_description(c.oid,'SYS_CLASS') as comment from sys_class c, sys_namespace nsp "
                + "where c.relnamespace = nsp.oid and nsp.nspname = ? and c.relname = ?";
        List<String> list = selectOneColumn(sql, schema, tabName);
        // A SQL NULL in the first row comes back as null, so a found table with no comment can
        // yield null rather than "".
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * 获取表的oid, 表不存在时返回null
     */
    public String getOid() throws SQLException {
        String sql = "select c.oid from sys_class c, sys_namespace nsp where c.relnamespace = nsp.oid and nsp.nspname = ? and c.relname = ?";
        List<String> list = selectOneColumn(sql, schema, tabName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * isTableNormal gives the kind: 1 foreign table, 2 table of an object type (reltype set), 0
     * plain table. A row in sys_partobj adds the partition clauses.
     */
    @Override
    public String getCreateSql() throws SQLException {
        // Null when the table is missing; it is still passed on to getTableType and
        // getPartTableInfo.
        String tableOid = getOid();
        int type = isTableNormal();
        StringBuffer sb = new StringBuffer();
        sb.append(type == 1 ? "CREATE FOREIGN TABLE " : "CREATE TABLE ");
        // Only the table name is quoted, not the schema, so the statement is unqualified.
        sb.append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, tabName));
        if (type == 2) {
            //对象类型表
            sb.append(" OF ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, getTableType(tableOid)));
        } else {
            // Keys are column names and values their definition text, in the map's order.
            LinkedHashMap<String, String> definedMap = new OscarColumn(conn, schema, tabName).getDefMap();
            sb.append(" ( \n");
            int num = 0;
            for (Map.Entry<String, String> entry : definedMap.entrySet()) {
                // A separator goes before every column but the first, so columns a and b give "a"
                // def,\n"b" def.
                if (num > 0) {
                    sb.append(",\n");
                }
                // The key is wrapped in double quotes directly rather than through
                // dealDoubleQuote.
                sb.append("\"").append(entry.getKey()).append("\" ").append(entry.getValue());
                num++;
            }
            sb.append("\n)");
        }
        //分区表
        Map<String, Object> partInfo = getPartTableInfo(tableOid);
        // A null or empty map means the table is not partitioned and no clause is added.
        if (partInfo != null && partInfo.size() > 0) {
            sb.append(getPartitionSql(tableOid, partInfo));
        }
        return sb.toString();
    }

    /**
     * PARTITION BY, SUBPARTITION BY and the partition list. parttype and subparttype of sys_partobj
     * hold the kind: 1 range, 2 hash, 4 list; any other subparttype means no subpartitions.
     * Partitions and subpartitions come in the order the views give them.
     */
    private String getPartitionSql(String tableOid, Map<String, Object> partInfo) throws SQLException {
        StringBuffer sb = new StringBuffer();
        // An unrecognised code gives null; a null subPartType below means the SUBPARTITION BY
        // clause is left out.
        String partType = getPartTypeName(partInfo.get("parttype"));
        String subPartType = getPartTypeName(partInfo.get("subparttype"));
        sb.append(String.format("\nPARTITION BY %s (%s)", partType, String.join(",", getPartkeydef(tableOid))));
        // A names-only template fits hash subpartitions; otherwise each partition lists its own.
        boolean useTemplate = false;
        if (subPartType != null) {
            sb.append(String.format("\nSUBPARTITION BY %s (%s)", subPartType, String.join(",", getSubPartkeydef(tableOid))));
            List<String> template = getSubPartTemplate(tableOid);
            // The template is used only for HASH with at least one name; RANGE and LIST
            // subpartitions need per-partition bounds, so they are listed under each partition.
            if ("HASH".equals(subPartType) && !template.isEmpty()) {
                useTemplate = true;
                List<String> names = new ArrayList<>();
                for (String name : template) {
                    names.add("SUBPARTITION " + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, name));
                }
                sb.append("\nSUBPARTITION TEMPLATE (").append(String.join(", ", names)).append(")");
            }
        }
        List<Map<String, String>> partitions = getPartitionsInfo(tableOid);
        // With no partition rows, only the PARTITION BY and SUBPARTITION BY clauses are returned,
        // with no list.
        if (partitions.isEmpty()) {
            return sb.toString();
        }
        // Subpartition rows are loaded only when they must be listed per partition; otherwise an
        // empty list makes the inner loop add nothing.
        List<Map<String, String>> subPartitions = (subPartType != null && !useTemplate) ? getSubPartitionsInfo(tableOid) : new ArrayList<>();
        sb.append("\n(\n");
        int num = 0;
        for (Map<String, String> part : partitions) {
            if (num > 0) {
                sb.append(",\n");
            }
            String partName = part.get("partname");
            sb.append("PARTITION ").append(SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, partName));
            sb.append(getBoundSql(partType, part.get("hiboundval")));
            List<String> subs = new ArrayList<>();
            // Subpartitions are matched to their parent by partition name, scanning the whole list
            // once for each partition.
            for (Map<String, String> sub : subPartitions) {
                if (partName.equals(sub.get("partname"))) {
                    subs.add("SUBPARTITION " + SqlStrUtil.dealDoubleQuote(DBTypeEnum.oscar, sub.get("subpartname"))
                            + getBoundSql(subPartType, sub.get("hiboundval")));
                }
            }
            // A partition with no matched subpartitions gets no parentheses after its bound.
            if (!subs.isEmpty()) {
                sb.append(" (").append(String.join(", ", subs)).append(")");
            }
            num++;
        }
        sb.append("\n)");
        return sb.toString();
    }

    private String getPartTypeName(Object code) {
        // String.valueOf turns a null code into "null", which falls to the default; Integer and
        // String codes map the same way.
        switch (String.valueOf(code)) {
            case "1":
                return "RANGE";
            case "2":
                return "HASH";
            case "4":
                return "LIST";
            default:
                return null;
        }
    }

    /**
     * Range bounds give VALUES LESS THAN (...), list bounds VALUES (...); hash partitions have none.
     */
    private String getBoundSql(String partType, String boundVal) {
        // boundVal is inserted as given; for example, RANGE with "100" yields VALUES LESS THAN
        // (100).
        if ("RANGE".equals(partType)) {
            return " VALUES LESS THAN (" + boundVal + ")";
        } else if ("LIST".equals(partType)) {
            return " VALUES (" + boundVal + ")";
        }
        return "";
    }

    /**
     * Index names as OscarIndex finds them: primary and unique indexes are left out.
     */
    private LinkedHashSet<String> getIndexNameSet() throws SQLException {
        // The conditions on i columns drop rows that have no sys_index match, so only real indexes
        // of the named table remain; relkind 'l' tables are excluded.
        String sql = "select ci.relname from sys_class ci"
                + " left join sys_index i on ci.oid = i.indexrelid"
                + " left join sys_class c on c.oid = i.indrelid"
                + " where ci.relnamespace in (select oid from sys_namespace where nspname = ?)"
                + " and i.indisprimary = FALSE and i.indisunique = FALSE and c.relkind != 'l' and c.relname = ?";
        return new LinkedHashSet<>(selectOneColumn(sql, schema, tabName));
    }

    private LinkedHashSet<String> getConsNameSet(String type) throws SQLException {
        // type is the one-letter contype code from getDBTypeName; the table is matched by both
        // schema and name.
        String sql = "select cons.conname from sys_constraint cons"
                + " inner join sys_class c on cons.conrelid = c.oid"
                + " inner join sys_namespace nsp on c.relnamespace = nsp.oid"
                + " where nsp.nspname = ? and c.relname = ? and cons.contype = ?";
        return new LinkedHashSet<>(selectOneColumn(sql, schema, tabName, type));
    }

    /**
     * Size in bytes; "" when the table is not found.
     */
    private String getBytes() throws SQLException {
        // sys_relation_size is taken by oid, so the schema join is what makes the name unique.
        String sql = "select sys_relation_size(c.oid) as size from sys_class c, sys_namespace nsp "
                + "where c.relnamespace = nsp.oid and nsp.nspname = ? and c.relname = ?";
        List<String> list = selectOneColumn(sql, schema, tabName);
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * Returns "" when the table is not found.
     */
    private String getOwner() throws SQLException {
        // sys_get_userbyid turns the relowner id into a user name.
        String sql = "select sys_get_userbyid(c.relowner) as owner from sys_class c, sys_namespace nsp "
                + "where c.relnamespace = nsp.oid and nsp.nspname = ? and c.relname = ?";
        List<String> list = selectOneColumn(sql, schema, tabName);
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * Runs sql with the given values bound in order and returns the first column of each row.
     */
    private List<String> selectOneColumn(String sql, String... params) throws SQLException {
        List<String> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Values are bound from index 1 in the order given, so callers must pass them in the
            // order of the ? marks.
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only column 1 is read; a SQL NULL becomes a null element.
                    list.add(rs.getString(1));
                }
            }
        }
        return list;
    }
}
