/*
 * Checked exception for content-handler failures, with or without a message.
 */
package com.ca.portal.base.handler.content;

public class ContentHandlerException extends Exception {
    public ContentHandlerException() {
        super();
    }

    public ContentHandlerException(String s) {
        super(s);
    }
}
