/*
 * asObject and asArray build a new wrapper on each call.
 */
package com.hh.frame.json;

/**
 * Stand-in for the maker's framework: a JSON value, wrapping minimal-json's.
 */
public class JsonValue {

    protected final com.eclipsesource.json.JsonValue value;

    JsonValue(com.eclipsesource.json.JsonValue value) {
        this.value = value;
    }

    public JsonObject asObject() {
        return new JsonObject(value.asObject());
    }

    public JsonArray asArray() {
        return new JsonArray(value.asArray());
    }

    public double asDouble() {
        return value.asDouble();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
