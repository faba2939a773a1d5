package com.ca.portal.base.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stored content of one document: a file, fixed when the entry is made, so the entry keeps
 * pointing at the same content when the document is changed afterwards.
 */
public class RepositoryEntry {

    private File file;

    /**
     * Constructs an entry for the content kept in the given file.
     */
    public RepositoryEntry(File file) {
        this.file = file;
    }

    /**
     * Returns a new stream over the content; the caller closes it.
     */
    public InputStream getInputStream() throws IOException {
        // This throws FileNotFoundException when no file has been created yet.
        return new FileInputStream(file);
    }

    /**
     * Returns a new stream that replaces the content; the caller closes it.
     */
    public OutputStream getOutputStream() throws IOException {
        // The existing content is truncated as soon as the stream is opened, not when it is
        // closed.
        return new FileOutputStream(file);
    }

    /**
     * Returns the length of the content in bytes, 0 when there is none.
     */
    public long getContentLength() {
        // File.length returns 0 for a missing file as well as for an empty one.
        return file.length();
    }

    /**
     * Returns the time the content was last written in milli-seconds, 0 when there is none.
     */
    public long getLastModified() {
        return file.lastModified();
    }
}
