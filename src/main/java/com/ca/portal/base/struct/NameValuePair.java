package com.ca.portal.base.struct;

import java.io.Serializable;

/**
 * A name and a string value, serializable so it can travel in a PortalEvent.
 */
public class NameValuePair implements Serializable {

    private String name = null;

    private String value = null;

    /**
     * Construct the pair.
     */
    public NameValuePair(String name, String value) {
        // No null check is made, so either part may be null. There are no setters, so the pair
        // cannot be changed after construction.
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
