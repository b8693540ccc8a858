/*
 * Produces a query plan for a SQL statement as an ExplainBean that holds plan text and a
 * whole-number cost. The public entry points read the database type from the connection, strip one
 * trailing semicolon and dispatch to a per-database helper. Each helper runs that database's form
 * of explain, flattens the returned rows into text and takes a cost from a known place in the
 * output. Most helpers catch failures in their main step and return the exception text with cost
 * 0, so callers usually see errors as bean text rather than as thrown exceptions. Types outside
 * the switch get a fixed message and no cost.
 */
package com.hh.frame.dbobj2.explain;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.json.Json;
import com.hh.frame.json.JsonObject;

import dm.jdbc.driver.DmdbStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExplainUtil
{
    
    /**
     * Opens its own connection from the JDBC settings, delegates to the connection overload and
     * closes the connection in finally, so it is released whether a plan comes back or an
     * exception escapes.
     */
    public static ExplainBean getExplain(JdbcBean jdbc, String sql)
        throws ClassNotFoundException,
        SQLException
    {
        Connection conn = null;
        try
        {
            conn = ConnUtil.getConn(jdbc);
            return ExplainUtil.getExplain(conn, sql);
        }
        finally
        {
            ConnUtil.close(conn);
        }
        
    }
    
    /**
     * The caller keeps ownership of conn, which no path here closes; sql must not be null, since
     * trim is called on it.
     */
    public static ExplainBean getExplain(Connection conn, String sql)
        throws SQLException
    {
        DBTypeEnum dbtype = DriverUtil.getDbType(conn);
        
        // Only one trailing semicolon is removed, after trimming: "select 1; " becomes "select 1",
        // while "select 1;;" becomes "select 1;".
        if (sql.trim().endsWith(";"))
        {
            sql = sql.trim().substring(0, sql.trim().length() - 1);
        }
        
        // hhdb and pgsql share one helper, and mysql branches again on VersionUtil.isTiDB.
        switch (dbtype)
        {
            case oracle:
                return getOraExplain(conn, sql);
            case hhdb:
                return getPGHHdbExplain(conn, sql);
            case pgsql:
                return getPGHHdbExplain(conn, sql);
            case mysql:
                if (VersionUtil.isTiDB(conn))
                {
                    ExplainBean bean = new ExplainBean();
                    // Takes the plan text from the first column of list element 1; with fewer than
                    // two rows the bean gets no text, and no cost is ever set on this path. An
                    // SQLException here is thrown, not caught.
                    List<List<String>> rsList = SqlQueryUtil.selectStrList(conn, "explain format=\"dot\" " + sql);
                    if (rsList.size() > 1 && rsList.get(1).size() > 0)
                    {
                        bean.setText(rsList.get(1).get(0));
                    }
                    return bean;
                }
                else
                {
                    return getMysqlExplain(conn, sql);
                }
            case sqlserver:
                return getSqlServerExplain(conn, sql);
            case oceanbase:
                return getOceanBaseExplain(conn, sql);
            case dm:
                return getDmExplain(conn, sql);
        }
        
        // Reached for any database type not listed in the switch; the fixed message becomes the
        // text and cost stays unset.
        ExplainBean eb = new ExplainBean();
        eb.setText("暂时不支持查询计划分析");
        return eb;
    }
    
    private static ExplainBean getOraExplain(Connection conn, String sql)
        throws SQLException
    {
        // Autocommit is switched off while EXPLAIN PLAN runs, and the saved setting is put back in
        // finally on success or failure.
        boolean oldAutoCommit = conn.getAutoCommit();
        if (oldAutoCommit)
        {
            conn.setAutoCommit(false);
        }
        ExplainBean explainBean = new ExplainBean();
        try
        {
            SqlExeUtil.executeUpdate(conn, "explain plan for  " + sql);
            // dbms_xplan.display returns the most recent plan as formatted text, one line per row
            // in the first column.
            List<List<Object>> list = SqlQueryUtil.selectList(conn, "select * from table(dbms_xplan.display())");
            long cost = 0L;
            int costColumn = 0;
            StringBuilder sb = new StringBuilder();
            // Rows with five or fewer '|' fields are skipped. The first wider row is treated as
            // the header: the index of its column containing "cost" goes into costColumn, and that row
            // is skipped.
            out: for (List<Object> row : list)
            {
                String val = row.get(0).toString();
                String cells[] = val.split("\\|");
                if (cells.length <= 5)
                {
                    continue;
                }
                if (costColumn == 0)
                {
                    for (int i = 0; i < cells.length; i++)
                    {
                        if (cells[i].toLowerCase().contains("cost"))
                        {
                            costColumn = i;
                            continue out;
                        }
                    }
                }
                String costStr = cells[costColumn];
                // Takes the cost cell of the first row that mentions SELECT STATEMENT and then
                // stops scanning. A plain number is used as it is; a number with a K, M or G
                // suffix is scaled by 1024, 1024² or 1024³, so " 5K (1)" splits to "5K" and gives
                // 5 × 1024 = 5120. Any other suffix leaves cost at 0.
                if (val.toUpperCase().contains("SELECT STATEMENT"))
                {
                    String[] costParts = costStr.trim().split(" ");
                    if (StringUtils.isNumeric(costParts[0]))
                    {
                        cost = Long.parseLong(costParts[0]);
                    }
                    else
                    {
                        int unitIndex = costParts[0].length() - 1;
                        String unit = costParts[0].substring(unitIndex);
                        if (StringUtils.isNumeric(costParts[0].substring(0, unitIndex)))
                        {
                            if (unit.toUpperCase().equals("K"))
                            {
                                cost = Long.parseLong(costParts[0].substring(0, unitIndex)) * 1024;
                            }
                            else if (unit.toUpperCase().equals("M"))
                            {
                                cost = Long.parseLong(costParts[0].substring(0, unitIndex)) * 1024 * 1024;
                            }
                            else if (unit.toUpperCase().equals("G"))
                            {
                                cost = Long.parseLong(costParts[0].substring(0, unitIndex)) * 1024 * 1024 * 1024;
                            }
                        }
                    }
                    break;
                }
            }
            
            // The text joins every column of every row with no separator and ends each row with a
            // newline.
            for (List<Object> row : list)
            {
                for (Object o : row)
                {
                    sb.append(o.toString());
                }
                sb.append("\n");
            }
            explainBean.setText(sb.toString());
            explainBean.setCost(cost);
            return explainBean;
        }
        catch (Exception e)
        {
            // An exception inside the try, such as a failing EXPLAIN PLAN, becomes the bean text
            // with cost 0.
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
            return explainBean;
        }
        finally
        {
            conn.setAutoCommit(oldAutoCommit);
        }
        
    }
    
    private static ExplainBean getPGHHdbExplain(Connection conn, String sql)
        throws SQLException
    {
        ExplainBean explainBean = new ExplainBean();
        try
        {
            // Cost comes from the cost= range in list element 1. For "Seq Scan on t
            // (cost=0.00..35.50 rows=2550 width=4)" the range splits into 0.00 and 35.50, and
            // their sum of 35.5 is truncated to 35. A line without cost= fails on the array index
            // and ends in the catch.
            List<List<Object>> list = SqlQueryUtil.selectList(conn, "explain " + sql);
            String value = list.get(1).get(0).toString();
            String costSplit[] = value.split("cost=");
            String rowsSplit[] = costSplit[1].split(" rows");
            String costRange[] = rowsSplit[0].split("\\.\\.");
            double startCost = Double.parseDouble(costRange[0].trim());
            double totalCost = Double.parseDouble(costRange[1].trim());
            
            StringBuilder sb = new StringBuilder();
            for (List<Object> row : list)
            {
                for (Object o : row)
                {
                    sb.append(o.toString());
                }
                sb.append("\n");
            }
            explainBean.setText(sb.toString());
            explainBean.setCost((long)(startCost + totalCost));
        }
        catch (Exception e)
        {
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
        }
        return explainBean;
        
    }
    
    private static ExplainBean getMysqlExplain(Connection conn, String sql)
        throws SQLException
    {
        ExplainBean explainBean = new ExplainBean();
        try
        {
            List<List<Object>> list = SqlQueryUtil.selectList(conn, "explain format=json " + sql);
            String value = list.get(1).get(0).toString();
            // All whitespace is stripped before parsing, including any inside JSON string values.
            value = value.replaceAll("\\s*", "");
            
            JsonObject dataJson = Json.parse(value).asObject();
            // A plan without query_block throws here and is reported through the catch. When
            // cost_info is present, query_cost is read as a string such as "1.20" and truncated to
            // 1.
            if (dataJson.get("query_block").asObject().get("cost_info") == null)
            {
                // 不包含花费信息，可能是修改信息的sql
                explainBean.setCost(0L);
            }
            else
            {
                JsonObject costObj = dataJson.get("query_block").asObject().get("cost_info").asObject();
                String query_cost = costObj.getString("query_cost");
                explainBean.setCost((long)Double.parseDouble(query_cost));
            }
            
            StringBuilder sb = new StringBuilder();
            for (List<Object> row : list)
            {
                for (Object o : row)
                {
                    sb.append(o.toString());
                }
                sb.append("\n");
            }
            explainBean.setText(sb.toString());
        }
        catch (Exception e)
        {
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
        }
        
        return explainBean;
        
    }
    
    private static ExplainBean getSqlServerExplain(Connection conn, String sql)
        throws SQLException
    {
        ExplainBean explainBean = new ExplainBean();
        
        // With STATISTICS PROFILE on, the statement is actually executed and the server adds a
        // profile result set after its normal results. This call sits outside the try, so if it
        // fails the exception goes to the caller.
        SqlExeUtil.executeUpdate(conn, "SET STATISTICS PROFILE ON");
        Statement stmt = null;
        
        try
        {
            stmt = conn.createStatement();
            // Walks the result sets in turn; the loop ends as soon as getMoreResults reports an
            // update count or no further results.
            boolean hasResult = stmt.execute(sql);
            while (hasResult)
            {
                List<String> columnList = new ArrayList<String>();
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCount = rsmd.getColumnCount();
                StringBuffer sbf = new StringBuffer();
                
                for (int i = 0; i < colCount; i++)
                {
                    int columnIndex = i + 1;
                    String name = rsmd.getColumnLabel(columnIndex);
                    if (name == null || name.length() < 1)
                    {
                        name = rsmd.getColumnName(columnIndex);
                    }
                    
                    sbf.append(name + " | ");
                    columnList.add(name);
                }
                sbf.append("\n");
                // Only a result set with Rows, PhysicalOp and DefinedValues columns counts as a
                // profile; ordinary query results have their headers read and are then skipped. If
                // several profiles appear, the text of the last one is kept.
                if (columnList.contains("Rows") && columnList.contains("PhysicalOp")
                    && columnList.contains("DefinedValues"))
                {
                    int row = 1;
                    while (rs.next())
                    {
                        for (int i = 0; i < columnList.size(); i++)
                        {
                            String value = rs.getString(i + 1);
                            
                            // TotalSubtreeCost of the first profile row is rounded, so 0.0032
                            // gives 0 and 12.6 gives 13.
                            if (row == 1 && columnList.get(i).equalsIgnoreCase("TotalSubtreeCost"))
                            {
                                explainBean.setCost(Math.round(Double.parseDouble(value)));
                            }
                            
                            sbf.append(value + " | ");
                            
                        }
                        sbf.append("\n");
                        row++;
                    }
                    explainBean.setText(sbf.toString());
                }
                rs.close();
                hasResult = stmt.getMoreResults();
            }
        }
        catch (Exception e)
        {
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
        }
        finally
        {
            // Profiling is turned off again and the statement closed even after a failure; an
            // exception from either step goes to the caller.
            SqlExeUtil.executeUpdate(conn, "SET STATISTICS PROFILE OFF");
            
            if (stmt != null)
            {
                stmt.close();
            }
        }
        return explainBean;
        
    }
    
    private static ExplainBean getOceanBaseExplain(Connection conn, String sql)
        throws SQLException
    {
        ExplainBean explainBean = new ExplainBean();
        try
        {
            // Follows the same steps as the MySQL path, but the cost is the top-level COST number
            // of the JSON truncated toward zero, so 3.7 gives 3.
            List<List<Object>> list = SqlQueryUtil.selectList(conn, "explain format=json " + sql);
            String value = list.get(1).get(0).toString();
            value = value.replaceAll("\\s*", "");
            
            JsonObject dataJson = Json.parse(value).asObject();
            if (dataJson.get("COST") == null)
            {
                // 不包含花费信息，可能是修改信息的sql
                explainBean.setCost(0L);
            }
            else
            {
                double query_cost = dataJson.get("COST").asDouble();
                explainBean.setCost((long)query_cost);
            }
            
            StringBuilder sb = new StringBuilder();
            for (List<Object> row : list)
            {
                for (Object o : row)
                {
                    sb.append(o.toString());
                }
                sb.append("\n");
            }
            explainBean.setText(sb.toString());
        }
        catch (Exception e)
        {
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
        }
        
        return explainBean;
        
    }
    
    /**
     * Needs the DM driver's statement class; any other statement type fails the cast and is
     * reported through the catch. "explain" supplies the text via getExplain. "explain for"
     * supplies rows whose COST values are summed, and a non-numeric COST ends in the catch.
     * The statement, and with it its result set, is closed on every path.
     */
    private static ExplainBean getDmExplain(Connection conn, String sql)
    {
        ExplainBean explainBean = new ExplainBean();
        try (Statement stmt = conn.createStatement())
        {
            DmdbStatement statement = (DmdbStatement)stmt;
            statement.execute("explain " + sql);
            String explain = statement.getExplain();
            explainBean.setText(explain);
            
            statement.execute("explain for " + sql);
            ResultSet rs = statement.getResultSet();
            long cost = 0;
            while (rs != null && rs.next())
            {
                cost += Long.parseLong(rs.getString("COST"));
            }
            explainBean.setCost(cost);
            
        }
        catch (Exception e)
        {
            explainBean.setText(e.toString());
            explainBean.setCost(0L);
        }
        return explainBean;
    }
    
}
