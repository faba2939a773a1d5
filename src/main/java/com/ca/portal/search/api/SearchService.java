package com.ca.portal.search.api;

import java.util.Locale;

/**
 * Index maintenance and search contract. remove takes the object key as a String while
 * SearchObject exposes it as a long, so callers convert it before removing.
 */
public interface SearchService {
  /**
   * 
   * @param object The object being indexed.
   * @param metadata Object metadata containing permissions information.
   */
  public void insert(SearchObject object, Permissions metadata);

  /**
   * 
   * @param object The object being indexed.
   * @param metadata Object metadata containing permissions information.
   */
  public void update(SearchObject object, Permissions metadata);

  /**
   * 
   * @param objectKey The object being removed from the index.
   */
  public void remove(String objectKey);

  /**
   * @param locale Specifies the locale of the text returned.
   * @return A string containing an example query.
   */
  public String getQueryExample(Locale locale);

  /**
   * 
   * @param user The user making the search query.
   * @param query The query to be performed.
   * @return The SearchResults
   */
  public SearchResult search(SearchUser user, SearchQuery query);

  /**
   * 
   * @param user The user making the search request.
   * @param query The query to be refined.
   * @param result The result set of the subject query.
   * @return A subset of the original result set matching the modified query.
   */
  public SearchResult refine(SearchUser user, SearchQuery query, SearchResult result);
}
