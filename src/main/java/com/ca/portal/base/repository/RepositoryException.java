package com.ca.portal.base.repository;

/**
 * Signals that the content of a document could not be found, read, written or removed in a
 * repository.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String msg) {
        super(msg);
    }

    /**
     * The cause is kept, so the underlying IOException appears in the stack trace.
     */
    public RepositoryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
