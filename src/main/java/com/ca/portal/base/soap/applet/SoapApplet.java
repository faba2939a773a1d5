/*
 * Builds SOAP envelopes for a few portal operations, posts them to the portal's "soap" endpoint
 * and reads the reply by plain string searches. init sets the connection and encoding settings
 * from the document base URL and the applet parameters. Page script then calls setParam and
 * setMethod, and after that execute, getUsers or getGroups. Each of these rebuilds the shared
 * soapRequest buffer, sends it, and stores the reply's message element in a static field that
 * getMessage returns. execute returns the boolean return element and clears the params afterwards;
 * getUsers and getGroups return the raw return text and leave params in place.
 */
package com.ca.portal.base.soap.applet;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/*****************************************************************
 *
 * Portal DHTML SoapApplet class.
 *
 * This is the class for an applet to handle some DHTML Portal
 * specific Soap operations. This is a partial implementation, however
 * and hard coded to perform just the specific ones needed to
 * meet portal features. It sends the soap request to the portal
 * servlet.
 */
public class SoapApplet extends Applet
{
   private boolean DEBUG = false;
   /**
    * Returned unchanged by getAppletName.
    */
   public String APPLET_NAME = "soapapplet";

   // parameters passed in
   private static final String TITLE = "TITLE";
   /**
    * Keys into params. They are private, so callers of setParam pass the same literal strings (for
    * example "TITLE") for the builders to find them.
    */
   private static final String QUERY = "QUERY";
   private static final String WORKPLACE_ID = "WORKPLACE_ID";
   private static final String WORKPLACE_DATA = "WORKPLACE_DATA";
   private static final String SPIDER_URL = "SPIDER_URL";
   private static final String SPIDER_TITLE = "SPIDER_TITLE";
   private static final String SPIDER_DESCRIPTION = "SPIDER_DESCRIPTION";
   private static final String USERKEY = "USERKEY";
   private static final String USERADMIN = "USERADMIN";
   private static final String WHICH_INCREMENT = "WHICH_INCREMENT";
   private static final String ENCODING = "ENCODING";
   private static final String XMLENCODING = "XMLENCODING";
   private static final String CHARSET = "CHARSET";

   // constants for setting headers.
   public static final String CHARSETHEADER = "PORTALAPPLETCHARSET";
   /**
    * Header names sent on every request, carrying the encoding, XML encoding and charset read in
    * init.
    */
   public static final String XMLENCODINGHEADER = "PORTALAPPLETXMLENCODING";
   public static final String ENCODINGHEADER = "PORTALAPPLETENCODING";
   /**
    * Public key under which getUsers reads the pattern it sends as likePattern.
    */
   public static final String USERQUERY = "USERQUERY";

   /**
    * Static, so every instance of this class in the same class loader shares the most recently
    * stored reply message.
    */
   private static String message = "";





   // post init config data storage
   private String protocol = null;
   /**
    * The host, protocol and port come from the document base, or from the PROTOCOL, HOST and PORT
    * parameters if reading it throws.
    */
   private String host = null;
   private int port;
   private String path = null;
   private String session = null;
   /**
    * init replaces all three defaults with getParameter results, which are null when a parameter
    * is absent, so the defaults only hold before init runs.
    */
   private String encoding = "ISO-8859-1";
   private String xmlEncoding = "ISO-8859-1";
   private String charset = "ISO-8859-1";

   /**
    * Holds the envelope from the last builder call; each builder replaces it with a new buffer,
    * and the request methods send whatever it holds.
    */
   private StringBuffer soapRequest = new StringBuffer();

   /**
    * Maps parameter name to value. setParam never stores null, but a key that was never set still
    * reads back as null.
    */
   private Hashtable params = new Hashtable();

   /**
    * Chooses the builder in execute. The three save builders also use it as the "urn:" namespace
    * of the operation element.
    */
   private String method = null;


/** 
 * Method init.
 */
public void init()
{
   showStatus( " " );
   // See if we're in debug mode
   if( "true".equals( getParameter( "debug" ) ) )
      DEBUG = true;

   // Also clears the status text through the applet context.
   getAppletContext().showStatus( "" );

   // First attempt to get initial parameters based on default setup info.
   // If we can't obtain all of that, at least get what you can so that the
   // console error messages will be helpful to people.
   String name = this.getClass().getName();

   // Get the important information.
   try
   {
      // URL.getPort returns -1 when the document base has no explicit port, so port is not always
      // a positive number here.
      protocol = this.getDocumentBase().getProtocol();
      port = this.getDocumentBase().getPort();
      host = this.getDocumentBase().getHost();
   }
   catch( Exception e )
   {
      // Used only when reading the document base throws. If PORT is missing or not a number, port
      // stays 0, which triggers the configuration printout below.
      protocol = this.getParameter( "PROTOCOL" );
      host = this.getParameter( "HOST" );
      try
      {
         port = Integer.parseInt( this.getParameter( "PORT" ) );
      }
      catch( Exception ee )
      {}
   }
   // These are read in every case; a missing parameter sets the field to null.
   path = this.getParameter( "PATH" );
   session = this.getParameter( "SESSION" );
   encoding = this.getParameter( "ENCODING" );
   xmlEncoding = this.getParameter( "XMLENCODING" );
   charset = this.getParameter( "CHARSET" );

   // Converts "UTF-8" to the Java name "UTF8" before the value is used for the stream encodings
   // and the ENCODINGHEADER value.
   if( "UTF-8".equals( encoding ) )
      encoding = "UTF8";

   // If not all values are passed in, give instructions.
   if(protocol == null ||
      port == 0 ||
      host == null ||
      path == null ||
      session == null ||
      charset == null ||
      xmlEncoding == null ||
      encoding == null )
   {
      // Only prints a sample applet tag to the console. init does not stop, and later requests
      // concatenate any null setting as the text "null".
      System.out.println( "Soap Applet" );
      System.out.println( "CONFIGURATION:" );
      System.out.println();
      System.out.println( "<applet name=\"SoapApplet\" code=\"" + name + "\" height=0 width=0>" );
      System.out.println( "<param name=\"PROTOCOL\" value=\"PROTOCOL_VALUE\">" );
      System.out.println( "<param name=\"HOST\" value=\"HOST\">" );
      System.out.println( "<param name=\"PORT\" value=\"PORT\">" );
      System.out.println( "<param name=\"PATH\" value=\"PORTAL_URL\">" );
      System.out.println( "<param name=\"SESSION\" value=\"SESSION\">" );
      System.out.println( "<param name=\"ENCODING\" VALUE=\"ENCODING\">" );
      System.out.println( "<param name=\"XMLENCODING\" VALUE=\"XMLENCODING\">" );
      System.out.println( "<PARAM NAME=\"CHARSET\" VALUE=\"CHARSET\">" );
      System.out.println( "</applet>" );
      System.out.println();
   }

   showStatus( " " );

}

   public String getAppletName() { return( APPLET_NAME ); }

   /**
    * An empty string replaces null, so a key that was set never yields "null" in the envelope.
    */
   public void setParam( String name, String value )
   {
      // don't allow nulls
      if( value == null )
         value = "";

      params.put( name, value );
   }

   public void setMethod( String theMethod )
   {
      // A null argument is ignored, and the method chosen before stays in effect.
      if( theMethod != null )
         method = theMethod;
   }


/**
 * execute - does all the work and returns boolean result
 * 
 * @return boolean
 */
public boolean execute()
{
   showStatus( " " );
   URL url = null;
   URLConnection conn = null;
   StringBuffer result = new StringBuffer();

   // Set your params, then invoke using method name
   if ("portal-save-search".equalsIgnoreCase(method))
   {
      // The method is matched without regard to case. Each branch fills soapRequest from params
      // before anything is sent.
      buildSearchSoapRequest();
   }
   else if ("portal-save-workplace".equalsIgnoreCase(method))
   {
      buildWorkplaceSoapRequest();
   }
   else if ("portal-save-spider".equalsIgnoreCase(method))
   {
      buildSaveSpiderSoapRequest();
   }
   else
   {
      // An unknown or null method returns at once: no request is sent and params are not cleared.
      return false;
   }

   String urlString = protocol + "://" + host + ":" + port + path + "soap";
   try
   {
      url = new URL(urlString);
      conn = url.openConnection();
      conn.setDoInput(true);
      // For an HTTP connection, setting doOutput makes the request a POST carrying the envelope as
      // its body.
      conn.setDoOutput(true);

      // Request properties must be set before getOutputStream connects, because they cannot be
      // changed after that.
      conn.setRequestProperty(this.ENCODINGHEADER, encoding);
      conn.setRequestProperty(this.XMLENCODINGHEADER, xmlEncoding);
      conn.setRequestProperty(this.CHARSETHEADER, charset);

      // The body bytes use encoding, while the XML declaration inside announces xmlEncoding; the
      // two settings are passed separately and may differ.
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), encoding));
      bw.write(soapRequest.toString());
      bw.flush();
      bw.close();

      // read response here
      BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
      String s = null;
      boolean first = true;
      // readLine drops line terminators and the loop joins lines with "\n", so CRLF replies become
      // LF and a final newline is lost.
      while ((s = br.readLine()) != null)
      {
         // Just so StringBuffer will not double new lines.
         if (first)
         {
            first = false;
         }
         else
         {
            result.append("\n");
         }
         result.append(s);
      }
      br.close();

   }

   catch (Exception e)
   {
      // Any failure, including an HTTP error status raised by getInputStream, is only printed.
      // result keeps what was read so far, possibly nothing, and an empty reply parses to false
      // with an empty message.
      e.printStackTrace();
   }

   // parse result and get boolean return value

   params.clear();

   // params were cleared just above, so the next execute call starts with no values. The message
   // is stored as a side effect.
   return getBooleanResult(result.toString());
}



/**
 * getUsers - will do a Soap getUserList only, returning the content of the
 * return element of the response.
 * 
 * @return String
 */
public String getUsers()
{
   showStatus(" ");

   // Keys that were never set give null here, which the builder writes as the text "null". params
   // are not cleared by this method, so the values carry over to later calls.
   String userKey = (String) params.get(USERKEY);
   String which = (String) params.get(WHICH_INCREMENT);
   String query = (String) params.get(USERQUERY);

   URL url = null;
   URLConnection conn = null;
   StringBuffer result = new StringBuffer();


   // Set your params;
   buildGetUsersSoapRequest(which, userKey, query);

   // The endpoint URL, request headers and reply reading are the same as in execute.
   String urlString = protocol + "://" + host + ":" + port + path + "soap";
   try
   {
      url = new URL(urlString);
      conn = url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);

      conn.setRequestProperty(this.ENCODINGHEADER, encoding);
      conn.setRequestProperty(this.XMLENCODINGHEADER, xmlEncoding);
      conn.setRequestProperty(this.CHARSETHEADER, charset);

      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), encoding));
      bw.write(soapRequest.toString());
      bw.flush();
      bw.close();

      // read response here
      BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
      String s = null;
      boolean first = true;
      while ((s = br.readLine()) != null)
      {
         // Just so StringBuffer will not double new lines.
         if (first)
         {
            first = false;
         }
         else
         {
            result.append("\n");
         }
         result.append(s);
      }
      br.close();

   }

   catch (Exception e)
   {
      // On failure, the partial or empty reply makes getGroupString return null.
      e.printStackTrace();
   }

   // parse result and get user list

   return getGroupString(result.toString());

}



/**
 * getGroups - will do a Soap getGroupList only, returning the content of the
 * return element of the response.
 * 
 * @return String
 */
public String getGroups()
{
   showStatus(" ");

   // Same request flow as getUsers, with USERADMIN in place of the user query.
   String userKey = (String) params.get(USERKEY);
   String userAdmin = (String) params.get(USERADMIN);

   String which = (String) params.get(WHICH_INCREMENT);
   URL url = null;
   URLConnection conn = null;
   StringBuffer result = new StringBuffer();


   // Set your params;
   buildGetGroupsSoapRequest(which, userKey, userAdmin);

   String urlString = protocol + "://" + host + ":" + port + path + "soap";
   try
   {
      url = new URL(urlString);
      conn = url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);

      conn.setRequestProperty(this.ENCODINGHEADER, encoding);
      conn.setRequestProperty(this.XMLENCODINGHEADER, xmlEncoding);
      conn.setRequestProperty(this.CHARSETHEADER, charset);

      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), encoding));
      bw.write(soapRequest.toString());
      bw.flush();
      bw.close();

      // read response here
      BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
      String s = null;
      boolean first = true;
      while ((s = br.readLine()) != null)
      {
         // Just so StringBuffer will not double new lines.
         if (first)
         {
            first = false;
         }
         else
         {
            result.append("\n");
         }
         result.append(s);
      }
      br.close();

   }

   catch (Exception e)
   {
      // Errors are only printed, so the caller gets null when no return element was read.
      e.printStackTrace();
   }

   // parse result and get group list

   return getGroupString(result.toString());

}



   /**
    * buildSearchSoapRequest - build request using default params
    */
   private void buildSearchSoapRequest()
   {
      int contentLength = -1;
      StringBuffer body = new StringBuffer();
      // Title and query come from params. Missing keys give null, which appears as "null" in the
      // envelope.
      String title = (String) params.get(TITLE);
      String query = (String) params.get(QUERY);

      String url = path + "soap";
      // xmlEncoding is inserted as it is, without escaping.
      body.append( "<?xml version='1.0' encoding='" + xmlEncoding + "'?>" );


      body.append( "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">" );
      body.append( "<SOAP-ENV:Body>" );
      // The namespace comes from the method field, for example "urn:portal-save-search".
      body.append( "<ns1:saveSoapSearchDocument xmlns:ns1=\"urn:" + method + "\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" );
      body.append( "<session xsi:type=\"xsd:string\">" + escapeXml(session) + "</session>" );
      body.append( "<title xsi:type=\"xsd:string\">" + escapeXml(title) + "</title>" );
      body.append( "<queryString xsi:type=\"xsd:string\">" + escapeXml(query) + "</queryString>" );
      body.append( "</ns1:saveSoapSearchDocument>" );
      body.append( "</SOAP-ENV:Body>" );
      body.append( "</SOAP-ENV:Envelope>" );

      // Replaces the shared buffer, so a request built earlier is not sent with this one.
      soapRequest = new StringBuffer();
      soapRequest.append( body.toString() );

   }


   /**
    * buildWorkplaceSoapRequest - build request using default params
    */
   private void buildWorkplaceSoapRequest()
   {
      int contentLength = -1;
      StringBuffer body = new StringBuffer();
      String pageId = (String) params.get(WORKPLACE_ID);
      String data = (String) params.get(WORKPLACE_DATA);

      String url = path + "soap";
      body.append("<?xml version='1.0' encoding='" + xmlEncoding + "'?>");


      body.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">");
      body.append("<SOAP-ENV:Body>");
      body.append("<ns1:saveSoapWorkplace xmlns:ns1=\"urn:" + method + "\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
      body.append("<postedData xsi:type=\"xsd:string\">" + escapeXml(data) + "</postedData>");
      body.append("<session xsi:type=\"xsd:string\">" + escapeXml(session) + "</session>");
      // Typed xsd:long, but the value is sent exactly as stored, with no check that it is numeric.
      body.append("<desiredPageID xsi:type=\"xsd:long\">" + escapeXml(pageId) + "</desiredPageID>");
      body.append("</ns1:saveSoapWorkplace>");
      body.append("</SOAP-ENV:Body>");
      body.append("</SOAP-ENV:Envelope>");

      soapRequest = new StringBuffer();
      soapRequest.append(body.toString());

   }


   /**
    * buildSaveSpiderSoapRequest - build request using default params
    */
   private void buildSaveSpiderSoapRequest()
   {
      int contentLength = -1;
      StringBuffer body = new StringBuffer();
      String spiderUrl = (String) params.get(SPIDER_URL);
      String spiderTitle = (String) params.get(SPIDER_TITLE);
      String spiderDescription = (String) params.get(SPIDER_DESCRIPTION);

      String url = path + "soap";
      body.append( "<?xml version='1.0' encoding='" + xmlEncoding + "'?>" );

      body.append( "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">" );
      body.append( "<SOAP-ENV:Body>" );
      body.append( "<ns1:saveSpiderLink xmlns:ns1=\"urn:" + method + "\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" );
      body.append( "<session xsi:type=\"xsd:string\">" + escapeXml(session) + "</session>" );
      body.append( "<spiderUrl xsi:type=\"xsd:string\">" + escapeXml(spiderUrl) + "</spiderUrl>" );
      body.append( "<spiderTitle xsi:type=\"xsd:string\">" + escapeXml(spiderTitle) + "</spiderTitle>" );
      body.append( "<spiderDescription xsi:type=\"xsd:string\">" + escapeXml(spiderDescription) + "</spiderDescription>" );
      body.append( "</ns1:saveSpiderLink>" );
      body.append( "</SOAP-ENV:Body>" );
      body.append( "</SOAP-ENV:Envelope>" );

      soapRequest = new StringBuffer();
      soapRequest.append( body.toString() );

   }


   /**
    * buildGetUsersSoapRequest - build request using default params
    */
   private void buildGetUsersSoapRequest( String which, String userKey, String query)
   {
      int contentLength = -1;
      StringBuffer body = new StringBuffer();


      String url = path + "soap";
      // This local variable hides the method field, so the namespace is always
      // "urn:portal-get-users", whatever setMethod chose.
      String method = "portal-get-users";

      body.append("<?xml version='1.0' encoding='" + xmlEncoding + "'?>");

      body.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">");
      body.append("<SOAP-ENV:Body>");
      body.append("<ns1:getUserList xmlns:ns1=\"urn:" + method + "\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
      body.append("<session xsi:type=\"xsd:string\">" + escapeXml(session) + "</session>");
      body.append("<whichIncrement xsi:type=\"xsd:string\">" + escapeXml(which) + "</whichIncrement>");
      body.append("<userKey xsi:type=\"xsd:string\">" + escapeXml(userKey) + "</userKey>");
      // The USERQUERY value is sent as likePattern.
      body.append("<likePattern xsi:type=\"xsd:string\">" + escapeXml(query) + "</likePattern>");
      body.append("</ns1:getUserList>");
      body.append("</SOAP-ENV:Body>");
      body.append("</SOAP-ENV:Envelope>");

      soapRequest = new StringBuffer();
      soapRequest.append(body.toString());

   }


   /**
    * buildGetGroupsSoapRequest - build request using default params
    */
   private void buildGetGroupsSoapRequest( String which, String userKey, String userAdmin )
   {
      int contentLength = -1;
      StringBuffer body = new StringBuffer();

      String url = path + "soap";
      // This local variable hides the field as well, giving the fixed namespace
      // "urn:portal-get-groups".
      String method = "portal-get-groups";

      body.append("<?xml version='1.0' encoding='" + xmlEncoding + "'?>");

      body.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">");
      body.append("<SOAP-ENV:Body>");
      body.append("<ns1:getGroupList xmlns:ns1=\"urn:" + method + "\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
      body.append("<session xsi:type=\"xsd:string\">" + escapeXml(session) + "</session>");
      body.append("<whichIncrement xsi:type=\"xsd:string\">" + escapeXml(which) + "</whichIncrement>");
      body.append("<userKey xsi:type=\"xsd:string\">" + escapeXml(userKey) + "</userKey>");
      body.append("<userAdmin xsi:type=\"xsd:string\">" + escapeXml(userAdmin) + "</userAdmin>");
      body.append("</ns1:getGroupList>");
      body.append("</SOAP-ENV:Body>");
      body.append("</SOAP-ENV:Envelope>");

      soapRequest = new StringBuffer();
      soapRequest.append(body.toString());

   }


   /**
    * escapeXml - encodes a value for use as XML element content
    */
   private static String escapeXml( String value )
   {
      // A null passes through, and string concatenation then writes it as "null".
      if (value == null)
         return null;

      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         // Escapes all five XML special characters. Example: a<b & 'c' becomes a&lt;b &amp;
         // &apos;c&apos;.
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }


   /**
    * Method to parse xml response for message and return boolean result
    * 
    * @return boolean
    */
   private boolean getBooleanResult( String result )
   {
      // Finds only the first match, and only when the tag's attribute text matches exactly, quotes
      // included.
      int startMsg = result.toString().indexOf("<message xsi:type=\"xsd:string\">");
      int endMsg = result.toString().indexOf("</message>");

      String msg = "";
      // 31 is the length of the opening message tag searched for above, so the substring starts
      // just after it.
      if (startMsg > -1 && endMsg > -1)
         msg = result.substring(startMsg + 31, endMsg);

      setMessage(msg);

      int start = result.toString().indexOf("<return xsi:type=\"xsd:boolean\">");
      int end = result.toString().indexOf("</return>");

      boolean success = false;
      String value = null;
      if (start > -1 && end > -1)
      {
         // 31 is also the length of the opening return tag, so value is the text between the two
         // tags.
         value = result.substring(start + 31, end);
         // Case is ignored. Anything else, including surrounding whitespace or a missing element,
         // gives false.
         if ("true".equalsIgnoreCase(value))
         {
            success = true;
         }
      }

      return success;
   }


   /**
    * Method getGroupString - stores the response message and returns the raw
    * content of the return element, or null if there is none
    * 
    * @return String
    */
   private String getGroupString( String result )
   {
      int startMsg = result.toString().indexOf("<message xsi:type=\"xsd:string\">");
      int endMsg = result.toString().indexOf("</message>");

      String msg = "";
      if (startMsg > -1 && endMsg > -1)
         msg = result.substring(startMsg + 31, endMsg);

      setMessage(msg);

      // This is the same xsd:boolean-typed return tag that execute looks for, so list replies are
      // found only when the server uses exactly this tag.
      int start = result.toString().indexOf("<return xsi:type=\"xsd:boolean\">");
      int end = result.toString().indexOf("</return>");

      String groupList = null;
      if (start > -1 && end > -1)
      {
         // Returned unescaped, so entities such as &amp; stay in the string the caller receives.
         groupList = result.substring(start + 31, end);
      }

      // null means no return element was found, which is also the result when the request failed.
      return groupList;
   }



   public void setMessage(String msg)
   {
      // Writes the static field, so the value is seen by every instance and replaced by the next
      // parsed reply.
      message = msg;
   }


   public String getMessage() { return message; }


/** 
 * Method start.
 */
public void start()
{
   // start, stop and destroy only clear the status bar; they keep no state.
   showStatus( " " );
}

/** 
 * Method stop.
 */
public void stop()
{
   showStatus( " " );
}

/** 
 * Method destroy.
 */
public void destroy()
{
   showStatus( " " );
}

/** 
 * Method getAppletInfo.
 * @return String
 */
public String getAppletInfo()
{
   // No applet description is given.
   return null;
}

/** 
 * Method getParameterInfo.
 * @return String[][]
 */
public String[][] getParameterInfo()
{
   // No parameter descriptions are given, even though init reads several parameters.
   return null;
}

}
