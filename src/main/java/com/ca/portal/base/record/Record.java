package com.ca.portal.base.record;

/**
 * Common key accessor for records.
 */
public interface Record
{
    /**
     * Primary key
     *
     * @return object key
     */
    public long getObjectKey();
}
