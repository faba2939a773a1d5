/*
 * Offers two forms of PortalHtmlHelper.dateTable: one returns the table text, the other appends it
 * to a buffer.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.util.PortalHtmlHelper;
import com.ca.portal.util.i18n.Translator;

/**
 * A utility class
 */
public class SearchUtil {

  private SearchUtil () {}

  public static String date( String desc, Translator translator ) {
    return PortalHtmlHelper.dateTable( desc, translator ); 
  }

  public static void date( StringBuffer toUser, String desc, Translator translator ) {
    PortalHtmlHelper.dateTable( toUser, desc, translator );
  }
}
