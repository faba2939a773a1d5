package com.ca.portal.base.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With each engine installed as the portal installs it, a text document saved through
 * DocumentDbAdapter is found by the engine's XML search for a word of its text, and is no longer
 * found once DocumentDbAdapter has deleted it.
 */
public class SearchEngineIndexTest {

    private static User admin;
    private static PortalSession session;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
        String home = PortalFixture.home;
        new File(home + "autonomy/temp").mkdirs();
        new File(home + "convera/files").mkdirs();
        ServerSocket free = new ServerSocket(0);
        int idxThreadPort = free.getLocalPort();
        free.close();
        write("autonomy.properties", "autonomy.server=localhost\n"
            + "autoindexer.dir=" + home + "autonomy/autoindexer/\n"
            + "dre.cfg=" + home + "autonomy/dre/dre.cfg\n"
            + "temp.directory=" + home + "autonomy/temp/\n"
            + "idx.thread.port=" + idxThreadPort + "\n"
            + "valid.ip.address=\n"
            + "autonomy.collection.number=1\n"
            + "autonomy.collection.name.0=portal\n"
            + "txt.ext=txt\n"
            + "file.ext=doc pdf htm html\n"
            + "default.search.type=text\n"
            + "summary.type=concept\n");
        write("convera.properties", "convera.server=portal\n"
            + "convera.configure.file=" + home + "convera/rw.cfg\n"
            + "convera.file.directory=" + home + "convera/files/\n"
            + "convera.default.search.type=boolean\n"
            + "convera.library.number=1\n"
            + "convera.library.name.0=portal\n"
            + "convera.library.type.0=main\n"
            + "convera.multiple.index.servers=no\n"
            + "convera.security=no\n");
        admin = UserDbAdapter.getUser("admin");
        session = SessionManager.createSession(admin, "en_US", -1, "XML Api", null);
    }

    @Test
    public void autonomyFindsADocumentUntilItIsDeleted() throws Exception {
        findUntilDeleted(new AutonomySearchEngine(), "autonomy.txt");
    }

    @Test
    public void converaFindsADocumentUntilItIsDeleted() throws Exception {
        findUntilDeleted(new ConveraSearchEngine(), "convera.txt");
    }

    private static void findUntilDeleted(SearchEngine engine, String fileName) throws Exception {
        SearchEngine previous = SearchModule.getSearchEngine();
        SearchModule.setSearchEngine(engine);
        ProxyCommand.setDoSearchStub(true);
        try {
            Document doc = save(fileName, "Minutes of the zeppelin hangar meeting");
            assertTrue(waitFor(engine, "zeppelin", doc.getObjectKey(), true));
            assertFalse(found(engine, "submarine", doc.getObjectKey()));

            DocumentDbAdapter.delete(doc, admin.getObjectKey());
            assertTrue(waitFor(engine, "zeppelin", doc.getObjectKey(), false));
        } finally {
            // the Lite Search engine the portal started with turns the search stub off again
            SearchModule.setSearchEngine(previous);
        }
    }

    /**
     * Saves a text document in the administrator's home folder, as an upload does.
     */
    private static Document save(String fileName, String text) throws Exception {
        long folder = admin.getUserRec().getHomeFolderKey();
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectName(fileName);
        doc.getObjectRec().setOwnerKey(admin.getObjectKey());
        doc.getObjectRec().setCreator(admin.getObjectKey());
        doc.getObjectRec().setLastModifiedBy(admin.getObjectKey());
        doc.getObjectRec().setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        doc.getObjectRec().setDescription("");
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setFileName(fileName);
        doc.getDocumentRec().setDocSize(text.length());
        doc.getDocumentRec().setLocation(folder);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
        doc.getDocumentRec().setHeadline("");
        doc.getDocumentRec().setLocale("en_US");
        doc.getDocumentRec().setRelativeURI(DocumentDbAdapter.getDocument(folder).getPortalPathAsURI() + fileName);
        doc.getRelationshipRec().setParentKey(folder);
        doc.setInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        DocumentDbAdapter.saveDocument(doc, admin.getObjectKey());
        return doc;
    }

    private static boolean found(SearchEngine engine, String word, long key) {
        String result = engine.searchXML(admin, session, "Search", word, null, null, null, null);
        return result.indexOf("ObjectKey=\"" + key + "\"") >= 0;
    }

    /**
     * The portal hands index and delete to a task thread: waits up to 20 seconds for the answer.
     */
    private static boolean waitFor(SearchEngine engine, String word, long key, boolean expected) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (found(engine, word, key) != expected) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    private static void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(PortalFixture.home + "properties/" + name);
        try {
            out.write(text.getBytes("ISO-8859-1"));
        } finally {
            out.close();
        }
    }
}
