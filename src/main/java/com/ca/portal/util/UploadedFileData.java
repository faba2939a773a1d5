package com.ca.portal.util;

import java.io.File;

/**
 * Describes one file of a multi-file upload (see MultiFileUploadHandler): the form field it
 * came from, the name it had on the client, its content type and the temporary file holding it.
 */
public class UploadedFileData {

    /**
     * Each field stays null until its setter runs.
     */
    private String paramName = null;

    private String filename = null;

    private String contentType = null;

    private File upFile = null;

    /**
     * Returns the name of the form field the file was sent in.
     */
    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * Returns the name of the file, without the path the client may have sent with it.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets the file name as the client sent it; any path before the last '/' or '\' is dropped,
     * so "C:\docs\a.txt" and "/home/u/a.txt" both give "a.txt".
     */
    public void setFilename(String filename) {
        if (filename != null) {
            // lastIndexOf gives -1 when there is no separator, so max + 1 is 0 and the whole name
            // is kept. A name ending in a separator gives "".
            filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        }
        this.filename = filename;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the temporary file that holds the uploaded bytes.
     */
    public File getUpFile() {
        return upFile;
    }

    public void setUpFile(File upFile) {
        this.upFile = upFile;
    }
}
