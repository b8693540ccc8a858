package com.hh.frame.swingui.view.container;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the maker's framework: a tabbed pane.
 */
public class HTabPane {

    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * Close buttons are not drawn; the setting is kept for the callers.
     */
    public void setCloseBtn(boolean closeBtn) {
    }

    /**
     * Adds a tab whose content is named by the id; every caller's tab is not closable.
     */
    public void addPanel(String id, String title, JComponent comp, boolean closable) {
        comp.setName(id);
        tabs.addTab(title, comp);
    }

    public JTabbedPane getComp() {
        return tabs;
    }
}
