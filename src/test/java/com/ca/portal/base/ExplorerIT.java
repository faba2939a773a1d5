/*
 * Checks the knowledge explorer in the running IT portal. Before each test, a new admin client
 * logs in and creates a folder with a unique title in the admin's home. The helpers create folders
 * and files by posting the publishing forms and then find their keys by scanning the folder's
 * explorer listing, since the forms' responses are not read. The tests then check that the frame
 * pages link to one another and that the trees, sorted listings and menus show the objects. They
 * also check that delete, move, paste and shortcut act on comma-separated key lists and refuse to
 * place a folder inside its own subfolder.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;
import com.ca.portal.base.record.ObjectRec;

/**
 * The knowledge explorer as the admin uses it: its frames, trees, folder lists and menus, and
 * deleting, moving, copying and linking several objects at once.
 */
public class ExplorerIT {

    /**
     * Setting this on the client makes the explorer serve the pages it gives to this browser,
     * which the assertions after each assignment rely on.
     */
    static final String MSIE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";

    PortalClient browser;
    /**
     * JUnit makes a new instance for each test, so each test gets its own title, and keyOf finds
     * this test's folder in the shared admin home.
     */
    String title = "F" + System.nanoTime();
    long folder;

    @Before
    public void newFolderInAdminHome() throws Exception {
        // A new client per test keeps the user-agent changes of one test out of the others.
        browser = new PortalClient();
        browser.login("admin", "admin");
        folder = newFolder(browser, ObjectRec.NEW_ADMIN_FOLDER_KEY, title);
    }

    /** Creates a folder the way the publishing form does and returns its key. */
    static long newFolder(PortalClient browser, long parent, String title) throws Exception {
        // The form's response is ignored, and the new key is read from the parent's listing, so -1
        // comes back if the folder was not created.
        browser.post("put/" + parent + "/save/folder", new String[] {"TITLE", title, "DESCRIP", "", "PARENT", "" + parent, "LOCALE", "en_US"});
        return keyOf(browser, parent, title);
    }

    /** Uploads a file the way the publishing form does and returns its key. */
    static long upload(PortalClient browser, long parent, String title, String content) throws Exception {
        // The file name is built from the lowercased title, so "Open" becomes open.txt, as
        // openRedirectsToContentAndProperties expects in the served location.
        browser.multipart("put/" + parent + "/save/file", new String[] {"SSOBJECT", "file:" + title.toLowerCase() + ".txt:" + content,
            "TITLE", title, "DESCRIP", "", "HEADLINE", "", "PARENT", "" + parent, "LOCALE", "en_US", "TARGET", "_self",
            "PASSWORD", "", "PASSWORDAGAIN", ""});
        return keyOf(browser, parent, title);
    }

    /** The key of the object of this title in the folder's list, -1 when it isn't listed. */
    static long keyOf(PortalClient browser, long parent, String title) throws Exception {
        // Splitting on "<TR>" keeps each match inside one row, so a key is never paired with
        // another row's title.
        String[] rows = browser.get("explorer/listfolder/" + parent).body.split("<TR>");
        for (int i = 0; i < rows.length; i++) {
            // Matches the first VALUE="<digits>" in a row that is later followed by the link text;
            // the title is quoted so regex characters are literal, and the leading ">" stops "One"
            // from matching "Done".
            Matcher m = Pattern.compile("VALUE=\"(\\d+)\"[\\s\\S]*>" + Pattern.quote(title) + "</A>").matcher(rows[i]);
            if (m.find()) {
                return Long.parseLong(m.group(1));
            }
        }
        return -1;
    }

    Page get(String url) throws Exception {
        return browser.get(url);
    }

    @Test
    public void framesHoldTreesAndList() throws Exception {
        String base = get("explorer").body;
        assertTrue(base, base.contains("explorer/basetree/4") && base.contains("explorer/baseright/-1"));
        browser.userAgent = MSIE;
        // The empty segment after "explorer/" is part of the URL, and the folder key follows it.
        String main = get("explorer//" + folder).body;
        assertTrue(main, main.contains("explorer/left/" + folder) && main.contains("explorer/right/" + folder));
        assertTrue(get("explorer/left/" + folder).body.contains("explorer/topleft/"));
        assertTrue(get("explorer/topleft/" + folder).body.contains("explorer/showtree/4?treetype=isFolder"));
        assertTrue(get("explorer/bottomleft/" + folder).body.contains("explorer/showtree/5?treetype=isChannel"));
        assertTrue(get("explorer/right/" + folder).body.contains("explorer/listfolder/" + folder));
        assertTrue(get("explorer/baseright/" + folder).body.contains("explorer/bottom/" + folder));
        assertTrue(get("explorer/foldertabs/" + folder).body.contains("explorer/simplefolder/" + folder));
        assertTrue(get("explorer/bottom/" + folder).body.contains("put/" + folder + "/publish/file"));
        assertTrue(get("explorer/top/" + folder).body.contains("explorer/listfolder/4"));
        assertTrue(get("explorer/dragdroptree/" + folder).body.contains("explorer/dragdroptreebottom/" + folder));
        assertTrue(get("explorer/dragdroptreebottom/" + folder).body.contains("go('move')"));
    }

    @Test
    public void treesListSubfoldersAndContent() throws Exception {
        long sub = newFolder(browser, folder, "Sub");
        upload(browser, folder, "Note", "n");
        // The root tree at key 4 must show Library together with its expand call.
        String root = get("explorer/showtree/4?treetype=isFolder&treelocation=knowledge").body;
        assertTrue(root, root.contains(">Library</A>") && root.contains("expand('4')"));
        // The parentDiv value comes back as the TITLE of the returned block, and only the
        // subfolder gets an expand call.
        String children = get("explorer/showtree/" + folder + "?parentDiv=n" + folder).body;
        assertTrue(children, children.contains("TITLE=\"n" + folder + "\"") && children.contains(">Sub</A>")
            && children.contains(">Note</A>") && children.contains("expand('" + sub + "')"));
        assertTrue(get("explorer/showtree/" + sub + "?parentDiv=n" + sub).body.contains("(empty)"));
        // The basetree path lists the keys from the root down to the folder; with
        // treecontent=folders, links extend that path by the subfolder's key and files are left
        // out.
        String tree = get("explorer/basetree/4/6/7/" + folder + "?treecontent=folders").body;
        assertTrue(tree, tree.contains("explorer/basetree/4/6/7/" + folder + "/" + sub + "?") && !tree.contains(">Note</A>"));
    }

    @Test
    public void folderListShowsWhatTheFolderHolds() throws Exception {
        long a = upload(browser, folder, "Alpha", "a");
        long b = upload(browser, folder, "Beta", "b");
        long sub = newFolder(browser, folder, "Gamma");
        String list = get("explorer/listfolder/" + folder).body;
        // By default, folders come before files and titles sort ascending, so the order is Gamma,
        // Alpha, Beta.
        assertTrue(list, list.indexOf(">Gamma</A>") < list.indexOf(">Alpha</A>") && list.indexOf(">Alpha</A>") < list.indexOf(">Beta</A>"));
        // Files link to servefile, prop and showmode, while a folder opens in the right frame.
        assertTrue(list, list.contains("explorer/servefile/" + a) && list.contains("prop/" + b) && list.contains("explorer/showmode/" + b)
            && list.contains("explorer/right/" + sub) && list.contains(">users</A>"));
        // sort=1 reverses the title order, so Beta comes before Alpha.
        list = get("explorer/listfolder/" + folder + "?sort=1").body;
        assertTrue(list, list.indexOf(">Beta</A>") < list.indexOf(">Alpha</A>"));
        String brief = get("explorer/simplefolder/" + folder + "?path=true").body;
        assertTrue(brief, brief.contains("explorer/simplefolder/7?path=true") && brief.contains(">Beta</A>") && brief.contains(">Gamma</A>"));
    }

    @Test
    public void menuOffersTheObjectsActions() throws Exception {
        long file = upload(browser, folder, "Menu", "m");
        String menu = get("explorer/showmode/" + file).body;
        // The delete link names both the containing folder and the file, the form that
        // deleteRemovesSeveralObjects uses.
        assertTrue(menu, menu.contains("serve/") && menu.contains("prop/" + file) && menu.contains("explorer/delete/" + folder + "/" + file)
            && menu.contains("explorer/listchannels/" + file));
        assertTrue(get("explorer/showchannelmenu/" + folder).body.contains("explorer/listfolder/" + folder + "\">Open"));
    }

    @Test
    public void channelsOfAnObjectAreListed() throws Exception {
        String name = "C" + System.nanoTime();
        // The channel is posted under channel 5 but looked up under ROOT_CHANNEL_KEY, so it is
        // only found if that key is 5.
        browser.post("put/5/save/channel", new String[] {"TITLE", name, "DESCRIP", "", "PARENT", "5", "LOCALE", "en_US"});
        long channel = keyOf(browser, ObjectRec.ROOT_CHANNEL_KEY, name);
        long file = upload(browser, folder, "Assigned", "x");
        get("explorer/shortcut/" + channel + "/" + file);
        assertTrue(get("explorer/listchannels/" + file).body.contains("explorer/listchannelsright/" + file));
        String right = get("explorer/listchannelsright/" + file).body;
        assertTrue(right, right.contains("PREV_CHANNELS\" VALUE=\"" + channel + "\"") && right.contains(name));
        browser.userAgent = MSIE;
        assertTrue(get("explorer/listchannels/" + file).body.contains("explorer/showtree/5?treetype=isChannel"));
    }

    @Test
    public void deleteRemovesSeveralObjects() throws Exception {
        long a = upload(browser, folder, "One", "1");
        long b = newFolder(browser, folder, "Two");
        upload(browser, b, "Inner", "i");
        // Keys are separated by commas; b is a folder that holds a file, so deleting it covers a
        // folder with content, and the response redirects back to the listing.
        Page page = get("explorer/delete/" + folder + "/" + a + "," + b);
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/" + folder));
        assertEquals(-1, keyOf(browser, folder, "One"));
        assertEquals(-1, keyOf(browser, folder, "Two"));
    }

    @Test
    public void moveTakesSeveralObjectsButNoFolderIntoItself() throws Exception {
        long a = upload(browser, folder, "One", "1");
        long b = upload(browser, folder, "Two", "2");
        long sub = newFolder(browser, folder, "Target");
        get("explorer/move/" + sub + "/" + a + "," + b);
        // Moving keeps each object's key, so the same keys are now found in sub.
        assertEquals(a, keyOf(browser, sub, "One"));
        assertEquals(b, keyOf(browser, sub, "Two"));
        assertEquals(-1, keyOf(browser, folder, "One"));
        get("explorer/move/" + sub + "/" + folder);
        assertTrue(get("explorer/listfolder/" + sub).body.contains("Cannot move to subfolder."));
        assertEquals(folder, keyOf(browser, ObjectRec.NEW_ADMIN_FOLDER_KEY, title));
    }

    @Test
    public void pasteCopiesFoldersDeeply() throws Exception {
        long sub = newFolder(browser, folder, "Deep");
        long file = upload(browser, sub, "Data", "copied bytes");
        // A discussion board in the folder checks that the deep copy also takes documents other
        // than files.
        browser.multipart("put/" + sub + "/save/file", new String[] {"SSOBJECT", "DISCUSSION-1", "ORIGFILENAME", "DISCUSSION-1",
            "DOCTYPE", "portal/discussion", "TITLE", "Board", "DESCRIP", "", "HEADLINE", " ", "PARENT", "" + sub, "LOCALE", "en_US",
            "TARGET", "_self", "PASSWORD", "", "PASSWORDAGAIN", ""});
        long target = newFolder(browser, folder, "Target");
        get("explorer/paste/" + target + "/" + sub);
        long copy = keyOf(browser, target, "Deep");
        long copiedFile = keyOf(browser, copy, "Data");
        // The copied file must get a new key, and the board must be copied too.
        assertTrue(copiedFile != file && copiedFile > 0 && keyOf(browser, copy, "Board") > 0);
        // servefile answers with a redirect, so its location is fetched to compare the copied
        // bytes.
        Page served = get(get("explorer/servefile/" + copiedFile).location);
        assertEquals("copied bytes", served.body);
        get("explorer/paste/" + sub + "/" + folder);
        assertTrue(get("explorer/listfolder/" + sub).body.contains("Unable to copy folder to subfolder."));
    }

    @Test
    public void shortcutsLinkSeveralObjects() throws Exception {
        long a = upload(browser, folder, "One", "1");
        long b = upload(browser, folder, "Two", "2");
        long sub = newFolder(browser, folder, "Links");
        // The shortcut request redirects to the target's listing, where each link is marked as a
        // shortcut, while the originals keep their keys in folder.
        Page page = get("explorer/shortcut/" + sub + "/" + a + "," + b);
        assertTrue(page.location, page.location.endsWith("explorer/listfolder/" + sub));
        String list = get("explorer/listfolder/" + sub).body;
        assertTrue(list, list.contains(">One</A> (shortcut)") && list.contains(">Two</A> (shortcut)"));
        assertEquals(a, keyOf(browser, folder, "One"));
    }

    @Test
    public void openRedirectsToContentAndProperties() throws Exception {
        long file = upload(browser, folder, "Open", "o");
        Page page = get("explorer/servefile/" + file);
        // The redirect goes to the file's serve path under the admin's home and carries the
        // client's session id.
        assertTrue(page.location, page.location.contains("/serve/Library/users/admin/") && page.location.contains("open.txt?SESSION=" + browser.sessionId()));
        assertTrue(get("explorer/showproperty/" + file).location.endsWith("/prop/" + file));
    }
}
