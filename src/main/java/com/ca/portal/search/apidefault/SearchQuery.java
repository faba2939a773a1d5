package com.ca.portal.search.apidefault;

import java.util.HashMap;
import java.util.Locale;

/**
 * SearchQuery class represents a query request data issued through SearchService.
 * 
 * @see SearchService
 * @see SearchResult
 */

public interface SearchQuery {

  /**
   * Sets the number of object in each SearchResult page returned from SearchService.search
   */
  public void setResultPageSize(int pageSize);

  /**
   * Returns the number of object in each SearchResult page.
   */
  public int getResultPageSize();

  /**
   * Sets the sorting order for the search result.
   * 
   * @param sortOrder 0 = unsorted, 1 = ascending, 2 = descending
   */
  public void setSortOrder(int sortOrder);

  /**
   * Gets the sorting order for the search result.
   * 
   * @return Returns sort order: 0 = unsorted, 1 = ascending, 2 = descending
   * 
   */
  public int getSortOrder();

  /**
   * Sets the requested page number of the result.
   * 
   */
  public void setRequestedPage(int requestedPage);

  /**
   * Gets the requested result page number.
   * 
   * @return The requested result page number.
   */
  public int getRequestedPage();

  /**
   * Adds SearchConditoin to this search query.
   * 
   * @param aCondiiton The search condition to add to the query.
   */
  public void addSearchCondition(SearchCondition aCondiiton);

  /**
   * Gets all the SearchConditions for this search query.
   * 
   * @return An array of SearchConditions.
   */
  public SearchCondition[] getSearchConditions();

  /**
   * Sets the query string (as in a natural language interface).
   * 
   * @param queryString This is a native query string as typed e.g. from a regular Google search.
   */
  public void setQueryString(String queryString);

  /**
   * Gets the query string if the query is submitted as a complete string.
   * 
   * @return The complete query string.
   */
  public String getQueryString();

  /**
   * Sets the queries collected by query parms.
   * 
   * @param parms Query parameters and their values
   */
  public void setQueryParms(HashMap parms);

  /**
   * Gets the query parameters and their values.
   * 
   * @return HashMap of the query parameters and their values.
   */
  public HashMap getQueryParms();

  /**
   * Gets a concatenation of queries collected by query parms.
   * 
   * @return A concatenation of queries collected by query parms.
   */
  public String getParamString();

  /**
   * Sets the locale where this query is being submitted.
   * 
   * @param locale The locale of the calling application from which this search query is received.
   */
  public void setLocale(Locale locale);

  /**
   * Gets the locale where this query is being submitted.
   * 
   * @return The locale of the calling application from which this search query is received.
   */
  public Locale getLocale();

  /**
   * Sets the user requesting the query.
   * 
   * @param userKey The user requesting the query.
   */
  public void setPortalUserKey(long userKey);

  /**
   * Gets the user requesting the query.
   * 
   * @return The user key of the requesting user.
   */
  public long getPortalUserKey();
}
