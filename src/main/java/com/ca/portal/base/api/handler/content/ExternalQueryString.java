package com.ca.portal.base.api.handler.content;

/**
 * Interface to be implemented by <code>ContentHandler</code>'s that want
 * a special external query string rather than the basic string.
 * 
 */
public interface ExternalQueryString extends ContentHandler {

}
