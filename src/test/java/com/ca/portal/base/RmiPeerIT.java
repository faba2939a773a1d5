/*
 * Runs one long scenario over the IT portal's database. A server row for a port with nothing
 * listening is inserted, and a second portal is started in this JVM so that ProxyCommand calls
 * made here reach the IT portal. Each change to the template or global settings is undone after
 * its check. The test then calls newMain so the call for the down server is queued as a task,
 * starts that server in its own class loader, and polls until its tasks are gone.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.ca.portal.base.dbadapter.GlobalDbAdapter;
import com.ca.portal.base.dbadapter.TemplateDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.properties.Global;

/**
 * A second portal, started in this JVM with its own home and RMI port over the IT portal's
 * database, is its peer: the IT portal shows the system message, template and global settings
 * the peer sends through ProxyCommand. A third one, registered but down while the peer takes
 * over as main controller, finds the call left as a task that its TaskMonitor runs once it is up.
 */
public class RmiPeerIT {

    /**
     * Set, save and reload run in this order, so the value is in the database before the peers are
     * told to reload globals.
     */
    static void setGlobal(String key, String value) throws Exception {
        Global.getInstance().set(key, value, true);
        GlobalDbAdapter.save(Global.getInstance());
        ProxyCommand.reloadGlobal();
    }

    @Test
    public void peersReachEachOtherAndRunTheTasksLeftWhileDown() throws Exception {
        Properties db = new Properties();
        db.load(new FileInputStream("target/it-portal/properties/database.properties"));
        String url = db.getProperty("jdbc.url");
        // The socket is opened and closed only to get a port number that nothing listens on; the
        // down server row and later the third portal's rpc port both use it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Connection sql = DriverManager.getConnection(url, "sa", "");
        // Server key 99 points at that closed port, so calls to it cannot be delivered until the
        // third portal listens there.
        sql.createStatement().executeUpdate("INSERT INTO POR_SERVER VALUES (99, 'localhost', 'http', 2, " + closed.getLocalPort() + ", 'UTC', '/')");

        // The peer gets its own home and host settings but the IT portal's JDBC URL, so both share
        // the same tables.
        PortalFixture.start("target/peer-portal", new String[] {"host.name=127.0.0.1", "host.port=1", "jdbc.url=" + url});
        PortalClient browser = new PortalClient();
        browser.login("admin", "admin");

        ProxyCommand.sendMessage("Hello from the peer", -1L, false, true);
        assertTrue(browser.get("sysmessage").body.contains("Hello from the peer"));

        Template template = TemplateDbAdapter.getTemplate(0);
        Map lookups = template.getOriginalLookups();
        // put returns the old value of lookup 23, which is kept so the template can be put back
        // after the check.
        Object header = lookups.put(Integer.valueOf(23), "<B>Peer header</B>");
        TemplateDbAdapter.saveTemplate(template);
        ProxyCommand.reloadTemplate(0);
        assertTrue(browser.get("profile").body.contains("<B>Peer header</B>"));
        lookups.put(Integer.valueOf(23), header);
        TemplateDbAdapter.saveTemplate(template);
        ProxyCommand.reloadTemplate(0);

        setGlobal("support.email", "peer@localhost");
        // Key 999999 names no object, and its error page shows the support mailto link.
        assertTrue(browser.get("serve/999999").body.contains("mailto:peer@localhost"));
        setGlobal("support.email", "admin@localhost");

        // server 99 is down: its call waits in POR_TASK until its own TaskMonitor runs it
        ProxyCommand.newMain();
        String tasks = "SELECT COUNT(*) FROM POR_TASK WHERE SERVERKEY=99";
        ResultSet count = sql.createStatement().executeQuery(tasks);
        count.next();
        // Exactly one task waits for server 99.
        assertEquals(1, count.getInt(1));

        ClassLoader own = Thread.currentThread().getContextClassLoader();
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // A new loader over the same class path, with the platform loader as parent, gives the
        // third portal its own copies of the portal classes and their static state, such as
        // Global, apart from the peer's.
        ClassLoader third = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(third);
        third.loadClass(PortalFixture.class.getName()).getMethod("start", String.class, String[].class).invoke(null, "target/third-portal",
            new String[] {"host.name=localhost", "host.port=2", "host.rpc.port=" + closed.getLocalPort(), "server.key=99", "main.controller=1", "jdbc.url=" + url});
        // The context loader is put back once the third portal has started.
        Thread.currentThread().setContextClassLoader(own);
        // Polls up to 40 times, 2 s apart, ticking the fixture each round; the count is queried
        // again each time and the loop stops at zero.
        for (int i = 0; i < 40 && count.getInt(1) > 0; i++) {
            PortalFixture.tick();
            Thread.sleep(2000);
            count = sql.createStatement().executeQuery(tasks);
            count.next();
        }
        assertEquals(0, count.getInt(1));
        // The third portal, started with main.controller=1, ends with main.controller=0 in its
        // local properties.
        assertTrue(new String(Files.readAllBytes(new File("target/third-portal/properties/local.properties").toPath())).contains("main.controller=0"));
    }
}
