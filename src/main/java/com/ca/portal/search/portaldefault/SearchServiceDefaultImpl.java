package com.ca.portal.search.portaldefault;

import com.ca.portal.base.object.User;
import com.ca.portal.search.apidefault.SearchQuery;
import com.ca.portal.search.apidefault.SearchResult;

/**
 * Default search implementation. It performs no search and always returns an empty result.
 * 
 */
public class SearchServiceDefaultImpl {
  public SearchServiceDefaultImpl() {
  }

  /**
   * Ignores both arguments, which may therefore be null. The empty result gives empty pages and a
   * total count of 0.
   */
  public SearchResult search(User user, SearchQuery query) {
    // Do nothing with the search query
    SearchObjectDefaultImpl[] results = new SearchObjectDefaultImpl[0];
    SearchResultDefaultImpl result = new SearchResultDefaultImpl(results);
    return result;
  }
}
