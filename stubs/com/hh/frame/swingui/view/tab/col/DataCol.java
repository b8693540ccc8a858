package com.hh.frame.swingui.view.tab.col;

/**
 * Stand-in for the maker's framework: a table column that shows the value under its key.
 */
public class DataCol {

    private final String key;
    private final String title;

    public DataCol(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
