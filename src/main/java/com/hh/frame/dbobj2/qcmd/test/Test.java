/*
 * Runs the "\d" quick command against the test database and shows each returned result set in its
 * own tab of a dialog. The dialog, root panel and tab pane are wired together first, and the tabs
 * are added afterwards, before show(). Each CmdRs data list is read with the header row first, and
 * a result with no data shows only its centred description.
 */
package com.hh.frame.dbobj2.qcmd.test;

import com.hh.frame.common.base.AlignEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbobj2.QuickCmdTool;
import com.hh.frame.dbobj2.qcmd.core.CmdRs;
import com.hh.frame.swingui.view.container.HDialog;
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

public class Test {
	public static void main(String[] args) throws Exception{
		HHSwingUi.init();
		JdbcBean jdbc = FrameTestUtil.getJdbcBean();
		Connection conn = ConnUtil.getConn(jdbc);
		int maxRow = 100;
		int maxSet = 100;
		// The command has no pattern, which the help note says means the current database and
		// schema.
		QuickCmdTool cmd = new QuickCmdTool(jdbc, conn, "\\d");
		List<CmdRs> resList = cmd.getDataSet(maxRow, maxSet);
		HDialog dialog = new HDialog();
		LastPanel root = new LastPanel(false);
		HTabPane tabPane = new HTabPane();
		root.set(tabPane.getComp());
		HPanel panel = new HPanel();
		panel.setLastPanel(root);
		dialog.setRootPanel(panel);
		for (int i = 0; i < resList.size(); i++) {
			CmdRs item = resList.get(i);
			HTable table = new HTable();
			LastPanel itemPanel = new LastPanel(false);
			if (item.getData().size() > 0) {// 得有标题头和值
				List<String> header = item.getData().get(0);
				header.forEach(col -> {
					table.addCols(new DataCol(col, col));
				});
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				// Rows after the header are keyed by the header name at the same column index
				// before table.load.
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
				// Unlike in QuickCmdTest, this description text area is left enabled.
				itemPanel.setFoot(textAreaInput.getComp());
			} else {
				LabelInput des = new LabelInput();
				des.setAlign(AlignEnum.CENTER);
				des.setValue(item.getDes());
				itemPanel.set(des.getComp());
			}
			// Tab titles are the result index as text.
			tabPane.addPanel(String.valueOf(i), String.valueOf(i), itemPanel.getComp(),false);
		}
		dialog.show();
	}
}
