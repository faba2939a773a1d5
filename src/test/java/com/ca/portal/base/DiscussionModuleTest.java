/*
 * Starts the portal in-process and calls DiscussionModule.process directly as a user with key 99
 * who belongs to no group, reading any PortalException message as the refusal. board() saves a
 * discussion document owned by the admin in the admin's home folder with the chosen permission
 * bits and password. refusal() runs one action against that board and returns null when the module
 * finishes without an exception.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.PathUtility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The discussion rules that only a user other than the administrator meets (the restricted
 * licence lets no such user exist, so they are checked in-process with a user that is in no
 * group): read permission, the board owner's own actions, and the board's object password.
 */
public class DiscussionModuleTest {

    /**
     * The session is built in startPortal after the portal has started and is reused by every
     * test.
     */
    static PortalSession stranger;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
        final User user = new User();
        user.setObjectKey(99);
        user.setObjectName("stranger");
        // The anonymous subclass makes getUser always return the in-memory user built above.
        stranger = new PortalSession() {
            public synchronized User getUser() {
                return user;
            }
        };
        // The session's user key matches the key set on the user object.
        stranger.setUserKey(99);
        stranger.setLocaleStr("en_US");
        stranger.setId("stranger-session");
    }

    /** An admin's board in the admin's home folder with the given permission bits and password. */
    static long board(int permissions, String password) throws Exception {
        // The document is placed in the admin's new home folder both as its location and as its
        // parent, and saveDocument assigns the key returned at the end.
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectTypeKey(ObjectRec.TYPE_DISCUSSION);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setPermissions(permissions);
        doc.getObjectRec().setPassword(password);
        doc.setObjectName("Board");
        doc.getDocumentRec().setMimeType(Document.DOCTYPE_DISCUSSION);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        return doc.getObjectKey();
    }

    /**
     * The response may be null for actions expected to fail before anything is written. Exceptions
     * other than PortalException reach the test.
     */
    static String refusal(long board, String action, HttpServletResponse response) throws Exception {
        String uri = PathUtility.getServletRootPath() + "discussion/" + board + "/" + action;
        try {
            new DiscussionModule().process(ServeModuleTest.request(uri, null), response, stranger, null);
            return null;
        } catch (PortalException e) {
            return e.getMessage();
        }
    }

    @Test
    public void readerNeedsReadPermissionAndOnlyTheOwnerEditsOrDeletes() throws Exception {
        // owner read and write only
        assertEquals("Permission denied.", refusal(board(ObjectRec.OWNERREAD | ObjectRec.OWNERWRITE, ""), "showtree", null));
        // everyone reads and writes
        long open = board(ObjectRec.OWNERREAD | ObjectRec.OWNERWRITE | ObjectRec.ENTERPRISEREAD | ObjectRec.ENTERPRISEWRITE, "");
        // Even when every user may read and write, these actions are refused to anyone but the
        // owner.
        String[] ownerActions = {"edit/1/", "update/1/", "deletepost/1/", "delete"};
        for (int i = 0; i < ownerActions.length; i++) {
            // The action is passed as the assertion message so a failure names the action that was
            // allowed.
            assertEquals(ownerActions[i], "Permission denied.", refusal(open, ownerActions[i], null));
        }
    }

    @Test
    public void boardPasswordIsAskedBeforeTheBoardIsShown() throws Exception {
        StringWriter page = new StringWriter();
        Map answers = new HashMap();
        // The fake response's getWriter returns a writer on page, so the text the module writes
        // can be read back.
        answers.put("getWriter", new PrintWriter(page));
        HttpServletResponse response = (HttpServletResponse) ServeModuleTest.fake(HttpServletResponse.class, answers);
        // Enterprise read lets the stranger in, and the password makes the module write its
        // password form instead of throwing.
        assertEquals(null, refusal(board(ObjectRec.OWNERREAD | ObjectRec.OWNERWRITE | ObjectRec.ENTERPRISEREAD, "secret"), "showtree", response));
        assertTrue(page.toString(), page.toString().contains("<INPUT TYPE=PASSWORD NAME=\"docPassword\">"));
    }
}
