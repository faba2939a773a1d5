package com.rallalin.eureka.portal.api.handler.content;

/**
 * Base class for Eureka portal content handle types.
 */
public class ContentHandleType extends com.ca.portal.base.api.handler.content.ContentHandleType
{
  /**
   * Creates a new ContentHandleType.
   *
   * @param  name The name of this portal content handle type.
   * @param  mimeType The MIME type of the content.
   * @param  extension The file extension of the content.
   */
  public ContentHandleType(String name, String mimeType, String extension)
  { super(name, mimeType, extension); }
}
