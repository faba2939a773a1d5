/*
 * Checks that ScheduledContentManager renders an RSS-typed document from what it last fetched, and
 * fetches the feed again only after the portal fixture's tick lets its schedule come round. A JDK
 * HttpServer on a free loopback port serves the feeds. Its catch-all feed reads the static news
 * field at each request, so a test changes what the site returns by assigning that field. feed()
 * saves a document pointing at that server, and served() asks the manager for the rendered bytes
 * of a document key. The site has to be started before PortalFixture.start, because feed() reads
 * its port.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An RSS document with a schedule is served from what was fetched until its schedule comes round;
 * then the feed is fetched again.
 */
public class ScheduledContentTest {

    /**
     * Shared by both tests; feed() reads the port it was bound to, so documents can only be built
     * after it has started.
     */
    static HttpServer site;
    /**
     * Read on every request to the catch-all context, so a new value shows in the next fetch,
     * though not in content already cached.
     */
    static String news = "First news";

    @BeforeClass
    public static void startSiteAndPortal() throws Exception {
        // Port 0 lets the system pick any free port, and a backlog of 0 takes the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path that has no longer match, "/feed.xml" among them.
        site.createContext("/", (HttpExchange ex) -> {
            byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"0.91\"><channel><title>Feed</title><item><title>" + news
                + "</title><link>http://127.0.0.1/news.html</link></item></channel></rss>").getBytes("ISO-8859-1");
            // The length is the byte count after encoding; the text here is ASCII, so it equals
            // the character count.
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        // The context with the longest matching prefix wins, so "/amp.xml" is answered here and
        // not by "/".
        site.createContext("/amp.xml", (HttpExchange ex) -> {
            byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"0.91\"><channel><title>Feed</title><item>"
                + "<title>Tom &amp; Jerry</title><link>http://127.0.0.1/cartoon.html</link></item></channel></rss>").getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        site.start();
        PortalFixture.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    /**
     * Decodes with the same single-byte charset the site encodes with, so each byte maps back to
     * one character.
     */
    static String served(long key) throws Exception {
        return new String(ScheduledContentManager.getInstance().getContentForDocument(key), "ISO-8859-1");
    }

    static Document feed(String path, int schedule) throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.setObjectName("News feed");
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getDocumentRec().setFileName("http://127.0.0.1:" + site.getAddress().getPort() + path);
        doc.getDocumentRec().setMimeType("portal/rss-url");
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.setSchedule(schedule);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        return doc;
    }

    @Test
    public void titleWithAnEntityIsShownWhole() throws Exception {
        Document doc = feed("/amp.xml", 0);
        String page = served(doc.getObjectKey());
        // The escaped ampersand must reach the link text whole, so a title is not cut at an
        // entity.
        assertTrue(page, page.contains(">Tom &amp; Jerry</A>"));
    }

    @Test
    public void feedIsFetchedAgainOnItsSchedule() throws Exception {
        Document doc = feed("/feed.xml", 1);

        assertTrue(served(doc.getObjectKey()).contains("First news"));
        news = "Second news";
        // The site now answers "Second news", so the old text shows that the cached fetch is
        // served.
        assertTrue(served(doc.getObjectKey()).contains("First news"));
        // The new fetch may finish after tick returns, which is why the page is polled below.
        PortalFixture.tick();
        String page = "";
        // Polls at most 20 times, 250 ms apart (about five seconds), and stops as soon as the new
        // title appears.
        for (int i = 0; i < 20 && !page.contains("Second news"); i++) {
            Thread.sleep(250);
            page = served(doc.getObjectKey());
        }
        assertTrue(page, page.contains("Second news"));
    }
}
