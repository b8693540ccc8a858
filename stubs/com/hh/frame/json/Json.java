package com.hh.frame.json;

/**
 * Stand-in for the maker's framework: JSON parsing, handed on to minimal-json.
 */
public class Json {

    public static JsonValue parse(String text) {
        return new JsonValue(com.eclipsesource.json.Json.parse(text));
    }
}
