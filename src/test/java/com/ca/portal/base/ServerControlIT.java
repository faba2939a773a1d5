package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The administrator's escmd commands and the small server pages. shutdown and restart end the
 * JVM, which here is the build's own, so they are left to a portal started by hand.
 */
public class ServerControlIT {

    /**
     * Home folder of the portal the build starts for the integration tests.
     */
    static final File HOME = new File("target/it-portal");

    /**
     * A fresh client for each test, logged in before each.
     */
    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    static void redirected(Page page) {
        // Each command answers with a script sending the top window back to escmd=startup.
        assertTrue(page.body, page.body.contains("top.location.href='/servlet/portal/workplace?escmd=startup'"));
    }

    @Test
    public void logCommandWritesTheDebugOutputToAFile() throws Exception {
        // log is a switch; the call in finally turns it off again so a failed assertion does not
        // leave the portal logging.
        redirected(browser.get("workplace?escmd=log"));
        try {
            redirected(browser.get("workplace?escmd=setdebug%2B"));
            redirected(browser.get("workplace?escmd=setdebug1"));
            // with a debug level, a session taken from the URL in place of a stale cookie is logged
            PortalClient other = new PortalClient();
            // A stale session cookie beside a valid SESSION parameter; at debug level 1 the
            // session taken from the URL is written to the log.
            other.cookies.put("sessionid", "stale");
            other.get("workplace?SESSION=" + browser.sessionId());
            redirected(browser.get("workplace?escmd=setdebug0"));
        } finally {
            browser.get("workplace?escmd=log");
        }
        File[] logs = new File(HOME, "logs").listFiles();
        String log = "";
        for (int i = 0; i < logs.length; i++) {
            // DB_ files are skipped; all other logs are read into one string.
            log += logs[i].getName().startsWith("DB_") ? "" : Tools.read(logs[i]);
        }
        assertTrue(log, log.contains("START LOG"));
        assertTrue(log, log.contains("Portal.service()1:session=" + browser.sessionId()));
        assertTrue(log, log.contains("STOP LOG"));
    }

    @Test
    public void customCommandsReloadAndSwitchTheCustomSettings() throws Exception {
        File custom = new File(HOME, "properties/custom.properties");
        File out = new File(HOME, "custom-out");
        // Replaces custom.properties with a single line; reloadcustom must then create the output
        // directory it names.
        Files.write(custom.toPath(), ("custom.output.directory=" + out.getAbsolutePath() + "\n").getBytes("ISO-8859-1"));
        redirected(browser.get("workplace?escmd=reloadcustom"));
        assertTrue(out.isDirectory());
        redirected(browser.get("workplace?escmd=custom_enabled"));
        assertTrue(Tools.read(custom), Tools.read(custom).contains("custom.enabled=true"));
        redirected(browser.get("workplace?escmd=custom_disabled"));
        assertTrue(Tools.read(custom), Tools.read(custom).contains("custom.enabled=false"));
        // without an administrator's session a command only redirects
        redirected(new PortalClient().get("workplace?escmd=custom_enabled"));
        assertTrue(Tools.read(custom), Tools.read(custom).contains("custom.enabled=false"));
    }

    @Test
    public void otherCommandsAndServerPagesAnswer() throws Exception {
        redirected(browser.get("workplace?escmd=reloadtemplates"));
        // dbreset renews the connections and the page is served over them
        assertTrue(browser.get("workplace?escmd=dbreset").body.contains("Welcome, admin"));
        assertEquals("License information invalid. Using RestrictedLicenseValidator",
            new PortalClient().get("workplace?escmd=showlicense").body.trim());
        assertTrue(browser.get("reload").body.contains("<A HREF=reload>Reload</A>"));
        // html serves the printable log the admin applet stored last (AppletsIT)
        Page page = browser.get("html");
        assertEquals(200, page.status);
        assertTrue(page.contentType, page.contentType.startsWith("text/html"));
    }
}
