/*
 * Checks that the plug-in classes named by settings are the ones the portal loads and uses. Each
 * test changes a setting in memory through local(), which also rebuilds the authenticators. It
 * then exercises the loaded class and puts the old value back with restore() in a finally block.
 * All tests share one portal, started by PortalFixture, so a setting left changed would leak into
 * later tests. loginPage() drives the login handler in force with proxy request and response
 * objects and captures what it writes. libJar() compiles a class while the test runs and drops it
 * as a jar into the portal home's lib folder.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.api.Authenticator;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.SpiderManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.log.LogEvent;
import com.ca.portal.util.log.LogListener;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-ins the settings name: each is switched in memory as local.properties,
 * global.properties or custom.properties switch it, loaded the way the start loads it, used,
 * and switched back.
 */
public class PluginsTest {

    /**
     * PortalFixture.start returns at once if another test class in this JVM already started the
     * portal, so the home and its database are shared across test classes.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    /** Sets local settings (a null value removes one), loads the authenticators again and gives the old values. */
    static Map<String, String> local(String... pairs) {
        // Records each key's value before the change, null when it was unset, so restore() can
        // either set it back or remove it again.
        Map<String, String> old = new HashMap<String, String>();
        // Arguments are read two at a time as key then value; with an odd count the lookup of the
        // last key's value runs past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            old.put(pairs[i], Local.getInstance().get(pairs[i]));
            if (pairs[i + 1] == null) {
                Local.getInstance().remove(pairs[i]);
            } else {
                Local.getInstance().set(pairs[i], pairs[i + 1], true);
            }
        }
        // The tests fetch the plug-ins from Local right after this call, so it comes after every
        // pair is applied.
        Local.getInstance().createAuthenticator();
        return old;
    }

    /**
     * Puts back each saved value through local(), one key per call, so a saved null removes a key
     * the test added, and the authenticators are rebuilt after each key.
     */
    static void restore(Map<String, String> old) {
        for (Map.Entry<String, String> e : old.entrySet()) {
            local(e.getKey(), e.getValue());
        }
    }

    /** The page the login handler in force gives a browser without a session. */
    static String loginPage(String path, String query) throws Exception {
        // The request proxy answers only the four path and query getters, e.g. path "/explorer"
        // gives the request URI "/servlet/portal/explorer". Every other call, such as a header or
        // session lookup, returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                String name = method.getName();
                return name.equals("getServletPath") ? "/servlet/portal" : name.equals("getPathInfo") ? path
                    : name.equals("getRequestURI") ? "/servlet/portal" + path : name.equals("getQueryString") ? query : null;
            });
        // The writer and the stream both write into this one buffer, so the page is captured
        // whichever of the two the handler uses.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(WriteListener listener) {
            }
        };
        // ISO-8859-1 on both the writer and the final toString keeps one byte per character, so
        // the text reads back as it was written.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, "ISO-8859-1"));
        // The response proxy hands out the writer or the stream and answers false to boolean
        // queries such as isCommitted; every other call returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClassLoader(),
            new Class[] {HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? writer
                : method.getName().equals("getOutputStream") ? out : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        Local.getInstance().getLoginHandler().handleLogin(request, response);
        // The PrintWriter buffers, so without this flush text written through getWriter would not
        // yet be in the buffer.
        writer.flush();
        return body.toString("ISO-8859-1");
    }

    static ClassLoader getClassLoader() {
        return PluginsTest.class.getClassLoader();
    }

    /** Compiles the class from its source into a jar in the portal's lib folder, as a customer ships one. */
    static void libJar(String name, String source) throws Exception {
        // A fresh temporary folder keeps the class file next to its source, so it can be read back
        // by the same name.
        Path dir = Files.createTempDirectory("plugin");
        Files.write(dir.resolve(name + ".java"), source.getBytes("UTF-8"));
        // The test's own class path lets the source extend portal classes; the compiler returns 0
        // on success, so a compile error fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), dir.resolve(name + ".java").toString()));
        // Only the one top-level class file goes into the jar under its bare name, so the source
        // must be in the default package and declare no nested classes.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(PortalFixture.home + "lib/" + name + ".jar"))) {
            jar.putNextEntry(new ZipEntry(name + ".class"));
            jar.write(Files.readAllBytes(dir.resolve(name + ".class")));
        }
    }

    @Test
    public void httpBasicAuthenticatorAsksTheAuthUrlForUsersButTheAdministrator() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build auth.url.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The endpoint answers 200 with no body, and the BasicAuthenticator on the context refuses
        // any pair but jane/secret, so the status alone tells whether the user was accepted.
        site.createContext("/auth.htm", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        }).setAuthenticator(new BasicAuthenticator("auth") {
            public boolean checkCredentials(String user, String password) {
                return user.equals("jane") && password.equals("secret");
            }
        });
        site.start();
        // Written before local() rebuilds the authenticator, pointing auth.url at the port this
        // server was given.
        Files.write(new File(PortalFixture.home + "properties/auth.properties").toPath(),
            ("auth.url=http://127.0.0.1:" + site.getAddress().getPort() + "/auth.htm\n").getBytes("ISO-8859-1"));
        Map<String, String> old = local("auth.impl", "com.ca.portal.base.util.HTTPBasicAuthenticator");
        try {
            Authenticator auth = Local.getInstance().getAuthenticator();
            // Only jane/secret passes the server's check, so a true here and a false on the next
            // line show the credentials travel to auth.url.
            assertTrue(auth.authenticate("jane", "secret", "?INVALID", 5));
            assertFalse(auth.authenticate("jane", "guess", "?INVALID", 5));
            // the administrator is checked against the portal's own password, through the login check
            assertNotNull(PortalDatabase.isUserAuthorized("admin", "admin", null));
            assertNull(PortalDatabase.isUserAuthorized("admin", "secret", null));
        } finally {
            // Restores auth.impl before stopping the server; both run even when an assertion
            // fails.
            restore(old);
            site.stop(0);
        }
    }

    @Test
    public void ntlmLoginSendsTheBrowserToLoginHrefWithTheRequestItCameWith() throws Exception {
        // Sets both the login class and the address it sends the browser to; both are put back in
        // the finally block.
        Map<String, String> old = local("login.impl", "com.ca.portal.base.util.NTLMLogin", "login.href", "http://localhost/login.asp");
        try {
            // Expected redirect, traced: path "/explorer" under "/servlet/portal" becomes
            // path=%2Fservlet%2Fportal%2Fexplorer, query "a=1&b=two" becomes
            // qstring=a%3D1%26b%3Dtwo, and the port is read from host.port rather than fixed.
            String page = loginPage("/explorer", "a=1&b=two");
            assertTrue(page, page.contains("top.location.href='http://localhost/login.asp?host=localhost&port="
                + Local.getInstance().get("host.port") + "&path=%2Fservlet%2Fportal%2Fexplorer&qstring=a%3D1%26b%3Dtwo'"));
        } finally {
            restore(old);
        }
    }

    @Test
    public void harnessLoginPageIsTheOneItsAuthenticatorTestExpects() throws Exception {
        // The request has no query here, and a newline is appended to the page because the harness
        // file ends with one.
        Map<String, String> old = local("login.impl", "com.ca.portal.test.api.TestAuthenticator");
        try {
            assertEquals(new String(Files.readAllBytes(new File("harness/authenticationTestDisplay.data").toPath()), "ISO-8859-1"),
                loginPage("/", null) + "\n");
        } finally {
            restore(old);
        }
    }

    @Test
    public void userCleanupFromAJarInLibHearsOfEachEndedSession() throws Exception {
        // LibCleanup overrides only userCleanup and records its arguments in a system property,
        // e.g. "admin:" followed by the admin's object key, read after the session ends.
        libJar("LibCleanup", "public class LibCleanup extends com.ca.portal.base.util.BasicAuthenticator {\n"
            + "    public void userCleanup(String user, long key) { System.setProperty(\"lib.cleanup\", user + \":\" + key); }\n}\n");
        Map<String, String> old = local("user.cleanup.impl", "LibCleanup");
        try {
            Authenticator cleanup = Local.getInstance().getUserCleanup();
            // The class must come from the jar in lib rather than from the test class path.
            assertTrue(cleanup.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/lib/LibCleanup.jar"));
            User admin = UserDbAdapter.getUser("admin");
            // The property is checked right after invalidate, so the cleanup must have run by the
            // time invalidate returns.
            PortalSession session = SessionManager.createSession(admin, "en_US", -1, "127.0.0.1", null);
            SessionManager.invalidate(session.getId());
            assertEquals("admin:" + admin.getObjectKey(), System.getProperty("lib.cleanup"));
        } finally {
            restore(old);
        }
    }

    @Test
    public void searchEngineAndSpiderAreTheClassesTheSettingsName() throws Exception {
        // default.spider.impl as shipped, loaded at the start
        assertEquals(Local.getInstance().get("default.spider.impl"), SpiderManager.getSpiderService().getClass().getName());
        // a search.engine the portal does not know takes the class default.search.impl names
        libJar("LibSearch", "public class LibSearch extends com.ca.portal.base.search.PortalSearchEngine {}\n");
        // The engine in use and the search.engine value are saved first and put back in the
        // finally block, so later tests keep the original engine.
        SearchEngine previous = SearchModule.getSearchEngine();
        String engine = Global.getInstance().get("search.engine");
        Global.getInstance().set("search.engine", "By class", true);
        Map<String, String> old = local("default.search.impl", "LibSearch");
        try {
            // Runs the global start-up again with the BIT_SERVERS flag so the engine is chosen
            // anew from the changed settings; otherwise the engine picked at the start would stay.
            GlobalData.init(DefaultPortalConstants.BIT_SERVERS, null);
            assertEquals("LibSearch", SearchModule.getSearchEngine().getClass().getName());
        } finally {
            restore(old);
            Global.getInstance().set("search.engine", engine, true);
            // The saved engine object is set back directly, because restoring the settings alone
            // does not run the choice again.
            SearchModule.setSearchEngine(previous);
        }
    }

    @Test
    public void listenerNamedInCustomPropertiesHearsTheRestart() throws Exception {
        // Collects every logged message, one per line, for the check after the restart.
        StringBuffer heard = new StringBuffer();
        LogListener ear = new LogListener() {
            public void logEntryAdded(LogEvent event) {
                heard.append(event.getMessage()).append('\n');
            }
            public int getMinSeverity() {
                return 0;
            }
            public void setMinSeverity(int severity) {
            }
        };
        // Added just before the restart and removed in the finally block, so it is not left on the
        // shared Log.
        Log.addLogListener(ear);
        // any start type but "service" lets restart return instead of ending the JVM
        System.setProperty("portal.startup.type", "test");
        try {
            // This request proxy returns null for every call, so restart gets no parameter, header
            // or session from it.
            Portal.restart((HttpServletRequest) Proxy.newProxyInstance(getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> null), null);
        } finally {
            System.clearProperty("portal.startup.type");
            Log.removeLogListener(ear);
            // Clears suspend after the restart so later tests on the shared portal do not find it
            // suspended.
            Portal.suspend = false;
        }
        // custom.properties as shipped names the example listener
        assertTrue(heard.toString(), heard.toString().contains("Portal is restarting. [Source:com.ca.portal.base.custom.SamplePortalListener]"));
    }
}
