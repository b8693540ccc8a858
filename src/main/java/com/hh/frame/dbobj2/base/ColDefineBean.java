package com.hh.frame.dbobj2.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 字段定义: name, type and define (the part after the type, e.g. "(20)"), default value, comment,
 * and the other catalog properties of a column. prop keeps insertion order and is never null.
 */
public class ColDefineBean {
    private String name;
    private String type;
    private String define;
    private String defValue;
    private String comment;
    private Map<String, String> prop = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void addProp(String key, String value) {
        prop.put(key, value);
    }

    public Map<String, String> getProp() {
        return prop;
    }
}
