/*
 * Runs the portal's applets in an AppletViewer whose page URL carries admin credentials, then
 * drives them through their Swing menus and trees or through viewer.call, and checks what they
 * show or return. open builds the viewer from a portal page and name/value parameters; find
 * searches a component tree depth-first; choose clicks a menu item on the event thread; document
 * waits for a window titled with an address and returns its text. Before each test, login skips
 * the test when there is no display; after each test, close disposes every frame, so windows do
 * not carry over.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.rpcserver.RpcServer;

import sun.applet.AppletViewer;

/**
 * The applets, each run by the stand-in browser host from the code base their
 * tags name, against the portal the build starts: the log applet queries the transaction log over
 * RMI and prints it at html, the SOAP applet lists and saves through soap, the navigation tree shows
 * the chosen node's document. They need a display (Xvfb in CI); an applet's message box would
 * wait for a click, hence the time limits.
 */
public class AppletsIT {

    /**
     * JUnit creates a new instance for each test, so each test logs in its own client.
     */
    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        // An assumption, not an assertion, so a headless run skips these tests instead of failing
        // them.
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        browser.login("admin", "admin");
    }

    @After
    public void close() {
        // Disposes all frames, including the document windows the applets opened, so document in a
        // later test cannot find a stale window.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            frames[i].dispose();
        }
    }

    static AppletViewer open(String page, String... params) throws Exception {
        // Pairs params as name then value; a trailing name with no value is dropped, because the
        // loop needs i + 1 < params.length.
        Map given = new HashMap();
        for (int i = 0; i + 1 < params.length; i += 2) {
            given.put(params[i], params[i + 1]);
        }
        // Inserts admin:admin@ after the scheme's "//" in HOST, so the page is fetched with those
        // credentials.
        return new AppletViewer(new URL(PortalClient.HOST.replace("//", "//admin:admin@") + "/servlet/portal/" + page), given);
    }

    /** The text of the document window the host opened for the address, once loaded. */
    static String document(String url) throws Exception {
        // Tries 50 times, 100 ms apart (about 5 s), and returns null when no window has appeared
        // by then.
        for (int tries = 0; tries < 50; tries++) {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++) {
                // The window's title must equal the address exactly and the window must be
                // visible; its first JEditorPane holds the text.
                if (frames[i].getTitle().equals(url) && frames[i].isVisible()) {
                    return ((JEditorPane) find(frames[i], JEditorPane.class)).getText();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The first component of the type inside the container. */
    public static Component find(Container c, Class type) {
        // Checks children in order and descends into each container before moving on, so the first
        // match found depth-first wins; a child that matches is returned without searching inside
        // it.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            Component found = type.isInstance(child) ? child : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the first item with the given text across all menus; null items are skipped.
     * invokeAndWait runs the click on the event thread and returns only after doClick has finished
     * there. No match throws an AssertionError.
     */
    static void choose(JMenuBar bar, String item) throws Exception {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && menu.getItem(j).getText().equals(item)) {
                    final int k = j;
                    SwingUtilities.invokeAndWait(() -> menu.getItem(k).doClick());
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test(timeout = 60000)
    public void logAppletQueriesTheTransactionLogAndPrintsIt() throws Exception {
        // Publishes and then serves a file, so the transaction log has a served entry for
        // appletlog.txt.
        browser.multipart("put/-1/save/file", new String[] {"SSOBJECT", "file:appletlog.txt:Logged", "TITLE", "Applet log"});
        assertEquals("Logged", browser.get("serve/Library/users/admin/appletlog.txt").body);

        // the admin page's tag: its session, RMI port and modules, its classes from admin.jar
        AppletViewer viewer = open("admin/applet");
        // The first applet the viewer loaded from the admin applet page.
        JMenuBar bar = ((JApplet) viewer.getApplets().nextElement()).getJMenuBar();
        choose(bar, "Execute Log Query");
        choose(bar, "Printable Version");
        // The printable version opens a document window titled with the portal's html address, and
        // it must list the served file.
        String printed = document(PortalClient.ROOT + "html");
        assertTrue(printed, printed.contains("appletlog.txt") && printed.contains("Content Served"));

        // a caller without a session may not replace the stored log
        Matcher port = Pattern.compile("registryPort\" VALUE=\"(\\d+)").matcher(browser.get("admin/applet").body);
        assertTrue(port.find());
        // Looks up AcsRpcServer on the registry port taken from the applet tag.
        RpcServer rpc = (RpcServer) Naming.lookup("//localhost:" + port.group(1) + "/AcsRpcServer");
        try {
            // The call must throw a RemoteException; the html page must then still show the log
            // printed above.
            rpc.setPrintableLogHTML("nosuchsession", "<B>other</B>");
            fail("stored without a session");
        } catch (RemoteException e) {
            assertTrue(browser.get("html").body.contains("appletlog.txt"));
        }
    }

    @Test(timeout = 60000)
    public void soapAppletListsAndSavesForItsSession() throws Exception {
        // Parameters as an applet tag would give them: the SOAP applet class from admin.jar, the
        // portal path, this client's session and ISO-8859-1 throughout.
        AppletViewer viewer = open("admin", "CODE", "com.ca.portal.base.soap.applet.SoapApplet", "CODEBASE", "/servlet/media/java/admin",
            "ARCHIVE", "admin.jar", "PATH", "/servlet/portal/", "SESSION", browser.sessionId(), "ENCODING", "ISO-8859-1",
            "XMLENCODING", "ISO-8859-1", "CHARSET", "ISO-8859-1");
        viewer.call("setParam(USERKEY,2)");
        viewer.call("setParam(WHICH_INCREMENT,0)");
        viewer.call("setParam(USERQUERY,adm)");
        // A query for "adm" must return only user 2, admin, in the form key=name followed by a
        // comma.
        assertEquals("2=admin,", viewer.call("getUsers()"));
        viewer.call("setParam(USERADMIN,true)");
        assertTrue(((String) viewer.call("getGroups()")).contains("1=Admin=0,"));

        // Base64 of the title's ISO-8859-1 bytes, sent as both the spider's title and its
        // description.
        String title = Base64.getEncoder().encodeToString("Applet Spider".getBytes("ISO-8859-1"));
        viewer.call("setMethod(portal-save-spider)");
        viewer.call("setParam(SPIDER_URL,http://localhost/appletspider.html)");
        viewer.call("setParam(SPIDER_TITLE," + title + ")");
        viewer.call("setParam(SPIDER_DESCRIPTION," + title + ")");
        // execute must return TRUE, and serving the saved link must then redirect to its URL.
        assertEquals(Boolean.TRUE, viewer.call("execute()"));
        assertEquals("http://localhost/appletspider.html",
            browser.get("serve/Library/users/admin/http://localhost/appletspider.html").location);
    }

    @Test(timeout = 60000)
    public void navigatorShowsTheChosenNodesDocument() throws Exception {
        // Two nodes; the test expects Global to sit under Settings, with Global's URL opening
        // admin/global.
        AppletViewer viewer = open("admin", "CODE", "com.ca.portal.resources.util.TreeNavigator", "CODEBASE", "/servlet/media/java/admin",
            "ARCHIVE", "admin.jar", "SERVER", "localhost", "ADMIN", "Administration", "NUMNODES", "2",
            "NODE0", "Settings|-1", "NODE1", "Global|0|/servlet/portal/admin/global|adminMain");
        JTree tree = (JTree) find((Container) viewer.getApplets().nextElement(), JTree.class);
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        // The root label must combine the upper-cased SERVER value with ADMIN.
        assertEquals("LOCALHOST Administration", root.toString());
        // Path from the root to its first child's first child, which the assertions expect to be
        // Global.
        TreePath global = new TreePath(new Object[] {root, root.getChildAt(0), root.getChildAt(0).getChildAt(0)});
        // Selecting on the event thread makes the navigator open the node's URL in a document
        // window.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(global));
        String shown = document(PortalClient.ROOT + "admin/global");
        assertTrue(shown, shown.contains("sessionid"));
    }
}
