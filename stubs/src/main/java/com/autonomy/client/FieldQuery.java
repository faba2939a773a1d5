/*
 * Part of the stand-in for the search server (see IndexServer.java); no such class exists in
 * the vendor library. It reads the FieldText parameter of the queries AutonomySearchEngine sends.
 */
package com.autonomy.client;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A parsed FieldText parameter: tests NAME{value,...}:FIELD[:FIELD...] joined by AND, OR, NOT and
 * brackets. MATCH is an equal value, EQUAL an equal number, TERM a word of the value, WILD a value
 * or word matching a pattern with * and ?, LESS and GREATER compare numbers and NRANGE{low,high}
 * takes a closed range. A document without the field fails the test.
 */
class FieldQuery {

    private String text;
    private int pos;

    private int kind;   // 0 test, 1 AND, 2 OR, 3 NOT
    private FieldQuery left;
    private FieldQuery right;
    private String test;
    private String[] values;
    private String[] fields;

    private FieldQuery(int kind) {
        this.kind = kind;
    }

    /**
     * Parses a FieldText value; null when it is empty.
     */
    static FieldQuery parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        FieldQuery parser = new FieldQuery(0);
        parser.text = text;
        FieldQuery query = parser.parseOr();
        // a malformed FieldText lets nothing through
        return query == null ? new FieldQuery(0) : query;
    }

    /**
     * True when the document passes.
     */
    boolean matches(IndexServer.Doc doc) {
        if (kind == 1) {
            return left.matches(doc) && right.matches(doc);
        } else if (kind == 2) {
            return left.matches(doc) || right.matches(doc);
        } else if (kind == 3) {
            return !left.matches(doc);
        }
        for (int i = 0; fields != null && i < fields.length; i++) {
            String value = (String) doc.fields.get(fields[i]);
            if (value != null && test(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(String value) {
        double n = number(value);
        if (test.equals("LESS")) {
            return n < number(values[0]);
        } else if (test.equals("GREATER")) {
            return n > number(values[0]);
        } else if (test.equals("NRANGE")) {
            return values.length > 1 && n >= number(values[0]) && n <= number(values[1]);
        }
        List words = IndexServer.words(value);
        for (int i = 0; i < values.length; i++) {
            if (test.equals("MATCH") && values[i].trim().equalsIgnoreCase(value.trim())) {
                return true;
            } else if (test.equals("EQUAL") && n == number(values[i])) {
                return true;
            } else if (test.equals("TERM") && !IndexServer.words(values[i]).isEmpty()
                    && words.containsAll(IndexServer.words(values[i]))) {
                return true;
            } else if (test.equals("WILD")) {
                String pattern = values[i].trim().toLowerCase(Locale.ENGLISH);
                if (wild(pattern, 0, value.trim().toLowerCase(Locale.ENGLISH), 0)) {
                    return true;
                }
                for (int j = 0; j < words.size(); j++) {
                    if (wild(pattern, 0, (String) words.get(j), 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean wild(String pattern, int p, String s, int i) {
        if (p == pattern.length()) {
            return i == s.length();
        }
        char c = pattern.charAt(p);
        if (c == '*') {
            for (int k = i; k <= s.length(); k++) {
                if (wild(pattern, p + 1, s, k)) {
                    return true;
                }
            }
            return false;
        }
        return i < s.length() && (c == '?' || c == s.charAt(i)) && wild(pattern, p + 1, s, i + 1);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private FieldQuery parseOr() {
        FieldQuery node = parseAnd();
        while ("OR".equals(peek())) {
            next();
            node = join(2, node, parseAnd());
        }
        return node;
    }

    private FieldQuery parseAnd() {
        FieldQuery node = parseUnary();
        while ("AND".equals(peek())) {
            next();
            node = join(1, node, parseUnary());
        }
        return node;
    }

    private FieldQuery parseUnary() {
        String token = next();
        if (token == null) {
            return null;
        } else if (token.equals("NOT")) {
            FieldQuery inner = parseUnary();
            FieldQuery node = new FieldQuery(3);
            node.left = inner == null ? new FieldQuery(0) : inner;
            return node;
        } else if (token.equals("(")) {
            FieldQuery inner = parseOr();
            if (")".equals(peek())) {
                next();
            }
            return inner;
        }
        int open = token.indexOf('{');
        int close = token.indexOf('}');
        if (open <= 0 || close < open || close + 1 >= token.length() || token.charAt(close + 1) != ':') {
            return null;
        }
        FieldQuery node = new FieldQuery(0);
        node.test = token.substring(0, open).trim().toUpperCase(Locale.ENGLISH);
        node.values = split(token.substring(open + 1, close), ",");
        node.fields = split(token.substring(close + 2).toUpperCase(Locale.ENGLISH), ":");
        return node.values.length == 0 ? null : node;
    }

    private static String[] split(String s, String delimiter) {
        StringTokenizer st = new StringTokenizer(s, delimiter);
        String[] parts = new String[st.countTokens()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = st.nextToken().trim();
        }
        return parts;
    }

    private static FieldQuery join(int kind, FieldQuery left, FieldQuery right) {
        FieldQuery node = new FieldQuery(kind);
        node.left = left == null ? new FieldQuery(0) : left;
        node.right = right == null ? new FieldQuery(0) : right;
        return node;
    }

    private String peek() {
        int start = pos;
        String token = next();
        pos = start;
        return token;
    }

    /**
     * The next token: a bracket, or a run of characters up to a blank or bracket outside braces.
     */
    private String next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            return null;
        }
        int start = pos;
        if (text.charAt(pos) == '(' || text.charAt(pos) == ')') {
            pos++;
            return text.substring(start, pos);
        }
        boolean braces = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '{') {
                braces = true;
            } else if (c == '}') {
                braces = false;
            } else if (!braces && (c == '(' || c == ')' || Character.isWhitespace(c))) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }
}
