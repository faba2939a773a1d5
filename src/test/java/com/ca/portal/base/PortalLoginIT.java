package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * Logs in to the portal that the build starts in Jetty, the way a browser does.
 */
public class PortalLoginIT {

    static final String ROOT = "http://localhost:" + System.getProperty("it.port", "8080") + "/servlet/portal/";

    /** The browser's cookies, set in the order the answers give them. */
    Map cookies;

    @Before
    public void newBrowser() {
        cookies = new HashMap();
    }

    /** Answer of one request: status, the WWW-Authenticate header and the body. */
    static class Page {
        int status;
        String challenge;
        String location;
        String body;
    }

    Page get(String url, String user, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        StringBuffer cookie = new StringBuffer();
        for (Iterator i = cookies.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
        }
        con.setRequestProperty("Cookie", cookie.toString());
        if (user != null) {
            String pair = user + ":" + password;
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("ISO-8859-1")));
        }
        Page page = new Page();
        page.status = con.getResponseCode();
        page.challenge = con.getHeaderField("WWW-Authenticate");
        page.location = con.getHeaderField("Location");
        for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(con.getHeaderFieldKey(i))) {
                String c = con.getHeaderField(i);
                c = c.indexOf(';') < 0 ? c : c.substring(0, c.indexOf(';'));
                cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
            }
        }
        InputStream in = page.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        page.body = out.toString("ISO-8859-1");
        return page;
    }

    /** Logs in with HTTP Basic and follows the portal's cookie-test redirect to the first page. */
    Page login(String user, String password) throws Exception {
        Page page = get(ROOT, user, password);
        Matcher m = Pattern.compile("top\\.location\\.href='([^']*)'").matcher(page.body);
        assertTrue("startup redirect expected: " + page.body, m.find());
        return get(new URL(new URL(ROOT), m.group(1)).toString(), user, password);
    }

    String sessionId() {
        String id = (String) cookies.get("sessionid");
        return id == null || id.length() == 0 ? null : id;
    }

    @Test
    public void adminReachesWorkplace() throws Exception {
        Page page = login("admin", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("Welcome, admin"));
        // the admin's first workplace is created on the first visit and listed
        assertTrue(page.body, page.body.contains("<B>New Workplace</B>"));
        // the session cookie alone carries the next request
        assertEquals(200, get(ROOT + "workplace", null, null).status);
    }

    @Test
    public void wrongPasswordIsChallenged() throws Exception {
        Page page = get(ROOT, "admin", "wrong");
        assertEquals(401, page.status);
        assertEquals("Basic Realm=\"Portal\"", page.challenge);
        assertEquals(null, sessionId());
    }

    @Test
    public void logoffEndsSession() throws Exception {
        login("admin", "admin");
        String id = sessionId();
        assertNotNull(id);
        assertEquals(302, get(ROOT + "logoff", null, null).status);
        assertEquals(null, sessionId());
        // the session is invalidated a few seconds after the logoff
        int status = 200;
        for (int i = 0; i < 30 && status == 200; i++) {
            Thread.sleep(1000);
            status = get(ROOT + "workplace?SESSION=" + id, null, null).status;
        }
        assertEquals(401, status);
    }

    @Test
    public void rememberMeCookieLogsIn() throws Exception {
        Page page = get(ROOT + "login?PORTAL_UN=admin&PORTAL_PW=admin&rememberme=on", null, null);
        assertEquals(200, page.status);
        String remembered = (String) cookies.get("portalAuth");
        assertTrue(remembered, remembered.startsWith(Base64.getEncoder().encodeToString("admin".getBytes()) + ":"));

        // a new browser that holds only the remember-me cookie is let in
        newBrowser();
        cookies.put("portalAuth", remembered);
        page = get(ROOT, null, null);
        assertTrue(page.body, page.body.contains("escmd=startup"));
        assertNotNull(sessionId());

        // a changed signature is refused
        newBrowser();
        char last = remembered.charAt(remembered.length() - 1);
        cookies.put("portalAuth", remembered.substring(0, remembered.length() - 1) + (last == '0' ? '1' : '0'));
        assertEquals(401, get(ROOT, null, null).status);
        assertEquals(null, sessionId());
    }

    @Test
    public void newWorkplaceIsCreatedAndEachLoadsById() throws Exception {
        login("admin", "admin");
        String first = (String) cookies.get("workplace");
        Page page = get(ROOT + "workplace/new", null, null);
        assertEquals(302, page.status);
        page = get(new URL(new URL(ROOT), page.location).toString(), null, null);
        String second = (String) cookies.get("workplace");
        assertTrue(first + " " + second, !first.equals(second));
        // the other workplace is listed with a link to it
        assertTrue(page.body, page.body.contains("workplace/load/" + first + "\""));
        get(ROOT + "workplace/load/" + first, null, null);
        assertEquals(first, cookies.get("workplace"));
    }
}
