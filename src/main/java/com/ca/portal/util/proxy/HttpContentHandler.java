package com.ca.portal.util.proxy;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Picked by the exact bare MIME type that getMimeType returns; handleResponse writes the whole
 * rewritten body of the target response to the client.
 */
public interface HttpContentHandler {
    /**
     * Add your common MIME types. For text/html and text/plain, two handlers
     * are already available that handle all links, srcs, actions and url paramters.
     */
    public String getMimeType();
	
    /**
     * sends the response back on the original request
     */
    public void handleResponse(HttpServletResponse resp, 
			       URLConnection targetConn, 
			       URL proxyURL,
			       URL targetURL) 
	throws IOException,ServletException,UnknownHostException;
}
