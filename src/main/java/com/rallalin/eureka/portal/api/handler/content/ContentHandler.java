package com.rallalin.eureka.portal.api.handler.content;

/**
 * Interface for Eureka portal content handlers.
 */
public interface ContentHandler extends com.ca.portal.base.api.handler.content.ContentHandler
{
}
