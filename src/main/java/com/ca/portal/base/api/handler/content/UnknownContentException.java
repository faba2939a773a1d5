package com.ca.portal.base.api.handler.content;

/** This exception is thrown by a ContentHandler when the
 * it does not understand the content
 * 
 */
public class UnknownContentException extends Exception {
}
