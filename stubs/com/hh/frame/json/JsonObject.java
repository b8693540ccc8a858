package com.hh.frame.json;

/**
 * Stand-in for the maker's framework: a JSON object, wrapping minimal-json's.
 */
public class JsonObject extends JsonValue {

    JsonObject(com.eclipsesource.json.JsonObject object) {
        super(object);
    }

    /**
     * The member's value, or null when the object has no member of that name.
     */
    public JsonValue get(String name) {
        com.eclipsesource.json.JsonValue member = value.asObject().get(name);
        return member == null ? null : new JsonValue(member);
    }

    /**
     * The member's string value, or null when the object has no member of that name.
     */
    public String getString(String name) {
        return value.asObject().getString(name, null);
    }
}
