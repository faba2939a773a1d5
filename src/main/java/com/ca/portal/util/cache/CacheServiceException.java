/*
 * Checked exception that cache lookups throw when no usable entry exists.
 */
package com.ca.portal.util.cache;

public class CacheServiceException extends Exception {
    public CacheServiceException() {
        super();
    }

    public CacheServiceException(String s) {
        super(s);
    }

}
