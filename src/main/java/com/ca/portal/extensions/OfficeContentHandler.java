/*
 * Serves Word and Excel documents by wrapping them in an HTML page rather than sending them
 * directly. On a first request, handleContent writes a page that sets a cookie named after the
 * document's object key and embeds an iframe that requests the same key again. When that iframe
 * request arrives carrying the cookie, handleContent declines it by returning false. The page
 * script deletes the cookie after one second and on unload, so a later request is wrapped again.
 */
package com.ca.portal.extensions;

import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.handler.content.ContentHandleType;
import com.ca.portal.base.api.handler.content.ContentHandler;
import com.ca.portal.base.api.handler.content.ContentHandlerContext;
import com.ca.portal.base.api.handler.content.UnknownContentException;
import com.ca.portal.util.BrowserDetector;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeContentHandler implements ContentHandler
{
    /**
     * One type per format, both under the same handler name; getHandleTypes returns this array
     * itself.
     */
    final ContentHandleType officeHandleTypes[] = new ContentHandleType[]
    {
        new ContentHandleType("Office Content Handler", "application/msword", ".doc"),
        new ContentHandleType("Office Content Handler", "application/vnd.ms-excel", ".xls")
    };

    public ContentHandleType[] getHandleTypes()
    {
        return officeHandleTypes;
    }

    public boolean handleContent(ContentHandlerContext ctx) throws UnknownContentException
    {
        System.out.println("OfficeContentHander::handleContent " + ctx);

        boolean isHandled = false;

        DocumentContext doc =            ctx.getDocumentCtx();
        HttpServletRequest request =     ctx.getHttpRequest();
        HttpServletResponse response =   ctx.getHttpResponse();
        // The numeric object key, as a decimal string, is both the cookie name and the last
        // segment of the iframe URL.
        String objKey = Long.toString(doc.getObjectKey());

        String userAgent = request.getHeader("User-Agent");
        int browserType = BrowserDetector.getBrowserType(userAgent);
        // Browsers that the detector reports as Netscape are declined before any cookie check.
        if (BrowserDetector.BROWSER_TYPE_NETSCAPE == browserType)
            return(false);

        try
        {
            Cookie [] cookies = request.getCookies();

            // a cookie named after the object marks the request coming from the wrapper page's iframe
            if (cookies != null)
            {
                for (int i=0; i<cookies.length; i++)
                {
                    // A matching cookie means this is the iframe's own load of the document, so
                    // returning false keeps the wrapper from being written again inside the
                    // iframe.
                    if (objKey.equals(cookies[i].getName()))
                        return(false);
                }
            }

            printResponse(request, response, objKey);
            return(true);
        }
        catch (Exception e)
        {
            // Any failure, including one while writing the page, is logged and reported as not
            // handled.
            Log.log(e);
            return(false);
        }
    }

    public String getDisplayView (ContentHandleType handleType, Locale locale)
    {
        // The view name is fixed; neither the handle type nor the locale changes it.
        return "OfficeContentHandler";
    }

    public String getDisplayExtension(ContentHandleType handleType)
    {
        return handleType.getExtension();
    }

    private void printResponse(HttpServletRequest request, HttpServletResponse response, String objKey) throws IOException
    {
        response.setContentType("text/html");

        PrintWriter writer = response.getWriter();

        writer.print("<HTML>");
        writer.print("<HEAD>");
        writer.print("<SCRIPT LANGUAGE=javascript>");
        // The marker cookie is set before the iframe loads, so the iframe's request carries it.
        // killCookie rewrites it with an expiry date in the past, which deletes it.
        writer.print("document.cookie = \"" + objKey + "=cookieValue\";");
        writer.print("setTimeout(\"killCookie()\", 1000);");
        writer.print("function killCookie()");
        writer.print("{");
        writer.print("document.cookie = \"" + objKey + "=cookieValue;expires=Monday, 04-Apr-1970 05:00:00 GMT\";");
        writer.print("}");
        writer.print("</SCRIPT>");
        writer.print("</HEAD>");
        writer.print("<BODY LANGUAGE=javascript onunload=killCookie();>");
        // The iframe URL is the servlet root path followed by serve/ and the key; for example, key
        // 42 gives the root path plus serve/42.
        writer.print("<IFRAME SRC=" + PathUtility.getServletRootPath() + "serve/" + objKey + " width=100% height=100%>");
        writer.print("</IFRAME>");
        writer.print("</BODY>");
        writer.print("</HTML>");
        writer.close();
    }

    private void printError(String msg)
    {
        System.out.println();
        System.out.println(msg);
        System.out.println();
    }
}
