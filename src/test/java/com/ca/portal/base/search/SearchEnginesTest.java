/*
 * Runs one scenario, through check, against three SearchEngine implementations. Each engine is
 * swapped into SearchModule for its case, and the engine the portal started with is restored
 * afterwards. check saves two text documents as the admin and waits through waitFor until the
 * engine finds them. It then compares what the admin and a guest find, renders the results screen
 * through screen with proxy servlet objects, and deletes both documents, waiting until they
 * vanish. The static admin and session are made once at startup and shared by all three cases, and
 * each engine uses its own search word so that leftovers from one case cannot match another.
 */
package com.ca.portal.base.search;

import static org.junit.Assert.assertEquals;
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
import com.ca.portal.base.properties.Autonomy;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.struct.SearchQueryDisplay;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each engine the settings can select, with its shipped settings and the stand-ins for its
 * outside programs: two documents saved as an upload saves them are found by a word of their
 * text with their titles, a user other than an administrator finds only the one everyone may
 * read (no such user can be stored under the restricted licence, so one is made in memory), the
 * results screen pages one by one, and deleted documents are no longer found.
 */
public class SearchEnginesTest {

    static User admin;
    static PortalSession session;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
        String home = PortalFixture.home;
        // Copies the shipped portal/verity tree into the portal home and creates the folders the
        // other engines use, before any engine is built.
        copy("portal/verity", home + "verity");
        new File(home + "convera").mkdirs();
        new File(home + "content/share/search").mkdirs();
        admin = UserDbAdapter.getUser("admin");
        session = SessionManager.createSession(admin, "en_US", -1, "XML Api", null);
    }

    @Test
    public void autonomy() throws Exception {
        // The loop waits up to 20 seconds for the action port to accept a connection. If it never
        // does, check runs anyway and its own waits report the failure.
        SearchEngine engine = new AutonomySearchEngine();
        int port = Integer.parseInt(Autonomy.getInstance().get("action.port"));
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            try {
                new Socket("localhost", port).close();
                break;
            } catch (Exception starting) {
                Thread.sleep(200);
            }
        }
        // The second-page request asks for one result per page, page 2, sorted by name in
        // ascending order. Of the two titles, dirigible Own notes sorts first, so page 2 must show
        // only dirigible Public notes.
        check(engine, "dirigible", new String[] {"query", "dirigible <AND> PAGESIZE=1", "MODIFIEDSEARCH", "YES",
            "REQUESTEDPAGE", "2", "SORTBY", "name", "SORTORDER", "ASC"}, "dirigible Public notes;", "execute");
    }

    @Test
    public void convera() throws Exception {
        check(new ConveraSearchEngine(), "zeppelin", new String[] {"query", "OFINTEREST=zeppelin <AND> PAGESIZE=1 <AND> ",
            "MODIFIEDSEARCH", "YES", "REQUESTEDPAGE", "2", "SORTBY", "name", "SORTORDER", "ASC"}, "zeppelin Public notes;", "execute");
    }

    @Test
    public void verity() throws Exception {
        // The same scenario in this engine's own parameter names. Its screen is served under
        // continue instead of execute.
        check(new VeritySearchEngine(), "blimp", new String[] {"query", "blimp", "RS", "2", "RC", "1",
            "SF", "ObName", "NSF", "ObName", "SO", "Asc", "SOR", "Asc"}, "blimp Public notes", "continue");
    }

    private static void check(SearchEngine engine, String word, String[] secondPage, String secondPageTitles, String mode)
            throws Exception {
        // Kept so that the finally block can put back the starting engine, whatever fails in
        // between.
        SearchEngine previous = SearchModule.getSearchEngine();
        // The engine takes the locale of the server's licensed language before it is installed in
        // SearchModule.
        engine.setLocale(EncodingManager.getLocale(LicensedLanguageController.getLicensedServerLanguage()));
        SearchModule.setSearchEngine(engine);
        ProxyCommand.setDoSearchStub(true);
        try {
            // The two permission values differ. As the guest assertions show, only the second
            // document is visible to a user who is not the owner.
            Document own = save(word + " Own notes", 448, "Minutes of the " + word + " hangar meeting");
            Document all = save(word + " Public notes", 493, "Agenda of the next " + word + " flight");
            String title = "ObjectName=\"" + word + " Own notes\"";
            // Waits on the title of the owner-only document. The public one is then asserted
            // without waiting.
            assertTrue(waitFor(engine, admin, word, title, true));
            String found = engine.searchXML(admin, session, "Search", word, null, null, null, null);
            assertTrue(found, found.contains("ObjectName=\"" + word + " Public notes\""));
            // A word that appears in neither text must not return the document, so a search that
            // ignored its word would fail here.
            assertFalse(engine.searchXML(admin, session, "Search", "submarine", null, null, null, null).contains(title));

            // An unsaved User that has only an object key, passed in place of the admin to see
            // what a non-owner finds.
            User guest = new User();
            guest.setObjectKey(999999);
            found = engine.searchXML(guest, session, "Search", word, null, null, null, null);
            assertTrue(found, found.contains("ObjectName=\"" + word + " Public notes\""));
            assertFalse(found, found.contains(title));

            // Returns the page text plus the titles handed to the view. The owner-only document
            // must be absent because it falls on page 1.
            String screen = screen(engine, secondPage, mode);
            assertTrue(screen, screen.contains(secondPageTitles));
            assertFalse(screen, screen.contains(word + " Own notes"));
            // Query, as a link's parameter, searches as query does
            assertTrue(screen(engine, new String[] {"Query", word}, mode).contains(word + " Own notes"));
            assertFalse(screen(engine, new String[] {"Query", "submarine"}, mode).contains(word + " Own notes"));

            // Deletion also happens in the background, so waitFor waits until the owner-only title
            // is no longer found.
            DocumentDbAdapter.delete(own, admin.getObjectKey());
            DocumentDbAdapter.delete(all, admin.getObjectKey());
            assertTrue(waitFor(engine, admin, word, title, false));
        } finally {
            // the Lite Search engine the portal started with turns the search stub off again
            SearchModule.setSearchEngine(previous);
        }
    }

    /**
     * Saves a text document in the administrator's home folder, as an upload does.
     */
    private static Document save(String title, int permissions, String text) throws Exception {
        // Documents go into the admin's home folder. The file name replaces spaces with
        // underscores, so blimp Own notes is stored as blimp_Own_notes.txt.
        long folder = admin.getUserRec().getHomeFolderKey();
        String fileName = title.replace(' ', '_') + ".txt";
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectName(title);
        doc.getObjectRec().setOwnerKey(admin.getObjectKey());
        doc.getObjectRec().setCreator(admin.getObjectKey());
        doc.getObjectRec().setLastModifiedBy(admin.getObjectKey());
        // The timestamp is stored in seconds, hence the division of the millisecond clock by 1000.
        doc.getObjectRec().setLastModifiedDateTime(System.currentTimeMillis() / 1000);
        doc.getObjectRec().setPermissions(permissions);
        doc.getObjectRec().setDescription("");
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setFileName(fileName);
        // The character count equals the byte count because these texts contain only characters
        // that ISO-8859-1 writes in one byte each.
        doc.getDocumentRec().setDocSize(text.length());
        doc.getDocumentRec().setLocation(folder);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getDocumentRec().setHeadline("");
        doc.getDocumentRec().setLocale("en_US");
        // The parent folder must be loadable by key so that its portal path can prefix the file
        // name.
        doc.getDocumentRec().setRelativeURI(DocumentDbAdapter.getDocument(folder).getPortalPathAsURI() + fileName);
        doc.getRelationshipRec().setParentKey(folder);
        doc.setInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        DocumentDbAdapter.saveDocument(doc, admin.getObjectKey());
        return doc;
    }

    /**
     * The portal hands index and delete to a task thread, and the engines to their programs:
     * waits up to 30 seconds for the XML search to show the text or not.
     */
    private static boolean waitFor(SearchEngine engine, User user, String word, String text, boolean expected) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Stops once whether the text appears equals expected, so the same loop waits for
        // appearance after saving and disappearance after deleting. The search always runs at
        // least once before the deadline is checked. After 30 seconds it returns false and the
        // caller's assertTrue fails.
        while (engine.searchXML(user, session, "Search", word, null, null, null, null).contains(text) != expected) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(250);
        }
        return true;
    }

    /**
     * Runs the engine's results screen for search/&lt;mode&gt; with the given parameters: the titles
     * it hands to its view, or the page it writes itself.
     */
    private static String screen(SearchEngine engine, String[] params, String mode) throws Exception {
        final Map values = new HashMap();
        // Parameters come in name, value pairs. An unpaired last element is ignored because the
        // loop needs both i and i + 1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        final Map attributes = new HashMap();
        // Attributes present before the call: the personalization and the session's template, the
        // latter stored under Template as well.
        Personalization personalization = new Personalization();
        personalization.setTemplate(TemplateManager.getTemplate(session));
        attributes.put("Personalization", personalization);
        attributes.put("Template", personalization.getTemplate());
        final String uri = "/servlet/portal/search/" + mode;
        // The handler answers the parameter methods from values, with getParameterValues giving a
        // one-element array or null. getAttribute and setAttribute go through attributes, so
        // DISPLAYITEMS set by the engine can be read back. getRequestURI ends in the mode,
        // getContextPath returns an empty string, and every other method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("getParameter")) {
                    return values.get(args[0]);
                } else if (name.equals("getParameterValues")) {
                    return values.containsKey(args[0]) ? new String[] {(String) values.get(args[0])} : null;
                } else if (name.equals("getAttribute")) {
                    return attributes.get(args[0]);
                } else if (name.equals("setAttribute")) {
                    return attributes.put(args[0], args[1]);
                }
                return name.equals("getRequestURI") ? uri : name.equals("getContextPath") ? "" : null;
            });
        final StringWriter page = new StringWriter();
        // getWriter captures whatever the engine writes. Methods that return primitive boolean get
        // FALSE because a proxy that returns null for a primitive return type throws
        // NullPointerException.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class[] {HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter")
                ? new PrintWriter(page) : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        engine.search(request, response, admin, session, new StringBuffer(), session.getTranslator());
        // This is null when the engine wrote the page itself instead of handing items to a view.
        // In that case only the page text is returned.
        SearchQueryDisplay[] items = (SearchQueryDisplay[]) attributes.get("DISPLAYITEMS");
        StringBuffer titles = new StringBuffer(page.toString());
        for (int i = 0; items != null && i < items.length; i++) {
            // Each title is followed by a semicolon, which is why expected titles such as zeppelin
            // Public notes; end with one. Null slots add nothing.
            titles.append(items[i] == null ? "" : items[i].getDocTitle() + ";");
        }
        return titles.toString();
    }

    private static void copy(String from, String to) throws Exception {
        // try-with-resources closes the stream, because Files.walk keeps directories open while it
        // is in use.
        try (Stream<Path> files = Files.walk(new File(from).toPath())) {
            // Files.walk visits a directory before its contents, so each folder is created before
            // files are copied into it. REPLACE_EXISTING lets a rerun overwrite earlier copies.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = new File(to).toPath().resolve(new File(from).toPath().relativize(p));
                if (Files.isDirectory(p)) {
                    target.toFile().mkdirs();
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
