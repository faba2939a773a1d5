package com.ca.portal.base.object;

import com.ca.portal.base.api.DocumentContext;
import com.ca.portal.base.api.PortalException;

import java.io.InputStream;

/**
 * The DocumentContext of a document being served.  File name, MIME type and
 * content start as the document's and may be replaced by content handlers
 * (transformers) without changing the document itself.
 */
public class DefaultDocumentContext implements DocumentContext {

    private Document document;
    private String fileName;
    private String mimeType;
    private InputStream in = null;

    /**
     * Creates the context of a document.
     * @param document the document
     */
    public DefaultDocumentContext(Document document) {
        this.document = document;
        // File name and MIME type are copied once, so later setters change only this context and
        // never the document. Key, title and headline are read from the document on each call.
        this.fileName = document.getFileName();
        this.mimeType = document.getMimeType();
    }

    /**
     * @return the key of the document
     */
    public long getObjectKey() {
        return document.getObjectKey();
    }

    /**
     * @return the title (object name) of the document
     */
    public String getTitle() {
        return document.getObjectName();
    }

    /**
     * @return the headline of the document
     */
    public String getHeadline() {
        return document.getHeadline();
    }

    /**
     * @return the file name, as set by the last transformer or the document's
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the MIME type, as set by the last transformer or the document's
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Returns the content set by a transformer, or else the document's stored
     * content.
     * @return InputStream
     * @throws PortalException
     */
    public InputStream getInputStream() throws PortalException {
        // Once a transformer sets a stream, the same stream object is returned on every call, so a
        // second reader gets only what the first left unread. Setting null goes back to the
        // document's content.
        if (in != null) {
            return in;
        }
        return document.getInputStream();
    }

    /**
     * @param is the transformed content
     */
    public void setInputStream(InputStream is) {
        this.in = is;
    }

    /**
     * @param mime the MIME type of the transformed content
     */
    public void setMimeType(String mime) {
        this.mimeType = mime;
    }

    /**
     * @param name the file name of the transformed content
     */
    public void setFileName(String name) {
        this.fileName = name;
    }
}
