/*
 * Shows and saves the HTTP proxy settings for the administration pages. process keeps the user
 * context, translator and request buffer in fields for its helpers. On a "save" action it runs
 * savePage before configPage, so the form reflects what was just stored. savePage writes host,
 * port and non-proxy hosts into the Environment singleton, stores the credentials as a Basic proxy
 * header through HttpHeaders, sets JVM system properties, persists the settings and broadcasts a
 * proxy-update event. configPage reloads Environment, recovers the credentials from that header
 * and forwards to the proxy JSP with a prefilled EnvironmentUIData bean.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.properties.Environment;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.uidata.EnvironmentUIData;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.Base64;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
class EnvironmentUI implements PortalModule
{
  /**
   * Request parameter names. The host, port and non-proxy-host names also serve as Environment
   * keys and as the JVM system property names set in savePage.
   */
  public static final String USE_PROXY = "useproxy";
  public static final String USE_PROXY_YES = "yes";
  public static final String USE_PROXY_NO = "no";
  public static final String HTTP_PROXY_HOST = "http.proxyHost";
  public static final String HTTP_PROXY_PORT = "http.proxyPort";
  public static final String HTTP_PROXY_USERNAME = "http.proxyUsername";
  public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
  public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
  public static final String NAME_VALUE_PAIRS = "pairs";

  private final String JSP_CONFIG_PAGE = "admin/proxyconfig.jsp";

  /**
   * Singleton fetched once in the constructor; both helpers call load() before reading or writing
   * it.
   */
  private Environment instance;
  private Translator translator;
  private StringBuffer page;
  private UserContext uc;

  public EnvironmentUI()
  {
    instance = Environment.getInstance();
  }

  /**
   * PortalModule interface.
   *
   * @param req                     Servlet request.
   * @param res                     Servlet response.
   * @param session                 The portal session.
   * @param context                 Servlet context.
   * @exception PortalException equivalent HTTP status code.
   **/
  public void process(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {

    // Per-request state kept in fields so savePage can report through uc and translator without
    // extra parameters.
    uc = session.getUserContext();
    page = (StringBuffer) req.getAttribute("buffer");
    translator = session.getTranslator();
    String[] commands = (String[]) req.getAttribute("commands");
    String action = commands[1];

    // Saving before rendering lets the page show the updated values; only IOException is caught
    // here, so other exceptions leave process.
    try {
      if(action.equalsIgnoreCase("save"))
      {
        savePage(req, res, context);
      }
      configPage(req, res, session, context);
    } catch(IOException e) {
      Log.log(e);
    }
  }

  /**
   * Generate the JSP page showing configuration items for 'environment'.
   *
   * @exception IOException  Equivalent HTTP status code.
   **/
  private void configPage(HttpServletRequest req,
      HttpServletResponse res, PortalSession session, ServletContext context) throws IOException
  {
    // Values are re-read from storage on each display. When there is no configuration file,
    // nothing is forwarded.
    instance.load();
    // Check for non existent configuration
    if ((instance.getFile() == null) || (instance.getFile().exists() == false)) {
      // No page to show is no configuration
    }
    else {
      String proxyHost = instance.get(HTTP_PROXY_HOST);
      String proxyPort = instance.get(HTTP_PROXY_PORT);
      String nonProxyHosts = instance.get(HTTP_NON_PROXY_HOSTS);

      String httpUsername = "";
      String httpPassword = "";
      HttpHeaders hh = HttpHeaders.getInstance();
      // The stored header has the form "Basic " plus base64 of "user:password"; the text after
      // "Basic " is decoded and split at the first colon, e.g. "bob:pw" gives user "bob" and
      // password "pw".
      String proxyAuthorizationHeader = HttpHeaders.getProxyAuthorizationHeader();
      if (proxyAuthorizationHeader != null) {
        String lookfor = "Basic ";
        int basic = proxyAuthorizationHeader.indexOf(lookfor);
        // The credentials following "Basic " are base64 encoded
        if (basic != -1) {
          String encodedString = proxyAuthorizationHeader.substring(basic + lookfor.length());
          String decodedString = new String(new Base64().decode(encodedString));
          if (decodedString != null) {
            int colon = decodedString.indexOf(":");
            httpUsername = decodedString.substring(0, colon);
            httpPassword = decodedString.substring(colon + 1);
          }
        }
      }

      // Missing properties become empty strings, so the bean and the JSP get blank fields instead
      // of null.
      if (proxyHost == null) {
        proxyHost = "";
      }
      if (proxyPort == null) {
        proxyPort = "";
      }
      if (nonProxyHosts == null) {
        nonProxyHosts = "";
      }

      // Generate the prefilled bean for the jsp display
      EnvironmentUIData uiData = new EnvironmentUIData(proxyHost,proxyPort,httpUsername,  httpPassword,nonProxyHosts);

      if(uiData != null)
      {
        // The JSP reads the prefilled values from the "pairs" request attribute.
        req.setAttribute(NAME_VALUE_PAIRS, uiData);
      }

      String url = new StringBuffer()
        .append(PathUtility.getJSPRootPath())
        .append(JSP_CONFIG_PAGE).toString();
      ServletRequestUtility.forwardURL(url, context, req, res);
    }
  }

  /**
   * Saves updates to the proxy configuration.
   *
   * @exception IOException  Equivalent HTTP status code.
   **/
  private void savePage(HttpServletRequest req, HttpServletResponse res, ServletContext context) throws IOException
  {
    instance.load();
    // "yes" (any case) stores the settings and "no" removes them. Any other or missing value
    // changes nothing, yet the settings are still saved and the event is still sent.
    String useProxy = Misc.getParameter(req,USE_PROXY);
    if (USE_PROXY_YES.equalsIgnoreCase(useProxy)) {
      String httpProxyHost = Misc.getParameter(req,HTTP_PROXY_HOST);
      String httpProxyPort = Misc.getParameter(req,HTTP_PROXY_PORT);
      String httpNonProxyHosts = Misc.getParameter(req,HTTP_NON_PROXY_HOSTS);
      String httpUsername = Misc.getParameter(req,HTTP_PROXY_USERNAME);
      String httpPassword = Misc.getParameter(req,HTTP_PROXY_PASSWORD);
      // These credential properties are set before the useProxy check, so they change even when
      // the bean reports no proxy.
      System.setProperty("http.proxyUser", httpUsername);
      System.setProperty("http.proxyPassword", httpPassword);
      // Generate the uidata to save this one
      EnvironmentUIData uidata = new EnvironmentUIData(httpProxyHost,httpProxyPort,httpUsername,httpPassword,httpNonProxyHosts);
      if (uidata.useProxy()) {
        // but 1st save the http.proxyUsername/http.proxyPassword
        // these ones are base64 encoded and stored separately the others
        HttpHeaders hh = HttpHeaders.getInstance();
        // Builds the header in the same "Basic user:password" base64 shape that configPage parses
        // back.
        HttpHeaders.saveProxyAuthorizationHeader("Basic " + new Base64().encode((httpUsername + ":" + httpPassword).getBytes()));
        // Set these properties
        instance.set(HTTP_PROXY_HOST, httpProxyHost, true);
        instance.set(HTTP_PROXY_PORT, httpProxyPort, true);
        instance.set(HTTP_NON_PROXY_HOSTS, httpNonProxyHosts, true);
        // also set the ones for the run-time
        System.setProperty("http.proxyHost", httpProxyHost);
        System.setProperty("http.proxyPort", httpProxyPort);
        System.setProperty("http.nonProxyHosts", httpNonProxyHosts);
      }
    }
    else if (USE_PROXY_NO.equalsIgnoreCase(useProxy)) {
      // Only the three Environment keys are removed; the stored authorization header and the
      // system properties set earlier are left as they were.
      instance.remove(HTTP_PROXY_HOST);
      instance.remove(HTTP_PROXY_PORT);
      instance.remove(HTTP_NON_PROXY_HOSTS);
    }

    // Save the data in the instance
    instance.save();
    // Now notify of the environment change
    PortalEvent ev = new PortalEvent(PortalEvent.TYPE_UPDATE_PROXY);
    // The event is sent after save() so that local listeners see the persisted values.
    MessageService.getMessageService().sendMessageForLocal(ev);
    // Report to the user
    uc.setMsg(translator.translate("Proxy properties updated."));
  }
}
