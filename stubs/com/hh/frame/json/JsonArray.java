/*
 * Iteration yields a new plain JsonValue wrapper per element; use asObject or asArray for typed
 * access.
 */
package com.hh.frame.json;

import java.util.Iterator;

/**
 * Stand-in for the maker's framework: a JSON array, wrapping minimal-json's.
 */
public class JsonArray extends JsonValue implements Iterable<JsonValue> {

    JsonArray(com.eclipsesource.json.JsonArray array) {
        super(array);
    }

    @Override
    public Iterator<JsonValue> iterator() {
        Iterator<com.eclipsesource.json.JsonValue> values = value.asArray().iterator();
        return new Iterator<JsonValue>() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public JsonValue next() {
                return new JsonValue(values.next());
            }
        };
    }
}
