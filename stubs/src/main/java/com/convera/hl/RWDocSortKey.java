/*
 * Stand-in for com.convera.hl.RWDocSortKey of the RetrievalWare Java API, a vendor library no
 * registry serves. Written from the keys ConveraSearchEngine builds: type 1 sorts by a field,
 * type 6 by rank.
 */
package com.convera.hl;

/**
 * A sort key of a query.
 */
public class RWDocSortKey {

    /** Sorts by the value of a field. */
    static final int FIELD = 1;

    /** Sorts by rank position, the best document first when ascending. */
    static final int RANK = 6;

    int type;
    String field;
    int level;
    boolean ascending;

    /**
     * Creates a key: its type, the field for type 1, a level that is kept only, and the direction.
     */
    public RWDocSortKey(int type, String field, int level, boolean ascending) {
        this.type = type;
        this.field = field;
        this.level = level;
        this.ascending = ascending;
    }
}
