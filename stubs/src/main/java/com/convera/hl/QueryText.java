/*
 * Part of the stand-in for the RetrievalWare Java API (see RWLoginSession.java); no such class
 * exists in the vendor library. It reads the query strings ConveraSearchEngine sets on a query.
 */
package com.convera.hl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A parsed query string: words, "phrases", AND, OR, NOT and brackets, with words next to each other
 * joined by OR. For a field the words are looked for in the field's value; there Name=word and
 * Name=(...) switch to another field, and >=n, <=n, >n, <n and =n compare numbers. Without a
 * field the words are looked for in the text; a fuzzy word of four letters or more also matches a
 * word one edit away.
 */
class QueryText {

    private static final int TERM = 0;
    private static final int COMPARE = 1;
    private static final int AND = 2;
    private static final int OR = 3;
    private static final int NOT = 4;

    private String text;
    private int pos;
    private boolean fuzzy;
    private int negations;
    private HashSet positive = new HashSet();
    private Node root;

    QueryText(String text, String field, boolean fuzzy) {
        this.text = text == null ? "" : text;
        this.fuzzy = fuzzy;
        while (peek() != null) {
            root = join(OR, root, parseOr(field));
            if (")".equals(peek())) {
                next();
            }
        }
    }

    /**
     * Returns 0 when the document does not match, else how often the words occur; the words
     * found go into found.
     */
    int match(RWResultDoc doc, Set found) {
        return root == null ? 0 : match(root, doc, found);
    }

    /**
     * The number of distinct words not under a NOT.
     */
    int positiveTerms() {
        return positive.size();
    }

    private int match(Node node, RWResultDoc doc, Set found) {
        if (node.kind == NOT) {
            return match(node.left, doc, new HashSet()) == 0 ? 1 : 0;
        } else if (node.kind == TERM || node.kind == COMPARE) {
            int count = node.kind == TERM ? countTerm(node, doc) : compare(node, doc);
            if (count > 0 && node.key != null) {
                found.add(node.key);
            }
            return count;
        }
        Set left = new HashSet();
        Set right = new HashSet();
        int l = match(node.left, doc, left);
        if (node.kind == AND && l == 0) {
            return 0;
        }
        int r = match(node.right, doc, right);
        if (node.kind == AND && r == 0) {
            return 0;
        }
        found.addAll(left);
        found.addAll(right);
        return l + r;
    }

    private int countTerm(Node term, RWResultDoc doc) {
        List words = term.field == null ? doc.words : words(doc.getFieldValue(term.field));
        int count = 0;
        for (int i = 0; i + term.words.length <= words.size(); i++) {
            int j = 0;
            while (j < term.words.length && same(term.words[j], (String) words.get(i + j), term.fuzzy)) {
                j++;
            }
            if (j == term.words.length) {
                count++;
            }
        }
        return count;
    }

    private static int compare(Node node, RWResultDoc doc) {
        double value;
        double bound;
        try {
            value = Double.parseDouble(doc.getFieldValue(node.field).trim());
            bound = Double.parseDouble(node.words[0]);
        } catch (Exception e) {
            return 0;
        }
        String op = node.operator;
        boolean pass = op.equals(">=") ? value >= bound : op.equals("<=") ? value <= bound
                     : op.equals(">") ? value > bound : op.equals("<") ? value < bound : value == bound;
        return pass ? 1 : 0;
    }

    private static boolean same(String term, String word, boolean fuzzy) {
        if (term.equals(word)) {
            return true;
        }
        if (!fuzzy || term.length() < 4 || Math.abs(term.length() - word.length()) > 1) {
            return false;
        }
        // one substitution, insertion or deletion
        int i = 0;
        while (i < term.length() && i < word.length() && term.charAt(i) == word.charAt(i)) {
            i++;
        }
        if (term.length() == word.length()) {
            return term.substring(i + 1).equals(word.substring(i + 1));
        }
        return term.length() > word.length() ? term.substring(i + 1).equals(word.substring(i))
                                             : term.substring(i).equals(word.substring(i + 1));
    }

    private Node parseOr(String field) {
        Node left = parseAnd(field);
        while (peek() != null && !")".equals(peek())) {
            if ("OR".equals(peek())) {
                next();
            }
            left = join(OR, left, parseAnd(field));
        }
        return left;
    }

    private Node parseAnd(String field) {
        Node left = parseUnary(field);
        while (true) {
            if ("AND".equals(peek())) {
                next();
                left = join(AND, left, parseUnary(field));
            } else if ("NOT".equals(peek())) {
                next();
                left = join(AND, left, negate(field));
            } else {
                return left;
            }
        }
    }

    private Node parseUnary(String field) {
        if ("NOT".equals(peek())) {
            next();
            return negate(field);
        }
        return parsePrimary(field);
    }

    private Node negate(String field) {
        negations++;
        Node inner = parseUnary(field);
        negations--;
        if (inner == null) {
            return null;
        }
        Node node = new Node(NOT);
        node.left = inner;
        return node;
    }

    private Node parsePrimary(String field) {
        String token = next();
        if (token == null || token.equals(")") || token.equals("AND") || token.equals("OR")) {
            return null;
        }
        int eq = token.indexOf('=');
        if (eq > 0 && Character.isLetter(token.charAt(0)) && token.substring(0, eq).indexOf('<') < 0
                && token.substring(0, eq).indexOf('>') < 0) {
            field = token.substring(0, eq);
            token = token.substring(eq + 1);
            if (token.length() == 0) {
                token = next();
                if (token == null) {
                    return null;
                }
            }
        }
        if (token.equals("(")) {
            Node inner = parseOr(field);
            if (")".equals(peek())) {
                next();
            }
            return inner;
        }
        String operator = null;
        if (field != null && (token.startsWith(">") || token.startsWith("<") || token.startsWith("="))) {
            operator = token.length() > 1 && token.charAt(1) == '=' && token.charAt(0) != '=' ? token.substring(0, 2) : token.substring(0, 1);
            token = token.substring(operator.length()).trim();
        }
        List words = operator != null ? new ArrayList() : words(token);
        if (operator != null) {
            words.add(token);
        } else if (words.isEmpty()) {
            return null;
        }
        Node node = new Node(operator != null ? COMPARE : TERM);
        node.words = (String[]) words.toArray(new String[words.size()]);
        node.field = field;
        node.operator = operator;
        node.fuzzy = fuzzy && field == null;
        if (field == null) {
            node.key = words.toString();
            if (negations % 2 == 0) {
                positive.add(node.key);
            }
        }
        return node;
    }

    private static Node join(int kind, Node left, Node right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        Node node = new Node(kind);
        node.left = left;
        node.right = right;
        return node;
    }

    private String peek() {
        int start = pos;
        String token = next();
        pos = start;
        return token;
    }

    /**
     * The next token: a bracket, a "phrase" or a run of other characters.
     */
    private String next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            return null;
        }
        int start = pos;
        char c = text.charAt(pos);
        if (c == '(' || c == ')') {
            pos++;
        } else if (c == '"') {
            int close = text.indexOf('"', pos + 1);
            pos = close < 0 ? text.length() : close + 1;
            return text.substring(start, pos).replace('"', ' ');
        } else {
            while (pos < text.length() && "()\"".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
        return text.substring(start, pos);
    }

    /**
     * The words of a text (runs of letters and digits) in lower case.
     */
    static List words(String s) {
        List list = new ArrayList();
        int i = 0;
        while (s != null && i < s.length()) {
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

    /**
     * A node of the parsed query.
     */
    private static class Node {
        int kind;
        Node left;
        Node right;
        String[] words;
        String field;
        String operator;
        boolean fuzzy;
        String key;

        Node(int kind) {
            this.kind = kind;
        }
    }
}
