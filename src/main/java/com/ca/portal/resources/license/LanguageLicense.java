package com.ca.portal.resources.license;

/**
 * 
 * <B> This class maintains information regarding the
 * <B> locale licencing of the portal
 * <B> 
 */

public class LanguageLicense {
  
  // Entries defined in the properties file
  private static final String[] entries = {"mode", "lang"};
  
  /*
   * Constructor
   */
  private LanguageLicense() {
  }
  
  /*
   * Get the list of entries to use in the property file
   */
  public static String[] getEntries() {
    // Returns the shared static array itself, so a caller that writes into it changes the entries
    // for every later caller.
    return entries;
  }
  
}
