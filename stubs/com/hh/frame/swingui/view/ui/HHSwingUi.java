package com.hh.frame.swingui.view.ui;

import javax.swing.UIManager;

/**
 * Stand-in for the maker's framework: sets up Swing before the first window is built.
 */
public class HHSwingUi {

    /**
     * Uses the look and feel of the platform.
     */
    public static void init() throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
}
