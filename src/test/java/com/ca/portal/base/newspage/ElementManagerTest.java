/*
 * Saves a dynamic content document whose file name is a component class, asks ElementManager for
 * the element by the document's key and file name, and renders its view for a new admin session.
 * The save has to come first so that the document has an object key to look the element up by. The
 * session supplies the user context the view is built for. PortalFixture.start runs once before
 * the test for the database and the mount.
 */
package com.ca.portal.base.newspage;

import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A newspage component (Bookmarks) served as a dynamic content document, as ServeModule serves
 * it: the element gets the session's user context and writes its view under the user's mount.
 */
public class ElementManagerTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    @Test
    public void newspageComponentViewIsBuiltForTheSessionUser() throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectTypeKey(3);
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.setObjectName("My bookmarks");
        doc.getDocumentRec().setMimeType(Document.DOCTYPE_DYNAMIC_CONTENT);
        // The fully qualified component class, which getElement receives again below through
        // doc.getFileName().
        doc.getDocumentRec().setFileName("com.ca.portal.base.components.Bookmarks");
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);

        PortalSession session = SessionManager.createSession(UserDbAdapter.getUser(ObjectRec.ADMIN_USER_KEY), "en_US", 0, "127.0.0.1", "");
        DynamicContentScheduleAdapter element =
            ElementManager.getInstance().getElement(doc.getObjectKey(), doc.getFileName());
        // The admin has no bookmarks, so the rendered view carries the empty-list message.
        // Rendering in save mode also leaves a cached copy under the mount's elementcache/views
        // folder, which is checked below.
        String view = element.getComponentView(session.getUserContext(), new HashMap(), "save");

        assertTrue(view, view.indexOf("No bookmarks defined.") != -1);
        assertTrue(new File(Mount.getMount() + "elementcache/views/bookmarks_2.html").exists());
    }
}
