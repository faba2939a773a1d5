package com.ca.portal.resources.util;

import com.ca.portal.util.StringUtility;
import com.ca.portal.util.io.StringManipulator;

import java.util.StringTokenizer;

/**
 * Static helpers for strings and string arrays.
 */
public class StringUtil {

    /** the separators split uses when none are given: blanks and commas */
    private static final String DEFAULT_DELIMITERS = " \t\r\n,";

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of oldPattern in source with newPattern.
     */
    public static String replaceAll(String source, String oldPattern, String newPattern) {
        // Splitting and joining on the same separator is left to StringManipulator.
        return StringManipulator.replaceAll(source, oldPattern, newPattern);
    }

    /**
     * Splits a list separated by blanks and/or commas, for example "a, b c" gives {"a", "b", "c"}.
     */
    public static String[] split(String list) {
        return split(list, DEFAULT_DELIMITERS);
    }

    /**
     * Splits the text at any of the delimiter characters; empty pieces are left out.
     *
     * @param list the text to split
     * @param delimiters the separator characters
     * @return the pieces, in order
     */
    public static String[] split(String list, String delimiters) {
        // StringTokenizer never returns empty tokens, so "a,,b" and ",a,b," both give {"a", "b"},
        // and a text of only separators gives an empty array.
        return StringUtility.tokenStringArray(new StringTokenizer(list, delimiters));
    }

    /**
     * Joins the strings with the separator between them.
     */
    public static String join(String[] strings, String separator) {
        // An empty array gives "", and a null element is appended as "null".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(strings[i]);
        }
        return sb.toString();
    }

    /**
     * Returns the index of the first string equal to value, ignoring case, or -1 when there is
     * none.
     */
    public static int lookupIgnoreCase(String[] strings, String value) {
        for (int i = 0; i < strings.length; i++) {
            // Null entries are skipped. A null value matches nothing, because
            // equalsIgnoreCase(null) is false.
            if (strings[i] != null && strings[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }
}
