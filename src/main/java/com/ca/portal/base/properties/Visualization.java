/*
 * Singleton holding visualization.properties, with keys for the visualization context and
 * directory and default values for both.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

import java.io.File;

/**
 * The visualization properties.
 * <p>Singleton. Use getInstance()
 **/
public class Visualization extends PropFile {
  // singleton
  private static Visualization instance = new Visualization();

  public static final String VISUALIZATION_CONTEXT = "visualization.context";
  public static final String VISUALIZATION_DIRECTORY = "visualization.directory";
  /**
   * The default is built from portal.dir with no separator before the next folder, so portal.dir
   * must end with one.
   */
  public static final String DEFAULT_VISUALIZATION_DIRECTORY = System.getProperty("portal.dir") + 
      "jakarta-tomcat-3.3a" + File.separator + "webapps" + File.separator + "visualization";
  public static final String DEFAULT_VISUALIZATION_CONTEXT = "/visualization/";

  /**
   * Constructs a Visualization object.
   */
  private Visualization() {
    // portal.prop.dir must end with a separator, since the file name is appended directly.
    super(System.getProperty("portal.prop.dir") + "visualization.properties");
  }

  /** Singleton.
   * @return class singleton
   */
  public static Visualization getInstance() {
    return instance;
  }
}
