/*
 * Produces index DDL for a DM table by asking the database for each index's definition text.
 * getCreateSql first maps the index name to its object_id through all_objects, then passes that id
 * to indexdef. Definitions containing certain words become an empty string, and a STORAGE clause
 * is trimmed unless constainStoreInfo is set. The constructor fills a blank schema from the
 * connection's user name, and getProp reads all_indexes for the first name only.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.base.AbsIndex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DmIndex extends AbsIndex {

    public DmIndex(Connection conn, String schema, String tabName, List<String> objNames) {
        super(conn, schema, tabName, objNames);
        // A blank schema is replaced by the normalised connection user name. A failed metadata
        // read only prints the trace.
        if (StringUtils.isBlank(this.schema)){
            try {
                this.schema = SqlStrUtil.toProperDbObjName(conn.getMetaData().getUserName(), DBTypeEnum.dm);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public DmIndex(Connection conn, String tabName, List<String> objNames) {
        this(conn, null, tabName, objNames);
    }

    @Override
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (String objName : objNames) {
            // The resulting list keeps objNames order and can hold empty strings for skipped
            // definitions.
            sqls.add(getCreateSql(schema, objName));
        }
        return sqls;
    }

    @Override
    public TabObjEnum getTabObjType() {
        return TabObjEnum.INDEX;
    }


    private String getCreateSql(String schema, String indexName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select object_id from all_objects where object_type='INDEX' ");
        // Single quotes in the index name are doubled, the same escaping that escapeLiteral
        // applies to the schema.
        sql.append(String.format(" and object_name = '%s'", indexName.replaceAll("'", "''")));
        sql.append(String.format(" and owner='%s'", escapeLiteral(schema)));
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql.toString());

        sql = new StringBuffer();
        // The %s stays in the text so that the next String.format inserts object_id unquoted. For
        // example, id 1234 gives "select indexdef(1234, 0) as txt".
        sql.append("select indexdef(%s, 0) as txt ");
        row = SqlQueryUtil.selectOneStrMap(conn, String.format(sql.toString(), row.get("object_id")));

        String ddl = row.get("txt");
        if (ddl.contains("禁止") || ddl.contains("系统")) {
            //定义中含有“禁止”或“系统”字样时不生成
            return "";
        } else {
            // The cut is made at the first "STORAGE" and everything from there to the end is
            // dropped. For example, "CREATE INDEX ... STORAGE(ON \"MAIN\")" keeps only "CREATE
            // INDEX ... ".
            if (!constainStoreInfo && ddl.indexOf("STORAGE") != -1) {
                ddl = ddl.substring(0, ddl.indexOf("STORAGE"));
            }
            return ddl;
        }
    }

    public Map<String, String> getProp() throws SQLException {
        String sql = "select index_name as name,table_name as owner,index_type as is_unique,uniqueness as type from all_indexes where index_name = '%s' AND TABLE_OWNER = '%s' ";
        // The filter is on TABLE_OWNER, the owner of the indexed table. The result keys are name,
        // owner, is_unique and type.
        return SqlQueryUtil.selectOneStrMap(conn, String.format(sql, escapeLiteral(objNames.get(0)),escapeLiteral(schema)));
    }

    private static String escapeLiteral(String value) {
        // Null passes through unchanged, and String.format then renders it as the text "null".
        return value == null ? null : value.replace("'", "''");
    }


}
