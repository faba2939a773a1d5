/*
 * Stand-in for com.convera.hl.RWNotFoundException of the RetrievalWare Java API, a vendor library
 * no registry serves. Written from ConveraSearchEngine, which declares it on search.
 */
package com.convera.hl;

/**
 * Thrown when a query is asked for a result document it does not have.
 */
public class RWNotFoundException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public RWNotFoundException(String message) {
        super(message);
    }
}
