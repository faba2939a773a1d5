/*
 * Integration tests that log in as the administrator before each test and then check entry paths
 * of the running portal over HTTP. The paths covered are the login form posted by a separate
 * client, a template that uses a frameset, the transfer endpoint, module names, help redirects and
 * the system message. JUnit makes a new instance for each test, so each test gets a fresh browser
 * field and a fresh login.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * Entry jobs of the portal servlet beside the login itself: the login form's fields, the
 * frameset start, the transfer between servers, modules loaded by name, help and the system message.
 */
public class PortalEntryIT {

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    @Test
    public void loginFormFieldsLogInAndCloseAskedForClosesTheWindow() throws Exception {
        // A separate client without the admin session shows that the form fields alone log in; a
        // second new client then asks for a page with no session at all.
        PortalClient form = new PortalClient();
        Page page = form.post("login", new String[] {"PORTAL_UN", "admin", "PORTAL_PW", "admin"});
        assertTrue(page.body, page.body.contains("top.location.href='/servlet/portal/login?escmd=startup'"));
        assertNotNull(form.sessionId());
        page = new PortalClient().get("workplace?ONINVALID=close");
        assertTrue(page.body, page.body.contains("window.close()"));
    }

    @Test
    public void framesetTemplateStartsWithItsFramesetAndServesItsFrames() throws Exception {
        // Saves a new template named FramesIT; its key is read back from the template list, where
        // the option's VALUE holds it.
        browser.post("template/save", new String[] {"TEMPLATE", "0", "ISNEW", "1", "NAME", "FramesIT", "FRAMES", "1",
            "CACHE", "0", "LOCALE", "en_US", "PERMS_VIEW", "144", "PERMS_MOD", "0"});
        Matcher m = Pattern.compile("VALUE=\"(\\d+)\">FramesIT ").matcher(browser.get("template").body);
        assertTrue(m.find());
        String key = m.group(1);
        // Points the admin's profile at the new template; the finally block sets it back to 0 so
        // other tests see the default start page.
        browser.post("profile/save", new String[] {"TEMPLATEKEY", key});
        try {
            // without frameset.acs the code's own menu is the frameset
            assertTrue(browser.get("").body.contains("<a href=\"/servlet/portal/profile/interview\">"));

            // The template's folder is named by its key, and files written there change the next
            // answer without a restart.
            File dir = new File("target/it-portal/content/templates/" + key);
            Files.write(new File(dir, "frameset.acs").toPath(),
                "<FRAMESET><FRAME SRC=\"serve?FILE=FRAMESET&FRAME=nav.htm\"><FRAME SRC=\"<EMACRO START/>\"></FRAMESET>".getBytes());
            Files.write(new File(dir, "nav.htm").toPath(), "Menu of <EMACRO USERNAME/>".getBytes());
            assertTrue(browser.get("").body.contains("<FRAME SRC=\"/servlet/portal/workplace/\">"));
            assertTrue(browser.get("search?escmd=startup").body.contains("<FRAME SRC=\"/servlet/portal/search?z8xv1=1\">"));
            assertEquals("Menu of admin", browser.get("serve?FILE=FRAMESET&FRAME=nav.htm").body.trim());
        } finally {
            browser.post("profile/save", new String[] {"TEMPLATEKEY", "0"});
        }
    }

    /**
     * Sends the credentials, the document key and the action as request headers; a body, when
     * given, makes HttpURLConnection send a POST.
     */
    static String transfer(String password, String action, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(PortalClient.ROOT + "transfer").openConnection();
        con.setRequestProperty("username", "admin");
        con.setRequestProperty("password", password);
        con.setRequestProperty("id", "7");
        con.setRequestProperty("action", action);
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body);
        }
        // Reading the answer is what sends the request, so a put is delivered even though its
        // reply goes unused.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("ISO-8859-1");
    }

    @Test
    public void transferPutsAndGetsADocumentsBytes() throws Exception {
        // the administrator's home folder (key 7) stands for the document
        transfer("admin", "put", "bytes from the other server".getBytes());
        assertEquals("bytes from the other server", transfer("admin", "get", null));
        // A wrong password gets an empty body rather than an error status, since getInputStream
        // would throw on a 4xx answer.
        assertEquals("", transfer("wrong", "get", null));
    }

    @Test
    public void modulesAreLoadedByName() throws Exception {
        // Each short name and its class name give the same page; the unknown name shows that
        // "Module" is appended to the name the portal tries to load.
        assertEquals(browser.get("userinfo?prefix=x").body, browser.get("UserInformation?prefix=x").body);
        assertEquals(browser.get("sysmessage").body, browser.get("SystemMessage").body);
        assertEquals(browser.get("prop/7").body, browser.get("Property/7").body);
        assertTrue(browser.get("Nosuch").body.contains("Unable to load module: NosuchModule"));
    }

    @Test
    public void helpRedirectsToTheStartPagesAndSysmessageShowsTheMessage() throws Exception {
        // Help answers with a redirect, read from the Location header because the client follows
        // none; the topic becomes the query of start.htm.
        assertEquals(PortalClient.HOST + "/servlet/media/docs/main/start.htm?profile", browser.get("help?topic=profile").location);
        assertEquals(PortalClient.HOST + "/servlet/media/docs/admin/start.htm", browser.get("help/admin").location);
        // the restricted licence puts its message on the administrator's system message
        assertTrue(browser.get("sysmessage").body.contains("License information invalid."));
    }
}
