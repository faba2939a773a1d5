/*
 * Integration tests for an object's properties page as the admin uses it. Before each test a new
 * folder is made under the new admin folder key and a file titled Report is uploaded into it. The
 * tests then post updates, notification settings, deletes and channel assignments, and read the
 * results back through the properties page, the folder listing and the serve URL. ExplorerIT
 * supplies the folder, upload and key-by-title helpers.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.ca.portal.base.record.ObjectRec;

/**
 * The properties of an object as the admin edits them from the explorer.
 */
public class PropertyIT {

    PortalClient browser;
    long folder;
    long file;

    @Before
    public void fileInNewFolder() throws Exception {
        // A new client per test, logged in before the folder and file are created.
        browser = new PortalClient();
        browser.login("admin", "admin");
        // nanoTime in the title keeps folders apart between tests and runs on the same database.
        folder = ExplorerIT.newFolder(browser, ObjectRec.NEW_ADMIN_FOLDER_KEY, "P" + System.nanoTime());
        file = ExplorerIT.upload(browser, folder, "Report", "first");
    }

    @Test
    public void pageShowsTheProperties() throws Exception {
        String page = browser.get("prop/" + file).body;
        assertTrue(page, page.contains("NAME=TITLE VALUE=\"Report\"") && page.contains("Filename:</B></TD>\n  <TD>report.txt")
            && page.contains("ACTION=\"/servlet/portal/Prop/Update/" + file + "\"") && page.contains("Prop/Personalize/" + file));
    }

    /** The fields the properties page posts, as its script fills them in. */
    static String[] update(String title, String content, String close) {
        // Names and values alternate, as post and multipart take them; only the title, the
        // SSOBJECT content and POR_CLOSE_WINDOW change between callers.
        return new String[] {"TITLE", title, "DESCRIP", "New words", "PERMS_VIEW", "292", "PERMS_MOD", "128", "GROUP", "3",
            "PASSWORD", "pw", "PASSWORDAGAIN", "pw", "EX_YEAR", "2010", "EX_MONTH", "5", "EX_DAY", "6", "EX_HOUR", "7", "EX_MIN", "8",
            "TARGET", "_blank", "LOCALE", "en_US", "HEADLINE", "", "SSOBJECT", content, "ORIGFILENAME", "new.txt", "POR_CLOSE_WINDOW", close};
    }

    @Test
    public void updateChangesPropertiesAndContent() throws Exception {
        // The content file:new.txt:second is read back later as the served body "second", and the
        // rename is checked by finding the same key under the new title.
        Page page = browser.multipart("Prop/Update/" + file, update("Renamed", "file:new.txt:second", ""));
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/" + folder));
        assertEquals(file, ExplorerIT.keyOf(browser, folder, "Renamed"));
        String props = browser.get("prop/" + file).body;
        assertTrue(props, props.contains("New words</TEXTAREA>") && props.contains("VALUE=\"292\" SELECTED>")
            && props.contains("<OPTION VALUE=\"3\" SELECTED>") && props.contains("NAME=PASSWORD VALUE=\"pw\"")
            && props.contains("VALUE=\"2010\" SELECTED>") && props.contains("VALUE=\"_blank\" CHECKED"));
        // Serving the file answers with a redirect, so the content is read from its target.
        assertEquals("second", browser.get(browser.get("explorer/servefile/" + file).location).body);

        // With POR_CLOSE_WINDOW set to true the answer is a 200 page that closes the window, not a
        // redirect to the folder.
        page = browser.multipart("Prop/Update/" + file, update("Closed", "", "true"));
        assertTrue(page.body, page.status == 200 && page.body.contains("window.close()"));
        assertEquals(file, ExplorerIT.keyOf(browser, folder, "Closed"));
    }

    @Test
    public void personalizeStoresTheNotification() throws Exception {
        Page page = browser.post("Prop/Personalize/" + file, new String[] {"EMAIL_TO", "me@localhost", "EMAIL_SUBJECT", "Changed",
            "EMAIL_MSG", "Report changed"});
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/" + folder));
        String props = browser.get("prop/" + file).body;
        assertTrue(props, props.contains("VALUE=\"me@localhost\"") && props.contains(">Report changed</TEXTAREA>"));
    }

    @Test
    public void explorerDeleteRemovesTheObject() throws Exception {
        Page page = browser.get("prop/explorerDelete/" + file);
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/" + folder));
        // keyOf gives -1 when no entry with that title is listed in the folder.
        assertEquals(-1, ExplorerIT.keyOf(browser, folder, "Report"));
    }

    @Test
    public void explorerDeleteRemovesAFolderWithItsContent() throws Exception {
        Page page = browser.get("prop/explorerDelete/" + folder);
        // Once the folder is deleted, the redirect goes to folder 7 instead of the folder itself.
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/7"));
        assertTrue(browser.get("prop/" + folder).body.contains("Document not found"));
        // The file that was inside the deleted folder is gone as well.
        assertTrue(browser.get("prop/" + file).body.contains("Document not found"));
    }

    @Test
    public void assignToChannelsAddsAndRemovesShortcuts() throws Exception {
        String name = "A" + System.nanoTime();
        // A channel with a unique title is created under key 5, then its key is looked up by title
        // under the root channel key.
        browser.post("put/5/save/channel", new String[] {"TITLE", name, "DESCRIP", "", "PARENT", "5", "LOCALE", "en_US"});
        long channel = ExplorerIT.keyOf(browser, ObjectRec.ROOT_CHANNEL_KEY, name);
        // PREV_CHANNELS names the channels assigned before the change; the first call passes none
        // and assigns the new channel.
        Page page = browser.post("prop/assigntochannelsonly", new String[] {"ASSIGN_CHANNELS", "" + channel, "objectkey", "" + file,
            "PREV_CHANNELS", "", "POR_CLOSE_WINDOW", ""});
        assertTrue(page.location, page.location.endsWith("/prop/" + file));
        assertTrue(browser.get("explorer/listchannelsright/" + file).body.contains("VALUE=\"" + channel + "\" CHECKED> " + name));
        assertTrue(browser.get("explorer/listfolder/" + channel).body.contains(">Report</A> (shortcut)"));
        // The lists are swapped: no channel is chosen and the new one is given as previous, which
        // removes the shortcut.
        browser.post("prop/assigntochannelsonly", new String[] {"ASSIGN_CHANNELS", "", "objectkey", "" + file,
            "PREV_CHANNELS", "" + channel, "POR_CLOSE_WINDOW", ""});
        assertEquals(-1, ExplorerIT.keyOf(browser, channel, "Report"));
    }
}
