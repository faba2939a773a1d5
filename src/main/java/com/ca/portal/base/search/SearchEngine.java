/*
 * Declares what a pluggable search engine must offer: indexing and removing objects, building
 * queries from an HTTP request, running searches into a buffer or a returned string, and clearing
 * or optimizing the index.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.object.User;
import com.ca.portal.util.i18n.Translator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SearchEngine {

  /**
   * The boolean chooses whether this insert also optimizes; optimize() can be called on its own.
   */
  public void insert( SearchObject so, boolean doOptimize ) throws Exception;
  public void remove( String identifier ) throws Exception;
  public String generateQueryString( HttpServletRequest request );

  /**
   * Results are appended to dest rather than returned.
   */
  public void search( HttpServletRequest request, HttpServletResponse response, User user, PortalSession session, StringBuffer dest, Translator translator ) throws Exception;

  public void setLocale( Locale locale );
  public Locale getLocale();

  public String[] exampleQuery( Translator translator );

  /** clears a search index */
  public void clear();

  /**
   * Every search parameter arrives as a string, and the result comes back as a string.
   */
  public String searchXML( User user, PortalSession session, String searchStr, String type, String startStr, String daysStr, String anyAll, String scope );

  /** writes an HTML representation of the advanced search parameters into buf */
  public void getAdvancedSearchScreen( HttpServletRequest request, HttpServletResponse response, PortalSession session, StringBuffer buf );

  public void optimize();
}
