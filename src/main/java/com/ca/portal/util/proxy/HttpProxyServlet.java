/*
 * Proxies every request through one shared HttpProxyHandler, which fetches the target URL embedded
 * in the request path; responses typed text/html or text/plain are passed to the
 * HtmlContentHandler registered for that type.
 */
package com.ca.portal.util.proxy;

import com.ca.portal.util.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpProxyServlet extends HttpServlet
{
    private HttpProxyHandler proxyHandler = new HttpProxyHandler();
    private HtmlContentHandler htmlContentHandler = new HtmlContentHandler("text/html");
    private HtmlContentHandler plainContentHandler = new HtmlContentHandler("text/plain");

    public void init(ServletConfig config) throws ServletException
    {
	proxyHandler.registerContentHandler(htmlContentHandler);
	proxyHandler.registerContentHandler(plainContentHandler);
    }


    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException
    {
	try
	    {
		// With null, no supplemental headers are added, and the status override lookup fails
		// silently, so the target's own status code is sent.
		proxyHandler.handleRequest(req, resp, null);
	    }
	catch (IOException e)
	    {
		// Only logged, so a request without an embedded target URL gets no error status.
		Log.log(e);
	    }
    }

}
