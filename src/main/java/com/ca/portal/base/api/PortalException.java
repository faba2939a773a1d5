/*
 * Portal checked exception that can wrap another exception, whose message it then reports.
 */
package com.ca.portal.base.api;

/** Basic exception used within portal
 * 
 */
public class PortalException extends Exception {
    private Exception original = null;
    
    public PortalException(String msg) {
    	super(msg);
    }
    
    public PortalException(Exception original) {
    	this.original=original;
    }
    
    public PortalException() {
    	super("");
    }
    
    public Exception getNestedException() {
        return original;
    }

    /**
     * With a wrapped exception, e.g. one with message x, this gives PortalException: x; otherwise
     * the plain message.
     */
    public String getMessage() {
        if (original != null) {
            return "PortalException: " + original.getMessage();
        }
        return super.getMessage();
    }
}
