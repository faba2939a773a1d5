package com.ca.portal.search.portaldefault;

import com.ca.portal.search.apidefault.SearchObject;
import com.ca.portal.search.apidefault.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains the default implementation of the SearchResult for the Portal Default
 * Implementation.
 * 
 * @see com.ca.portal.search.apidefault.SearchResult
 */
public class SearchResultDefaultImpl implements SearchResult {
  /**
   * The number of result per page result set.
   */
  private int resultPageSize;

  /**
   * The index of the requested page.
   */
  private int requestedPage;

  /**
   * The index of the current object in the whole result set.
   */
  private int currentIndex = 0;

  /**
   * The user requested the search result
   */
  private long userKey;

  /**
   * The search objects of this result set.
   */
  private List searchObjects;

  /**
   * The query attributes for this result set
   */
  private HashMap queryParms;

  /**
   * String representation of query
   */
  private String queryString;

  /**
   * Constructs a result set over the given search objects.
   * 
   * @param searchObjects The search objects of this result set.
   */
  public SearchResultDefaultImpl(SearchObject[] searchObjects) {
    // Arrays.asList wraps the given array without copying it, so later changes to its elements
    // show up in this result; a null array throws NullPointerException.
    this.searchObjects = Arrays.asList(searchObjects);
  }

  /**
   * This method set the result page size for this result set.
   * 
   * @param size set the number of result per page result set.
   */
  public void setResultPageSize(int size) {
    this.resultPageSize = size;
  }

  /**
   * This method get the result page size for this result set.
   * 
   * @return The number of result per page result set.
   */
  public int getResultPageSize() {
    return this.resultPageSize;
  }

  /**
   * This method set the requested result page.
   * 
   * @param pageNum set the index of the requested page.
   */
  public void setRequestedPage(int pageNum) {
    // Stored for callers only; paging is driven by currentIndex.
    this.requestedPage = pageNum;
  }

  /**
   * This method sets the portal's user key.
   * 
   * @param key The portal user key requesting the search result.
   */
  public void setPortalUserKey(long key) {
    this.userKey = key;
  }

  /**
   * This method gets the portal's user key.
   * 
   * @return The portal user's key.
   */
  public long getPortalUserKey() {
    return this.userKey;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#firstPage()
   */
  public SearchObject[] firstPage() {
    // Reset the current index
    this.currentIndex = 0;
    // Return the list of search objects
    return this.getNextPage();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getNextPage()
   */
  public SearchObject[] getNextPage() {
    int currentPageItem = 0;
    ArrayList nextPage = new ArrayList();
    // resultPageSize starts at 0, which makes every page empty until setResultPageSize is called.
    // currentIndex advances by the number of items returned, so repeated calls walk through the
    // list.
    while ((currentPageItem < this.resultPageSize) && (this.currentIndex < this.searchObjects.size())) {
      nextPage.add(this.searchObjects.get(this.currentIndex++));
      currentPageItem++;
    }
    SearchObject[] resultPage = new SearchObject[nextPage.size()];
    resultPage = (SearchObject[]) nextPage.toArray(resultPage);
    return resultPage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getPreviousPage()
   */
  public SearchObject[] getPreviousPage() {
    // Check to see if we are at the beginning of the result
    if (this.currentIndex <= this.resultPageSize) {
      // Reset the current index
      return this.firstPage();
    } else {
      // Moves from the end of the page just returned to the start of the page before it. Example
      // with page size 10 after items 20-29 (currentIndex 30): (29 / 10 - 1) * 10 = 10, so items
      // 10-19 come back; a short last page ending at 25 gives the same 10. With a page size of 0,
      // currentIndex stays 0 and the branch above is taken, so this never divides by zero.
      this.currentIndex = ((this.currentIndex - 1) / this.resultPageSize - 1) * this.resultPageSize;
      // Return the previous page
      return this.getNextPage();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getTotalResultCount()
   */
  public long getTotalResultCount() {
    // Counts the whole list, not only the current page.
    return this.searchObjects.size();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getRequestedPage()
   */
  public int getRequestedPage() {
    return this.requestedPage;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#setQueryString(java.lang.String)
   */
  public void setQueryString(String value) {
    queryString = value;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getQueryString()
   */
  public String getQueryString() {
    return queryString;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#getQueryParams()
   */
  public HashMap getQueryParams() {
    return this.queryParms;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ca.portal.search.apidefault.SearchResult#setQueryParams(java.util.HashMap)
   */
  public void setQueryParams(HashMap hm) {
    this.queryParms = hm;
  }

}
