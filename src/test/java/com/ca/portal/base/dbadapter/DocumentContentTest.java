/*
 * Saves a plain-text document with awkward bytes through DocumentDbAdapter and reads it back both
 * as a document and through the default repository's entry. It then deletes the document and
 * checks that the entry's length is zero and the document is gone.
 */
package com.ca.portal.base.dbadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.repository.RepositoryEntry;
import com.ca.portal.base.repository.RepositoryManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document's content saved, read and deleted through DocumentDbAdapter lands in the default
 * repository.
 */
public class DocumentContentTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalFixture.start();
    }

    /**
     * Reads until read reports no more bytes, then closes the stream; the caller hands over
     * ownership of it.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void contentIsStoredReadBackAndDeletedWithTheDocument() throws Exception {
        // CRLF, three single-byte accented letters, a NUL and a LF check that content is stored
        // unaltered; the total is 22+2+3+1+1 = 29 bytes.
        byte[] bytes = "Minutes of the meeting\r\n\u00e9t\u00e9\0\n".getBytes("ISO-8859-1");
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        doc.setObjectName("Minutes");
        doc.getObjectRec().setOwnerKey(ObjectRec.ADMIN_USER_KEY);
        doc.getDocumentRec().setFileName("minutes.txt");
        doc.getDocumentRec().setMimeType("text/plain");
        doc.getDocumentRec().setRelativeURI("/admin/minutes.txt");
        doc.getDocumentRec().setDocSize(bytes.length);
        doc.getDocumentRec().setShortcut(-1);
        doc.getDocumentRec().setLocation(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.getDocumentRec().setMountPointer(Mount.getMountPointer());
        doc.getRelationshipRec().setParentKey(ObjectRec.NEW_ADMIN_FOLDER_KEY);
        doc.setInputStream(new ByteArrayInputStream(bytes));
        DocumentDbAdapter.saveDocument(doc, ObjectRec.ADMIN_USER_KEY);

        Document saved = DocumentDbAdapter.getDocument(doc.getObjectKey());
        assertEquals("Minutes", saved.getObjectName());
        // The entry is looked up for the saved document in the repository named
        // DEFAULT_REPOSITORY.
        RepositoryEntry entry = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(saved);
        assertEquals(bytes.length, entry.getContentLength());
        assertArrayEquals(bytes, read(saved.getInputStream()));

        DocumentDbAdapter.deleteFile(saved, ObjectRec.ADMIN_USER_KEY);
        // The entry fetched before the delete now reports length 0, and the document lookup
        // returns null.
        assertEquals(0, entry.getContentLength());
        assertTrue(DocumentDbAdapter.getDocument(doc.getObjectKey()) == null);
    }
}
