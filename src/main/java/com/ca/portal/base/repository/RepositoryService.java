package com.ca.portal.base.repository;

import com.ca.portal.base.object.Document;

import java.io.InputStream;

/**
 * A content store for the bytes of documents. Implementations are registered with the
 * RepositoryManager by name and need a public constructor without arguments.
 */
public interface RepositoryService {

    /**
     * Returns the entry holding the content of the given document, also when no content has
     * been written for it yet.
     */
    public RepositoryEntry getRepositoryEntry(Document document) throws RepositoryException;

    /**
     * Creates an empty entry for the given document and returns it.
     */
    public RepositoryEntry createRepositoryEntry(Document document) throws RepositoryException;

    /**
     * Replaces the content of the given document with the bytes read from data; the stream is
     * read to its end and closed.
     */
    public void saveRepositoryEntry(Document document, InputStream data) throws RepositoryException;

    /**
     * Removes the content of the given document.
     */
    public void deleteRepositoryEntry(Document document) throws RepositoryException;
}
