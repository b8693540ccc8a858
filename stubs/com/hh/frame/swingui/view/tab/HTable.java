package com.hh.frame.swingui.view.tab;

import com.hh.frame.swingui.view.tab.col.DataCol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Stand-in for the maker's framework: a read-only table whose rows are maps, each column showing
 * the value under its key.
 */
public class HTable {

    private final List<DataCol> cols = new ArrayList<>();

    private final DefaultTableModel model = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private final JTable table = new JTable(model);

    public void addCols(DataCol col) {
        cols.add(col);
        model.addColumn(col.getTitle());
    }

    public void setRowHeight(int rowHeight) {
        table.setRowHeight(rowHeight);
    }

    /**
     * Replaces the rows with the maps of data from index start on.
     */
    public void load(List<Map<String, String>> data, int start) {
        model.setRowCount(0);
        for (int i = start; i < data.size(); i++) {
            Object[] row = new Object[cols.size()];
            for (int j = 0; j < cols.size(); j++) {
                row[j] = data.get(i).get(cols.get(j).getKey());
            }
            model.addRow(row);
        }
    }

    public JTable getComp() {
        return table;
    }
}
