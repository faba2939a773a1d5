/*
 * Identifies the user behind a search or refine call by a string user id.
 */
package com.ca.portal.search.api;

public interface SearchUser {

  public String getUserId();
}
