/*
 * Read-only view of an object passed to SearchService insert and update, with keys, dates and
 * modifier as longs and text fields as strings.
 */
package com.ca.portal.search.api;

public interface SearchObject {
  public long getObjectKey();

  public long getCreateDate();

  public long getLastModDate();

  public long getLastModBy();

  public String getObjectName();

  public String getFileName();

  public String getHeadline();

  public String getDescription();

  public int getObjectType();

}
