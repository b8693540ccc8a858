package com.hh.frame.swingui.view.container;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Stand-in for the maker's framework: a panel with an optional head and foot, whose main part
 * takes the rest of the space.
 */
public class LastPanel {

    private final JPanel panel = new JPanel(new BorderLayout());

    /**
     * With a thin empty margin round the panel.
     */
    public LastPanel() {
        this(true);
    }

    /**
     * @param margin whether the panel has a thin empty margin round it
     */
    public LastPanel(boolean margin) {
        if (margin) {
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
    }

    /**
     * The main part.
     */
    public void set(JComponent comp) {
        panel.add(comp, BorderLayout.CENTER);
    }

    /**
     * The main part, inside a scroll pane.
     */
    public void setWithScroll(JComponent comp) {
        panel.add(new JScrollPane(comp), BorderLayout.CENTER);
    }

    public void setHead(JComponent comp) {
        panel.add(comp, BorderLayout.NORTH);
    }

    public void setFoot(JComponent comp) {
        panel.add(comp, BorderLayout.SOUTH);
    }

    public JPanel getComp() {
        return panel;
    }
}
