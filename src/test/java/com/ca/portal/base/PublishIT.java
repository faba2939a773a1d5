/*
 * Integration tests for publishing. Each test opens or posts a publish form under a folder key,
 * checks where the save redirects, then reads the object back through its properties page or its
 * serve URL. Objects are found by title with key, which scans properties pages upward from a
 * static last key shared by all tests, so only objects newer than the last one found can be
 * located. Files saved into the admin's home folder are served under Library/users/admin. One test
 * sends raw HTTP, one runs a local feed server, and one polls while an archive is unpacked in the
 * background.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.sun.net.httpserver.HttpServer;

/**
 * Publishes folders, channels, files, links, URL objects and archives into the admin's home
 * folder (key 7 on a fresh database) and reads them back through their properties and serve.
 */
public class PublishIT {

    static final String ROOT = PortalClient.ROOT;
    /**
     * Saves redirect here, with the parent folder key appended.
     */
    static final String LISTED = ROOT + "explorer/listfolder/";

    /** Keys only grow, so each lookup goes on from the last key found. */
    static int lastKey = 7;

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    /** The key of the object with this title, read from the properties pages. */
    static int key(PortalClient browser, String title) throws Exception {
        // Tries at most 299 keys after lastKey; with lastKey 7 it checks 8 to 306 and returns the
        // first whose TITLE field matches, so an older object with the same title is passed over.
        for (int k = lastKey + 1; k < lastKey + 300; k++) {
            if (browser.get(ROOT + "prop/" + k).body.contains("NAME=TITLE VALUE=\"" + title + "\"")) {
                // Moving lastKey on means the next lookup starts after this object.
                lastKey = k;
                return k;
            }
        }
        // fail throws, so the return below it only satisfies the compiler.
        fail(title + " not found");
        return -1;
    }

    Page post(String url, String... pairs) throws Exception {
        // Callers pass paths relative to the portal servlet root.
        return browser.post(ROOT + url, pairs);
    }

    @Test
    public void folderIsCreatedWithItsValuesButNotInsideAChannel() throws Exception {
        // The form's ACTION confirms the save path that is posted to next.
        assertTrue(browser.get(ROOT + "put/7/publish/folder").body.contains("ACTION=\"/servlet/portal/put/7/save/folder\""));
        Page page = post("put/7/save/folder", "PARENT", "7", "TITLE", "Reports", "DESCRIP", "quarterly reports",
            "PERMS_VIEW", "288", "PERMS_MOD", "128", "GROUP", "1", "LOCALE", "en_US", "EX_YEAR", "-1");
        // A saved folder redirects to the listing of its parent folder, 7.
        assertEquals(LISTED + "7", page.location);
        String prop = browser.get(ROOT + "prop/" + key(browser, "Reports")).body;
        assertTrue(prop, prop.contains(">quarterly reports</TEXTAREA>"));
        assertTrue(prop, prop.contains("<OPTION VALUE=\"288\" SELECTED>"));
        // The properties page links back to the parent listing and names admin as owner.
        assertTrue(prop, prop.contains("listfolder/7\"") && prop.contains(">admin</A>"));
        // key 5 is the channel root
        assertTrue(browser.get(ROOT + "put/5/publish/folder").body.contains("A channel cannot contain a folder."));
    }

    @Test
    public void channelIsCreatedOnlyInsideAChannel() throws Exception {
        // A channel is refused in an ordinary folder but saved under the channel root 5.
        assertTrue(browser.get(ROOT + "put/7/publish/channel").body.contains("A folder cannot contain a channel."));
        Page page = post("put/5/save/channel", "PARENT", "5", "TITLE", "Company News", "DESCRIP", "news",
            "PERMS_VIEW", "292", "PERMS_MOD", "128", "GROUP", "1");
        assertEquals(LISTED + "5", page.location);
        String prop = browser.get(ROOT + "prop/" + key(browser, "Company News")).body;
        assertTrue(prop, prop.contains(">news</TEXTAREA>"));
    }

    @Test
    public void uploadedFileKeepsItsValuesAndServesItsBytes() throws Exception {
        assertTrue(browser.get(ROOT + "put/7/publish/file").body.contains("NAME=SSOBJECT"));
        // the file as the last part: the closing boundary ends it
        Page page = browser.multipart(ROOT + "put/7/save/file", new String[] {"TITLE", "Budget Notes",
            "DESCRIP", "the budget", "HEADLINE", "Budget", "PARENT", "7", "LOCALE", "en_US", "TARGET", "_blank",
            "PASSWORD", "", "PASSWORDAGAIN", "", "EX_YEAR", "", "GROUP", "1", "PERMS_VIEW", "292", "PERMS_MOD", "128",
            "ASSIGN_CHANNELS", "", "NOTIFY_UPDATE", "true", "SSOBJECT", "file:budget.txt:line one\r\nline two\r\n"});
        // A successful file save redirects to the listing of the folder it was saved in.
        assertEquals(LISTED + "7", page.location);
        // The body is compared exactly, so the CRLF line ends in the upload must survive storage
        // and serving.
        assertEquals("line one\r\nline two\r\n", browser.get(ROOT + "serve/Library/users/admin/budget.txt").body);
        String prop = browser.get(ROOT + "prop/" + key(browser, "Budget Notes")).body;
        assertTrue(prop, prop.contains(">the budget</TEXTAREA>"));
        assertTrue(prop, prop.contains("VALUE=\"_blank\" CHECKED"));
        // The properties page shows the original file name.
        assertTrue(prop, prop.contains("<TD>budget.txt</TD>"));
    }

    @Test
    public void linkIsServedByRedirect() throws Exception {
        // An empty file part (file::) together with PUBLISH_URL makes a link object instead of a
        // stored file.
        browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", "file::", "TITLE", "Example Link",
            "PUBLISH_URL", "http://localhost/linked.html", "ORIGFILENAME", "", "GROUP", "1"});
        // The link's serve path is the admin library path followed by the full URL, and serving it
        // redirects there.
        Page page = browser.get(ROOT + "serve/Library/users/admin/http://localhost/linked.html");
        assertEquals("http://localhost/linked.html", page.location);
    }

    @Test
    public void differentPasswordsAreRefused() throws Exception {
        Page page = browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", "file:secret.txt:x",
            "TITLE", "Secret", "PASSWORD", "one", "PASSWORDAGAIN", "two", "GROUP", "1"});
        // A refused save redirects back to the publish form, and the error shows on the next GET
        // of that form.
        assertEquals(ROOT + "put/7/publish/file/", page.location);
        assertTrue(browser.get(page.location).body.contains("The two passwords do not match."));
    }

    @Test
    public void uploadWithoutBrowserGetsXmlStatus() throws Exception {
        // A multipart body with boundary B built by hand: the file part comes first, and --B--
        // closes the body. Content-Length uses the string length, which matches the byte count
        // only because every character is ASCII.
        String body = "--B\r\nContent-Disposition: form-data; name=\"SSOBJECT\"; filename=\"tool.txt\"\r\n\r\n"
            + "from a tool\r\n--B\r\nContent-Disposition: form-data; name=\"TITLE\"\r\n\r\nTool Upload\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"GROUP\"\r\n\r\n1\r\n--B--\r\n";
        // sent as is: a URL connection would add a content type to the POST
        String answer = PortalClient.raw(InetAddress.getLoopbackAddress(), "POST /servlet/portal/put/7/save/file HTTP/1.0\r\nCookie: sessionid="
            + browser.sessionId() + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        // Sent with no Content-Type or other browser headers, the upload is answered with an XML
        // status element rather than a redirect.
        assertTrue(answer, answer.contains("<STATUS RESULT=\"SUCCESS\"></STATUS>"));
        assertEquals("from a tool", browser.get(ROOT + "serve/Library/users/admin/tool.txt").body);
    }

    @Test
    public void urlObjectsAreSavedAndServedByType() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the feed URL; the
        // finally block stops the server even when an assertion fails.
        HttpServer feeds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feeds.createContext("/team.rss", exchange -> {
            byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"0.91\"><channel><title>Local</title>"
                + "<item><title>First Item</title><link>http://localhost/1</link></item></channel></rss>").getBytes();
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        feeds.start();
        try {
            String feed = "http://127.0.0.1:" + feeds.getAddress().getPort() + "/team.rss";
            // The push form for the .rurl extension fills in the rss-url document type.
            assertTrue(browser.get(ROOT + "put/7/push/x.rurl").body.contains("NAME=DOCTYPE VALUE=\"portal/rss-url\""));
            browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", feed, "ORIGFILENAME", feed,
                "TITLE", "Local Feed", "DOCTYPE", "portal/rss-url", "GROUP", "1"});
            // Serving the feed object redirects, and the target page must show the feed item as a
            // link.
            Page page = browser.get(ROOT + "serve/" + key(browser, "Local Feed"));
            assertTrue(browser.get(page.location).body.contains("<A HREF=\"http://localhost/1\">First Item</A>"));
        } finally {
            feeds.stop(0);
        }
        // A preparsed-url document has its EMACRO tags replaced when it is served; here HOST
        // becomes localhost.
        browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT",
            "file:macro.html:<P>Host <EMACRO HOST/> here</P>", "TITLE", "Macro Page", "DOCTYPE", "portal/preparsed-url", "GROUP", "1"});
        assertTrue(browser.get(ROOT + "serve/Library/users/admin/macro.html").body.contains("<P>Host localhost here</P>"));
        // The $USER.Username$ placeholder is replaced with the logged-in user's name when the link
        // is served.
        String url = "http://localhost/hello?u=$USER.Username$";
        browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", url, "ORIGFILENAME", url,
            "TITLE", "Personal Link", "DOCTYPE", "portal/variable-url", "GROUP", "1"});
        assertEquals("http://localhost/hello?u=admin", browser.get(ROOT + "serve/" + key(browser, "Personal Link")).location);
        browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", "DISCUSSION-1", "ORIGFILENAME", "DISCUSSION-1",
            "TITLE", "Team Board", "DOCTYPE", "portal/discussion", "GROUP", "1"});
        int board = key(browser, "Team Board");
        // A discussion object is served by a redirect to the discussion page for its own key.
        assertEquals(ROOT + "discussion/" + board, browser.get(ROOT + "serve/" + board).location);
    }

    @Test
    public void archiveIsUnpackedIntoTheFolder() throws Exception {
        // The archive is built in memory; each entry i holds "content i", and one entry sits in a
        // subdirectory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        String[] entries = {"arch-one.txt", "arch-two.txt", "archdir/arch-three.txt"};
        for (int i = 0; i < entries.length; i++) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(("content " + i).getBytes());
        }
        // Closing the stream finishes the zip data, so it must happen before the bytes are read.
        out.close();
        assertTrue(browser.get(ROOT + "put/7/push/x.arch").body.contains("ACTION=\"/servlet/portal/put/7/save/compressed\""));
        // ISO-8859-1 maps every byte to one char of the same value, so the zip bytes survive being
        // turned into a string.
        Page page = browser.multipart(ROOT + "put/7/save/compressed", new String[] {"SSOBJECT",
            "file:a.zip:" + zip.toString("ISO-8859-1"), "FOLDERPERMS_VIEW", "292", "FOLDERPERMS_MOD", "128",
            "DOCPERMS_VIEW", "292", "DOCPERMS_MOD", "128", "GROUP", "1"});
        assertEquals(LISTED + "7", page.location);
        for (int i = 0; i < entries.length; i++) {
            // the archive is unpacked in the background
            String path = ROOT + "serve/Library/users/admin/" + entries[i];
            // Up to 50 tries 100 ms apart give each entry about five seconds to appear before the
            // final assertion.
            for (int tries = 0; tries < 50 && !browser.get(path).body.equals("content " + i); tries++) {
                Thread.sleep(100);
            }
            assertEquals("content " + i, browser.get(path).body);
        }
    }

    @Test
    public void folderWithoutWritePermissionIsRefused() throws Exception {
        // a folder that does not exist gives no write permission; a second user is refused by the licence
        Page page = post("put/999999/save/folder", "PARENT", "999999", "TITLE", "Nowhere");
        // The refusal comes back as text on the answer page, not as a redirect.
        assertTrue(page.body, page.body.contains("You do not have permission to publish here."));
    }
}
