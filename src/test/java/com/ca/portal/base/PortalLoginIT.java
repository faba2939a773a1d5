/*
 * Integration tests of the login flow over HTTP, each starting from a new PortalClient. They drive
 * Basic authentication, the remember-me cookie, logoff and workplace selection, and read status
 * codes, cookies and page text. The get, login and sessionId helpers go through the current
 * browser field, so after newBrowser() replaces it they act for the fresh client.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * Logs in to the portal that the build starts in Jetty, the way a browser does.
 */
public class PortalLoginIT {

    static final String ROOT = PortalClient.ROOT;

    PortalClient browser;

    @Before
    public void newBrowser() {
        browser = new PortalClient();
    }

    Page get(String url, String user, String password) throws Exception {
        return browser.get(url, user, password);
    }

    Page login(String user, String password) throws Exception {
        return browser.login(user, password);
    }

    String sessionId() {
        return browser.sessionId();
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
        // Logoff answers with a redirect that empties the sessionid cookie, and sessionId() treats
        // an empty value as no session.
        assertEquals(302, get(ROOT + "logoff", null, null).status);
        assertEquals(null, sessionId());
        // the session is invalidated a few seconds after the logoff
        int status = 200;
        // Polls once a second for up to 30 tries, passing the old id as the SESSION parameter
        // since the cookie is gone, and stops at the first answer other than 200.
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
        // The remember-me cookie starts with the Base64 user name and a colon; the rest is tested
        // below only by changing its last character.
        String remembered = (String) browser.cookies.get("portalAuth");
        assertTrue(remembered, remembered.startsWith(Base64.getEncoder().encodeToString("admin".getBytes()) + ":"));

        // a new browser that holds only the remember-me cookie is let in
        newBrowser();
        browser.cookies.put("portalAuth", remembered);
        page = get(ROOT, null, null);
        assertTrue(page.body, page.body.contains("escmd=startup"));
        assertNotNull(sessionId());

        // a changed signature is refused
        newBrowser();
        char last = remembered.charAt(remembered.length() - 1);
        // Switches the last character between '0' and '1', e.g. a value ending "a0" ends "a1", so
        // the cookie always differs from the one issued.
        browser.cookies.put("portalAuth", remembered.substring(0, remembered.length() - 1) + (last == '0' ? '1' : '0'));
        assertEquals(401, get(ROOT, null, null).status);
        assertEquals(null, sessionId());
    }

    @Test
    public void newWorkplaceIsCreatedAndEachLoadsById() throws Exception {
        login("admin", "admin");
        String first = (String) browser.cookies.get("workplace");
        Page page = get(ROOT + "workplace/new", null, null);
        assertEquals(302, page.status);
        // The Location of the new-workplace redirect is resolved against ROOT, so a relative path
        // works too.
        page = get(new URL(new URL(ROOT), page.location).toString(), null, null);
        String second = (String) browser.cookies.get("workplace");
        assertTrue(first + " " + second, !first.equals(second));
        // the other workplace is listed with a link to it
        assertTrue(page.body, page.body.contains("workplace/load/" + first + "\""));
        get(ROOT + "workplace/load/" + first, null, null);
        assertEquals(first, browser.cookies.get("workplace"));
    }

    @Test
    public void bookmarkedQueryKeepsItsParametersThroughTheLogin() throws Exception {
        // Basic credentials on a bookmarked search URL must bring the startup redirect back to the
        // same query with escmd=startup appended.
        Page page = get(ROOT + "search?query=test", "admin", "admin");
        assertTrue(page.body, page.body.contains("search?query=test&escmd=startup"));
    }
}
