/*
 * Integration tests for the admin tools, run as admin through PortalClient: the link verifier
 * checks links against a local HTTP server, an update jar is uploaded and extracted, and the
 * screens for publishers, relations, attributes, preferences, default workplaces, the admin tree
 * and content types are posted and checked against their replies and other pages. The helpers b64,
 * jar and join build request values: encoded titles, an in-memory update package and combined
 * field arrays. The tests that rewrite the admin tree or the content types post the original text
 * back in finally blocks, because every test shares the running portal under HOME.
 */
package com.ca.portal.base;

import static com.ca.portal.base.AdminIT.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.sun.net.httpserver.HttpServer;

/**
 * The link verifier, the update package and the screens for publishers, their availability,
 * object attributes, preferences, default workplaces, the admin tree, the content types and the
 * text, URL and applet entries of the tree.
 */
public class AdminToolsIT {

    /**
     * Portal home relative to the working directory; the update test checks extracted files under
     * it, and the content-types test writes a file into its content folder.
     */
    static final File HOME = new File("target/it-portal");

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    /**
     * URL-safe Base64 of the string's bytes in the platform charset, used for the title and
     * description parameters of spiderlink saves; for example, b64("d") gives "ZA==".
     */
    static String b64(String s) {
        return Base64.getUrlEncoder().encodeToString(s.getBytes());
    }

    @Test
    public void linkVerifierFindsAndDeletesTheDeadLink() throws Exception {
        // Only /live.html has a handler, so the request for dead.html gets a 404 from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.html", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("live".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Stores one link to each page, which the verifier then checks.
            browser.get("put/-1/save/spiderlink?url=" + base + "live.html&title=" + b64("live") + "&description=" + b64("d"));
            browser.get("put/-1/save/spiderlink?url=" + base + "dead.html&title=" + b64("dead") + "&description=" + b64("d"));
            Page page = browser.get("admin/linkverifier/start");
            // The verifier runs in the background; the display page is polled up to 150 × 200 ms
            // while it still shows "Running.".
            for (int i = 0; i < 150 && page.body.contains("Running."); i++) {
                Thread.sleep(200);
                page = browser.get("admin/linkverifier/display");
            }
            // Only the dead link may be reported, with status 404; the live link must not appear.
            assertTrue(page.body, page.body.contains(base + "dead.html</TD><TD>404"));
            assertFalse(page.body, page.body.contains(base + "live.html"));
            // Captures the checkbox name (DELn) and value from the dead link's row; posting that
            // pair to delete removes the link, and the test then waits for the verifier again.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("NAME=\"(DEL\\d+)\" VALUE=\"(\\d+)\"></TD>\n<TD>" + base + "dead").matcher(page.body);
            assertTrue(page.body, m.find());
            page = browser.post("admin/linkverifier/delete", new String[] {m.group(1), m.group(2)});
            for (int i = 0; i < 150 && page.body.contains("Running."); i++) {
                Thread.sleep(200);
                page = browser.get("admin/linkverifier/display");
            }
            assertFalse(page.body, page.body.contains("dead.html"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stoppedLinkVerifierChecksNoMoreLinks() throws Exception {
        // Counts requests that reach /slow; each one is held for 1 s before it is answered.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", exchange -> {
            asked.incrementAndGet();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow";
            // Stores four links, slow0.html to slow3.html, all served by the slow handler.
            for (int i = 0; i < 4; i++) {
                browser.get("put/-1/save/spiderlink?url=" + base + i + ".html&title=" + b64("slow" + i) + "&description=" + b64("d"));
            }
            browser.get("admin/linkverifier/start");
            // Waits up to 15 s for the first link to be requested, so the stop lands while
            // checking is under way.
            for (int i = 0; i < 150 && asked.get() == 0; i++) {
                Thread.sleep(100);
            }
            browser.get("admin/linkverifier/stop");
            // 4 s is longer than the three remaining 1 s links would take one after another, so
            // the count can only stay at 1 if checking stopped.
            Thread.sleep(4000);
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a jar in memory with a README.txt describing the update and one entry with the given
     * path holding "note". It returns the bytes as an ISO-8859-1 string, which maps each byte to
     * one char, so the binary jar can travel in the string-based multipart field.
     */
    static String jar(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        jar.putNextEntry(new JarEntry("README.txt"));
        jar.write("Update 1: adds a note".getBytes());
        jar.putNextEntry(new JarEntry(entry));
        jar.write("note".getBytes());
        jar.close();
        return new String(bytes.toByteArray(), "ISO-8859-1");
    }

    @Test
    public void updatePackageIsExtractedUnderTheHomeOnly() throws Exception {
        assertTrue(browser.get("admin/updateportal").body.contains("NAME=\"IMPORTFILE\""));
        // Uploads the jar as u.jar; the prompt must show the README text before anything is
        // extracted.
        Page page = browser.multipart("admin/updateportal/prompt", new String[] {"IMPORTFILE", "file:u.jar:" + jar("update-it.txt")});
        assertTrue(page.body, page.body.contains("Update 1: adds a note"));
        // Posting the prompt's own form confirms the update, and the reply redirects back to the
        // update screen.
        page = browser.post("admin/updateportal/save", form(page.body));
        assertTrue(page.location, page.location.endsWith("admin/updateportal/"));
        assertTrue(browser.get("admin/updateportal/").body.contains("Update complete."));
        // The entry must be extracted under HOME with its content unchanged.
        assertEquals("note", new String(Files.readAllBytes(new File(HOME, "update-it.txt").toPath())));

        // An entry path that climbs out of the home must be reported as invalid and must not be
        // written beside HOME.
        page = browser.multipart("admin/updateportal/prompt", new String[] {"IMPORTFILE", "file:u.jar:" + jar("../escaped-it.txt")});
        browser.post("admin/updateportal/save", form(page.body));
        assertTrue(browser.get("admin/updateportal/").body.contains("Invalid update file or update failed: ../escaped-it.txt"));
        assertFalse(new File(HOME, "../escaped-it.txt").exists());
    }

    @Test
    public void publishersAndTheirAvailability() throws Exception {
        // PUBLISHERS -1 creates a new publisher. The reply selects its option, whose value holds
        // the key, name, extension and content type; the key is captured for the later steps.
        Page page = browser.post("Admin/serverpublishers/Save", new String[] {"PUBLISHERS", "-1", "PUBNAME", "Reports",
            "PUBFE", "ssss", "PUBCT", "reportservlet", "SAVE", "Save"});
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<OPTION VALUE=\"(\\d+),Reports,ssss,reportservlet\" SELECTED>").matcher(page.body);
        assertTrue(page.body, m.find());
        page = browser.post("Admin/clientpublishers/Save", new String[] {"PUBLISHERS", "-1", "PUBNAME", "Sheets",
            "PUBFE", "xls", "PUBCT", "application/vnd.ms-excel", "SAVE", "Save"});
        assertTrue(page.body, page.body.contains(",Sheets,xls,application/vnd.ms-excel\" SELECTED>"));
        // The client publishers list must not include the server publisher just added.
        assertFalse(page.body, page.body.contains("Reports"));

        // Fields that address group 3 as a group; the relations page heading shows it is the
        // Template Editors workgroup.
        String[] workgroup = {"OBJECTKEY", "3", "USERGROUP", "1", "GROUP", "3", "ISGROUP", "1", "RELTYPE", "3"};
        page = browser.get("Admin/Relations/List?USERGROUP=1&GROUP=3&SHOWALLGROUPS=true");
        assertTrue(page.body, page.body.contains("Publisher availability for Workgroup: Template Editors"));
        // RELTYPES with the new key adds it as available to the workgroup, and the reply must
        // offer it under DELREL; the DELETE post then removes it.
        page = browser.post("Admin/Relations/Save", join(workgroup, "RELTYPES", m.group(1), "CREATE", "Add"));
        assertTrue(page.body, page.body.contains("NAME=\"DELREL\" VALUE=\"" + m.group(1) + "\""));
        page = browser.post("Admin/Relations/Save", join(workgroup, "DELREL", m.group(1), "DELETE", "Delete"));
        assertFalse(page.body, page.body.contains("NAME=\"DELREL\" VALUE=\"" + m.group(1) + "\""));
        // The publisher is deleted by posting its full option value, so the test leaves no Reports
        // publisher behind.
        page = browser.post("Admin/serverpublishers/Save", new String[] {"PUBLISHERS", m.group(1) + ",Reports,ssss,reportservlet", "DELETE", "Delete"});
        assertFalse(page.body, page.body.contains("Reports"));
    }

    /**
     * Returns a followed by b in one new array; for example, 10 fields and 4 more give 14.
     */
    static String[] join(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void attributesPreferencesAndDefaultWorkplaces() throws Exception {
        // Fields that address user 2, admin, in the attribute list.
        String[] admin = {"OBJECTKEY", "2", "USERGROUPOB", "0", "NAME", "admin"};
        Page page = browser.post("Admin/AttList/List", join(admin, "ATTNAME", "favourite.colour", "ATTVALUE", "blue", "CREATE", "x"));
        assertTrue(page.body, page.body.contains("favourite.colour</LABEL></TD><TD>blue</TD>"));
        page = browser.post("Admin/AttList/List", join(admin, "DELATTR", "favourite.colour", "DELETE", "x"));
        // After the attribute is deleted the list must be empty, so this expects admin to have no
        // other attributes.
        assertTrue(page.body, page.body.contains("No attributes found"));

        // The posted pair value names shoesize next to 3, the Template Editors key used above; the
        // reply must list it as ATTR1.
        page = browser.post("admin/preferencesconfig/save", new String[] {"pair", "1,|3,shoesize|-1,"});
        assertTrue(page.body, page.body.contains("NAME=\"ATTR1\" VALUE=\"shoesize\""));
        // the profile asks the members of Template Editors for it
        assertTrue(browser.get("profile").body.contains("<LABEL FOR=TextArea0>shoesize:</LABEL>"));
        // Posts a pair value without shoesize, so the attribute is no longer asked for.
        browser.post("admin/preferencesconfig/save", new String[] {"pair", "3,"});

        // An unknown user is reported as not found, while admin is still listed as USERS0.
        page = browser.post("admin/defaultworkplace/save", new String[] {"pair", "1,admin|3,|-1,nobody", "reapply", "REAPPLY"});
        assertTrue(page.body, page.body.contains("nobody not found."));
        assertTrue(page.body, page.body.contains("NAME=\"USERS0\" VALUE=\"admin\""));
    }

    @Test
    public void treeAndContentTypesAreEditedAndTheOtherEntriesAnswer() throws Exception {
        // Takes the TEXTAREA's contents ((?s) lets "." span newlines) and unescapes them with
        // AdminIT.unescape, so the original tree can be posted back as is.
        String tree = AdminIT.unescape(browser.get("admin/AdminTree").body.replaceAll("(?s).*<TEXTAREA[^>]*>(.*)</TEXTAREA>.*", "$1"));
        assertTrue(tree, tree.contains("Trigger=\"stats\""));
        try {
            // Renames the Statistics entry; the save redirects to Admin/loadTree, and the menu
            // frame must then show the new label. The finally block restores the original tree.
            Page page = browser.multipart("Admin/AdminTree/Save", new String[] {"DESCRIP", tree.replace("admintree.stats Statistics", "admintree.stats Server Statistics")});
            assertTrue(page.location, page.location.endsWith("Admin/loadTree"));
            assertTrue(browser.get("admin/frame/menu").body.contains(">Server Statistics</A>"));
        } finally {
            browser.multipart("Admin/AdminTree/Save", new String[] {"DESCRIP", tree});
        }

        String types = AdminIT.unescape(browser.get("admin/ContentTypes").body.replaceAll("(?s).*<TEXTAREA[^>]*>(.*)</TEXTAREA>.*", "$1"));
        // A file with the new extension in the content folder, so the media servlet has something
        // to serve with the added mapping.
        Files.write(new File(HOME, "content/html/t.adminit").toPath(), "x".getBytes());
        try {
            browser.multipart("Admin/ContentTypes/Save", new String[] {"DESCRIP", types + "adminit,text/x-admin-it\n"});
            // A client without a session asks the media servlet for the file, and the content type
            // must come from the appended mapping; finally posts the original types back.
            assertTrue(new PortalClient().get(PortalClient.HOST + "/servlet/media/html/t.adminit").contentType.startsWith("text/x-admin-it"));
        } finally {
            browser.multipart("Admin/ContentTypes/Save", new String[] {"DESCRIP", types});
        }

        // The remaining tree entries must answer: the request DTD page, help redirecting to the
        // admin help, and the applet page whose tag names the base applet, its log module and the
        // current session.
        assertTrue(browser.get("admin/requestdtd").body.contains("&lt;!ELEMENT PORTAL ANY&gt;"));
        assertTrue(browser.get("admin/help").location.endsWith("/servlet/portal/help/admin"));
        Page page = browser.get("admin/applet");
        assertTrue(page.body, page.body.contains("<APPLET CODE=\"com.ca.portal.resources.base.BaseApplet\" CODEBASE=\"/servlet/media/java/admin\""));
        assertTrue(page.body, page.body.contains("<PARAM NAME=\"module0Class\" VALUE=\"com.ca.portal.base.client.LogModule\">"));
        assertTrue(page.body, page.body.contains("<PARAM NAME=\"sessionId\" VALUE=\"" + browser.sessionId() + "\">"));
    }
}
