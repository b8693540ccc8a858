package com.hh.frame.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the maker's framework: list helpers.
 */
public class ListUtil {

    /**
     * The list's elements in their first-seen order, without repeats.
     */
    public static <T> Set<T> toSet(List<T> list) {
        return new LinkedHashSet<>(list);
    }
}
