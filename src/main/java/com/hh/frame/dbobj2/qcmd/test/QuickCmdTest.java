/*
 * Opens a Swing window with one tab per quick command, each holding the result sets QuickCmdTool
 * returns for that command against the test database. main initialises the UI, then sets the
 * static jdbc and conn that getPanel reads, so they must be set before any getPanel call. getPanel
 * turns each CmdRs into a titled table tab when its data list (header row first) is not empty, and
 * otherwise into a centred description.
 */
package com.hh.frame.dbobj2.qcmd.test;

import com.hh.frame.common.base.AlignEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.QuickCmdTool;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.swingui.view.container.HFrame;
import com.hh.frame.swingui.view.container.HPanel;
import com.hh.frame.swingui.view.container.HTabPane;
import com.hh.frame.swingui.view.container.LastPanel;
import com.hh.frame.swingui.view.input.LabelInput;
import com.hh.frame.swingui.view.input.TextAreaInput;
import com.hh.frame.swingui.view.tab.HTable;
import com.hh.frame.swingui.view.tab.col.DataCol;
import com.hh.frame.swingui.view.ui.HHSwingUi;
import com.hh.frame.test.FrameTestUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickCmdTest {
    /**
     * Set once in main and read by every getPanel call.
     */
    private static JdbcBean jdbc;
    private static Connection conn;

    public static void main(String[] args) throws Exception {
        HHSwingUi.init();
        jdbc = FrameTestUtil.getJdbcBean();
        conn = ConnUtil.getConn(jdbc);
        HFrame frame = new HFrame(1000, 820);
        HPanel panel = new HPanel();
        HTabPane tabPane = new HTabPane();
        tabPane.addPanel("d", "\\d", getPanel("\\d").getComp(),false);
        tabPane.addPanel("dn", "\\dn", getPanel("\\dn").getComp(),false);
        tabPane.addPanel("db", "\\db", getPanel("\\db").getComp(),false);
        tabPane.addPanel("l", "\\l", getPanel("\\l").getComp(),false);
        tabPane.addPanel("du", "\\du", getPanel("\\du").getComp(),false);
        tabPane.addPanel("dt", "\\dt", getPanel("\\dt").getComp(),false);
        // Only the di tab passes the pattern "*", which the help note describes as matching across
        // all databases and schemas; the others pass no pattern.
        tabPane.addPanel("di", "\\di", getPanel("\\di *").getComp(),false);
        tabPane.addPanel("ds", "\\ds", getPanel("\\ds").getComp(),false);
        tabPane.addPanel("df", "\\df", getPanel("\\df").getComp(),false);
        tabPane.addPanel("dv", "\\dv", getPanel("\\dv").getComp(),false);
        LastPanel lastPanel = new LastPanel();
        lastPanel.set(tabPane.getComp());
        panel.setLastPanel(lastPanel);
        frame.setWindowTitle("Quick Cmd Test");
        frame.setRootPanel(panel);
        frame.show();

    }


    /**
     * @Description : 执行命令并把每个结果集放到一个标签页里
     * @param cmd
     * @return : com.hh.frame.swingui.view.container.HPanel
     */
    private static HPanel getPanel(String cmd) throws Exception {
        int maxRow = 100;
        int maxSet = 100;
        QuickCmdTool quickCmdTool = new QuickCmdTool(jdbc, conn, cmd);
        List<CmdRs> resList = quickCmdTool.getDataSet(maxRow, maxSet);
        HTabPane tabPane = new HTabPane();
        tabPane.setCloseBtn(false);
        for (int i = 0; i < resList.size(); i++) {
            CmdRs item = resList.get(i);
            HTable table = new HTable();
            LastPanel itemPanel = new LastPanel(false);
            if (item.getData().size() > 0) {// 得有标题头和值
                // Row 0 of the data is the header, and its names serve as both the column keys and
                // the column titles.
                List<String> header = item.getData().get(0);
                header.forEach(col -> {
                    table.addCols(new DataCol(col, col));
                });
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                // Starts at 1 to skip the header; each value goes under the header name at the
                // same position, so repeated header names collapse into one map key.
                for (int j = 1; j < item.getData().size(); j++) {
                    Map<String, String> itemData = new HashMap<>();
                    for (int x = 0; x < item.getData().get(j).size(); x++) {
                        itemData.put(header.get(x), item.getData().get(j).get(x));
                    }
                    data.add(itemData);
                }
                table.setRowHeight(25);
                table.load(data, 0);
                LabelInput title = new LabelInput();
                title.setValue(item.getTitle());
                itemPanel.setHead(title.getComp());
                itemPanel.setWithScroll(table.getComp());
                TextAreaInput textAreaInput = new TextAreaInput();
                textAreaInput.setValue(item.getDes());
                // The description sits below the table as read-only text.
                textAreaInput.setEnabled(false);
                itemPanel.setFoot(textAreaInput.getComp());
            } else {
                // An empty result set gets only its description, centred, with no title or table.
                LabelInput des = new LabelInput();
                des.setAlign(AlignEnum.CENTER);
                des.setValue(item.getDes());
                itemPanel.set(des.getComp());
            }
            // Inner tabs are named by result index, "0", "1" and so on.
            tabPane.addPanel(String.valueOf(i), String.valueOf(i), itemPanel.getComp(),false);
        }
        LastPanel lastPanel = new LastPanel();
        lastPanel.set(tabPane.getComp());
        HPanel panel = new HPanel();
        panel.setLastPanel(lastPanel);
        return panel;
    }

}
