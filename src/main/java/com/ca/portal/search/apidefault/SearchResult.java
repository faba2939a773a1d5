package com.ca.portal.search.apidefault;

import java.util.HashMap;

/**
 * SearchResult represents a search result returned from a {@link SearchService}. The result is
 * usually returned in a page and is associated with the query statement, which has retrieved the
 * result set.
 * 
 */

public interface SearchResult {

  /**
   * Sets the number of object in each SearchResult page.
   */
  public void setResultPageSize(int pageSize);

  /**
   * Returns the number of object in each SearchResult page.
   * 
   * @return The number of object in this SearchResult page.
   */
  public int getResultPageSize();

  /**
   * Sets the requested result page number.
   * 
   * @param pageNum The requested result page number.
   */
  public void setRequestedPage(int pageNum);

  /**
   * Gets the requested result page number.
   * 
   * @return The requested result page number.
   */
  public int getRequestedPage();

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

  /**
   * Gets the total result count number.
   * 
   * @return The total result count number.
   */
  public long getTotalResultCount();

  /**
   * Returns the query parameters of this result set with its corresponding values.
   * 
   * @return The query parameters of this result set with its corresponding values.
   */
  public HashMap getQueryParams();

  /**
   * Sets the query parameters of this result set with its corresponding values.
   * 
   * @param queryParams The query parameters of this result set with its corresponding values.
   */
  public void setQueryParams(HashMap queryParams);
  
  /**
   * Gets this result set's corresponding query string.
   * 
   * @return The query string of this result set.
   */
  public String getQueryString();
  
  /**
   * Sets this result set's corresponding query string.
   * 
   * @param queryString The query string of this result set.
   */
  public void setQueryString(String queryString);
  
  /**
   * Returns the first result page.
   * 
   * @return The first result page.
   */
  public SearchObject[] firstPage();

  /**
   * Returns the next result page. It may return an empty page if there are no more result page.
   * 
   * @return The next result page.
   */
  public SearchObject[] getNextPage();

  /**
   * Returns the previous result page. It may return an empty page if there are no more result page.
   * 
   * @return The previous result page.
   */
  public SearchObject[] getPreviousPage();

}
