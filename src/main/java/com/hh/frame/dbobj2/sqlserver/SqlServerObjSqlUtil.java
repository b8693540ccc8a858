/*
 * Static helpers for the SQL Server classes: a sysfiles query builder, a used and available space
 * summary for the PRIMARY filegroup, and the quote escaping the other classes apply before putting
 * names into SQL literals.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SqlServerObjSqlUtil {
    /**
     * A blank subObjName gives the dbo query; any other value is used as-is as the prefix, so abc
     * gives select name from abc.sysfiles.
     */
    protected static String getQueryTabSpaceSubObjSQL(String subObjName){
        String sql ="select name from dbo.sysfiles\n";
        if(StringUtils.isNotBlank(subObjName)){
            sql=String.format("select name from %s.sysfiles",subObjName);
        }
        return sql;
    }
    protected static Map<String,Long> getDBFreeSpaceSize(Connection conn){
        try {

            // size and max_size count 8 KB pages, so each is multiplied by 8192/1024/1024 to get
            // MB; 1280 pages gives 10 MB.
            final String getMaxSizeSql = "select convert(float,size) * (8192.0/1024.0)/1024.0 as sizeMB,convert(float,max_size) * (8192.0/1024.0)/1024.0 as maxsizeMB,max_size from sys.filegroups fg inner JOIN sys.database_files df on fg.data_space_id = df.data_space_id where fg.name = 'PRIMARY' ";
            List<Map<String, Object>> mapList = SqlQueryUtil.select(conn, getMaxSizeSql);
            boolean isUnLimited=false;
            Map<String,Long> spaceMap=new HashMap<>();
            long maxSpace = 0l;
            long usedSpace=0l;
            for(Map<String, Object> map:mapList){
                // A max_size of -1 on any one PRIMARY file makes the whole result unlimited, and
                // availableSpace is then reported as -1.
                Integer maxSize = (Integer) map.get("max_size");
                if(maxSize==-1){
                    isUnLimited=true;
                }
            }
            for(Map<String, Object> map:mapList){
                Double sizeMB= (Double) map.get("sizemb");
                // Compound assignment to a long truncates each running sum, so adding 10.7 MB to 0
                // stores 10.
                usedSpace+=sizeMB;
            }
            long availableSpace=0l;
            if(!isUnLimited){
                for(Map<String, Object> map:mapList){
                    Double maxSizeMB= (Double) map.get("maxsizemb");
                    maxSpace+=maxSizeMB;
                }
                availableSpace=maxSpace-usedSpace;
            }else{
                availableSpace=-1;
            }
            spaceMap.put("availableSpace",availableSpace);
            spaceMap.put("usedSpace",usedSpace);
            return spaceMap;
        }catch (Exception e){e.printStackTrace();}
        return null;
    }
    /**
     * Returns 0 for every input; neither argument is read.
     */
    protected static long getDBTotalSize(Connection conn,String tabspaceName){return 0l;}

    // doubles single quotes so a value can sit inside a '...' SQL literal; null stays null
    protected static String escapeQuote(String value){
        return StringUtils.replace(value,"'","''");
    }
}
