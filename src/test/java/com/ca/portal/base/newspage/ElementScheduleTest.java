/*
 * Saves a scheduled dynamic content document, reloads ElementManager, and follows the resulting
 * element through the Scheduler. The element must be registered as a listener, be notified after a
 * tick, and be unregistered once the document is deleted. The instance returned by getElement is
 * the one searched for in the listener list, so these checks depend on getting the same object
 * each time. Each stage needs the one before it, so the steps must run in this order.
 */
package com.ca.portal.base.newspage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.admin.NewspageUserContext;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.schedule.Scheduler;
import com.ca.portal.base.schedule.ScheduleEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A dynamic content document, loaded the way the portal's reload command loads it, is run by
 * the Scheduler on its schedule and taken off it when the document is deleted.
 */
public class ElementScheduleTest {

    /**
     * Serves both as the document's file name and as the class argument to getElement, so the two
     * always match.
     */
    static final String CLASS = "com.ca.portal.test.api.DynamicContentTestUtil";

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    @Test
    public void reloadedElementRunsOnItsScheduleUntilDeleted() throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.setObjectName("Ticker");
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getDocumentRec().setFileName(CLASS);
        doc.getDocumentRec().setMimeType(Document.DOCTYPE_DYNAMIC_CONTENT);
        doc.getDocumentRec().setRelativeURI("/admin/Ticker");
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        // A schedule of 1 yields the interval of 60,000 milliseconds asserted below.
        doc.setSchedule(1);
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);

        // The reload comes after the save, so the documents it loads include this one.
        ElementManager.getInstance().reload();
        DynamicContentScheduleAdapter element = ElementManager.getInstance().getElement(doc.getObjectKey(), CLASS);
        List listeners = Arrays.asList(Scheduler.getInstance().getScheduleEventListeners());
        assertTrue(listeners.contains(element));
        assertEquals(60 * 1000L, ((ScheduleEventListener) element).getInterval());

        // The tick lets the Scheduler notify the element, so the view is polled afterwards.
        // Polling stops when the marker text disappears or after 100 polls 50 ms apart, about five
        // seconds.
        PortalFixture.tick();
        String view;
        int waits = 0;
        do {
            Thread.sleep(50);
            view = element.getComponentView(new NewspageUserContext(ObjectRec.ADMIN_USER_KEY), new HashMap(), "post");
        } while (view.indexOf("last Notified = <PRE>") >= 0 && ++waits < 100);
        assertFalse(view, view.indexOf("last Notified = <PRE>") >= 0);

        // The document is loaded again by key before deletion. Deleting it must also take the
        // element out of the Scheduler's listener list.
        DocumentDbAdapter.deleteFile(DocumentDbAdapter.getDocument(doc.getObjectKey()), ObjectRec.ADMIN_USER_KEY);
        assertFalse(Arrays.asList(Scheduler.getInstance().getScheduleEventListeners()).contains(element));
    }
}
