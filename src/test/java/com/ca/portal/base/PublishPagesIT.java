/*
 * Integration tests for the publish paths under a folder key, push, publish, save, deploy and
 * search, each run as the logged-in admin. New objects are found by title through PublishIT.key,
 * so they share its last-key cursor with PublishIT. Several checks follow serve redirects one to
 * three hops to reach the rendered content. first takes one regex group from a page to carry
 * generated keys and file names into later requests.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The publishers and the publish pages with views: server-side and client-side publishers,
 * dynamic content, visualization charts, My Interests, saved searches, spider links, workplace
 * links, the intelligence deploy and the search from a publish form.
 */
public class PublishPagesIT {

    static final String ROOT = PortalClient.ROOT;

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    int key(String title) throws Exception {
        // Uses PublishIT's shared cursor, so it only finds objects created after the last one
        // found in either class.
        return PublishIT.key(browser, title);
    }

    String first(String regex, String text) {
        // Returns group 1 of the first match and fails with the pattern and text when there is
        // none; for example, serve/([0-9]+)" on a page holding serve/42" gives 42.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }

    @Test
    public void serverSidePublisherLeadsToTheDynamicContentForm() throws Exception {
        // publisher 2 is the seeded "Dynamic Content" one, served by /servlet/elem
        Page page = browser.get(ROOT + "put/7/push/file.ssss_2");
        // The redirect leaves the portal servlet and passes user name, object key, session and
        // folder in the query.
        assertTrue(page.location, page.location.startsWith(PortalClient.HOST + "/servlet/elem?UserName=admin&ObjectKey=2&SessionID="));
        assertTrue(page.location, page.location.contains("&FolderKey=7&"));
        // The elem servlet then sends the browser on to the classbased publish form.
        assertEquals(ROOT + "put/7/publish/classbased", browser.get(page.location).location);
    }

    @Test
    public void launchFileIsFilledForTheUserAndFolder() throws Exception {
        Page page = browser.get(ROOT + "put/7/push/launch.pub");
        // The launch file is filled in from the requesting user, session, group and folder.
        assertTrue(page.body, page.body.contains("<USER ObjectKey=\"2\" Name=\"admin\""));
        assertTrue(page.body, page.body.contains("Session=\"" + browser.sessionId() + "\""));
        assertTrue(page.body, page.body.contains("<GROUP Key=\"1\" Name=\"Admin\"/>"));
        // Owner 2 is the admin user's key, as the USER element above shows.
        assertTrue(page.body, page.body.contains("<FOLDER ObjectKey=\"7\" ParentKey=\"6\" Owner=\"2\""));
        // no client-side publisher has this extension
        assertTrue(page.contentType, page.contentType.startsWith("text/html"));
    }

    @Test
    public void dynamicContentElementIsCreatedAndServesItsView() throws Exception {
        assertTrue(browser.get(ROOT + "put/7/publish/classbased").body.contains("NAME=\"CLASS_NAME\""));
        // CLASS_NAME names the component class the dynamic content element is built from.
        Page page = browser.post(ROOT + "put/7/save/classbased", new String[] {"CLASS_NAME",
            "com.ca.portal.base.components.MemoComponent", "DOCUMENT_TITLE", "Team Memo", "GROUPLIST", "1",
            "PERMISSIONS_VIEW", "292", "PERMISSIONS_MOD", "128", "SCHEDULE", "0"});
        assertEquals(ROOT + "explorer/listfolder/7", page.location);
        int memo = key("Team Memo");
        assertTrue(browser.get(ROOT + "prop/" + memo).body.contains("VALUE=\"portal/dynamic-content\""));
        // Serving redirects to the element's view, whose config form saves back under the same
        // key.
        page = browser.get(browser.get(ROOT + "serve/" + memo).location);
        assertTrue(page.body, page.body.contains("ACTION=\"/servlet/portal/workplace/saveconfig/" + memo + "/save\""));
    }

    @Test
    public void visualizationFilesAreWrittenAndLinked() throws Exception {
        assertTrue(browser.get(ROOT + "put/7/publish/visualization").body.contains("NAME=\"chartpage\""));
        // The chart page's PARAM values name the other two uploads by their original names; the
        // checks below show the stored page pointing at renamed copies, the data copy ending in
        // _DATA_d.csv.
        Page page = browser.multipart(ROOT + "put/7/save/visualization", new String[] {
            "chartpage", "file:chart.html:<PARAM NAME=\"configURL\" VALUE=\"c.xml\"><PARAM NAME=\"dataURL\" VALUE=\"d.csv\">",
            "dataspec", "file:d.csv:x,1", "configuration", "file:c.xml:<c/>", "title", "Sales Chart",
            "PERMISSIONS_VIEW", "292", "PERMISSIONS_MOD", "128", "GROUP", "1"});
        assertEquals(ROOT + "explorer/listfolder/7", page.location);
        int key = key("Sales Chart");
        String prop = browser.get(ROOT + "prop/" + key).body;
        assertTrue(prop, prop.contains("<B>Owner: </B>admin&nbsp;") && prop.matches("(?s).*Created on [^<]* by admin</TD>.*"));
        // Two hops: serve redirects, and that target redirects to the chart page written under
        // media/html/visualization.
        String chart = browser.get(browser.get(ROOT + "serve/" + key).location).location;
        assertTrue(chart, chart.startsWith(PortalClient.HOST + "/servlet/media/html/visualization/"));
        String html = browser.get(chart).body;
        String data = first("dataURL\" VALUE=\"([^\"]+)\"", html);
        assertTrue(html, data.endsWith("_DATA_d.csv"));
        // The rewritten data URL must serve exactly the uploaded data.
        assertEquals("x,1", browser.get(PortalClient.HOST + "/servlet/media/html/visualization/" + data).body);
        // a file as the last part ends with the closing boundary
        browser.multipart(ROOT + "put/7/save/visualization", new String[] {"title", "Last Chart",
            "PERMISSIONS_VIEW", "292", "PERMISSIONS_MOD", "128", "GROUP", "1", "chartpage", "file:last.html:<PARAM NAME=\"configURL\" VALUE=\"c.xml\"><PARAM NAME=\"dataURL\" VALUE=\"d.csv\">",
            "dataspec", "file:d.csv:x,1", "configuration", "file:c.xml:<c/>"});
        // Three hops lead from serve to the chart page, whose config URL is then checked.
        html = browser.get(browser.get(browser.get(ROOT + "serve/" + key("Last Chart")).location).location).body;
        String config = first("configURL\" VALUE=\"([^\"]+)\"", html);
        assertEquals("<c/>", browser.get(PortalClient.HOST + "/servlet/media/html/visualization/" + config).body);
    }

    @Test
    public void myInterestsAreSavedAsASearchThatRunsWhenServed() throws Exception {
        // Without a folder, myinterests redirects to the publish form under folder -1 with the
        // template shown.
        assertEquals(ROOT + "put/-1/publish/myinterests?showtemplate=true", browser.get(ROOT + "myinterests").location);
        // The form opened under folder -1 still posts to folder 7.
        assertTrue(browser.get(ROOT + "put/-1/publish/myinterests").body.contains("ACTION=\"/servlet/portal/put/7/save/search\""));
        Page page = browser.post(ROOT + "put/7/save/search", new String[] {"OFINTEREST", "gardening",
            "NOTOFINTEREST", "weeds", "TITLE", "Garden News"});
        // The answer page names the saved title, with its quotes HTML-escaped.
        assertTrue(page.body, page.body.contains("&quot;Garden News&quot;"));
        // The key comes from the serve link on the answer rather than from a scan, so the shared
        // cursor does not move here.
        String served = browser.get(ROOT + "serve/" + first("serve/([0-9]+)\"", page.body)).location;
        assertTrue(served, served.startsWith(ROOT + "search/execute?served=true&query=") && served.contains("gardening"));
    }

    @Test
    public void currentSearchIsSavedToTheHomeFolder() throws Exception {
        Page page = browser.post(ROOT + "put/7/save/portalsearch", new String[] {"title", "Saved Query", "query", "roses"});
        assertTrue(page.body, page.body.contains("Search saved to your home folder."));
        // Serving a saved search runs search/execute with served=true and the stored query.
        assertEquals(ROOT + "search/execute?served=true&query=roses", browser.get(ROOT + "serve/" + key("Saved Query")).location);
    }

    @Test
    public void spiderLinkIsImportedWithItsDecodedTitle() throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        // Title and description travel Base64-encoded, and the checks below find them stored as
        // plain text.
        Page page = browser.get(ROOT + "put/-1/save/spiderlink?url=http://localhost/found.html&title="
            + base64.encodeToString("Found Page".getBytes()) + "&description=" + base64.encodeToString("found by spider".getBytes()));
        assertTrue(page.body, page.body.contains("imported to your home folder"));
        int link = key("Found Page");
        assertTrue(browser.get(ROOT + "prop/" + link).body.contains(">found by spider</TEXTAREA>"));
        // Serving the link takes two redirects to reach the imported URL.
        assertEquals("http://localhost/found.html", browser.get(browser.get(ROOT + "serve/" + link).location).location);
    }

    @Test
    public void documentIsAddedToAChosenWorkplace() throws Exception {
        browser.multipart(ROOT + "put/7/save/file", new String[] {"SSOBJECT", "file:plan.txt:the plan", "TITLE", "Plan", "GROUP", "1"});
        int plan = key("Plan");
        Page page = browser.get(ROOT + "put/-1/publish/workplacelink?docKey=" + plan);
        assertTrue(page.body, page.body.contains("NAME=\"docKey\" VALUE=\"" + plan + "\""));
        // Takes the key of the option labelled New Workplace from the chooser form.
        String wid = first("<OPTION VALUE=\"([0-9]+)\">New Workplace", page.body);
        page = browser.post(ROOT + "put/-1/save/workplacelink", new String[] {"docKey", "" + plan, "wid", wid});
        assertTrue(page.body, page.body.contains("The document has been added to your workplace."));
        page = browser.get(ROOT + "workplace/load/" + wid);
        // The loaded workplace shows the document title as a column header.
        assertTrue(page.body, page.body.contains("<TH ALIGN=LEFT>Plan"));
    }

    @Test
    public void deployRedirectsToTheIntelligenceServer() throws Exception {
        String location = browser.get(ROOT + "put/7/deploy").location;
        // Deploy redirects with user key 2 and folder 7 in the query.
        assertTrue(location, location.startsWith(PortalClient.HOST + "/servlet/intelligence?USERKEY=2&LOCATION=7&SESSIONID="));
    }

    @Test
    public void searchFromAPublishFormRunsTheSearch() throws Exception {
        // The query from the publish form is passed unchanged to the search.
        assertEquals(ROOT + "search/execute?query=tulips", browser.get(ROOT + "put/7/search?query=tulips").location);
    }
}
