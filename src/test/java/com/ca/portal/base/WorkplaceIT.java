/*
 * Drives the workplace module over HTTP as the admin. Helpers upload a document or publish a
 * class-based component into folder 7 and read its key back from the basic configuration's list.
 * Other helpers create a workplace through workplace/new or read the manager's option list. Tests
 * combine them: they build a layout naming those keys, save it through basesave, save or
 * managercommit, then load the page and look for the expected markup. Titles get System.nanoTime()
 * appended, so each lookup finds this run's document rather than one left in the shared folder by
 * an earlier run.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.ca.portal.util.HtmlEscape;

/**
 * The workplace jobs as the administrator uses them in a browser: portlets on a page, saving a
 * layout, creating, deleting, managing and saving workplaces, element settings and the basic
 * configuration screens.
 */
public class WorkplaceIT {

    PortalClient browser;

    @Before
    public void login() throws Exception {
        // A new client each time, so no session or cookie from an earlier test is reused.
        browser = new PortalClient();
        browser.login("admin", "admin");
    }

    String newWorkplace() throws Exception {
        // workplace/new answers with a redirect, and the last path segment of its location is the
        // new workplace's id. For example, a location ending in /41 gives 41.
        Page page = browser.get("workplace/new");
        assertEquals(302, page.status);
        return page.location.substring(page.location.lastIndexOf('/') + 1);
    }

    /** The key of a document in the admin's home folder, from the basic configuration's list. */
    String key(String title) throws Exception {
        Page page = browser.get("workplace/baseconfig/-1?action=topleft");
        // The topleft frame lists each document with its title and an addElement call carrying its
        // key. The title goes into the pattern as it stands, so callers pass it already
        // HTML-escaped.
        Matcher m = Pattern.compile("TITLE=\"" + title + "\" ONCLICK=\"parent.right.addElement\\('(\\d+)'").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1);
    }

    String upload(String title, String html) throws Exception {
        // Uploads an HTML file into folder 7 through the library's save form. The empty fields are
        // sent as the form leaves them.
        browser.multipart("put/7/save/file", new String[] {"SSOBJECT", "file:" + title + ".html:" + html,
            "TITLE", title, "DESCRIP", "", "HEADLINE", "", "PARENT", "7", "LOCALE", "en_US", "TARGET", "",
            "PASSWORD", "", "PASSWORDAGAIN", ""});
        // The list shows titles HTML-escaped, so the lookup escapes the title the same way.
        return key(HtmlEscape.escape(title));
    }

    String publish(String className, String title) throws Exception {
        // Registers a class-based document of the named component class in folder 7 for group 1,
        // then returns its key from the same list.
        browser.post("put/7/save/classbased", new String[] {"CLASS_NAME", "com.ca.portal.base.components." + className,
            "DOCUMENT_TITLE", title, "GROUPLIST", "1", "IS_REQUIRED", "false", "SCHEDULE", "0"});
        return key(title);
    }

    /** The ids and titles of the admin's workplaces, in their order, from the manager page. */
    List<String>[] manager() throws Exception {
        // Each option is one workplace: group 1 is its id, which may be negative, and group 2 is
        // its title.
        Matcher m = Pattern.compile("<OPTION VALUE=\"(-?\\d+)\">([^<]*)</OPTION>").matcher(browser.get("workplace/manager").body);
        // Index 0 holds the ids and index 1 the titles, matched by position.
        List<String>[] list = new List[] {new ArrayList<String>(), new ArrayList<String>()};
        while (m.find()) {
            list[0].add(m.group(1));
            // Commas in titles are written as %2C, the way managercommit takes titles in its
            // comma-joined list, so the lists can be posted back unchanged.
            list[1].add(m.group(2).replace(",", "%2C"));
        }
        return list;
    }

    @Test
    public void workplaceShowsItsPortletsAndTheCookieBringsItBack() throws Exception {
        // nanoTime makes the title unique, so key() finds this document and not an older one with
        // the same name.
        String doc = upload("Greeting" + System.nanoTime(), "<P>Hello from the portlet</P>");
        String memo = publish("MemoComponent", "Memo" + System.nanoTime());
        String id = newWorkplace();
        // The first bar-separated part is the workplace id followed by one width per column. Each
        // later part is a column of parenthesised document keys. Here there are two 300-wide
        // columns, the document in the first and the memo in the second.
        browser.post("workplace/basesave", new String[] {"WORKPLACETITLE", "Portlets",
            "WORKPLACEASSTRING", "(" + id + ",300,300)|(" + doc + ")|(" + memo + ")"});

        // Loads the workplace by id first; the bare workplace/ path, which has no id, must then
        // bring back the same page.
        browser.get("workplace/load/" + id);
        Page page = browser.get("workplace/");
        assertTrue(page.body, page.body.contains("<H2>Portlets</H2>"));
        // the uploaded document's bytes, and the memo's form fetched from the portal itself
        assertTrue(page.body, page.body.contains("<P>Hello from the portlet</P>"));
        // The memo's form posts back to saveconfig for the memo's key.
        assertTrue(page.body, page.body.contains("ACTION=\"/servlet/portal/workplace/saveconfig/" + memo + "/save\""));

        // a note saved through the memo's form shows on the page
        browser.post("workplace/saveconfig/" + memo + "/save", new String[] {"memovalues", "Call=Bob & Ann&&"});
        page = browser.get("workplace/load/" + id);
        // The value Call=Bob & Ann&& is stored as one pair, name Call and value Bob & Ann. A
        // single & stays inside the value and && ends the entry; the page writes the pair into its
        // memoNames and memoValues script arrays.
        assertTrue(page.body, page.body.contains("memoNames[0] = \"Call\";\nmemoValues[0] = \"Bob & Ann\";"));
    }

    @Test
    public void layoutIsSavedOnlyForTheOwnPage() throws Exception {
        String doc = upload("Layout" + System.nanoTime(), "<P>Laid out</P>");
        String id = newWorkplace();
        // HIDDENDATA is X, the id, a comma and the title, then { with the column width 250 and the
        // document's entry. The load below shows the title and the width back.
        Page page = browser.post("workplace/save/" + id, new String[] {"HIDDENDATA",
            "X" + id + ",Saved layout{250," + doc + "|Laid|200|false", "unloaded", "false"});
        // This save answers with a page that points to load/id, not with a redirect.
        assertTrue(page.body, page.body.contains("/servlet/portal/workplace/load/" + id));
        page = browser.get("workplace/load/" + id);
        assertTrue(page.body, page.body.contains("<H2>Saved layout</H2>"));
        assertTrue(page.body, page.body.contains("<TD WIDTH=\"250\">"));
        assertTrue(page.body, page.body.contains("<P>Laid out</P>"));

        // A save for id 999999 is refused with the error text.
        page = browser.post("workplace/save/999999", new String[] {"HIDDENDATA", "X999999,Other{300", "unloaded", "false"});
        assertTrue(page.body, page.body.contains("Unable to save workplace."));
    }

    @Test
    public void workplaceIsCreatedAndDeletedButNotTheRequiredOne() throws Exception {
        String id = newWorkplace();
        assertTrue(manager()[0].contains(id));
        // REDIRECT_URL decides where the delete sends the browser; the assert checks it against
        // PortalClient.ROOT.
        Page page = browser.get("workplace/delete/" + id + "?REDIRECT_URL=/servlet/portal/workplace/");
        assertEquals(PortalClient.ROOT + "workplace/", page.location);
        assertFalse(manager()[0].contains(id));

        // The manager's first entry is deleted here, and the portal refuses it.
        page = browser.get("workplace/delete/" + manager()[0].get(0));
        assertTrue(page.body, page.body.contains("Unable to delete workplace."));
    }

    @Test
    public void managerReordersRenamesAddsAndDeletes() throws Exception {
        String a = newWorkplace();
        String b = newWorkplace();
        List<String>[] list = manager();
        // Drops the last two entries, a and b, which were just created and so come at the end of
        // the list.
        List<String> ids = list[0].subList(0, list[0].size() - 2);
        // managercommit takes ids and titles as two comma-joined lists matched by position, which
        // is why a comma inside a title is sent as %2C. An id of -1 adds a workplace with the
        // title in the same position.
        List<String> titles = list[1].subList(0, list[1].size() - 2);
        // b is renamed with a comma, a is left out and so deleted, and one is added
        Page page = browser.post("workplace/managercommit", new String[] {
            "HIDDEN_WORKPLACE_IDS", String.join(",", ids) + "," + b + ",-1",
            "HIDDEN_WORKPLACE_TITLES", String.join(",", titles) + ",Renamed%2C once,Added"});
        // The commit answers with a page linking back to the workplace view.
        assertTrue(page.body, page.body.contains("HREF=\"/servlet/portal/workplace/\""));
        List<String>[] after = manager();
        // The kept workplaces stay in front and in their order, with b right after them.
        assertEquals(ids, after[0].subList(0, ids.size()));
        assertEquals(b, after[0].get(ids.size()));
        // Titles are compared in the form manager() returns, with any comma written as %2C; the
        // added entry comes last.
        assertEquals(List.of("Renamed%2C once", "Added"), after[1].subList(ids.size(), after[1].size()));
        assertFalse(after[0].contains(a));
    }

    @Test
    public void saverSavesAsANewWorkplace() throws Exception {
        String id = newWorkplace();
        Page page = browser.get("workplace/saver/" + id);
        // The saver form posts to save for the same id and carries the HIDDENDATA field.
        assertTrue(page.body, page.body.contains("ACTION=\"/servlet/portal/workplace/save/" + id + "\""));
        assertTrue(page.body, page.body.contains("NAME=\"HIDDENDATA\""));

        // Posting to save/-1 with an existing id inside HIDDENDATA stores a new workplace. The
        // answer links to load/ with the new id.
        page = browser.post("workplace/save/-1", new String[] {"HIDDENDATA", "X" + id + ",Copy{300", "unloaded", "false"});
        Matcher m = Pattern.compile("workplace/load/(\\d+)").matcher(page.body);
        assertTrue(page.body, m.find());
        // The copy gets an id different from the source's.
        assertFalse(id.equals(m.group(1)));
        assertTrue(browser.get("workplace/load/" + m.group(1)).body.contains("<H2>Copy</H2>"));
    }

    @Test
    public void elementSettingsAreShownAndStored() throws Exception {
        String owa = publish("OutlookWebAccess", "Mail" + System.nanoTime());
        Page page = browser.get("prop/showelementconfig/" + owa);
        // This element's settings form posts to saveconfig with a trailing slash.
        assertTrue(page.body, page.body.contains("ACTION=\"/servlet/portal/workplace/saveconfig/" + owa + "/save/\""));
        page = browser.post("workplace/saveconfig/" + owa + "/save/", new String[] {"OUTLOOKUSER", "joe", "OUTLOOKPASS", "pw"});
        // After storing, the answer sends the browser on to serve the element.
        assertTrue(page.body, page.body.contains("location.replace(\"/servlet/portal/serve/" + owa + "\")"));
        // The stored user name comes back as the field's value.
        assertTrue(browser.get("prop/showelementconfig/" + owa).body.contains("NAME=\"OUTLOOKUSER\" VALUE=\"joe\""));
        // the server comes from owa.properties
        String view = browser.get(browser.get("serve/" + owa).location).body;
        // serve answers with a redirect, so the view is fetched from its location before checking
        // the script variable.
        assertTrue(view, view.contains("var url = \"localhost/exchange/\";"));

        // a newspage component stores its list through the adapter
        String bookmarks = publish("Bookmarks", "Links" + System.nanoTime());
        browser.post("workplace/saveconfig/" + bookmarks + "/Save", new String[] {"BOOKMARKS", "Home http%3A%2F%2Flocalhost%2F%20_blank"});
        view = browser.get(browser.get("serve/" + bookmarks).location).body;
        assertTrue(view, view.contains("<A HREF=\"http://localhost/\" TARGET=\"_blank\">Home</A>"));
        // escape() leaves a plus sign as it is
        browser.post("workplace/saveconfig/" + bookmarks + "/Save", new String[] {"BOOKMARKS", "Search http%3A//localhost/%3Fq%3Da+b%20_blank"});
        view = browser.get(browser.get("serve/" + bookmarks).location).body;
        assertTrue(view, view.contains("<A HREF=\"http://localhost/?q=a+b\" TARGET=\"_blank\">Search</A>"));
    }

    @Test
    public void folderElementShowsNamesAsTyped() throws Exception {
        // Markup in the title checks that the name is listed as text, not taken as a tag.
        String marked = "Marked <B>" + System.nanoTime();
        upload(marked, "<P>Marked</P>");
        String id = newWorkplace();
        // One 300-wide column holding folder 7, the folder the upload went into, as its only
        // element.
        browser.post("workplace/basesave", new String[] {"WORKPLACETITLE", "Folder", "WORKPLACEASSTRING", "(" + id + ",300)|(7)"});
        Page page = browser.get("workplace/load/" + id);
        // The folder element lists the title HTML-escaped, so the <B> shows as typed.
        assertTrue(page.body, page.body.contains(">" + HtmlEscape.escape(marked) + "</A>"));
    }

    @Test
    public void faultyRequestShowsTheErrorPage() throws Exception {
        Page page = browser.post("workplace/basesave", new String[] {"WORKPLACETITLE", "No layout"});
        // basesave without WORKPLACEASSTRING gets status 200 with the error page, which names
        // technical support, rather than an error status.
        assertTrue(page.body, page.status == 200 && page.body.contains("<B>technical support</B>"));
    }

    @Test
    public void basicModeConfiguresTheWorkplace() throws Exception {
        String doc = upload("Basic" + System.nanoTime(), "<P>Basic</P>");
        String id = newWorkplace();
        // Basic mode's main frame embeds the right frame for the same id.
        assertTrue(browser.get("workplace/baseconfig/" + id + "?action=main").body
            .contains("SRC=\"/servlet/portal/workplace/baseconfig/" + id + "?action=right\""));
        // Asking for 3 columns re-renders the form with a third column field, named column2
        // because columns count from 0.
        Page page = browser.post("workplace/basechangecolumnnumber", new String[] {"NUMBEROFCOLUMNS", "3",
            "WORKPLACETITLE", "Basic", "WORKPLACEASSTRING", "(" + id + ",300)|(" + doc + ")"});
        // The form must now show that third column field.
        assertTrue(page.body, page.body.contains("NAME=\"column2\""));

        // Saves two columns: the first holds the document twice and the second is empty. The
        // answer redirects to load the workplace.
        page = browser.post("workplace/basesave", new String[] {"WORKPLACETITLE", "Basic",
            "WORKPLACEASSTRING", "(" + id + ",300,200)|(" + doc + ")(" + doc + ")|()"});
        assertTrue(page.location, page.location.endsWith("workplace/load/" + id));
        page = browser.get("workplace/baseconfig/" + id + "?action=right");
        // The right frame lists each element as an option valued with its parenthesised key.
        assertTrue(page.body, page.body.contains("<OPTION VALUE=\"(" + doc + ")\">"));

        // This position is the second copy of the document: column 0, row 1.
        String position = id + "?columnindex=0&rowindex=1&documentid=" + doc;
        browser.get("workplace/baseminimize/" + position);
        // A minimized element is listed with N in front of its key.
        assertTrue(browser.get("workplace/baseconfig/" + id + "?action=right").body.contains("<OPTION VALUE=\"(N" + doc + ")\">"));
        browser.get("workplace/basedelete/" + position);
        page = browser.get("workplace/baseconfig/" + id + "?action=right");
        // Deleting that position removes the minimized copy, and the copy at row 0 remains.
        assertFalse(page.body, page.body.contains("(N" + doc + ")"));
        assertTrue(page.body, page.body.contains("(" + doc + ")"));
    }
}
