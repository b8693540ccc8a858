package com.hh.frame.swingui.view.input;

import javax.swing.JTextArea;

/**
 * Stand-in for the maker's framework: a text area of several lines.
 */
public class TextAreaInput {

    private final JTextArea area = new JTextArea();

    public void setValue(String value) {
        area.setText(value);
    }

    public void setEnabled(boolean enabled) {
        area.setEnabled(enabled);
    }

    public JTextArea getComp() {
        return area;
    }
}
