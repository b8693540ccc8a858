package com.hh.frame.swingui.view.container;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the maker's framework: a tabbed pane.
 */
public class HTabPane {

    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * Whether closable tabs get a close button; true until set.
     */
    private boolean closeBtn = true;

    public void setCloseBtn(boolean closeBtn) {
        this.closeBtn = closeBtn;
    }

    /**
     * Adds a tab.
     *
     * @param id       the tab's id, kept as the component's name
     * @param title    the text on the tab
     * @param comp     the tab's content
     * @param closable whether the tab has a button that closes it (when close buttons are on)
     */
    public void addPanel(String id, String title, JComponent comp, boolean closable) {
        comp.setName(id);
        tabs.addTab(title, comp);
        if (closable && closeBtn) {
            JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            head.setOpaque(false);
            head.add(new JLabel(title));
            JButton close = new JButton("x");
            close.setBorder(null);
            close.addActionListener(e -> tabs.remove(comp));
            head.add(close);
            tabs.setTabComponentAt(tabs.indexOfComponent(comp), head);
        }
    }

    public JTabbedPane getComp() {
        return tabs;
    }
}
