/*
 * Calls WorkplaceModule.process directly inside the portal that PortalFixture starts once, using
 * proxy request, response and context objects in place of a servlet container. The request answers
 * only its URI, context path, attributes and an empty parameter list; every other call returns
 * null. Each test changes the seeded admin's user record, group defaults or workplaces through the
 * db adapters, runs one path, then checks the stored state or the exception. The guest test puts
 * the admin's validation code back in a finally block.
 */
package com.ca.portal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.dbadapter.DefaultWorkplaceDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.util.RegistrationException;
import com.ca.portal.workplace.DefaultWorkplaceElement;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

/**
 * The rules WorkplaceModule applies to the user before any action: a guest changes nothing, and
 * a pending workplace reset is taken once. The restricted licence admits no second user, so the
 * seeded administrator stands for both.
 */
public class WorkplaceModuleTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        // One portal for the whole class; the adapters and SessionManager below work against it.
        PortalFixture.start();
    }

    static void process(String path, PortalSession session) throws Exception {
        // The attributes live in a map of their own for this call, so getAttribute sees whatever
        // the module set earlier in the same call.
        final Map attributes = new HashMap();
        final String uri = "/servlet/portal/workplace/" + path;
        // The dynamic proxy answers only the methods named in the switch, and any other method
        // returns null. For a method with a primitive return type, that null makes the proxy throw
        // NullPointerException.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
            WorkplaceModuleTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRequestURI": return uri;
                    case "getContextPath": return "";
                    case "getAttribute": return attributes.get(args[0]);
                    case "setAttribute": return attributes.put(args[0], args[1]);
                    // Gives an empty enumeration rather than null, so code that loops over the
                    // parameter names finds none.
                    case "getParameterNames": return Collections.emptyEnumeration();
                    default: return null;
                }
            });
        // One proxy stands for both the response and the servlet context, and every call on it
        // returns null.
        Object nothing = Proxy.newProxyInstance(WorkplaceModuleTest.class.getClassLoader(),
            new Class[] {HttpServletResponse.class, ServletContext.class}, (proxy, method, args) -> null);
        new WorkplaceModule().process(request, (HttpServletResponse) nothing, session, (ServletContext) nothing);
    }

    static PortalSession adminSession() throws Exception {
        // Builds a fresh session for the admin, as read from the adapter now, with locale en_US
        // and address 127.0.0.1.
        return SessionManager.createSession(UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY), "en_US", 0, "127.0.0.1", "");
    }

    @Test
    public void guestIsSentToRegistrationForEveryChange() throws Exception {
        User admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
        long code = admin.getObjectRec().getValidationCode();
        // Sets the guest bit with a bitwise or, keeping the other bits, and stores it before the
        // session is made.
        admin.getObjectRec().setValidationCode(code | ObjectRec.VAL_ISGUEST);
        UserDbAdapter.saveUser(admin);
        try {
            PortalSession session = adminSession();
            // The paths that change a workplace or its settings; each one must throw
            // RegistrationException.
            String[] changes = {"save/1", "delete/1", "new", "managercommit", "saveconfig/1/save", "baseconfig/1",
                "basesave", "baseminimize/1", "basedelete/1", "basechangecolumnnumber"};
            for (int i = 0; i < changes.length; i++) {
                try {
                    process(changes[i], session);
                    // Reached only if process returned normally; it fails with the path as the
                    // message.
                    fail(changes[i]);
                } catch (RegistrationException e) {
                }
            }
        } finally {
            // Reloads the user from the adapter and puts back the code saved before the change.
            admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
            admin.getObjectRec().setValidationCode(code);
            UserDbAdapter.saveUser(admin);
        }
    }

    static String pageIds() throws Exception {
        // Lists the admin's workplace ids, each followed by a space, in the order getSummary
        // returns them, so two calls can be compared as strings.
        WorkplaceIDAndTitle[] pages = WorkplaceDbAdapter.getSummary(ObjectRec.ADMIN_USER_KEY);
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < pages.length; i++) {
            ids.append(pages[i].getPageID()).append(' ');
        }
        return ids.toString();
    }

    @Test
    public void managerOpensForAUserWithNoWorkplaces() throws Exception {
        WorkplaceIDAndTitle[] pages = WorkplaceDbAdapter.getSummary(ObjectRec.ADMIN_USER_KEY);
        // Deletes every workplace the admin has, so the manager path runs with an empty summary.
        // The test passes if process throws nothing.
        for (int i = 0; i < pages.length; i++) {
            WorkplaceDbAdapter.delete(pages[i].getPageID());
        }
        process("manager", adminSession());
    }

    @Test
    public void resetIsTakenOnceAndNeverCopiesTheUsersOwnWorkplaces() throws Exception {
        // A one-column workplace for the admin that holds folder 7, so the admin owns at least one
        // workplace before the reset.
        Workplace workplace = new Workplace();
        workplace.setTitle("Home");
        workplace.setUserObjectkey(ObjectRec.ADMIN_USER_KEY);
        WorkplaceElement element = new WorkplaceElement();
        element.setDocumentID(7);
        element.setTitle("Home");
        WorkplaceElementColumn column = new WorkplaceElementColumn();
        column.setComponents(new WorkplaceElement[] {element});
        workplace.addColumn(column);
        WorkplaceDbAdapter.save(workplace);
        // The ids before the reset, to compare with the ids after it.
        String before = pageIds();
        // the admin's group gets the admin's own workplaces as its defaults
        DefaultWorkplaceDbAdapter.save(new DefaultWorkplaceElement(ObjectRec.ADMIN_GROUP_KEY, ObjectRec.ADMIN_USER_KEY));
        User admin = UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY);
        // Marks the admin for a reset, which the next process call is expected to take.
        admin.setWorkplaceReset(true);
        UserDbAdapter.saveUser(admin);

        process("manager", adminSession());
        // The flag is cleared by a single call.
        assertFalse(UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY).needsWorkplaceReset());
        // The admin's own workplaces, offered as the group's defaults, were not copied back as new
        // ones.
        assertEquals(before, pageIds());
        DefaultWorkplaceDbAdapter.delete(ObjectRec.ADMIN_GROUP_KEY);
    }
    /** What the XML API's editWorkplace does with a group's page: the owner is no user. */
    @Test
    public void aGroupPageWithARequiredComponentLoadsWithoutAUser() throws Exception {
        // A required plain-text document in the new admin folder, for a workplace to reference.
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectTypeKey(ObjectRec.TYPE_DOCUMENT);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setCreator(ObjectRec.ADMIN_USER_KEY);
        doc.setObjectName("Notice.txt");
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getDocumentRec().setRequired(true);
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        Workplace workplace = new Workplace();
        workplace.setTitle("Notices");
        // The owner key is the admin group, not a user.
        workplace.setUserObjectkey(ObjectRec.ADMIN_GROUP_KEY);
        WorkplaceElement element = new WorkplaceElement();
        element.setDocumentID(doc.getObjectKey());
        element.setTitle("Notice");
        WorkplaceElementColumn column = new WorkplaceElementColumn();
        column.setComponents(new WorkplaceElement[] {element});
        workplace.addColumn(column);
        // save returns the new workplace's key, which the load below uses.
        long key = WorkplaceDbAdapter.save(workplace);

        // Loads with null in place of the user; the element must still point at the required
        // document.
        Workplace loaded = WorkplaceDbAdapter.load(null, key);
        assertEquals(doc.getObjectKey(), loaded.getColumns()[0].getComponents()[0].getDocumentID());
    }
}
