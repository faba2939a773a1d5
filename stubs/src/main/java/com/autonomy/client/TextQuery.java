/*
 * Part of the stand-in for the search server (see IndexServer.java); no such class exists in
 * the vendor library. It reads the Text parameter of the queries AutonomySearchEngine sends.
 */
package com.autonomy.client;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A parsed Text parameter: words, "phrases", term:FIELD, *, DREFUZZY(...), AND, OR, NOT and
 * brackets. Terms next to each other without an operator are joined by OR. Terms match the words
 * of the text in any case; a fuzzy term of four letters or more also matches a word one edit away.
 */
class TextQuery {

    private static final int ALL = 0;
    private static final int TERM = 1;
    private static final int AND = 2;
    private static final int OR = 3;
    private static final int NOT = 4;

    private String text;
    private int pos;
    private boolean fuzzy;
    private int negations;
    private HashSet positive = new HashSet();
    private Node root;

    TextQuery(String text) {
        this.text = text == null ? "*" : text;
        while (peek() != null) {
            root = join(OR, root, parseOr());
            if (")".equals(peek())) {
                next();
            }
        }
    }

    /**
     * Returns 0 when the document does not match, else how often its terms occur; the terms and
     * words found are added to hit.
     */
    int match(IndexServer.Doc doc, IndexServer.Hit hit) {
        return root == null ? 0 : match(root, doc, hit);
    }

    /**
     * The number of distinct terms not under a NOT.
     */
    int positiveTerms() {
        return positive.size();
    }

    private int match(Node node, IndexServer.Doc doc, IndexServer.Hit hit) {
        if (node.kind == ALL) {
            return 1;
        } else if (node.kind == NOT) {
            return match(node.left, doc, new IndexServer.Hit(doc)) == 0 ? 1 : 0;
        } else if (node.kind == TERM) {
            return matchTerm(node, doc, hit);
        }
        IndexServer.Hit left = new IndexServer.Hit(doc);
        IndexServer.Hit right = new IndexServer.Hit(doc);
        int l = match(node.left, doc, left);
        if (node.kind == AND && l == 0) {
            return 0;
        }
        int r = match(node.right, doc, right);
        if (node.kind == AND && r == 0) {
            return 0;
        }
        hit.add(left);
        hit.add(right);
        return l + r;
    }

    private int matchTerm(Node term, IndexServer.Doc doc, IndexServer.Hit hit) {
        List words = term.field == null ? doc.words() : IndexServer.words((String) doc.fields.get(term.field));
        int count = 0;
        for (int i = 0; i + term.words.length <= words.size(); i++) {
            int j = 0;
            while (j < term.words.length && same(term.words[j], (String) words.get(i + j), term.fuzzy)) {
                j++;
            }
            if (j == term.words.length) {
                count++;
                if (term.field == null) {
                    hit.words.addAll(words.subList(i, i + j));
                }
            }
        }
        if (count > 0) {
            hit.terms.add(term.key);
        }
        return count;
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

    private Node parseOr() {
        Node left = parseAnd();
        while (peek() != null && !")".equals(peek())) {
            if ("OR".equals(peek())) {
                next();
            }
            left = join(OR, left, parseAnd());
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseUnary();
        while (true) {
            if ("AND".equals(peek())) {
                next();
                left = join(AND, left, parseUnary());
            } else if ("NOT".equals(peek())) {
                next();
                left = join(AND, left, negate());
            } else {
                return left;
            }
        }
    }

    private Node parseUnary() {
        if ("NOT".equals(peek())) {
            next();
            return negate();
        }
        return parsePrimary();
    }

    private Node negate() {
        negations++;
        Node inner = parseUnary();
        negations--;
        if (inner == null) {
            return null;
        }
        Node node = new Node(NOT);
        node.left = inner;
        return node;
    }

    private Node parsePrimary() {
        String token = next();
        if (token == null || token.equals(")") || token.equals("AND") || token.equals("OR")) {
            return null;
        }
        if (token.equals("(") || token.equals("DREFUZZY(")) {
            boolean outer = fuzzy;
            fuzzy = fuzzy || token.equals("DREFUZZY(");
            Node inner = parseOr();
            fuzzy = outer;
            if (")".equals(peek())) {
                next();
            }
            return inner;
        }
        if (token.equals("*")) {
            return new Node(ALL);
        }
        String field = null;
        int colon = token.lastIndexOf(':');
        if (colon > 0 && isField(token.substring(colon + 1))) {
            field = token.substring(colon + 1).toUpperCase(Locale.ENGLISH);
            token = token.substring(0, colon);
        }
        List words = IndexServer.words(token);
        if (words.isEmpty()) {
            return null;
        }
        Node node = new Node(TERM);
        node.words = (String[]) words.toArray(new String[words.size()]);
        node.field = field;
        node.fuzzy = fuzzy;
        node.key = (field == null ? "" : field) + ":" + words + (fuzzy ? "~" : "");
        if (negations % 2 == 0) {
            positive.add(node.key);
        }
        return node;
    }

    private static boolean isField(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_') {
                return false;
            }
        }
        return true;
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

    /**
     * The next token without taking it: a bracket, "DREFUZZY(", a "phrase" (with any :FIELD
     * after it) or a run of other characters.
     */
    private String peek() {
        int start = pos;
        String token = next();
        pos = start;
        return token;
    }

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
            while (pos < text.length() && " ()\"".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.substring(start, pos).replace('"', ' ');
        } else {
            while (pos < text.length() && "()\"".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (text.substring(start, pos).equals("DREFUZZY") && pos < text.length() && text.charAt(pos) == '(') {
                pos++;
            }
        }
        return text.substring(start, pos);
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
        boolean fuzzy;
        String key;

        Node(int kind) {
            this.kind = kind;
        }
    }
}
