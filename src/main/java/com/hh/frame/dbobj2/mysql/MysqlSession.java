package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.base.AbsSession;
import com.hh.frame.dbobj2.version.VersionUtil;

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
 * Schema-level view of a MySQL/MariaDB connection: object names from information_schema, counts,
 * size and transaction state. The schema is a MySQL database.
 */
public class MysqlSession extends AbsSession {

    public MysqlSession(Connection conn, String schema) {
        super(conn, schema);
    }

    @Override
    public Map<String, String> getStat() throws SQLException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("表格", getSubObjNames(MysqlSessionEnum.table).size() + "");
        map.put("视图", getSubObjNames(MysqlSessionEnum.view).size() + "");
        map.put("函数", getSubObjNames(MysqlSessionEnum.function).size() + "");
        map.put("存储过程", getSubObjNames(MysqlSessionEnum.procedure).size() + "");
        map.put("触发器", getSubObjNames(MysqlSessionEnum.trigger).size() + "");
        map.put("数据库占用空间", getDBTotalSize());
        return map;
    }

    @Override
    public LinkedHashSet<String> getSubObjNames(Enum<?> subObjType) throws SQLException {
        MysqlSessionEnum type;
        if (subObjType instanceof MysqlSessionEnum) {
            type = (MysqlSessionEnum) subObjType;
        } else {
            // Other enums (OceanBaseSessionEnum in mysql mode) are mapped by constant name.
            // valueOf throws IllegalArgumentException when MysqlSessionEnum has no such constant.
            type = MysqlSessionEnum.valueOf(subObjType.name());
        }
        String sql;
        switch (type) {
            case table:
                sql = "select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE' order by TABLE_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema));
            case view:
                sql = "select TABLE_NAME from information_schema.VIEWS where TABLE_SCHEMA = ? order by TABLE_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema));
            case sequence:
                // MariaDB lists its sequences as tables of type SEQUENCE; MySQL has none.
                sql = "select TABLE_NAME from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE = 'SEQUENCE' order by TABLE_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema));
            case function:
            case procedure:
                sql = "select ROUTINE_NAME from information_schema.ROUTINES where ROUTINE_SCHEMA = ? and ROUTINE_TYPE = ? order by ROUTINE_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema, type.getDbType()));
            case trigger:
                sql = "select TRIGGER_NAME from information_schema.TRIGGERS where TRIGGER_SCHEMA = ? order by TRIGGER_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema));
            case job:
                sql = "select EVENT_NAME from information_schema.EVENTS where EVENT_SCHEMA = ? order by EVENT_NAME";
                return new LinkedHashSet<>(selectNames(sql, schema));
            case tab_space:
                return getTabSpaceNames();
            default:
                throw new RuntimeException(String.format("%s -- 暂不包含的对象类型", subObjType.name()));
        }
    }

    @Override
    public Set<Enum<?>> getSubObjTypes() throws SQLException {
        // The declaration order of MysqlSessionEnum becomes the order of the returned set.
        List<MysqlSessionEnum> mysqlEnums = EnumUtils.getEnumList(MysqlSessionEnum.class);
        return new LinkedHashSet<>(mysqlEnums);
    }

    /**
     * 获取 该库表格所在的 InnoDB 表空间名称集合
     * InnoDB names a table schema/table in its catalog. MySQL 8 calls the catalog views
     * INNODB_TABLES and INNODB_TABLESPACES; MariaDB and MySQL 5.7 call them INNODB_SYS_*.
     */
    private LinkedHashSet<String> getTabSpaceNames() throws SQLException {
        String prefix = !VersionUtil.isMariaDB(conn) && versionBean.getBigVer() >= 8 ? "INNODB_" : "INNODB_SYS_";
        String sql = "select distinct s.NAME from information_schema." + prefix + "TABLES t"
                + " join information_schema." + prefix + "TABLESPACES s on s.SPACE = t.SPACE"
                + " where SUBSTRING_INDEX(t.NAME, '/', 1) = ? order by s.NAME";
        return new LinkedHashSet<>(selectNames(sql, schema));
    }

    /**
     * 获取数据库大小
     */
    private String getDBTotalSize() throws SQLException {
        String sql = "SELECT CONCAT(ROUND(SUM(data_length)/(1024*1024), 2), ' MB') AS total_data_size "
                + "FROM information_schema.TABLES WHERE table_schema = ?";
        // SUM always gives one row; it is null when the schema has no table.
        return selectNames(sql, schema).get(0);
    }

    private List<String> selectNames(String sql, String... params) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }

    @Override
    public String getSessionId() throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, "select CONNECTION_ID()").get(0);
    }

    @Override
    public Boolean hasCommit() throws SQLException {
        // INNODB_TRX is a cache refreshed at most every 0.1 s, so right after a change it can
        // still miss the transaction; MariaDB tells this session's open transaction directly.
        if (VersionUtil.isMariaDB(conn)) {
            return "1".equals(SqlQueryUtil.selectOneColumn(conn, "select @@in_transaction").get(0));
        }
        // True while this connection's InnoDB transaction holds locks, i.e. it has changed or
        // locked rows and not yet committed or rolled back. A plain consistent read holds none.
        int count = SqlQueryUtil.getCountSql(conn, "select * from information_schema.INNODB_TRX "
                + "where trx_mysql_thread_id = CONNECTION_ID() and trx_lock_structs > 0");
        return count > 0;
    }
}
