/*
 * Manual check that opens a connection from FrameTestUtil's JDBC settings, asks ExplainUtil for
 * the plan of "select 1" and prints the resulting bean.
 */
package com.hh.frame.dbobj2.explain;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;

public class TestExplainUtil
{
    
    public static void main(String[] args)
        throws Exception
    {
        JdbcBean jdbc = FrameTestUtil.getJdbcBean();
        
        Connection conn = ConnUtil.getConn(jdbc);
        ExplainBean eb = ExplainUtil.getExplain(conn, "select 1");
        System.out.println(eb);
        
    }
}
