package com.rallalin.eureka.portal.api.handler.content;

import com.rallalin.eureka.portal.api.ObjectStore;

/**
 * Interface for Eureka portal content handler contexts.
 */
public interface ContentHandlerContext extends com.ca.portal.base.api.handler.content.ContentHandlerContext
{
  /**
   * Gives content handlers a store for objects kept under keys.
   */
  public ObjectStore getObjectStore();
}
