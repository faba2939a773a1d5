/*
 * Integration tests of the user manager, workgroups, session list and admin roles, each starting
 * from a fresh client logged in as admin, whose user key is 2. Edit pages are fetched, turned into
 * post data with AdminIT.form and posted back with a few fields overridden, so every hidden field
 * of the page is sent too. The test that changes the admin user restores its groups and roles in a
 * finally block, so other tests that log in as the same user find its full rights.
 */
package com.ca.portal.base;

import static com.ca.portal.base.AdminIT.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.ca.portal.base.PortalClient.Page;

/**
 * The user manager, the workgroups, who is online, and the admin roles that open parts of the
 * console to users who are not administrators. The restricted licence holds no user besides the
 * administrator, so adding or copying one is refused.
 */
public class AdminUsersIT {

    PortalClient browser = new PortalClient();

    @Before
    public void login() throws Exception {
        browser.login("admin", "admin");
    }

    @Test
    public void usersAreSearchedEditedAndNotAddedBeyondTheLicence() throws Exception {
        assertTrue(browser.get("admin/usermanager").body.contains("NAME=\"LIKECONDITION\""));
        // LIKECONDITION searches for a part of the name: "dmi" finds admin, key 2, while "zz"
        // finds nobody.
        Page page = browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", "dmi"});
        assertTrue(page.body, page.body.contains("edit?HIDDENOBJECTKEY=2\""));
        assertFalse(browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", "zz"}).body.contains("HIDDENOBJECTKEY=2"));

        page = browser.get("admin/usermanager/edit?HIDDENOBJECTKEY=2");
        page = browser.post("admin/usermanager/update", form(page.body, "CITY", "Paris", "SAVEBTN", "Save"));
        assertTrue(page.location, page.location.endsWith("admin/usermanager"));
        page = browser.get("admin/usermanager/edit?HIDDENOBJECTKEY=2");
        assertTrue(page.body, page.body.contains("NAME=\"CITY\" VALUE=\"Paris\""));
        // HIDDENCHOSEN lists the group keys with a trailing comma. Saving the form with only CITY
        // changed keeps admin in groups 1 and 3.
        assertTrue(page.body, page.body.contains("NAME=\"HIDDENCHOSEN\" VALUE=\"1,3,\""));

        // The add form is posted with a new user and password. The licence allows no user besides
        // the administrator, so the save is refused with the licence message, as is the copy
        // below.
        page = browser.post("admin/usermanager/update", form(browser.get("admin/usermanager/add").body,
            "USERNAME", "bob", "PASSWORD", "secret1", "PASSWORD_CONFIRM", "secret1", "SAVEBTN", "Save"));
        assertTrue(page.body, page.body.contains("License information invalid."));
        page = browser.get("admin/usermanager/display_duplicate?HIDDENOBJECTKEY=2");
        page = browser.post("admin/usermanager/save_duplicate", form(page.body,
            "USERNAME", "ada", "PASSWORD", "secret1", "PASSWORD_CONFIRM", "secret1"));
        assertTrue(page.body, page.body.contains("License information invalid."));
        // An empty condition lists every user, so this proves the refused copy was not stored.
        assertFalse(browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", ""}).body.contains(">ada<"));
        // the administrator is not deleted
        page = browser.post("admin/usermanager/delete", new String[] {"HIDDENOBJECTKEY", "2"});
        assertTrue(page.body, page.body.contains("Cannot delete users: admin"));
        assertTrue(browser.get("admin/usereditor").body.contains("NAME=\"HIDDENOBJECTKEY\" VALUE=\"-1\""));
    }

    static String groupKey(Page page, String name) {
        // Option text is indented by one &nbsp; per nesting level and ends in a newline. Requiring
        // "\n" right after the name stops it from matching a longer name that begins the same way.
        // The returned digits are the group key.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<OPTION VALUE=\"(\\d+)\">(&nbsp;)*" + name + "\n").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1);
    }

    @Test
    public void workgroupsAreAddedNestedEditedAndRemoved() throws Exception {
        Page page = browser.post("admin/groups", new String[] {"ListGroupAddRequest", "Add"});
        page = browser.post("admin/groups", form(page.body, "GroupName", "Sales", "Description", "Sellers", "ListDetailSave", "Save"));
        String sales = groupKey(page, "Sales");
        // The action is chosen by which button name is posted. Its value "x" only has to be
        // present.
        page = browser.post("admin/groups", new String[] {"GROUPLIST", sales, "ListGroupAddSubgroupRequest", "x"});
        assertTrue(page.body, page.body.contains("NAME=\"PARENTGROUP\" VALUE=\"Sales\""));
        page = browser.post("admin/groups", form(page.body, "GroupName", "East", "ListDetailSave", "Save"));
        String east = groupKey(page, "East");
        // Two &nbsp; mark East as one level below Sales, both in this list and in the group
        // chooser.
        assertTrue(page.body, page.body.contains("<OPTION VALUE=\"" + east + "\">&nbsp;&nbsp;East"));
        String chooser = browser.get("admin/groupchooser").body;
        assertTrue(chooser, chooser.contains(">Admin\n") && chooser.contains("<OPTION VALUE=\"" + sales + "\">Sales\n")
            && chooser.contains("<OPTION VALUE=\"" + east + "\">&nbsp;&nbsp;East\n"));

        page = browser.post("admin/groups", new String[] {"GROUPLIST", sales, "ListGroupEditRequest", "x"});
        // ALLSELECTEDGROUPS lists the subgroups of Sales by name, each followed by a comma.
        assertTrue(page.body, page.body.contains("NAME=\"ALLSELECTEDGROUPS\" VALUE=\"East,\""));
        browser.post("admin/groups", form(page.body, "Description", "Sales people", "ListDetailSave", "Save"));
        page = browser.post("admin/groups", new String[] {"GROUPLIST", sales, "ListGroupEditRequest", "x"});
        assertTrue(page.body, page.body.contains("NAME=\"Description\" VALUE=\"Sales people\""));
        String detail = page.body;
        // The same detail form is posted again with different button names: one lists the members,
        // the other assigns the template to them.
        assertTrue(browser.post("admin/groups", form(detail, "ListGroupMembers", "x")).body.contains("<LI><B>East</B></LI>"));
        assertTrue(browser.post("admin/groups", form(detail, "updateuserstemplates", "x")).body.contains("Template assigned to group members"));

        page = browser.post("admin/groups", new String[] {"GROUPLIST", sales, "ListGroupRemoveRequest", "x"});
        // A group that still has subgroups cannot be removed, so East is removed first and then
        // Sales goes.
        assertTrue(page.body, page.body.contains("Unable to remove Workgroup containing subgroups"));
        browser.post("admin/groups", new String[] {"GROUPLIST", east, "ListGroupRemoveRequest", "x"});
        page = browser.post("admin/groups", new String[] {"GROUPLIST", sales, "ListGroupRemoveRequest", "x"});
        assertFalse(page.body, page.body.contains("Sales"));
    }

    @Test
    public void otherSessionsAreListedAndEnded() throws Exception {
        // The second client logs in on its own and so holds a separate session, which shows in the
        // who list with a KILL value equal to its id.
        PortalClient other = new PortalClient();
        other.login("admin", "admin");
        Page page = browser.get("admin/who");
        assertTrue(page.body, page.body.contains("NAME=\"KILL\" VALUE=\"" + other.sessionId() + "\""));
        // Posting KILL with that id ends the session. The other client then gets 401 on the
        // workplace.
        page = browser.post("admin/who", new String[] {"pagecounter", "1", "KILL", other.sessionId()});
        assertFalse(page.body, page.body.contains(other.sessionId()));
        assertEquals(401, other.get("workplace").status);
    }

    @Test
    public void aUserAdministratorSeesOnlyTheUserScreens() throws Exception {
        String edit = browser.get("admin/usermanager/edit?HIDDENOBJECTKEY=2").body;
        // admin leaves the Admin group and keeps the user administrator role in Template Editors
        browser.post("admin/usermanager/update", form(edit, "HIDDENCHOSEN", "3,", "HIDDENGROUPNAMES", "Template Editors,",
            "HIDDENROLES", "2,", "SAVEBTN", "Save"));
        // The restoring post sits in finally, so it runs even when an assertion fails and admin
        // does not stay outside the Admin group.
        try {
            Page page = browser.get("admin/frame/menu");
            assertTrue(page.body, page.body.contains("admin/usermanager"));
            assertFalse(page.body, page.body.contains("admin/stats"));
            // With only the user administrator role, the menu links the user manager but not the
            // statistics. The stats and groups screens leave out their content, while the user
            // list still answers.
            assertFalse(browser.get("admin/stats").body.contains("Total Hits"));
            assertFalse(browser.get("admin/groups").body.contains("GROUPLIST"));
            assertTrue(browser.post("admin/usermanager/listNoApplet", new String[] {"LIKECONDITION", ""}).body.contains(">admin<"));
        } finally {
            // Puts admin back into groups 1 and 3 with roles "0,0,". The check after the block
            // confirms the statistics are shown again.
            browser.post("admin/usermanager/update", form(browser.get("admin/usermanager/edit?HIDDENOBJECTKEY=2").body,
                "HIDDENCHOSEN", "1,3,", "HIDDENGROUPNAMES", "Admin,Template Editors,", "HIDDENROLES", "0,0,", "SAVEBTN", "Save"));
        }
        assertTrue(browser.get("admin/stats").body.contains("Total Hits"));
    }
}
