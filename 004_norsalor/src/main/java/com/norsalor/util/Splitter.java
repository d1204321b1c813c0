/*
 * A Guava Function that splits a string on a literal separator, found with indexOf rather than a
 * regex, into a LinkedList.
 */
package com.norsalor.util;

import com.google.common.base.Function;

import java.util.LinkedList;
import java.util.List;

public class Splitter implements Function<String, List<String>> {
    private final String split;

    public Splitter(final String splitString) {
        this.split = splitString;
    }

    @Override
    public List<String> apply(String str) {
        final LinkedList<String> out = new LinkedList<>();
        // Null or empty input gives an empty list, and a trailing separator adds no empty last
        // element. For example, "a,,b," split on "," gives [a, "", b].
        while (str != null && !str.isEmpty()) {
            final int next = str.indexOf(split);
            if (next >= 0) {
                out.add(str.substring(0, next));
                str = str.substring(next + split.length());
            } else {
                out.add(str);
                str = null;
            }
        }
        return out;
    }
}
