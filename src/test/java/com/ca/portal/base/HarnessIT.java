package com.ca.portal.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The in-tree harness: TestAll, run from harness/ as the README says, reports the
 * cases of harness/tests.properties passing against the IT portal, with the harness's content
 * handler registered on the admin screen. The harness names http://localhost:8080; the proxy
 * setting of its JVM sends those requests to the IT portal. AuthenticatorTest is left out: its
 * login page needs TestAuthenticator as login.impl, which the shared IT portal does not have
 * (PluginsTest checks that page).
 */
public class HarnessIT {

    @Test
    public void testAllReportsTheHarnessCasesPassing() throws Exception {
        PortalClient admin = new PortalClient();
        admin.login("admin", "admin");
        String office = "com.ca.portal.extensions.OfficeContentHandler";
        // This adds the harness handler. The next post makes both handler rows default, with the
        // office handler in row 0.
        admin.post("Admin/ContentHandler/Edit", new String[] {"handlerClass", "com.ca.portal.test.api.TestContentHandler", "ADDNEW", "x"});
        admin.post("Admin/ContentHandler/Edit", new String[] {"handlerClass0", office, "DEFAULT0", "1",
            "handlerClass1", "com.ca.portal.test.api.TestContentHandler", "DEFAULT1", "1", "UPDATE", "x"});
        String out;
        try {
            // A filtered copy goes under target/, so the checked-in list is left untouched.
            File tests = new File("target/harness-tests.properties");
            String list = new String(Files.readAllBytes(new File("harness/tests.properties").toPath()), "ISO-8859-1");
            // The AuthenticatorTest line is only removed when it ends in a bare "\n".
            Files.write(tests.toPath(), list.replace("com.ca.portal.test.api.AuthenticatorTest\n", "").getBytes("ISO-8859-1"));
            String home = new File("target/it-portal").getAbsolutePath() + "/";
            // The child JVM runs on the same class path. An empty http.nonProxyHosts overrides the
            // default exemption of localhost, so its localhost:8080 requests go through the proxy
            // to it.port.
            Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + System.getProperty("it.port"), "-Dhttp.nonProxyHosts=",
                "-Dpropsfile=" + tests.getAbsolutePath(), "-Dportal.dir=" + home, "-Dportal.prop.dir=" + home + "properties/",
                "com.ca.portal.test.TestAll").directory(new File("harness")).redirectErrorStream(true).start();
            // Stderr is merged into stdout and read to the end before waitFor, so the child never
            // blocks on a full pipe.
            out = new String(run.getInputStream().readAllBytes(), "ISO-8859-1");
            run.waitFor();
        } finally {
            // The harness handler in row 1 is removed whatever the run did, and the office handler
            // is kept.
            admin.post("Admin/ContentHandler/Edit", new String[] {"handlerClass0", office, "REMOVE1", "x", "REMOVE", "x"});
        }
        // The exact count ties this test to the number of cases in the filtered list.
        assertTrue(out, out.contains("\nOK (36 tests)"));
        // XmlTests writes the result of each script's steps to its page
        String xml = new String(Files.readAllBytes(new File("harness/xmlTestsResult.html").toPath()), "ISO-8859-1");
        assertTrue(xml, xml.contains("<td>PASS</td>") && !xml.contains("FAIL"));
    }
}
