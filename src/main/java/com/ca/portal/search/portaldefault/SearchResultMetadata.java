package com.ca.portal.search.portaldefault;

import java.util.HashMap;

/**
 * This class sets and gets the meta data for a search result
 * @see com.ca.portal.search.apidefault.SearchService
 */
public class SearchResultMetadata {
  /**
   * This stores the name for this class
   */
  public static String NAME =
      "SEARCHRESULTMETADATA";

  /**
   * These store the meta data needed for the Search Result
   */
  private String query = null;
  /**
   * The map is stored as given, not copied, so later changes by the caller show up here.
   */
  private HashMap queryParams;
  /**
   * Kept as int but returned as Strings by the getters; an unset value returns "0".
   */
  private int pagesize;
  private int requestedpage;
  
  /**
   * Sets the query string for this meta data
   * @param value the query string
   */
  public void setQuery(String value){
    query = value;
  }
  /**
   * Gets the query string 
   * @return value String returned.
   */
  public String getQuery(){
    return query;
  }
  /**
   * Sets the query parameters for this meta data
   * @param parms HashMap of query parameters
   */
  public void setQueryParams(HashMap parms){
    queryParams = parms;
  }
  /**
   * Gets the query parameters as a hash map
   * @return HashMap containing query parameters
   */
  public HashMap getQueryParams(){
    return queryParams;
  }
  /**
   * Sets the page size for this serch
   * @param value int number 
   */
  public void setPageSize(int value){
    pagesize=value;
  }
  /**
   * Gets the page size for this serch
   * @return String value of the int parameter
   */
  public String getPageSize(){
    return Integer.toString(pagesize);
  }
  /**
   * Sets the requested page for this serch
   * @param value int number 
   */
  public void setRequestedPage(int value){
    requestedpage=value;
  }
  /**
   * Gets the requested page for this serch
   * @return String value of the int parameter
   */
  public String getRequestedPage(){
    return Integer.toString(requestedpage);
  }
}
