/*
 * Search outcome that keeps the query and user behind it, while the hits themselves come back as
 * an untyped Object.
 */
package com.ca.portal.search.api;

public interface SearchResult {

  public int getResultCount();

  public int getResultStartIndex();

  public SearchQuery getSearchQuery();

  public SearchUser getSearchUser();

  public Object getSearchResult();
}
