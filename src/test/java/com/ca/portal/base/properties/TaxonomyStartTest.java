/*
 * Starts a local SMTP server from GreenMail and a small HTTP site, then starts the portal with its
 * search, taxonomy, spider and job scheduler settings pointed at them. The first test makes a
 * channel with a subscriber and a query, saves a matching document, and waits for the channel to
 * gain a shortcut and the subscriber to receive a mail. The second test waits for the page fetched
 * by the spider job to become searchable. Both depend on background threads started by these
 * settings, so every check is a polling loop with a limit. The three static fields carry what
 * startup learns into the tests: the mail server, the spider port and the site address.
 */
package com.ca.portal.base.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.PropertyModule;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.AutonomySearchEngine;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * With the Autonomy engine and a taxonomy schedule, the portal fills a channel with shortcuts to
 * the documents its query finds, and mails the channel's subscribers; the pages a spider job
 * fetches reach the index through the indexer and the basic spider's Autonomy adapter.
 */
public class TaxonomyStartTest {

    /**
     * Started before the portal so that mail sent by the taxonomy reaches it. The first test reads
     * the received messages from it.
     */
    static GreenMail smtp;
    /**
     * A free port number, given to the spider's adapter through spider.properties.
     */
    static int spiderPort;
    /**
     * Base address of the local site. It ends in a slash so that page names can be appended
     * directly.
     */
    static String site;

    @BeforeClass
    public static void startPortalWithAutonomy() throws Exception {
        // Port 0 lets the system pick a free port. The next line publishes that port as
        // mail.smtp.port for mail sent from this JVM.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
        // The socket is opened on port 0 and closed again only to learn a free port number, which
        // the portal binds later.
        ServerSocket spider = new ServerSocket(0);
        spiderPort = spider.getLocalPort();
        spider.close();
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", (HttpExchange ex) -> {
            // The kestrel page holds the searched word. Every other path, including the job's
            // index.html, returns a page whose only link leads to it, so the spider must follow
            // one link to reach the word.
            byte[] page = (ex.getRequestURI().getPath().equals("/kestrel.html") ? "<html><body>The ptarmigan hides in the snow</body></html>"
                : "<html><body><a href=\"kestrel.html\">Kestrel</a></body></html>").getBytes();
            // The length sent first must match the bytes written, because it becomes the
            // response's Content-Length.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        pages.start();
        site = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        String jobs = "jobscheduler.properties:";
        // Entries with a file prefix go to that properties file. The jobscheduler entries define a
        // single spider job named birds that starts now from the site's index page.
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", "email.host.name=localhost",
            "global.properties:search.engine=Autonomy", "autonomy.properties:startup.wait.time=1000",
            "taxonomy.properties:schedule.interval=1", "taxonomy.properties:shortcut.count=5",
            "taxonomy.properties:delete.existing.shortcuts=false", "spider.properties:basic.spider.autonomy.port=" + spiderPort,
            jobs + "job.sleep.seconds=1", jobs + "job.id.0=birds", jobs + "job.type.0=spider", jobs + "job.schedule.0=now",
            jobs + "job.link.number.0=1", jobs + "job.url.0=" + site + "index.html"});
    }

    /**
     * Saves a document under a parent folder or channel. With null text no content stream is
     * attached, which is how the channel itself is made. The relative URI is the parent's portal
     * path with the name appended, so the parent must already exist.
     */
    static Document save(String name, String mimeType, long parent, String text) throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectName(name);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setCreator(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setDescription("");
        doc.getDocumentRec().setMimeType(mimeType);
        doc.getDocumentRec().setFileName(name);
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(parent);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
        doc.getDocumentRec().setLocale("en_US");
        doc.getDocumentRec().setRelativeURI(DocumentDbAdapter.getDocument(parent).getPortalPathAsURI() + name);
        doc.getRelationshipRec().setParentKey(parent);
        if (text != null) {
            // The size is a character count. It equals the byte count here because ISO-8859-1
            // encodes each of these characters in one byte.
            doc.getDocumentRec().setDocSize(text.length());
            doc.setInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        }
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        return doc;
    }

    @Test
    public void channelIsFilledWithWhatItsQueryFinds() throws Exception {
        assertTrue(SearchModule.getSearchEngine() instanceof AutonomySearchEngine);
        User admin = UserDbAdapter.getUser("admin");
        Document channel = save("Airships", Document.DOCTYPE_CHANNEL, ObjectRec.ROOT_CHANNEL_KEY, null);
        Document report = save("hangar.txt", "text/plain", admin.getUserRec().getHomeFolderKey(), "Minutes of the zeppelin hangar meeting");
        // Subscribes the admin to the channel at an address on localhost. The mail check below
        // only needs a subject that contains Airships.
        PropertyModule.savePreferences(admin, channel.getObjectKey(), "admin@localhost", "New in Airships", "Airships");
        // Gives the channel the query zeppelin, a word that appears in the report's text.
        Taxonomy.getInstance().set("channel.key." + channel.getObjectKey(), "zeppelin", true);
        // the engine indexes the report on a task thread; the taxonomy's first round waits for it
        PortalSession session = SessionManager.createSession(admin, "en_US", -1, "Test", null);
        // Up to 40 searches 250 ms apart, about ten seconds, until the report's key appears in the
        // XML results.
        for (int i = 0; i < 40 && SearchModule.getSearchEngine().searchXML(admin, session, "Search", "zeppelin", null, null, null, null)
                .indexOf("ObjectKey=\"" + report.getObjectKey() + "\"") < 0; i++) {
            Thread.sleep(250);
        }

        Document[] children = new Document[0];
        // Up to 40 ticks half a second apart. The channel must end with exactly one child: a
        // shortcut whose target key is the report's key.
        for (int i = 0; i < 40 && children.length == 0; i++) {
            PortalFixture.tick();
            Thread.sleep(500);
            children = DocumentDbAdapter.getChildDocuments(channel.getObjectKey());
        }
        assertEquals(1, children.length);
        assertEquals(report.getObjectKey(), children[0].getDocumentRec().getShortcut());
        String subjects = "";
        // Subjects accumulate across rounds, duplicates included. Only whether Airships appears
        // among them matters.
        for (int i = 0; i < 40 && subjects.indexOf("Airships") < 0; i++) {
            Thread.sleep(250);
            MimeMessage[] mails = smtp.getReceivedMessages();
            for (int j = 0; j < mails.length; j++) {
                subjects += mails[j].getSubject() + ";";
            }
        }
        assertTrue(subjects, subjects.indexOf("Airships") >= 0);
    }

    @Test
    public void spideredPageIsFoundByItsWordsUnderItsUrl() throws Exception {
        User admin = UserDbAdapter.getUser("admin");
        PortalSession session = SessionManager.createSession(admin, "en_US", -1, "Test", null);
        String found = "";
        // Allows up to 80 searches, about twenty seconds, because the job has to fetch both pages
        // and the index has to take them in. A spidered page is found under its URL as its object
        // name.
        for (int i = 0; i < 80 && found.indexOf("ObjectName=\"" + site + "kestrel.html\"") < 0; i++) {
            Thread.sleep(250);
            found = SearchModule.getSearchEngine().searchXML(admin, session, "Search", "ptarmigan", null, null, null, null);
        }
        assertTrue(found, found.indexOf("ObjectName=\"" + site + "kestrel.html\"") >= 0);
    }
}
