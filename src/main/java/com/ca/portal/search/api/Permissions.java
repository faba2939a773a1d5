/*
 * Empty marker interface that is passed to SearchService insert and update as the object's
 * metadata argument.
 */
package com.ca.portal.search.api;

public interface Permissions {

}
