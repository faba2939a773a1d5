/*
 * Stand-in for com.convera.hl.RWLibrary of the RetrievalWare Java API, a vendor library no registry
 * serves. Written from ConveraSearchEngine, which lists libraries and queries them by name.
 */
package com.convera.hl;

import java.io.File;

/**
 * A library a query can search: its name and, for the library holding the portal's documents, the
 * directory the portal writes them to.
 */
public class RWLibrary {

    private String name;
    File directory;

    RWLibrary(String name, File directory) {
        this.name = name;
        this.directory = directory;
    }

    /**
     * The library's name.
     */
    public String getName() {
        return name;
    }
}
