/*
 * Drives the template pages through a PortalClient logged in as admin, and checks both the HTML
 * answers and the files under TEMPLATES on disk. JUnit makes a new instance for each test, so each
 * test gets a fresh client, and login runs before each test. Most tests call create, which posts
 * the editor's form and reads the new key back from the list page. They then act on that key and
 * remove the template in a finally block through template/delete. Tests that point the admin's
 * profile at a new template set TEMPLATEKEY back to 0 afterwards, so later pages use the default
 * template again.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * Look-and-feel templates: the list, the editor and its save, the zip export, the
 * import of that zip as a new template, and the delete, as the template pages post them.
 */
public class TemplateIT {

    /**
     * Holds each template's files in a subfolder named by its key, which the tests inspect to see
     * that saves, imports and deletes reach the disk. The relative path resolves against the test
     * JVM's working directory.
     */
    static final File TEMPLATES = new File("target/it-portal/content/templates");

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        // Runs before every test, so each test starts with an authenticated admin session on its
        // own client.
        browser.login("admin", "admin");
    }

    /** Saves a new template from the editor's form, with the fields given beside, and returns its key from the list. */
    String create(String name, String... fields) throws Exception {
        // Before posting the save, checks that the blank editor (TEMPLATE 0 with NEW) opens with
        // its placeholder name.
        assertTrue(browser.post("template/display", new String[] {"TEMPLATE", "0", "NEW", "New"}).body.contains("VALUE=\"No Name\""));
        // The fixed pairs mirror the editor's form. Extra pairs, such as repeated GROUP values,
        // are appended after them by AdminToolsIT.join.
        Page page = browser.post("template/save", AdminToolsIT.join(new String[] {"NAME", name, "FRAMES", "0", "CACHE", "1", "LOCALE", "en_US",
            "DESCRIPTION", "A test template", "PERMS_VIEW", "292", "PERMS_MOD", "144", "TEMPLATE", "0", "ISNEW", "TRUE"}, fields));
        // A successful save answers with a redirect, not a page.
        assertEquals(302, page.status);
        // The list shows each template as an option whose text is the name followed by a space.
        // For example, VALUE="12">Blue ( yields key 12.
        Matcher m = Pattern.compile("VALUE=\"(\\d+)\">" + name + " ").matcher(browser.get("template").body);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void createdTemplateIsEditedAndTheNextPageShowsTheChange() throws Exception {
        // The default template is listed before any other is created.
        assertTrue(browser.get("template").body.contains(">Default ("));
        String key = create("Blue");
        // Creating a template also makes an images folder under its key.
        assertTrue(new File(TEMPLATES, key + "/images").isDirectory());
        // Makes the admin a user of the template, so the list page fetched below is rendered with
        // it.
        browser.post("profile/save", new String[] {"TEMPLATEKEY", key});
        try {
            // Posting the existing key without ISNEW changes that template: description, head
            // markup and background. RELOAD reloads the templates, and the answer redirects back
            // to the list.
            Page page = browser.post("template/save", new String[] {"NAME", "Blue", "FRAMES", "0", "CACHE", "1", "LOCALE", "en_US",
                "DESCRIPTION", "Edited", "PERMS_VIEW", "292", "PERMS_MOD", "144", "TEMPLATE", key,
                "TEMPLATEHEAD", "<H1>Blue header</H1>", "WORKPLACE_PAGE_BACKGROUND", "#0000FF", "RELOAD", "Reload"});
            assertTrue(page.location, page.location.endsWith("/template"));
            page = browser.get("template");
            // The list page is now rendered with this template: its stylesheet under its key, its
            // head markup, and the reload notice.
            assertTrue(page.body, page.body.contains("templates/" + key + "/styles.css") && page.body.contains("<H1>Blue header</H1>")
                && page.body.contains("Portal templates successfully reloaded."));
            page = browser.post("template/display", new String[] {"TEMPLATE", key, "LOAD", "Edit Template"});
            // Reopening the editor shows the stored description in its textarea and the colour as
            // a field value.
            assertTrue(page.body, page.body.contains(">Edited</TEXTAREA>") && page.body.contains("VALUE=\"#0000FF\""));
        } finally {
            // Puts the admin back on template 0 first; the delete runs afterwards, whether or not
            // the asserts passed.
            browser.post("profile/save", new String[] {"TEMPLATEKEY", "0"});
            browser.get("template/delete/" + key);
        }
    }

    /** The group list of the template's editor. */
    String groups(String key) throws Exception {
        // Opens the editor for the key so its GROUP select can be cut out. Options for groups the
        // template has carry SELECTED.
        String page = browser.post("template/display", new String[] {"TEMPLATE", key, "LOAD", "Edit Template"}).body;
        // Cuts from the select's name up to the first closing select tag after it. If either
        // marker is missing, indexOf gives -1 and substring throws instead of returning a wrong
        // slice.
        return page.substring(page.indexOf("NAME=GROUP "), page.indexOf("</SELECT>", page.indexOf("NAME=GROUP ")));
    }

    @Test
    public void newTemplateGetsTheGroupsOfItsForm() throws Exception {
        // Takes the default template's group selection first, so the test can show afterwards that
        // creating another template left it alone.
        String before = groups("0");
        // GROUP is posted once per chosen group, the way a multi-select sends it.
        String key = create("Grouped", "GROUP", "1", "GROUP", "3");
        try {
            String chosen = groups(key);
            // Groups 1 and 3 come back selected, under the names the editor page gives them.
            assertTrue(chosen, chosen.contains("VALUE=\"1\" SELECTED>Admin") && chosen.contains("VALUE=\"3\" SELECTED>Template Editors"));
            assertEquals(before, groups("0"));
        } finally {
            browser.get("template/delete/" + key);
        }
    }

    @Test
    public void exportIsAZipOfTheTemplateFilesAndItsRows() throws Exception {
        // The name at the end of the path becomes the download's file name; key 0 is the default
        // template.
        Page page = browser.get("template/export/0/Default.zip");
        assertEquals("application/x-zip-compressed", page.contentType);
        Set names = new HashSet();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(page.bytes));
        // Reads only the entry headers, since the names are enough to show what the archive holds.
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            names.add(e.getName());
        }
        // The archive carries the database rows in template_db/dbEntries.ser next to the
        // template's own files.
        assertTrue(names.toString(), names.contains("template_db/dbEntries.ser") && names.contains("main.acs") && names.contains("styles.css"));
    }

    @Test
    public void exportedZipImportsAsANewTemplate() throws Exception {
        // Posting IMPORT to the save action answers with the import form, which has the IMPORTFILE
        // field, instead of saving.
        assertTrue(browser.post("template/save", new String[] {"TEMPLATE", "0", "IMPORT", "Import"}).body.contains("NAME=IMPORTFILE"));
        // ISO-8859-1 maps each byte to one char and back, so the zip's bytes survive being carried
        // as a String into the multipart field.
        String zip = new String(browser.get("template/export/0/Default.zip").bytes, "ISO-8859-1");
        // The file:name:content value supplies the upload, named Default.zip here. OPTIONS 3 is
        // sent as the import form sends it.
        Page page = browser.multipart("template/import/0", new String[] {"IMPORTFILE", "file:Default.zip:" + zip, "OPTIONS", "3"});
        // A successful import redirects to the new template's editor. For example,
        // template/display?TEMPLATE=14&LOAD=1 gives key 14; the $ anchors the match at the end of
        // the location.
        Matcher m = Pattern.compile("template/display\\?TEMPLATE=(\\d+)&LOAD=1$").matcher(page.location);
        assertTrue(page.location, m.find());
        String key = m.group(1);
        try {
            page = browser.get(page.location);
            // The editor shows the imported name and the new key in its key cell, including the
            // two spaces the page renders after it.
            assertTrue(page.body, page.body.contains("VALUE=\"Default\"") && page.body.contains("<TD>" + key + "  </TD>"));
            // The imported files are unpacked into the new key's folder.
            assertTrue(new File(TEMPLATES, key + "/main.acs").isFile());
        } finally {
            browser.get("template/delete/" + key);
        }
    }

    @Test
    public void deletedTemplateLeavesListAndDiskAndItsUserGetsAnother() throws Exception {
        String key = create("Doomed");
        // Puts the admin on the doomed template, so the delete has to move a user elsewhere.
        browser.post("profile/save", new String[] {"TEMPLATEKEY", key});
        try {
            // Before the delete, pages use this template's stylesheet.
            assertTrue(browser.get("template").body.contains("templates/" + key + "/styles.css"));
            // A delete redirects back to the list.
            assertTrue(browser.get("template/delete/" + key).location.endsWith("/template"));
            Page page = browser.get("template");
            assertFalse(page.body, page.body.contains(">Doomed ("));
            // After the delete, the admin's pages fall back to template 0's stylesheet.
            assertTrue(page.body, page.body.contains("templates/0/styles.css"));
            // The whole folder for the key is removed, not just its contents.
            assertFalse(new File(TEMPLATES, key).exists());
        } finally {
            // Resets the profile even when an assert above failed.
            browser.post("profile/save", new String[] {"TEMPLATEKEY", "0"});
        }
    }
}
