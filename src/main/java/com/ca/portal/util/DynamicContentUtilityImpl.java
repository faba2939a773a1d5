/*
 * Reads and writes the bytes of one portal document in the default repository. Each call first
 * selects a version by setting the given id on the document. That version stays on the shared
 * document after the call, so later calls act on whatever id was set last. A RepositoryException
 * is turned into an IOException carrying only its message.
 */
package com.ca.portal.util;

import com.ca.portal.base.api.DynamicContentUtility;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.repository.RepositoryException;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.util.io.DataPump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DynamicContentUtilityImpl implements DynamicContentUtility {
    
    private Document document;
    
    public DynamicContentUtilityImpl(Document newDocument) {
        document = newDocument;
    }
    
    public void saveBytes(String id, byte[] bytesToSave) throws IOException {
        document.setVersion(id);
        InputStream is = new ByteArrayInputStream(bytesToSave);
        try {
            // The whole array is handed over as a stream and saved as the entry for the version
            // just set.
            RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").saveRepositoryEntry(document, is);
            is.close();
            is = null;
        }
        catch (RepositoryException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public byte[] loadBytes(String id) throws IOException {
        document.setVersion(id);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(document).getInputStream();
            // The entry's stream is copied fully into memory and closed before the bytes are
            // returned.
            DataPump.pump(is, baos);
            is.close();
            baos.flush();
            baos.close();
            is = null;
        }
        catch (RepositoryException e) {
            throw new IOException(e.getMessage());
        }
        return baos.toByteArray();
    }
    
    public OutputStream getOutputStream(String id) throws IOException {
        document.setVersion(id);
        OutputStream os = null;
        try {
            // The caller owns the returned stream and must close it; nothing here does.
            os = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(document).getOutputStream();
        }
        catch (RepositoryException e) {
            throw new IOException(e.getMessage());
        }
        return os;
    }
    
    public InputStream getInputStream(String id) throws IOException {
        document.setVersion(id);
        InputStream is = null;
        try {
            is = RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").getRepositoryEntry(document).getInputStream();
        }
        catch (RepositoryException e) {
            throw new IOException(e.getMessage());
        }
        // As with getOutputStream, closing the returned stream is left to the caller.
        return is;
    }
}
