/*
 * Integration tests for serving content: a logged-in admin client publishes documents into its
 * home folder through the publish forms, then fetches them by key, by path, by type, through a
 * content handler and through both proxies. A local HTTP server, started once for the class,
 * answers .xml paths with an RSS feed, missing.gif with a 404 and any other path with an HTML page
 * that links to /next.html and echoes the request's User-Agent and username headers. publish
 * returns the home folder key from the redirect after posting, and key scans the keys after it for
 * the document whose serve redirect names a given text. All tests share the static server and
 * client.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serving content: documents published into the admin's home folder the way the
 * publish forms post them are served by key, by path, by type, through a content handler and
 * through the proxies. A local HTTP server stands for the web pages and feeds they point to; its
 * pages show the User-Agent and username headers they were fetched with.
 */
public class ServeIT {

    /**
     * Static because the BeforeClass and AfterClass methods set them up and stop them once for all
     * tests.
     */
    static HttpServer pages;
    static String site;
    static PortalClient browser;

    @BeforeClass
    public static void start() throws Exception {
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", (HttpExchange ex) -> {
            // Paths ending in .xml get the feed; every other path gets the HTML page that echoes
            // the request headers.
            boolean feed = ex.getRequestURI().getPath().endsWith(".xml");
            String body = feed
                ? "<?xml version=\"1.0\"?><rss version=\"0.91\"><channel><title>Feed</title><item><title>Local news</title>"
                    + "<link>" + site + "news.html</link></item></channel></rss>"
                : "<html><body><a href=\"/next.html\">next</a> agent=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " username=" + ex.getRequestHeaders().getFirst("username") + "</body></html>";
            // The length is taken from the encoded bytes, so the declared length matches what is
            // written.
            byte[] bytes = body.getBytes("ISO-8859-1");
            boolean missing = ex.getRequestURI().getPath().endsWith("missing.gif");
            // missing.gif is answered with status 404 and the image/gif type.
            ex.getResponseHeaders().set("Content-Type", feed ? "text/xml" : missing ? "image/gif" : "text/html");
            ex.sendResponseHeaders(missing ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        pages.start();
        // The handler reads site when a request arrives, so setting it after start works as long
        // as no request comes in first.
        site = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        browser = new PortalClient();
        browser.login("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        pages.stop(0);
    }

    /** Posts the publish form for the user's home folder and returns the home folder's key. */
    static long publish(String... fields) throws Exception {
        // A successful publish redirects to the explorer listing of the home folder, and the key
        // is the last path segment.
        Page page = browser.multipart("put/-1/save/file", fields);
        assertTrue(page.location, page.location.contains("/explorer/listfolder/"));
        return Long.parseLong(page.location.substring(page.location.lastIndexOf('/') + 1));
    }

    /** The first document after the given key that serve/key redirects to a location naming text. */
    static long key(String text, long after) throws Exception {
        // Tries up to 999 keys after the given one, decoding each redirect location before
        // matching. fail throws, so the return after it only satisfies the method's return type.
        for (long k = after + 1; k < after + 1000; k++) {
            String location = browser.get("serve/" + k).location;
            if (location != null && URLDecoder.decode(location, "UTF-8").contains(text)) {
                return k;
            }
        }
        fail("no document for " + text);
        return -1;
    }

    static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void documentIsOpenedByKey() throws Exception {
        // The file is published into home, so its key is searched for after the home key.
        long home = publish("SSOBJECT", "file:bykey.txt:By key", "TITLE", "By key");
        long file = key("/bykey.txt", home);
        Page page = browser.get("serve/" + file);
        // A stored document's key redirects to its path, with the session as a SESSION parameter.
        assertTrue(page.location, page.location.endsWith("/serve/Library/users/admin/bykey.txt?SESSION=" + browser.sessionId()));
        assertEquals("By key", browser.get(page.location).body);

        // a shortcut opens its target, a folder the explorer
        browser.get("explorer/shortcut/" + home + "/" + file);
        // The shortcut is created after the file, so the next matching key after the file is the
        // shortcut, and it must redirect to the same location.
        assertEquals(page.location, browser.get("serve/" + key("/bykey.txt", file)).location);
        // Serving the folder's own key opens its listing in the explorer.
        assertTrue(browser.get("serve/" + home).location.endsWith("/explorer/listfolder/" + home));

        // a link leads to its URL, a proxied link through the proxy
        publish("PUBLISH_URL", site + "link.html");
        // The first serve gives the link document's portal location, and following that location
        // redirects to the page itself.
        page = browser.get(browser.get("serve/" + key("link.html", home)).location);
        assertEquals(site + "link.html", page.location);
        publish("PUBLISH_URL", site + "proxied.html", "PROXY", "true");
        long proxied = key("proxied.html", home);
        // A proxied link redirects to proxy/<key>/<url> instead of the page.
        assertTrue(browser.get("serve/" + proxied).location.endsWith("/proxy/" + proxied + "/" + site + "proxied.html"));
    }

    @Test
    public void storedDocumentIsStreamedByPath() throws Exception {
        // the admin is not asked for the document's own password
        publish("SSOBJECT", "file:bypath.txt:Stored bytes", "PASSWORD", "secret", "PASSWORDAGAIN", "secret");
        // The admin fetches the password-protected file without giving its password, and gets it
        // as an attachment.
        Page page = browser.get("serve/Library/users/admin/bypath.txt");
        assertEquals("Stored bytes", page.body);
        assertEquals("attachment; filename=bypath.txt", page.disposition);

        // an unchanged document is not sent again
        PortalClient cached = new PortalClient();
        cached.cookies.putAll(browser.cookies);
        cached.ifModifiedSince = page.lastModified;
        assertEquals(304, cached.get("serve/Library/users/admin/bypath.txt").status);
    }

    @Test
    public void specialDocumentsAreServedByType() throws Exception {
        // A discussion document is served by redirecting to a discussion/<number> page.
        long home = publish("SSOBJECT", "DISCUSSION-serveit", "ORIGFILENAME", "DISCUSSION-serveit", "DOCTYPE", "portal/discussion");
        assertTrue(browser.get("serve/Library/users/admin/DISCUSSION-serveit").location.matches(".*/discussion/\\d+"));

        // A saved search is found as the document whose location runs the search with the saved
        // query.
        browser.get("put/-1/save/portalsearch?title=Saved&query=serveit");
        key("search/execute?served=true&query=serveit", home);

        // $USER.Username$ in the stored URL must be replaced by the user's name, admin, when the
        // document is served.
        String variable = site + "variable.html?u=$USER.Username$";
        publish("SSOBJECT", variable, "ORIGFILENAME", variable, "DOCTYPE", "portal/variable-url");
        assertEquals(site + "variable.html?u=admin", browser.get("serve/" + key("variable.html?u=admin", home)).location);

        // An RSS URL document is rendered with each feed item as a link to its target.
        publish("SSOBJECT", site + "feed.xml", "ORIGFILENAME", site + "feed.xml", "DOCTYPE", "portal/rss-url");
        Page page = browser.get(browser.get("serve/" + key("feed.xml", home)).location);
        assertTrue(page.body, page.body.contains("<A HREF=\"" + site + "news.html\">Local news</A>"));

        // The macros expand to the user's name and the fetched local page; that page's echo shows
        // the portal fetched it with a User-Agent starting "Portal".
        publish("SSOBJECT", "file:pre.html:Hi <EMACRO USERNAME/>: <EMACRO I-URL " + site + "pre.html/>", "DOCTYPE", "portal/preparsed-url");
        page = browser.get("serve/Library/users/admin/pre.html");
        assertTrue(page.body, page.body.contains("Hi admin: <html><body><a href=\"/next.html\">next</a> agent=Portal"));

        // A class-based document for the Bookmarks component; a user with no bookmarks gets its
        // empty message.
        browser.post("put/-1/save/classbased", new String[] {"CLASS_NAME", "com.ca.portal.base.components.Bookmarks",
            "DOCUMENT_TITLE", "ServeITMarks", "GROUPLIST", "1"});
        page = browser.get("serve/Library/users/admin/ServeITMarks");
        assertTrue(page.body, page.body.contains("No bookmarks defined."));
    }

    @Test
    public void contentFileAndRemotePageAreShownInThePortal() throws Exception {
        // An absolute path inside the content folder is served; a path that climbs out of it to
        // the properties folder is refused.
        String content = new File("target/it-portal/content").getAbsolutePath() + "/";
        Page page = browser.get("serve?FILE=" + encode(content + "templates/0/main.acs"));
        assertTrue(page.body, page.body.contains("<!-- BEGIN CONTENT -->"));
        page = browser.get("serve?FILE=" + encode(content + "../properties/local.properties"));
        assertTrue(page.body, page.body.contains("Unable to serve document"));

        // The URL parameter fetches the remote page and shows its markup.
        page = browser.get("serve?URL=" + encode(site + "page.html"));
        assertTrue(page.body, page.body.contains("<a href=\"/next.html\">next</a> agent=Portal"));
    }

    @Test
    public void officeDocumentGoesThroughItsContentHandler() throws Exception {
        long doc = key("/report.doc", publish("SSOBJECT", "file:report.doc:Word bytes", "TITLE", "Report"));
        // Shares the admin session but claims to be MSIE 6, and gets a wrapper page that frames
        // the document's serve address.
        PortalClient ie = new PortalClient();
        ie.cookies.putAll(browser.cookies);
        ie.userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";
        Page page = ie.get("contenthandler/" + doc + "/Office%20Content%20Handler");
        assertTrue(page.body, page.body.contains("<IFRAME SRC=/servlet/portal/serve/" + doc + " "));

        // the frame's request carries the cookie the wrapper page sets and gets the document
        ie.cookies.put(String.valueOf(doc), "cookieValue");
        page = ie.get("contenthandler/" + doc + "/Office%20Content%20Handler");
        assertEquals("Word bytes", ie.get(page.location).body);
    }

    @Test
    public void proxiedLinkCarriesTheUserAndRewritesLinks() throws Exception {
        long doc = key("proxy.html", publish("PUBLISH_URL", site + "proxy.html", "PROXY", "true"));
        // Links in the proxied page are rewritten to go back through proxy/<key>, and the request
        // carries the user's name in the username header.
        Page page = browser.get("proxy/" + doc + "/" + site + "proxy.html");
        assertTrue(page.body, page.body.contains("<a href=\"" + PortalClient.ROOT + "proxy/" + doc + "/" + site + "next.html\">"));
        assertTrue(page.body, page.body.contains("username=admin"));

        page = browser.get("proxy/" + doc + "/file://" + new File("pom.xml").getAbsolutePath());
        assertEquals("", page.body);
    }

    @Test
    public void proxyServletNeedsNoSessionAndRefusesFiles() throws Exception {
        // A client without a session uses the proxy under HOST; links in the page are rewritten to
        // HOST/proxy/.
        PortalClient stranger = new PortalClient();
        Page page = stranger.get(PortalClient.HOST + "/proxy/" + site + "page.html");
        assertTrue(page.body, page.body.contains("<a href=\"" + PortalClient.HOST + "/proxy/" + site + "next.html\">"));
        // the page's character set goes in its type: a Content-Encoding names a compression
        String answer = PortalClient.raw(InetAddress.getLoopbackAddress(), "GET /proxy/" + site + "page.html HTTP/1.0\r\n\r\n");
        assertFalse(answer, answer.toLowerCase().contains("content-encoding"));

        // the target's own status reaches the client
        assertEquals(404, stranger.get(PortalClient.HOST + "/proxy/" + site + "missing.gif").status);

        page = stranger.get(PortalClient.HOST + "/proxy/file://" + new File("pom.xml").getAbsolutePath());
        assertEquals(500, page.status);
        assertTrue(page.body, page.body.contains("Unable to serve URLs that reference files."));
    }
}
