/*
 * Part of the stand-in for the search program s97_cgi (see S97Cgi.java); no such class exists in
 * the vendor's programs. It reads the queries VeritySearchEngine builds.
 */
package com.verity.vdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A query: words and phrases looked for in a document's text, name and description, field tests
 * (Field=value, Field >= n, ..., Field &lt;Contains&gt; word), joined by &lt;AND&gt;, &lt;OR&gt;
 * (or a comma), &lt;NOT&gt; and brackets.
 */
class Vql {

    private List tokens = new ArrayList();
    private int pos;
    private Object[] root;   // {"AND"|"OR", left, right}, {"NOT", inner}, {"TEST", field, op, value}, {"WORDS", list}
    private int terms;

    Vql(String text) {
        for (int i = 0; i < text.length();) {
            char c = text.charAt(i);
            int end = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '<' && text.indexOf('>', i) > i + 1 && Character.isLetter(text.charAt(i + 1))) {
                end = text.indexOf('>', i) + 1;
            } else if ((c == '<' || c == '>') && i + 1 < text.length() && text.charAt(i + 1) == '=') {
                end = i + 2;
            } else if ("()=<>,".indexOf(c) < 0) {
                while (end < text.length() && "()=<>,".indexOf(text.charAt(end)) < 0 && !Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
            }
            tokens.add(text.substring(i, end));
            i = end;
        }
        root = or();
    }

    boolean isEmpty() {
        return root == null;
    }

    /**
     * 0 when the document does not match, else the share (1 to 100) of the query's words it
     * holds.
     */
    int score(Properties doc) {
        int found = root == null ? 0 : match(root, doc);
        return found == 0 ? 0 : terms == 0 ? 100 : Math.max(1, Math.min(100, 100 * (found - 1) / terms));
    }

    /**
     * 0 for no match, else 1 plus the number of word terms found.
     */
    private int match(Object[] node, Properties doc) {
        String kind = (String) node[0];
        if (kind.equals("NOT")) {
            return match((Object[]) node[1], doc) == 0 ? 1 : 0;
        } else if (kind.equals("AND") || kind.equals("OR")) {
            int l = match((Object[]) node[1], doc);
            int r = match((Object[]) node[2], doc);
            if (kind.equals("AND")) {
                return l == 0 || r == 0 ? 0 : l + r - 1;
            }
            return l == 0 ? r : r == 0 ? l : l + r - 1;
        } else if (kind.equals("WORDS")) {
            List words = words(doc.getProperty("Text", "") + " " + doc.getProperty("ObName", "") + " " + doc.getProperty("Description", ""));
            return indexOf(words, (List) node[1]) >= 0 ? 2 : 0;
        }
        String value = field(doc, (String) node[1]);
        String op = (String) node[2];
        String target = (String) node[3];
        if (value == null) {
            return 0;
        } else if (op.equalsIgnoreCase("<Contains>")) {
            return indexOf(words(value), words(target)) >= 0 ? 1 : 0;
        }
        int c = compare(value, target);
        boolean pass = op.equals("=") ? c == 0 : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c < 0;
        return pass ? 1 : 0;
    }

    private Object[] or() {
        Object[] left = and();
        while (pos < tokens.size() && (peek().equalsIgnoreCase("<OR>") || peek().equals(","))) {
            pos++;
            left = join("OR", left, and());
        }
        return left;
    }

    private Object[] and() {
        Object[] left = unary();
        while (pos < tokens.size() && (peek().equalsIgnoreCase("<AND>") || peek().equalsIgnoreCase("<NOT>"))) {
            if (peek().equalsIgnoreCase("<AND>")) {
                pos++;
            }
            left = join("AND", left, unary());
        }
        return left;
    }

    private Object[] unary() {
        if (pos < tokens.size() && peek().equalsIgnoreCase("<NOT>")) {
            pos++;
            Object[] inner = unary();
            return inner == null ? null : new Object[] {"NOT", inner};
        }
        if (pos < tokens.size() && peek().equals("(")) {
            pos++;
            Object[] inner = or();
            if (pos < tokens.size() && peek().equals(")")) {
                pos++;
            }
            return inner;
        }
        if (pos + 2 < tokens.size() && isOperator((String) tokens.get(pos + 1))) {
            Object[] test = {"TEST", tokens.get(pos), tokens.get(pos + 1), tokens.get(pos + 2)};
            pos += 3;
            return test;
        }
        List words = new ArrayList();
        while (pos < tokens.size() && !isSeparator(peek())
                && !(pos + 1 < tokens.size() && isOperator((String) tokens.get(pos + 1)))) {
            words.addAll(words((String) tokens.get(pos++)));
        }
        if (words.isEmpty()) {
            return null;
        }
        terms++;
        return new Object[] {"WORDS", words};
    }

    private String peek() {
        return (String) tokens.get(pos);
    }

    private static boolean isOperator(String token) {
        return token.equals("=") || token.equals(">=") || token.equals("<=") || token.equals(">") || token.equals("<")
            || token.equalsIgnoreCase("<Contains>");
    }

    private static boolean isSeparator(String token) {
        return token.equals("(") || token.equals(")") || token.equals(",") || token.startsWith("<") && token.length() > 1;
    }

    private static Object[] join(String kind, Object[] left, Object[] right) {
        return left == null ? right : right == null ? left : new Object[] {kind, left, right};
    }

    /**
     * The value of a field, names not case sensitive; Score is the rank given.
     */
    static String field(Properties doc, String name) {
        for (Iterator i = doc.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.equalsIgnoreCase(name)) {
                return doc.getProperty(key);
            }
        }
        return null;
    }

    /**
     * Compares numbers as numbers, other values as text ignoring case; null sorts first.
     */
    static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.trim().compareToIgnoreCase(b.trim());
        }
    }

    private static int indexOf(List words, List phrase) {
        for (int i = 0; i + phrase.size() <= words.size(); i++) {
            if (words.subList(i, i + phrase.size()).equals(phrase)) {
                return i;
            }
        }
        return -1;
    }

    private static List words(String s) {
        List list = new ArrayList();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) {
                i++;
            }
            int start = i;
            while (i < s.length() && Character.isLetterOrDigit(s.charAt(i))) {
                i++;
            }
            if (i > start) {
                list.add(s.substring(start, i).toLowerCase(Locale.ENGLISH));
            }
        }
        return list;
    }
}
