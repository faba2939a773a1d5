/*
 * Read-only query request holding a result window (start index and maximum count), the query text,
 * whether that text is native, and a locale.
 */
package com.ca.portal.search.api;

import java.util.Locale;

public interface SearchQuery {

  public int getMaximumResultCount();

  public int getResultStartIndex();

  public String getQueryString();

  public boolean isNativeQueryString();

  public Locale getLocale();

}
