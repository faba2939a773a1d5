package com.ca.portal.test.api.web;

import com.ca.portal.base.properties.HttpHeaders;

import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Tests the headers of headers.properties (HttpHeaders) that the portal sends with the pages it
 * fetches. The settings folder is the one named by the system property portal.prop.dir.
 */
public class HttpHeaderTest extends TestCase {

    private Properties headers;
    private Properties saved;

    public HttpHeaderTest(String name) {
        super(name);
    }

    protected void setUp() {
        headers = HttpHeaders.getInstance().getProperties();
        // The shared HttpHeaders properties are copied before they are cleared, so tearDown can
        // put them back for the other tests.
        saved = (Properties) headers.clone();
        headers.clear();
        headers.setProperty("header.0", "X-Harness:portal test");
        headers.setProperty("header.1", "Proxy-Authorization:Basic aGFybmVzczp0ZXN0");
        // There is no header.2, so header.3 comes after a gap and must not be sent.
        headers.setProperty("header.3", "X-After-Gap:never sent");
    }

    protected void tearDown() {
        headers.clear();
        headers.putAll(saved);
    }

    public void testHeadersAreSetOnTheConnection() throws Exception {
        // openConnection does not connect, so this test needs no running server.
        URLConnection conn = new URL("http://localhost:8080/servlet/portal/").openConnection();
        HttpHeaders.addHeaders(conn);
        assertEquals("portal test", conn.getRequestProperty("X-Harness"));
        // the headers are numbered from 0 and read up to the first number missing
        assertNull(conn.getRequestProperty("X-After-Gap"));
    }

    public void testProxyAuthorization() {
        // The expected value is the header.1 text after "Proxy-Authorization:".
        assertEquals("Basic aGFybmVzczp0ZXN0", HttpHeaders.getProxyAuthorizationHeader());
    }
}
