package com.hh.frame.swingui.view.container;

import javax.swing.JFrame;

/**
 * Stand-in for the maker's framework: the main window; closing it ends the program.
 */
public class HFrame {

    private final JFrame frame = new JFrame();

    public HFrame(int width, int height) {
        frame.setSize(width, height);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public void setWindowTitle(String title) {
        frame.setTitle(title);
    }

    public void setRootPanel(HPanel panel) {
        frame.setContentPane(panel.getComp());
    }

    /**
     * Shows the window in the middle of the screen.
     */
    public void show() {
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
