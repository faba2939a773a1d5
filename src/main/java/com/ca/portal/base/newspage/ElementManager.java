package com.ca.portal.base.newspage;

import com.ca.portal.base.api.DynamicContent;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.schedule.Scheduler;
import com.ca.portal.util.ClassLoaderManager;
import com.ca.portal.util.DynamicContentUtilityImpl;
import com.ca.portal.util.Log;
import com.rallalin.eureka.portal.api.NPCtoDynamicContentAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads and keeps the elements of the dynamic content documents (mime type
 * portal/dynamic-content, whose file name is the element's class), one per document key.
 */
public class ElementManager {

    private static ElementManager instance = new ElementManager();

    /** the loaded elements (DynamicContentScheduleAdapter) by document key (Long) */
    private Map elements = new HashMap();

    private ElementManager() {
    }

    /**
     * Returns the one element manager.
     */
    public static ElementManager getInstance() {
        return instance;
    }

    /**
     * Returns the element of the given dynamic content document, loading it when it is not
     * loaded yet or was made from another class. A newspage component is wrapped so that it acts
     * as dynamic content. Returns null when the document does not exist or the class cannot be
     * made into an element.
     */
    public synchronized DynamicContentScheduleAdapter getElement(long documentKey, String className) {
        // A cached element is reused only when it was made from the same class. A different class
        // name drops it and loads a new one.
        Long key = new Long(documentKey);
        DynamicContentScheduleAdapter element = (DynamicContentScheduleAdapter) elements.get(key);
        if (element != null && element.getClassName().equals(className)) {
            return element;
        }
        // The old element is dropped and taken off the schedule before loading. On any failure
        // below, the document is left with no element and null is returned.
        removeElement(documentKey);

        try {
            Document document = DocumentDbAdapter.getDocument(documentKey);
            if (document == null) {
                Log.log("ElementManager: no document " + documentKey + " for element " + className);
                return null;
            }
            // The class needs an accessible no-argument constructor. A missing class, a failing
            // constructor or a failing wrap all end in the Throwable catch below.
            Object component = ClassLoaderManager.loadClass(className).newInstance();
            DynamicContent content = null;
            if (component instanceof DynamicContent) {
                content = (DynamicContent) component;
            } else {
                content = new NPCtoDynamicContentAdapter(component);
            }
            content.setComponentKey(documentKey);
            // the element's files are versions of its own copy of the document, so the cached
            // document keeps no version
            content.setDynamicContentUtility(new DynamicContentUtilityImpl((Document) document.clone()));
            element = new DynamicContentScheduleAdapter(documentKey, className, content);
        } catch (Throwable t) {
            Log.log(t);
            return null;
        }
        // Only a fully made element is cached.
        elements.put(key, element);
        return element;
    }

    /**
     * Drops the element of the given document and takes it off the schedule, so that the next
     * getElement loads it again.
     */
    public synchronized void removeElement(long documentKey) {
        DynamicContentScheduleAdapter element =
            (DynamicContentScheduleAdapter) elements.remove(new Long(documentKey));
        if (element != null) {
            Scheduler.getInstance().removeScheduleEventListener(element);
        }
    }

    /**
     * Drops all elements, reloads the class loader so that changed classes are used, and loads
     * the elements of all dynamic content documents again with their schedules.
     */
    public void reload() throws PortalException {
        Scheduler scheduler = Scheduler.getInstance();
        // The lock is held only while clearing. The class loader reload and the loading run
        // without it, and each getElement takes the lock on its own.
        synchronized (this) {
            Iterator i = elements.values().iterator();
            while (i.hasNext()) {
                scheduler.removeScheduleEventListener((DynamicContentScheduleAdapter) i.next());
            }
            elements.clear();
        }
        ClassLoaderManager.reload();

        Document[] dynamicDocs = DocumentDbAdapter.getDocuments(Document.DOCTYPE_DYNAMIC_CONTENT);
        // A null document list loads nothing.
        for (int i = 0; dynamicDocs != null && i < dynamicDocs.length; i++) {
            DynamicContentScheduleAdapter element =
                getElement(dynamicDocs[i].getObjectKey(), dynamicDocs[i].getFileName());
            // a schedule of zero or less leaves the element unscheduled
            if (element != null && dynamicDocs[i].getSchedule() > 0) {
                // Elements are scheduled only here; getElement on its own leaves a new element
                // unscheduled.
                element.setSchedule(dynamicDocs[i].getSchedule(), true, System.currentTimeMillis());
            }
        }
    }
}
