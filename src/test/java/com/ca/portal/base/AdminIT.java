/*
 * Integration tests that log in as the administrator before each test and drive the admin console
 * over HTTP through a PortalClient, checking HTML fragments, redirect locations and content types
 * of the answers. The static form helper, with attr and unescape, rebuilds the name/value pairs a
 * browser would post from the first form of a page, so tests here and in other classes can send an
 * edited form back with only a few fields changed. Tests share nothing but the running server;
 * each one gets its own client and session from login.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The administration console read from admintree.xml and the screens AdminModule answers itself:
 * messages, connections, languages, the XML test form, the log files and the statistics.
 */
public class AdminIT {

    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh client and no
     * cookies or session carry over from another test.
     */
    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        // Runs before each test, so every test starts with a session logged in as admin.
        browser.login("admin", "admin");
    }

    /**
     * The fields the first form of the page posts (checked boxes, selected options), as name/value
     * pairs, with the given name/value pairs put in their place or added.
     */
    static String[] form(String html, String... overrides) {
        // Only the first FORM element is read: DOTALL lets it span lines and the lazy match stops
        // at the first closing tag. When the page has no form, the assertion fails and reports the
        // whole page.
        Matcher f = Pattern.compile("<FORM.*?</FORM>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html);
        assertTrue(html, f.find());
        String form = f.group();
        List<String> pairs = new ArrayList<String>();
        // The three branches fill different groups: group 1 holds the attributes of an INPUT,
        // groups 2 and 3 the name and inner options of a SELECT, and groups 4 and 5 the name and
        // content of a TEXTAREA. Only one branch matches each time, which the if chain below tests
        // in that order.
        Matcher m = Pattern.compile("<INPUT([^>]*)>|<SELECT[^>]*NAME=\"?([^\"\\s>]+)\"?[^>]*>(.*?)</SELECT>"
            + "|<TEXTAREA[^>]*NAME=\"?([^\"\\s>]+)\"?[^>]*>(.*?)</TEXTAREA>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(form);
        while (m.find()) {
            if (m.group(1) != null) {
                String type = attr(m.group(1), "TYPE");
                String name = attr(m.group(1), "NAME");
                boolean box = "CHECKBOX".equalsIgnoreCase(type) || "RADIO".equalsIgnoreCase(type);
                // type is never null because attr falls back to TEXT. Submit, button and reset
                // inputs are left out so the test chooses the button to send by override.
                // Checkboxes and radios count only when CHECKED stands as a word among their
                // attributes, as a browser would send them.
                if (name != null && !type.toUpperCase().matches("SUBMIT|BUTTON|RESET")
                    && (!box || m.group(1).toUpperCase().matches(".*\\sCHECKED\\b.*"))) {
                    pairs.add(name);
                    pairs.add(unescape(attr(m.group(1), "VALUE")));
                }
            } else if (m.group(2) != null) {
                Matcher o = Pattern.compile("<OPTION\\s+VALUE=\"([^\"]*)\"([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(m.group(3));
                String value = null;
                while (o.find()) {
                    // The first option is the fallback and any option whose trailing attributes
                    // contain SELECTED replaces it, so the last selected one wins: for options A,
                    // B SELECTED, C the value is B. A select with no options posts an empty value.
                    value = value == null || o.group(2).contains("SELECTED") ? o.group(1) : value;
                }
                pairs.add(m.group(2));
                pairs.add(unescape(value == null ? "" : value));
            } else {
                pairs.add(m.group(4));
                pairs.add(unescape(m.group(5)));
            }
        }
        // Overrides are name/value pairs. indexOf finds the first match, and the even index proves
        // it is a name rather than a value equal to that name, so only then is its value replaced.
        // Otherwise the pair is appended: "CITY", "Paris" changes the existing field, while
        // "SAVEBTN", "Save" adds the skipped button. An odd number of overrides throws at
        // overrides[i + 1].
        for (int i = 0; i < overrides.length; i += 2) {
            int at = pairs.indexOf(overrides[i]);
            if (at >= 0 && at % 2 == 0) {
                pairs.set(at + 1, overrides[i + 1]);
            } else {
                pairs.add(overrides[i]);
                pairs.add(overrides[i + 1]);
            }
        }
        return pairs.toArray(new String[0]);
    }

    static String attr(String tag, String name) {
        // The value is quoted (group 2) or bare up to whitespace or '>' (group 3), and the match
        // ignores case. The \b stops the name from matching at the tail of a longer attribute.
        // When the attribute is absent, TYPE gives TEXT, VALUE gives an empty string and any other
        // name gives null, which is how inputs without a name are dropped.
        Matcher m = Pattern.compile("\\b" + name + "=(\"([^\"]*)\"|([^\\s>]*))", Pattern.CASE_INSENSITIVE).matcher(tag);
        return !m.find() ? (name.equals("TYPE") ? "TEXT" : name.equals("VALUE") ? "" : null)
            : m.group(2) != null ? m.group(2) : m.group(3);
    }

    static String unescape(String s) {
        // "&amp;" is replaced last, so an escaped entity such as "&amp;lt;" comes out as "&lt;"
        // rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    @Test
    public void consoleShowsTheFramesTheMenusAndTheConfirmPages() throws Exception {
        Page page = browser.get("admin");
        assertTrue(page.body, page.body.contains("SRC=\"/servlet/portal/admin/frame/menu\""));
        assertTrue(page.body, page.body.contains("SRC=\"/servlet/portal/admin/stats\""));
        assertTrue(browser.get("admin/frame/top").body.contains("Portal Administration"));
        page = browser.get("admin/frame/menu");
        assertTrue(page.body, page.body.contains("<A HREF='/servlet/portal/admin/usermanager' target='adminMain'>Users</A>"));
        assertTrue(page.body, page.body.contains("<A HREF='/servlet/portal/admin/Ldap' target='adminMain'>LDAP</A>"));
        page = browser.get("admin/frame/oldmenu");
        assertTrue(page.body, page.body.contains("rootlist.addList(sublist1, \"<A HREF='javascript:expand(1);'>Server</A>\");"));
        assertFalse(page.body, page.body.contains("<% LIST_HOLDER %>"));
        assertTrue(browser.get("admin/loadTree").body.contains("admin/frame/top"));
        assertTrue(browser.get("admin/loadCT").body.contains("admin/frame/top"));
        assertTrue(browser.get("admin/restart").body.contains("open('/servlet/portal/admin?escmd=restart','_top')"));
        assertTrue(browser.get("admin/shutdown").body.contains("confirm(\"Shutdown this Portal?\")"));
        assertTrue(browser.get("admin/rebind_rmi").body.contains("admin?escmd=rebind_rmi"));
        // statistics, the default page, with its counters
        page = browser.get("admin/stats");
        // (?s) lets .* cross line breaks. The three parts must appear in this order, and the
        // database error count must be exactly 0.
        assertTrue(page.body, page.body.matches("(?s).*Total Hits:</B></TD><TD>\\d+.*Database Errors:</B></TD><TD>0.*TaskMonitor.*"));
    }

    @Test
    public void broadcastMessageShowsInTheSystemMessage() throws Exception {
        Page page = browser.post("admin/form", new String[] {"SEND", "OK", "msg", "Maintenance at noon"});
        // The post answers with a redirect whose Location is the absolute messages URL, built from
        // the port that the test run passes in the it.port system property.
        assertEquals("http://localhost:" + System.getProperty("it.port") + "/servlet/portal/admin/messages", page.location);
        assertTrue(browser.get("sysmessage").body.contains("Maintenance at noon"));
        assertTrue(browser.get("admin/messages").body.contains(">Maintenance at noon</textarea>"));
    }

    @Test
    public void connectionsLanguagesAndXmlTest() throws Exception {
        Page page = browser.get("admin/dbstatus");
        // The first connection listed is taken. Posting its CONN value back removes it, which the
        // check that its id no longer appears in the list confirms.
        Matcher m = Pattern.compile("NAME=\"CONN\" VALUE=\"([^\"]+)\"").matcher(page.body);
        assertTrue(page.body, m.find());
        page = browser.post("admin/dbstatus", new String[] {"CONN", m.group(1)});
        assertTrue(page.location, page.location.endsWith("admin/dbstatus"));
        assertFalse(browser.get("admin/dbstatus").body.contains(m.group(1)));

        page = browser.get("admin/supportedlang");
        assertTrue(page.body, page.body.contains("<TR><TD>English</TD><TD>ISO-8859-1</TD></TR>"));

        // The XML test form is prefilled with a SESSION element for the current session, escaped
        // as text on the page.
        assertTrue(browser.get("admin/xml").body.contains("&lt;SESSION Key=\"" + browser.sessionId() + "\"/&gt;"));
        // One document logs in and queries the admin user. The answer must echo TransId "t",
        // report Auth true and return the user name as a PARAM.
        page = browser.post("admin/xmlproc", new String[] {"XML", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
            + "<PORTAL TransId=\"t\"><LOGIN Username=\"admin\" Password=\"admin\"/>"
            + "<QUERY RefId=\"q\"><USER Username=\"admin\"/></QUERY></PORTAL>"});
        assertTrue(page.body, page.body.contains("<RESPONSE TransId=\"t\" Auth=\"true\">"));
        assertTrue(page.body, page.body.contains("<PARAM Name=\"Username\" Value=\"admin\"/>"));
    }

    @Test
    public void logViewerListsAndShowsTheLogFiles() throws Exception {
        // The file is written into the server's logs folder. The viewer's link names it without
        // the .log suffix, and opening that link returns the raw text as text/plain.
        File log = new File("target/it-portal/logs/admin-it.log");
        java.nio.file.Files.write(log.toPath(), "line one\n".getBytes("ISO-8859-1"));
        Page page = browser.get("admin/logviewer");
        assertTrue(page.body, page.body.contains("<A HREF=\"/servlet/portal/admin/logviewer/admin-it\">admin-it.log</A>"));
        page = browser.get("admin/logviewer/admin-it");
        assertTrue(page.contentType, page.contentType.startsWith("text/plain"));
        assertEquals("line one\n", page.body);
        // a name that leaves the logs folder shows the list
        assertTrue(browser.get("admin/logviewer/..%2Fproperties%2Flocal").body.contains("admin-it.log"));
    }
}
