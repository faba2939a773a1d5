/*
 * Stand-in for com.convera.hl.RWResultDoc of the RetrievalWare Java API, a vendor library no
 * registry serves. Written from what ConveraSearchEngine reads of a result: title, URL, file name,
 * fields, ranks and library.
 */
package com.convera.hl;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

/**
 * A document of a library, as a query returns it.
 */
public class RWResultDoc {

    String library;
    File file;
    TreeMap fields = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    String text;
    List words;
    int fineRank;
    int coarseRank;

    RWResultDoc(String library, File file) {
        this.library = library;
        this.file = file;
    }

    /**
     * The title: the document's name in the portal.
     */
    public String getDocTitle() {
        return getFieldValue("title");
    }

    /**
     * The document's address.
     */
    public String getDocURL() {
        return file.toURI().toString();
    }

    /**
     * The full path of the document's file.
     */
    public String getFullFileName() {
        return file.getAbsolutePath();
    }

    /**
     * The value of a field (names are not case sensitive), or null.
     */
    public String getFieldValue(String name) {
        return (String) fields.get(name);
    }

    /**
     * Rank from 0 to 100: the share of the query's words the document holds.
     */
    public int getFineRank() {
        return fineRank;
    }

    /**
     * Rank by count: how many of the query's words the document holds.
     */
    public int getCoarseRank() {
        return coarseRank;
    }

    /**
     * The name of the library the document belongs to.
     */
    public String getLibraryName() {
        return library;
    }
}
