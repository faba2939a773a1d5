/*
 * Starts the portal with keyword categorization enabled and one category, Transport/Airships. A
 * plain-text document mentioning a Zeppelin is saved, and the test waits for a shortcut to it in
 * the matching channel. It then adds a Meetings category, runs the start again with the
 * -categorize action, and waits for the same document to appear there too. filed resolves a
 * channel path name by name from the root channel and checks it for a shortcut, retrying for a
 * while.
 */
package com.ca.portal.base.categorization;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Categorization;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;

/**
 * With categorization enabled and the categorizer of default.categorizer.impl, a saved document
 * is filed in the channels of its categories; the -categorize action files every document again.
 */
public class CategorizationStartTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        String c = "categorization.properties:";
        // The Transport/Airships category matches the keywords zeppelin or airship.
        PortalFixture.start("target/test-portal", new String[] {"host.port=1", c + "categorization.enabled=true",
            c + "default.categorizer.impl=com.ca.portal.base.categorization.KeywordCategorizationEngine",
            c + "categorizer.userkey=2", c + "category.Transport/Airships=zeppelin,airship"});
    }

    /** True once the channel path under the channels root holds a shortcut to the document. */
    static boolean filed(String[] path, long docKey) throws Exception {
        // Up to 40 tries 250 ms apart, about 10 seconds, in case filing lags the save.
        for (int i = 0; i < 40; i++) {
            long channel = ObjectRec.ROOT_CHANNEL_KEY;
            // Walks the path one name at a time from the root channel, stopping as soon as a name
            // is missing, which the adapter reports as -1.
            for (int j = 0; j < path.length && channel != -1; j++) {
                channel = DocumentDbAdapter.getChannelKey(channel, path[j]);
            }
            // A shortcut key of -1 means the channel holds no shortcut to this document.
            if (channel != -1 && DocumentDbAdapter.getShortcutKey(channel, docKey) != -1) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    @Test
    public void savedDocumentsAreFiledInTheirCategories() throws Exception {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.getObjectRec().setObjectName("minutes.txt");
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getObjectRec().setDescription("");
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setFileName("minutes.txt");
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getDocumentRec().setServerKey(Local.getServer().getServerKey());
        doc.getDocumentRec().setLocale("en_US");
        doc.getDocumentRec().setRelativeURI(DocumentDbAdapter.getDocument(ObjectRec.NEW_ADMIN_FOLDER_KEY).getPortalPathAsURI() + "minutes.txt");
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        // Holds "Zeppelin", which the test expects to match the keyword zeppelin, and "Minutes",
        // which matches the later keyword minutes.
        String text = "Minutes of the Zeppelin hangar meeting";
        // The character count equals the byte count here, since ISO-8859-1 uses one byte per
        // character.
        doc.getDocumentRec().setDocSize(text.length());
        doc.setInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);
        assertTrue(filed(new String[] {"Transport", "Airships"}, doc.getObjectKey()));

        // a category added later: the start's -categorize action files the document again
        Categorization.getInstance().set("category.Meetings", "minutes", true);
        // GlobalData.init reads this property and runs the categorize action over every document,
        // so the new Meetings category is applied to the saved one.
        System.setProperty("portal.action", "-categorize");
        GlobalData.init(0, Boolean.TRUE);
        assertTrue(filed(new String[] {"Meetings"}, doc.getObjectKey()));
    }
}
