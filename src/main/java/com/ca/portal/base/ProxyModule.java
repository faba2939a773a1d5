/*
 * Passes a request through an HttpProxyHandler after checking that the user may read the portal
 * document whose key is in the URI. The constructor registers HTML and plain-text content
 * handlers, then any extra handler classes listed in proxy.properties. process resolves the user
 * and translator, checks a static availability switch, parses the object key after "proxy/", and
 * checks read permission. It then hands the handler those user attributes that the header
 * properties allow. Errors before the permission check render an error page, permission failures
 * are thrown as PortalException, and proxy failures are only logged.
 */
package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.util.UserInformationUtility;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.proxy.HtmlContentHandler;
import com.ca.portal.util.proxy.HttpContentHandler;
import com.ca.portal.util.proxy.HttpProxyHandler;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles all proxy module functions.
 * 
 */
public class ProxyModule implements PortalModule {

    public static final String PROXY_ON_URI = "proxy/";

    private static final boolean DEBUG = false;

    /**
     * This is static, so setAvailable on any instance switches proxying for all of them.
     */
    private static boolean doProxy = true;

    private HttpProxyHandler proxyHandler = new HttpProxyHandler();
    private HtmlContentHandler htmlContentHandler = new HtmlContentHandler
      ("text/html");

    private HtmlContentHandler plainContentHandler = new HtmlContentHandler
      ("text/plain");


    public ProxyModule() {

        super();

        proxyHandler.registerContentHandler(htmlContentHandler);
        proxyHandler.registerContentHandler(plainContentHandler);

        try {
            Properties props = new Properties();
            // The directory property is joined directly to the file name, so it needs a trailing
            // separator. If the file or property is missing, the error is ignored and only the two
            // built-in handlers remain.
            props.load(new FileInputStream(new StringBuffer().append
              (System.getProperty("portal.prop.dir")).append
              ("proxy.properties").toString()));

            String classname = null;
            int i = 0;

            // Reads handler.0, handler.1 and so on until the first missing index, so with only
            // handler.0 and handler.2 defined, handler.2 is never read. A class that fails to load
            // or cast is logged and skipped, and the loop continues.
            do {
                classname = (String)props.get( new StringBuffer().append
                  ("handler.").append(i).toString());

                i++;

                if (classname != null) {

                    try {
                        HttpContentHandler handler = (HttpContentHandler)
                          ClassLoaderManager.loadClass(classname).newInstance();

                        proxyHandler.registerContentHandler(handler);

                    } catch (Exception ex) {
                        Log.log(ex);
                    }
                }
            } while (classname != null);
        } catch (Exception ex) {

        }
    }

    /**
     * Processes a standard portal request.
     *
     * @param req the current HTTP request being processed
     * @param res the current HTTP response
     * @param context the servlet context for the current process
     * @param session the current user's portal session
     */
    public void process(HttpServletRequest req, HttpServletResponse res,
      PortalSession session, ServletContext context) throws PortalException {

        User user = null;
        Translator translator = null;
        boolean isAdmin = false;

        // If getUser returns null, isAdmin throws here. Because translator is still null at that
        // point, the message is shown untranslated.
        try {
            user = session.getUser();
            isAdmin = user.isAdmin();
            translator = session.getTranslator();
        } catch (Exception e) {
            //couldn't find the user or something.
            GlobalData.showError(res, translator != null ? translator.translate
              ("User information not found.") : "User information not found.", session);

            Log.log(e);

            return;
        }

        if (!doProxy) {

            //throw a user message:
            throw new PortalException(translator.translate
              ("Proxy unavailable."));
        }

            // "/Portal/proxy/1234/page.htm" gives "1234". "/Portal/proxy/1234" with no slash after
            // the key gives null, parseLong throws, and the error page is shown.
            String objectKeyStr = getObjectKeyFromURI(req.getRequestURI());
            long objectKey = -1;

            try {
                objectKey = Long.parseLong(objectKeyStr);

            } catch (Exception e) {
                GlobalData.showError(res, translator.translate
                  ("Unable to find object key on URI: {0}",
                    new String[] { req.getRequestURI() }), session);

                return;
            }

            //
            // if this user is allowed to see the doc...
            //
            try {
                Document doc = DocumentDbAdapter.getDocument(objectKey);

                if (!user.canRead(doc)) {
                    throw new PortalException(translator.translate
                      ("You do not have permission to view the requested " +
                        "contents."));
                }
            } catch (Exception e) {
                // Every exception here, including the permission-denied PortalException, is
                // wrapped in a new PortalException.
                throw new PortalException(e);
            }

        // map to add to the header for the remote document
        try {

            Map allattributes = UserInformationModule.getMapForUser(user,
              session);

            Properties  userAttributeHeaderProps =
              GlobalData.getUserAttributeHeaderProps();

            Map filteredattributes = UserInformationUtility.filterItemsFromMap
              ( allattributes, userAttributeHeaderProps);


            proxyHandler.handleRequest
              (req, res, filteredattributes);

        } catch (Exception ex) {
            Log.log(ex);
        }
    }

    /*
     *  This next method assumes:
     *
     *  hostname/Portal/proxy/objectkey/extraneous_stuff...
     *
     */
    private String getObjectKeyFromURI(String uri) {

        String objectKeyStr = null;

        if (uri == null) { return null; }

        int proxyIndex = uri.toLowerCase().indexOf(PROXY_ON_URI);

        int afterIdSlash = uri.indexOf("/",
                          (proxyIndex+PROXY_ON_URI.length()));


        // "proxy/" must be found and a slash must follow the key. The slash search starts right
        // after "proxy/", so "proxy//" yields an empty string, which then fails to parse.
        if ((proxyIndex != -1) && (afterIdSlash > proxyIndex)) {
            objectKeyStr = uri.substring(proxyIndex +
                           PROXY_ON_URI.length(), afterIdSlash);

        }

        return objectKeyStr;
    }

    public void setAvailable(boolean available) {
        doProxy = available;
    }

    public boolean getAvailable() {
        return doProxy;
    }
}
