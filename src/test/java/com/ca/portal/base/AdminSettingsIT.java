/*
 * Integration tests that drive the admin settings screens through a PortalClient logged in as
 * admin, and check that each saved value is echoed back by its form and takes effect elsewhere:
 * the login challenge, an error page, properties files under HOME, the RMI registry and the stats
 * page. The save helper fetches a screen, builds its fields with AdminIT.form and the given
 * overrides, and posts them to the screen's Edit URL. The tests share one running portal and its
 * files, so most of them put changed settings back in finally blocks or with trailing posts. The
 * import and spider tests start an in-memory LDAP directory or an HTTP server on loopback ports
 * that the system picks, or write CSV files under target.
 */
package com.ca.portal.base;

import static com.ca.portal.base.AdminIT.form;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The settings screens: each saves, shows back what was given, and the program reads it back.
 * Imports run against an LDAP directory and CSV files on this machine; the user they bring
 * meets the restricted licence and is refused.
 */
public class AdminSettingsIT {

    /**
     * Portal home given as a relative path, so it resolves against the working directory; read
     * looks for properties files in its properties folder.
     */
    static final File HOME = new File("target/it-portal");

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own client and
     * its own session from login.
     */
    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        // Runs before each test, so every request the test makes carries an admin session.
        browser.login("admin", "admin");
    }

    /**
     * Returns the text of a file in the home's properties folder, so a test can check that a save
     * reached disk, for example read("database.properties") after the Database screen is saved.
     */
    static String read(String name) throws Exception {
        return Tools.read(new File(HOME, "properties/" + name));
    }

    /**
     * Values are name/value pairs. The page fetched from admin/<screen> and the pairs go through
     * AdminIT.form to build the posted fields, and the result is posted to Admin/<screen>/Edit;
     * the returned Page is the reply to that post.
     */
    Page save(String screen, String... values) throws Exception {
        return browser.post("Admin/" + screen + "/Edit", form(browser.get("admin/" + screen).body, values));
    }

    @Test
    public void localGlobalAndDatabaseSettings() throws Exception {
        // The finally block sets the title back to "Portal" even when an assertion fails, so other
        // tests see the usual challenge.
        try {
            assertTrue(save("Local", "authTitle", "Portal IT").body.contains("VALUE=\"Portal IT\""));
            // A fresh PortalClient has no session, so its request for workplace draws the login
            // challenge, which must show the new title.
            assertTrue(new PortalClient().get("workplace").challenge.contains("Portal IT"));
        } finally {
            save("Local", "authTitle", "Portal");
        }
        try {
            assertTrue(save("Global", "supportEmail", "help@localhost").body.contains("VALUE=\"help@localhost\""));
            // The page served for serve/999999 must carry the new support address as a mailto
            // link.
            Page page = browser.get("serve/999999");
            assertTrue(page.body, page.body.contains("mailto:help@localhost"));
        } finally {
            save("Global", "supportEmail", "admin@localhost");
        }
        // The form must echo the new pool size, and database.properties must then hold it as
        // connection.pool.maximum.size.
        assertTrue(save("Database", "dbConnectionMax", "25").body.contains("NAME=\"dbConnectionMax\" SIZE=5 VALUE=\"25\""));
        assertTrue(read("database.properties").contains("connection.pool.maximum.size=25"));
        // Sets the pool size back to 20 after the checks.
        save("Database", "dbConnectionMax", "20");
        // a new RPC port moves the RMI servers to a registry on it
        String rpcPort = AdminIT.attr(browser.get("admin/local").body.split("NAME=\"rpcPort\"")[1], "VALUE");
        // Binding port 0 makes the system pick a free port; closing the socket at once leaves that
        // port free for the portal to bind its registry on.
        ServerSocket free = new ServerSocket(0);
        free.close();
        try {
            save("Local", "rpcPort", String.valueOf(free.getLocalPort()));
            // Connects to a registry on the new port, which must list the AcsRpcServer binding.
            assertTrue(Arrays.asList(LocateRegistry.getRegistry("localhost", free.getLocalPort()).list()).contains("AcsRpcServer"));
        } finally {
            // Puts back the port read from the rpcPort field's VALUE attribute on admin/local
            // before the change.
            save("Local", "rpcPort", rpcPort);
        }
    }

    @Test
    public void mountNisRmiContentHandlerAndLicense() throws Exception {
        // The folder is created so the portal has a real directory to register; the posted path
        // ends with "/" and the reply must list it in that form.
        File mount = new File("target/it-mount/");
        mount.mkdirs();
        Page page = browser.post("Admin/Mount/Edit", new String[] {"NEWMOUNTVAL", mount.getAbsolutePath() + "/", "NEWMOUNT", "x"});
        assertTrue(page.body, page.body.contains("<TD>" + mount.getAbsolutePath() + "/</TD>"));
        // Selecting mount value 1 must come back checked; posting value 0 afterwards restores the
        // selection.
        page = browser.post("Admin/Mount/Edit", new String[] {"MOUNT", "1", "SETMOUNT", "x"});
        assertTrue(page.body, page.body.contains("NAME=MOUNT VALUE=\"1\" CHECKED"));
        browser.post("Admin/Mount/Edit", new String[] {"MOUNT", "0", "SETMOUNT", "x"});

        // Adds a NIS server with interval 0. The following UPDATE, posted from the reply's own
        // form, sets the interval to 30, which the stats page must then show for the Nis task.
        page = browser.post("Admin/Nis/Edit", new String[] {"scheduleInterval", "0", "urlNew", "nis://127.0.0.1/example",
            "usrContextNew", "system/passwd", "ADDNEW", "x"});
        page = browser.post("Admin/Nis/Edit", form(page.body, "scheduleInterval", "30", "UPDATE", "x"));
        assertTrue(page.body, page.body.contains("VALUE=\"nis://127.0.0.1/example\""));
        assertTrue(browser.get("admin/stats").body.contains("<TD>Nis</TD><TD><font size=-1>Imports user information from a NIS server on the network</font></TD><TD>30"));
        // REMOVE0=0 with REMOVE drops the first listed server, and the interval goes back to 0 in
        // the same post.
        browser.post("Admin/Nis/Edit", form(page.body, "scheduleInterval", "0", "REMOVE0", "0", "REMOVE", "x"));

        // Keeps the file's text before ItServer is added, so it can be written straight back.
        String rmi = read("rmiserver.properties");
        page = browser.post("Admin/RmiManager/Edit", new String[] {"lookupNameNew", "ItServer", "lookupClassNew", "it.Server", "ADDNEW", "x"});
        // The new entry appears as index 2, after the two shipped entries 0 and 1.
        assertTrue(page.body, page.body.contains("NAME=\"lookupName2\" SIZE=20 VALUE=\"ItServer\""));
        assertTrue(read("rmiserver.properties").contains("lookup.name.2=ItServer"));
        // removing an entry unbinds it from the RMI registry, where it.Server never was: the shipped two come back
        Files.write(new File(HOME, "properties/rmiserver.properties").toPath(), rmi.getBytes("ISO-8859-1"));

        // An UPDATE without DEFAULT0 leaves handler 0 unmarked as default, so its checkbox comes
        // back unchecked; the second post sends DEFAULT0=1 and the box must come back checked.
        page = browser.post("Admin/ContentHandler/Edit", new String[] {"handlerClass0", "com.ca.portal.extensions.OfficeContentHandler", "UPDATE", "x"});
        assertTrue(page.body, page.body.contains("NAME=DEFAULT0 VALUE=\"1\""));
        page = browser.post("Admin/ContentHandler/Edit", new String[] {"handlerClass0", "com.ca.portal.extensions.OfficeContentHandler", "DEFAULT0", "1", "UPDATE", "x"});
        assertTrue(page.body, page.body.contains("NAME=DEFAULT0 CHECKED"));

        // The licence screen must report a maximum of one user; the import tests depend on this
        // when they expect imported users to be refused.
        page = browser.get("admin/License");
        assertTrue(page.body, page.body.contains("Licensed Maximum Number of Users:</B></NOBR></TD><TD>1</TD>"));
    }

    /**
     * Polls the URL up to 100 times, 200 ms apart (about 20 s), until the body contains the text.
     * It returns the last page either way, so the caller's assertion reports a timeout.
     */
    Page waitFor(String url, String text) throws Exception {
        Page page = browser.get(url);
        for (int i = 0; i < 100 && !page.body.contains(text); i++) {
            Thread.sleep(200);
            page = browser.get(url);
        }
        return page;
    }

    @Test
    public void ldapImportBringsTheGroupAndNotTheUser() throws Exception {
        // A directory rooted at dc=example,dc=com that accepts simple binds as cn=admin with the
        // password secret; port 0 on the loopback address lets the system choose the port.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // Builds the base entry, people and groups units, the user jdoe and the group Engineers
        // with jdoe as its member.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe");
        ldap.add("dn: cn=Engineers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Engineers",
            "member: uid=jdoe,ou=people,dc=example,dc=com");
        // Must come before save, because getListenPort gives the real port only once the server
        // listens.
        ldap.startListening();
        try {
            // The new server is added after the shipped server 0, so it becomes server 1.
            Page page = save("Ldap", "urlNew", "ldap://127.0.0.1:" + ldap.getListenPort(), "groupContextNew", "ou=groups,dc=example,dc=com",
                "usrContextNew", "ou=people,dc=example,dc=com", "usrAttrNew", "uid", "adminAuthNew", "simple",
                "adminPrincipalNew", "cn=admin", "adminCredentialsNew", "secret", "usrAuthNew", "simple", "ADDNEW", "x");
            // -1 imports at once from the servers marked for import; server 0 is the one shipped
            page = browser.post("Admin/Ldap/Edit", form(page.body, "scheduleInterval", "-1", "SERVER1", "0", "UPDATE", "x"));
            assertTrue(page.body, page.body.contains("VALUE=\"ldap://127.0.0.1:" + ldap.getListenPort() + "\""));
            // The import runs in the background, so the groups page is polled until Engineers
            // appears.
            assertTrue(waitFor("admin/groups", ">Engineers").body.contains(">Engineers"));
            // An empty LIKECONDITION lists all users; jdoe must be missing because the licence
            // allows no more users.
            assertFalse(browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", ""}).body.contains(">jdoe<"));
            // Removes server 1 from the list before the directory shuts down.
            browser.post("Admin/Ldap/Edit", form(browser.get("admin/Ldap").body, "REMOVE1", "0", "REMOVE", "x"));
        } finally {
            // Passing true also closes any connections the portal still holds open.
            ldap.shutDown(true);
        }
    }

    @Test
    public void csvImportBringsTheGroupsAndNotTheUser() throws Exception {
        File groups = new File("target/it-groups.csv");
        File users = new File("target/it-users.csv");
        // Two groups and one user, one per line, comma-separated.
        Files.write(groups.toPath(), "Support,Help desk\nQA,Testers\n".getBytes());
        Files.write(users.toPath(), "Jane,Roe,jroe,secret1,jroe@localhost\n".getBytes());
        // runCSV true makes the save import from both files.
        Page page = save("CSV", "csvGroupFilename", groups.getAbsolutePath(), "csvUserFilename", users.getAbsolutePath(), "runCSV", "true");
        // The screen shows the column layout it expects for the group file.
        assertTrue(page.body, page.body.contains("VALUE=\"groupName,description\""));
        page = browser.get("admin/groups");
        assertTrue(page.body, page.body.contains(">Support\n") && page.body.contains(">QA\n"));
        assertFalse(browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", ""}).body.contains(">jroe<"));
        // Blanks both file names so that later saves of the CSV screen name no files.
        save("CSV", "csvGroupFilename", "", "csvUserFilename", "");
    }

    @Test
    public void proxyRegistrationAndTaxonomy() throws Exception {
        // every host is reached without the proxy, so the tests' own requests are not sent to it
        Page page = browser.post("admin/environment/save", new String[] {"useproxy", "yes", "http.proxyHost", "proxy.localhost",
            "http.proxyPort", "3128", "http.nonProxyHosts", "*", "http.proxyUsername", "u", "http.proxyPassword", "p"});
        assertTrue(page.body, page.body.contains("NAME=\"http.proxyHost\" VALUE=\"proxy.localhost\""));
        assertTrue(page.body, page.body.contains("NAME=\"http.proxyUsername\" VALUE=\"u\""));
        // The proxy credentials are stored as a Proxy-Authorization Basic header in
        // headers.properties; the backslash before the colon is how a properties file escapes ":".
        assertTrue(read("headers.properties").contains("Proxy-Authorization\\:Basic dTpw"));
        // Turning the proxy off must clear the stored host.
        page = browser.post("admin/environment/save", new String[] {"useproxy", "no"});
        assertTrue(page.body, page.body.contains("NAME=\"http.proxyHost\" VALUE=\"\""));

        page = browser.get("admin/registration");
        // The fields of the untouched form, posted back after the check to restore the
        // registration settings.
        String[] kept = form(page.body);
        page = browser.post("admin/registration/save", form(page.body, "registration.introduction", "Welcome aboard"));
        assertTrue(page.body, page.body.contains(">Welcome aboard</TEXTAREA>"));
        // The public register page must show the new introduction.
        assertTrue(browser.get("register").body.contains("Welcome aboard"));
        browser.post("admin/registration/save", kept);

        // The stats page must then list the Taxonomy task with 120; schedule 0 is posted
        // afterwards.
        page = browser.post("admin/querybasedtaxonomy/changepage", form(browser.get("admin/querybasedtaxonomy").body,
            "schedulename", "2", "UPDATE", "Update"));
        assertTrue(page.body, page.body.contains("NAME=\"schedulename\" VALUE=\"2\""));
        assertTrue(browser.get("admin/stats").body.contains("<TD>Taxonomy</TD><TD><font size=-1>Automatic Categories Tasks</font></TD><TD>120"));
        browser.post("admin/querybasedtaxonomy/changepage", form(page.body, "schedulename", "0", "UPDATE", "Update"));
    }

    @Test
    public void spiderJobFetchesAPageOnThisMachine() throws Exception {
        // Synchronized because the handler adds from server threads while the test thread reads
        // the list.
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // A length of 0 sends a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>spidered</body></html>".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
            // The new action returns the job form, which is then posted back filled in: job itjob,
            // the local URL, links 1 and schedule -1.
            Page page = browser.post("admin/spidering", new String[] {"spideraction", "new"});
            page = browser.post("admin/spidering", form(page.body, "TXT_JOBNAME", "itjob", "TXT_URL", url, "TXT_LINKS", "1", "TXT_SCHEDULE", "-1"));
            assertTrue(page.body, page.body.contains("<TD>itjob</TD>\n<TD>" + url + "</TD>"));
            // Waits up to 100 × 200 ms for the spider to request /page.html.
            for (int i = 0; i < 100 && !asked.toString().contains("/page.html"); i++) {
                Thread.sleep(200);
            }
            assertTrue(asked.toString(), asked.toString().contains("/page.html"));
            // Editing the job must show the schedule it was saved with; deleting it must leave no
            // itjob in the list.
            page = browser.post("admin/spidering", new String[] {"spideraction", "edit", "RAD_SELECT", "itjob"});
            assertTrue(page.body, page.body.contains("NAME=\"TXT_SCHEDULE\" VALUE=\"-1\""));
            page = browser.post("admin/spidering", new String[] {"spideraction", "delete", "RAD_SELECT", "itjob"});
            assertFalse(page.body, page.body.contains("itjob"));
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
