package com.ca.portal.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a list of HTTP request headers and sets them on connections to URLs.
 */
public class URLHeaderManager {

    /** header name to value, in the order the headers were added */
    private static Map headers = new LinkedHashMap();

    private URLHeaderManager() {
    }

    /**
     * Adds a header to send; a header added again under the same name gets the new value.
     *
     * @param name the header name, for example "Authorization"
     * @param value the header value
     */
    public static synchronized void addHeader(String name, String value) {
        // The map is shared by every caller. Putting a name again replaces its value but keeps the
        // name's first position in the order.
        headers.put(name, value);
    }

    /**
     * Opens a connection to the URL and sets every added header on it as a request property.
     * The connection is not connected yet, so the caller may add to it before reading.
     *
     * @param url the URL to connect to
     * @return the connection carrying the headers
     * @throws IOException if the connection cannot be opened
     */
    public static synchronized URLConnection setHeaders(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        // The loop runs inside a method synchronized on the class, as addHeader is, so the map
        // cannot change mid-iteration.
        Iterator iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // setRequestProperty replaces any value the connection already had for this name.
            conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        return conn;
    }
}
