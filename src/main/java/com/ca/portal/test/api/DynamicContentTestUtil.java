/*
 * Test component for the dynamic content framework that echoes back what the framework passes in.
 * The view lists the user context fields, each request parameter, the post URL, the component key
 * and the last notification time. The configuration screen is a form with three text areas
 * prefilled from PARAM1 to PARAM3. setComponentKey and notified store state that later views show.
 */
package com.ca.portal.test.api;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.DynamicContentUtility;
import com.ca.portal.base.api.UserContext;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/*
 * This is a test implementation of Dynamic Content for error checking of
 * Dynamic Content Framework
 */
public class DynamicContentTestUtil implements DynamicContent
{
  /**
   * Zero until setComponentKey is called.
   */
  long componentkey = 0;
  /**
   * Empty until the first notified() call, then that call's date text.
   */
  String lastnotifiedStr = "";

  public String getComponentView(UserContext uc, Map params, String formPostURL) throws Exception
  {
    String result = "<PRE>\nUserContext.localeStr = " + uc.getLocaleStr()
                    + "\nUserContext.Msg = " + uc.getMsg()
                    + "\nUserContext.ObjectKey = " + uc.getObjectKey()
                    + "\nUserContext.getSessionId = " + uc.getSessionId()
                    + "\n";
    Iterator keys = params.keySet().iterator();
    while(keys.hasNext())
    {
      Object currentkey = keys.next();
      Object value = params.get(currentkey);
      // Keys and values are HTML-escaped; a null value prints as "null", and line order follows
      // the map's iteration order.
      result = result + "\nMap " + escapeHtml(String.valueOf(currentkey)) + " = "
               + escapeHtml(String.valueOf(value));
    }

    result = result + "\nformPostURL = " + formPostURL
             + "\ncomponentKey = " + componentkey
             + "\nlast Notified = " + lastnotifiedStr + "<PRE>";

    return result;
  }

  public String getConfigurationScreen(UserContext us, Map params, String formPostURL) throws Exception
  {
    String param1 = (String)params.get("PARAM1");
    String param2 = (String)params.get("PARAM2");
    String param3 = (String)params.get("PARAM3");

    // Missing parameters become empty text areas instead of the text "null".
    if(param1 == null)
      param1 = "";
    if(param2 == null)
      param2 = "";
    if(param3 == null)
      param3 = "";

    String config = "<FORM NAME=form ACTION=\"" + formPostURL + "\" METHOD=POST>"
                    + "Please enter parameters<BR>"
                    + "<TEXTAREA ROWS=2 COLS=50 NAME=PARAM1>" + escapeHtml(param1) + "</TEXTAREA><BR>"
                    + "<TEXTAREA ROWS=2 COLS=50 NAME=PARAM2>" + escapeHtml(param2) + "</TEXTAREA><BR>"
                    + "<TEXTAREA ROWS=2 COLS=50 NAME=PARAM3>" + escapeHtml(param3) + "</TEXTAREA><BR>"
                    + "<INPUT TYPE=SUBMIT VALUE=\"OK\">"
                    + "<INPUT TYPE=RESET VALUE=\"RESET\">"
                    + "</FORM>";

    return config.toString();
  }

 /**
  * Replaces the five HTML-special characters with entities one character at a time, e.g. a<b&"c"
  * becomes a&lt;b&amp;&quot;c&quot;; other characters pass through. s must not be null; callers
  * pass String.valueOf results or values already defaulted to "".
  */
 private static String escapeHtml(String s)
 {
   StringBuffer buf = new StringBuffer(s.length());
   for (int i = 0; i < s.length(); i++)
   {
     char c = s.charAt(i);
     switch (c)
     {
       case '<': buf.append("&lt;"); break;
       case '>': buf.append("&gt;"); break;
       case '&': buf.append("&amp;"); break;
       case '"': buf.append("&quot;"); break;
       case '\'': buf.append("&#39;"); break;
       default: buf.append(c);
     }
   }
   return buf.toString();
 }

 public boolean isConfigurable()
 {
   return true;
 }

 public void notified()
 {
   Date mydate = new Date();
   lastnotifiedStr = mydate.toString();
 }

 public void setComponentKey(long key)
 {
   componentkey = key;
 }

  public void setDynamicContentUtility(DynamicContentUtility util)
  {

  }

 public Map validateConfiguration(UserContext uc, Map map) throws Exception
 {
    // Marks the incoming map itself and returns that same map; no configuration is rejected.
    map.put("configuration","validated");
    return map;
 }


}
