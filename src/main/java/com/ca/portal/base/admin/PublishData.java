/*
 * Bean that holds a list of publisher rows for display. addPublisher appends a row as a String
 * array laid out by the index constants, and each getter reads one column of the row at a list
 * position. It also carries a server-side flag and a locale, both set and read by callers.
 */
package com.ca.portal.base.admin;

import java.util.ArrayList;
import java.util.Locale;

public class PublishData {

   /**
    * Column positions inside each row array. COLUMN_COUNT sets the array length, so positions 0 to
    * 3 are filled.
    */
   private final int KEY_INDEX = 0;
   private final int NAME_INDEX = 1;
   private final int EXTENSION_INDEX = 2;
   private final int TYPE_INDEX = 3;
   private final int SERVLET_INDEX = 4;
   private final int COLUMN_COUNT = 4;

   /**
    * Rows kept in insertion order, each a String[] built by addPublisher.
    */
   private ArrayList publishers = new ArrayList();
   private boolean publishers_Type_Server;

   public final static String BEAN_NAME = "portal_publisher";
   private Locale locale = null;

   public PublishData() { }

   public int getPublisherCount()
   {
      return publishers.size();
   }

   public void setPublisherType(boolean isServerSide)
   {
      publishers_Type_Server = isServerSide;
   }
   public boolean isServerSidePublishers()
   {
      return publishers_Type_Server;
   }

   /**
    * An index outside 0 to getPublisherCount()-1 makes ArrayList.get throw
    * IndexOutOfBoundsException, and the same holds for the other getters.
    */
   public String getPublisherName( int index )
   {
      String[] aPub = (String[])publishers.get(index);
      return aPub[NAME_INDEX];
   }
   public String getPublisherExtension( int index )
   {
      String[] aPub = (String[])publishers.get(index);
      return aPub[EXTENSION_INDEX];
   }
   public String getPublisherContentType( int index )
   {
      String[] aPub = (String[])publishers.get(index);
      return aPub[TYPE_INDEX];
   }

   public String getPublisherKey( int index )
   {
      String[] aPub = (String[])publishers.get(index);
      return aPub[KEY_INDEX];
   }

   public Locale getLocale()
   {
      return this.locale;
   }

   /**
    * The key is stored as decimal text, for example 12 becomes "12", so getPublisherKey returns a
    * String.
    */
   public void addPublisher( int key, String name, String extension, String contentType )
   {
      String[] publisherData = new String[COLUMN_COUNT];

      publisherData[KEY_INDEX] = Integer.toString(key);
      publisherData[NAME_INDEX] = name;
      publisherData[EXTENSION_INDEX] = extension;
      publisherData[TYPE_INDEX] = contentType;

      publishers.add( publisherData );
   }
   public void setLocale(Locale _locale)
   {
      this.locale = _locale;
   }
}
