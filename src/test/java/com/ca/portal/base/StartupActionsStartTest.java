/*
 * Checks the portal's one-off start actions. The class setup sets portal.action to -reindex,
 * switches the search engine to the outside engine, sets the post-install flags, and has two
 * sample zips written into the fixture's home. The first test polls the index log and the engine's
 * results until object 4 shows, then checks the imported documents, the admin's workplace, and
 * that both flags have been cleared. The second test creates release 1.1 tables in the same
 * database, runs GlobalData.init again with -patch11, and checks the rows it mended.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.PostInstall;
import com.ca.portal.base.record.ObjectRec;

/**
 * The start's one-off actions: -reindex fills the outside engine (Autonomy here) with what the
 * database holds, the post-install flags import the sample zips once and build a workplace of
 * them, and -patch11 mends the tables of a release 1.1 database.
 */
public class StartupActionsStartTest {

    /**
     * Writes a zip holding a single entry and creates its folders; checked exceptions are rethrown
     * unchecked so it can be called from Runnable.run.
     */
    static void zip(File file, String entry, String text) {
        try {
            file.getParentFile().mkdirs();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("ISO-8859-1"));
            // Closing writes the entry's end and the zip's central directory; without it the
            // archive could not be read.
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @BeforeClass
    public static void startPortal() throws Exception {
        // Set before the fixture starts, since the start reads the action from this property.
        System.setProperty("portal.action", "-reindex");
        // the search server and indexer it starts are up in a second
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", "global.properties:search.engine=Autonomy",
            "autonomy.properties:startup.wait.time=1000", "postinstall.properties:import.sample.content=true",
            "postinstall.properties:run.reindex=true"},
            new Runnable() {
                // Writes the sample zips into the fixture's home, where the post-install import
                // looks for them.
                public void run() {
                    // Zips under html import as text/html, and those under preparsed_html as
                    // portal/preparsed-url, as the assertion on the imported documents shows.
                    zip(new File(PortalFixture.home + "sample_content/html/news.zip"), "airship.html",
                        "<html><body>The airship landed at noon</body></html>");
                    zip(new File(PortalFixture.home + "sample_content/preparsed_html/greeting.zip"), "greeting.html",
                        "Hello <EMACRO USERNAME/>");
                }
            });
    }

    @Test
    public void reindexAndSampleImportRunOnce() throws Exception {
        File log = new File(PortalFixture.home + "logs/index.log");
        // Waits at most 40 × 250 ms (ten seconds) for the log line that ends the insertion.
        for (int i = 0; i < 40 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Search Insertion complete")); i++) {
            Thread.sleep(250);
        }
        String indexed = new String(Files.readAllBytes(log.toPath()));
        assertTrue(indexed, indexed.contains("Creating search stub for objectKey 4 done."));
        // the indexer hands the reindexed folder on to the search server, which lists it
        User admin = UserDbAdapter.getUser("admin");
        PortalSession session = SessionManager.createSession(admin, "en_US", -1, "Test", null);
        String found = "";
        // Repeats the search until object 4 is listed, at most 40 times, 250 ms apart.
        for (int i = 0; i < 40 && found.indexOf("ObjectKey=\"4\"") < 0; i++) {
            Thread.sleep(250);
            found = SearchModule.getSearchEngine().searchXML(admin, session, "Search", null, null, null, null, null);
        }
        assertTrue(found, found.indexOf("ObjectKey=\"4\"") >= 0);

        // The imported samples are among the root folder's children, listed as "name mimetype;".
        Document[] knowledge = DocumentDbAdapter.getChildDocuments(ObjectRec.ROOT_FOLDER_KEY);
        String imported = "";
        for (int i = 0; i < knowledge.length; i++) {
            imported += knowledge[i].getObjectName() + " " + knowledge[i].getMimeType() + ";";
        }
        assertTrue(imported, imported.contains("airship.html text/html;") && imported.contains("greeting.html portal/preparsed-url;"));
        assertTrue(WorkplaceDbAdapter.getSummary(ObjectRec.ADMIN_USER_KEY).length > 0);
        // Both flags are removed once their actions have run, so a later start does not import or
        // reindex again.
        assertNull(PostInstall.getInstance().get("import.sample.content"));
        assertNull(PostInstall.getInstance().get("run.reindex"));
    }

    /**
     * Returns the first column of the first row, so each query must produce at least one row.
     */
    static int count(Statement sql, String query) throws Exception {
        ResultSet rs = sql.executeQuery(query);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void patch11MendsReleaseOneOneTables() throws Exception {
        PreparedConnection conn = PortalDatabase.getPool().borrowPreparedConnection();
        Statement sql = conn.getConnection().createStatement();
        sql.execute("CREATE TABLE SSEPMESSENGER (OBJECTKEY INT, DOCMODIFYDATETIME BIGINT)");
        sql.execute("CREATE TABLE SSEPOBJECTREPOS (OBJECTKEY INT, OBJECTTYPEKEY INT)");
        sql.execute("CREATE TABLE SSEPGROUP (OBJECTKEY INT)");
        sql.execute("CREATE TABLE SSEPRELATIONSHIPS (PARENTKEY INT, CHILDKEY INT, SORTORDER INT, RELATIONSHIPTYPE INT)");
        // a modify time in seconds, groups 20 and 21 of which 21 lacks its group row and tree link
        sql.execute("INSERT INTO SSEPMESSENGER VALUES (30, 1800000000)");
        // Object 22 has type 3 and is not a group, so the patch must give it no group row.
        sql.execute("INSERT INTO SSEPOBJECTREPOS VALUES (0, 1), (20, 1), (21, 1), (22, 3)");
        sql.execute("INSERT INTO SSEPGROUP VALUES (0), (20)");
        sql.execute("INSERT INTO SSEPRELATIONSHIPS VALUES (0, 20, 0, 10)");

        System.setProperty("portal.action", "-patch11");
        // Runs the start's initialisation again, now with the -patch11 action set just above.
        GlobalData.init(0, Boolean.TRUE);
        // The stored time is expected to become 30000000, which is 1800000000 divided by 60.
        assertEquals(30000000, count(sql, "SELECT DOCMODIFYDATETIME FROM SSEPMESSENGER"));
        assertEquals(1, count(sql, "SELECT COUNT(*) FROM SSEPGROUP WHERE OBJECTKEY = 21"));
        // Group 21 gains the same tree link under parent 0, with type 10, that group 20 already
        // had.
        assertEquals(1, count(sql, "SELECT COUNT(*) FROM SSEPRELATIONSHIPS WHERE PARENTKEY = 0 AND CHILDKEY = 21 AND RELATIONSHIPTYPE = 10"));
        assertEquals(0, count(sql, "SELECT COUNT(*) FROM SSEPGROUP WHERE OBJECTKEY = 22"));
        // The borrowed connection goes back to the pool once all checks have passed.
        PortalDatabase.getPool().checkIn(conn);
    }
}
