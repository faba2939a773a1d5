/*
 * Describes an object the search engine can index: its identity, owner and group keys,
 * permissions, dates, type, MIME type and a content stream.
 */
package com.ca.portal.base.search;

import java.io.InputStream;
import java.io.Serializable;

/**
 * An "indexable" object
 */
public interface SearchObject extends Serializable {

  public int getMountPointerOfContent();

  public String getUID();
  public long   getObjectKey();
  public long   getCreateDate();
  public String getObjectName();
  public String getFileName();
  public int    getPermissions();
  public long   getOwnerKey();
  public long[] getGroupKeys();
  public String getDescription();
  public long   getLastModifiedDateTime();
  public long   getLastModifiedBy();
  public int    getObjectType();
  public String getMimeType();
  /**
   * Any exception may be thrown here, so callers must handle a failure for each object.
   */
  public InputStream getInputStream() throws Exception;
}
