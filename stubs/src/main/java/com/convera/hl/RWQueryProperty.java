/*
 * Stand-in for com.convera.hl.RWQueryProperty of the RetrievalWare Java API, a vendor library no
 * registry serves. Written from the properties ConveraSearchEngine sets on a query.
 */
package com.convera.hl;

/**
 * Properties of a query.
 */
public class RWQueryProperty {

    /** The most documents a query returns. */
    public static final int MAX_DOCS_PROPERTY = 1;

    /** How far query words are expanded; kept by the query only. */
    public static final int EXPANSION_LEVEL_PROPERTY = 2;

    /** How many words one query word expands to; kept by the query only. */
    public static final int WORD_EXPANSION_LIMIT_PROPERTY = 3;

    private RWQueryProperty() {
    }
}
