package com.hh.frame.swingui.view.container;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Stand-in for the maker's framework: a dialog window of 800 x 600; closing it disposes it.
 */
public class HDialog {

    private final JDialog dialog = new JDialog();

    public HDialog() {
        dialog.setSize(800, 600);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    public void setRootPanel(HPanel panel) {
        dialog.setContentPane(panel.getComp());
    }

    /**
     * Shows the dialog in the middle of the screen.
     */
    public void show() {
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
