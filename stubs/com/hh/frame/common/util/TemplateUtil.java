package com.hh.frame.common.util;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's framework: fills ${name} placeholders of a template.
 */
public class TemplateUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*}");

    /**
     * Replaces each ${name} (spaces allowed inside the braces) whose name is a key of the map with
     * toString() of its value; a placeholder whose name is not in the map stays as it is.
     */
    public static String strVm2str(Map<String, Object> map, String vm) throws IOException {
        Matcher m = PLACEHOLDER.matcher(vm);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String text = map.containsKey(name) ? String.valueOf(map.get(name)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
