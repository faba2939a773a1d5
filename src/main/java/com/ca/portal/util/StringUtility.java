package com.ca.portal.util;

import com.ca.portal.util.io.StringManipulator;

import java.util.StringTokenizer;

/**
 * String helpers: replacing substrings and turning the tokens of a StringTokenizer into arrays.
 */
public class StringUtility {

    /**
     * Only static helpers, so no instances.
     */
    private StringUtility() {
    }

    /**
     * Replaces every occurrence of oldPattern in source with newPattern.
     *
     * @param source the text to change
     * @param oldPattern the substring to look for
     * @param newPattern the text put in its place
     * @return the changed text
     */
    public static String replaceAll(String source, String oldPattern, String newPattern) {
        return StringManipulator.replaceAll(source, oldPattern, newPattern);
    }

    /**
     * Returns the remaining tokens of the tokenizer, in order.
     *
     * @param tokenizer the tokenizer to read
     * @return the tokens
     */
    public static String[] tokenStringArray(StringTokenizer tokenizer) {
        // countTokens counts only the tokens still left, so the array fits exactly and nextToken
        // cannot run out. An exhausted tokenizer gives an empty array.
        String[] tokens = new String[tokenizer.countTokens()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenizer.nextToken();
        }
        return tokens;
    }

    /**
     * Returns the remaining tokens of the tokenizer as numbers, in order, for example the keys
     * of "12,15,3".
     *
     * @param tokenizer the tokenizer to read
     * @return the numbers
     * @throws NumberFormatException if a token is not a number
     */
    public static long[] tokenlongArray(StringTokenizer tokenizer) {
        long[] numbers = new long[tokenizer.countTokens()];
        for (int i = 0; i < numbers.length; i++) {
            // trim lets a token such as " 15" parse, as a comma-only split of "12, 15" gives. An
            // empty or non-numeric token throws NumberFormatException.
            numbers[i] = Long.parseLong(tokenizer.nextToken().trim());
        }
        return numbers;
    }
}
