package com.ca.portal.base.api.handler.content;

/**
 * A kind of content that a ContentHandler handles: a display name, a MIME
 * type and a file extension (such as ".doc").  The MIME type or the
 * extension may be null to match on the other alone.
 */
public class ContentHandleType {

    private String name;
    private String mimeType;
    private String extension;

    /**
     * Creates a new ContentHandleType.
     * @param name the name of this content handle type
     * @param mimeType the MIME type of the content
     * @param extension the file extension of the content, with its dot
     */
    public ContentHandleType(String name, String mimeType, String extension) {
        // Values are stored as given, with no check. A null MIME type or extension is how a type
        // matches on the other field alone, so callers of the getters must allow for null.
        this.name = name;
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /**
     * @return the name of this content handle type
     */
    public String getName() {
        return name;
    }

    /**
     * @return the MIME type of the content
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the file extension of the content
     */
    public String getExtension() {
        return extension;
    }
}
