package com.hh.frame.swingui.view.container;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Stand-in for the maker's framework: a panel whose LastPanel fills it.
 */
public class HPanel {

    private final JPanel panel = new JPanel(new BorderLayout());

    public void setLastPanel(LastPanel lastPanel) {
        panel.removeAll();
        panel.add(lastPanel.getComp(), BorderLayout.CENTER);
    }

    public JPanel getComp() {
        return panel;
    }
}
