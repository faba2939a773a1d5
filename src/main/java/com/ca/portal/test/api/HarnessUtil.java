/*
 * Fetches portal pages as a logged-in user and reads expected-output files, both as text with
 * every line ending in "\n", so results compare with equals. getWeb first logs in at the portal
 * root with the user name and password in the query string. It then takes a session id from the
 * response headers and requests the target URL with that id appended.
 */
package com.ca.portal.test.api;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * This calls a URL and returns the web page.
 */
public class HarnessUtil
{
   private static final String SERVERURL = "http://localhost:8080/servlet/portal/";
   private static final String USERNAME = "PORTAL_UN=";
   private static final String PASSWORD = "PORTAL_PW=";
   /**
    * Query parameter names the portal reads for user name, password and session.
    */
   private static final String SESSION = "SESSION=";

   private HarnessUtil()
   {
   }

   public static String getWeb( String urlString, String username, String password, String params )
   {
      URL url = null;
      InputStream in = null;
      BufferedReader br = null;
      StringBuffer source = new StringBuffer();

      try
      {
         url = new URL( SERVERURL + "?" + USERNAME + username + "&" +
            PASSWORD + password );

         URLConnection conn = url.openConnection();
         // Reads the header at index 2, splits it on '=' and ';' and keeps the second token, so
         // "SID=abc; Path=/" gives "abc".
         String field = conn.getHeaderField(2);
         StringTokenizer st = new StringTokenizer( field, "=;");
         st.nextToken();
         String session = st.nextToken(); 

         // Extra params come before the session, e.g. "url?PARAM1=a&SESSION=abc".
         if( params == null )
         {
            url = new URL( urlString + "?" + SESSION + session );
         }
         else
         {
            url = new URL( urlString + "?" + params + "&" + SESSION + session );
         }

         in = url.openStream();
         br = new BufferedReader( new InputStreamReader( in ));

         String line = null;
         while( (line = br.readLine()) != null )
         {
            source.append(line);
            source.append("\n");
         }
      }
      catch( Exception ioe )
         {}

         // Any failure, including a missing header, stops reading without an error and returns the
         // lines read so far, possibly "".
         return source.toString();
   }

   public static String getWeb( String urlString, String username, String password )
   {
      return getWeb( urlString, username, password, null );
   }

   public static String getExpected( String filename )
   {
      try
      {
         BufferedReader file = new BufferedReader( new FileReader( filename ));

         StringBuffer buffer = new StringBuffer();
         String line = null;

         while( (line = file.readLine()) != null )
         {
            buffer.append(line);
            buffer.append("\n");
         }
         return buffer.toString();
      }
      catch( Exception ioe )
      {}
      // Returns null when the file cannot be opened or read.
      return null;
   }
}
