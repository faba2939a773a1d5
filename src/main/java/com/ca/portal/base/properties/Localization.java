/*
 * Gives one shared view of localization.properties from the portal.prop.dir directory, built at
 * class initialization.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class Localization extends PropFile {

  private static Localization instance = new Localization();

  private Localization() {
    super(System.getProperty("portal.prop.dir") + "localization.properties");
  }

  public static Localization getInstance() {
    return instance;
  }

  public static final String LOCALIZATION_RESOURCE_DIR = "localization.resource.dir";
}
