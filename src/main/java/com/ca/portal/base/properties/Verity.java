/*
 * Singleton holding verity.properties, with constants naming the keys for the search template,
 * locale, collection and binary folders, queue size and wait times.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class Verity
extends PropFile {

  //Static variables for accessing the proper property in verity.properties
  public final static String XML_SEARCH_TEMPLATE = "xml.search.template";
  public final static String LOCALE_OPTION       = "locale.option";
  public final static String LOCALE_CODE         = "locale.code";
  public final static String LOCALE_CHARSET      = "locale.charset";
  public final static String COLLECTION_FOLDER   = "collection.folder";
  public final static String BIN_FOLDER          = "bin.folder";
  public final static String SEARCH_INI_FILE     = "search.ini.file";
  public final static String EUC_CONVERSION      = "euc.conversion.program";
  public final static String FLUSH_QUEUE_SIZE    = "flush.queue.size";
  public final static String MAX_QUERY_WAITTIME  = "max.query.waittime";
  public final static String MAX_UPDATE_WAITTIME = "max.update.waittime";

  /**
   * Created when the class loads and returned by getInstance.
   */
  private static Verity instance = new Verity();

  private Verity() {
    // portal.prop.dir must end with a separator, since the file name is appended directly.
    super(System.getProperty("portal.prop.dir") + "verity.properties");
  }

  public static Verity getInstance()
  {
    return instance;
  }
}
