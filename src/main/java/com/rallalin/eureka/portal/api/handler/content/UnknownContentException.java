package com.rallalin.eureka.portal.api.handler.content;

/**
 * Exception indicating that an unknown content was encountered
 */
public class UnknownContentException extends com.ca.portal.base.api.handler.content.UnknownContentException
{
}
