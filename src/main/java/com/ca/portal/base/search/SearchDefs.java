/*
 * Holds search constants and builds weekday names and object-type choices in the given
 * translator's language when constructed; the getters return those arrays.
 */
package com.ca.portal.base.search;

import com.ca.portal.util.i18n.Translator;

/**
 * A class to define global search related constants
 */
public class SearchDefs {
  public final static int EPOCH_MAX_DAYS = 9999;

  public final static int DEFAULT_MAX_DAYS = 7;

  private String weekdays[] = null;
  private String objectTypes[][] = null;

  public SearchDefs( Translator translator ) {
    // The array order fixes the index: 0 is Sunday and 6 is Saturday.
    weekdays = new String[] { 
        translator.translate( "Sunday" ),
        translator.translate( "Monday" ),
        translator.translate( "Tuesday" ),
        translator.translate( "Wednesday" ),
        translator.translate( "Thursday" ),
        translator.translate( "Friday" ),
        translator.translate( "Saturday" ) };

    // display name and object type code
    objectTypes = new String[][] {
        {translator.translate( "Library Documents" ), "3" },
        {translator.translate( "Library Folders" ),  "2" },
        {translator.translate( "Channels" ),  "4" },
        {translator.translate( "Discussion Boards" ),     "9" } };
  }

  /**
   * Returns the stored array itself, so a change made by one caller is seen by every later caller
   * of this instance.
   */
  public String[] getWeekdays() { return weekdays; }
  public String[][] getObjectTypes() { return objectTypes; }
}
