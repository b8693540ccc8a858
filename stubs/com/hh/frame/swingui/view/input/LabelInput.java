package com.hh.frame.swingui.view.input;

import com.hh.frame.common.base.AlignEnum;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Stand-in for the maker's framework: a line of text.
 */
public class LabelInput {

    private final JLabel label = new JLabel();

    public void setValue(String value) {
        label.setText(value);
    }

    public void setAlign(AlignEnum align) {
        switch (align) {
            case CENTER:
                label.setHorizontalAlignment(SwingConstants.CENTER);
                break;
            default:
                break;
        }
    }

    public JLabel getComp() {
        return label;
    }
}
