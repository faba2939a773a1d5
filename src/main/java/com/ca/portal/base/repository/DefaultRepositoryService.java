package com.ca.portal.base.repository;

import com.ca.portal.base.object.Document;
import com.ca.portal.util.io.DataPump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default repository service: the content of a document is kept as a file in the mount
 * directory the document points to (mount.properties "mount.&lt;n&gt;" for the document's mount
 * pointer), named by the object key, with "__" and the version appended when the document has
 * one (see Document.getFullFilePath).
 */
public class DefaultRepositoryService implements RepositoryService {

    /**
     * Returns the entry for the document's file, whether or not the file exists yet.
     */
    public RepositoryEntry getRepositoryEntry(Document document) throws RepositoryException {
        return new RepositoryEntry(getFile(document));
    }

    /**
     * Creates the document's file, empty, unless it exists already, and returns its entry.
     */
    public RepositoryEntry createRepositoryEntry(Document document) throws RepositoryException {
        File file = getFile(document);
        try {
            // The boolean result is ignored: an existing file is kept with its content and no
            // error is raised.
            file.createNewFile();
        } catch (IOException e) {
            throw new RepositoryException("Unable to create " + file.getPath() + ": " + e.getMessage(), e);
        }
        return new RepositoryEntry(file);
    }

    /**
     * Writes the bytes of data to the document's file, replacing its content, and closes data.
     */
    public void saveRepositoryEntry(Document document, InputStream data) throws RepositoryException {
        File file = getFile(document);
        OutputStream out = null;
        try {
            // Opening the file truncates it at once, so a read failure in the middle of the copy
            // leaves only the bytes copied so far.
            out = new FileOutputStream(file);
            DataPump.pump(data, out);
        } catch (IOException e) {
            throw new RepositoryException("Unable to write " + file.getPath() + ": " + e.getMessage(), e);
        } finally {
            // both streams are closed quietly
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
            try {
                // The input stream is closed even when opening the file failed.
                data.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes the document's file. Without a version set on the document, the files of its
     * versions (the scratch files of a dynamic content element) are deleted as well.
     */
    public void deleteRepositoryEntry(Document document) throws RepositoryException {
        File file = getFile(document);
        // A missing file is not an error. Only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw new RepositoryException("Unable to delete " + file.getPath());
        }
        if (document.getVersion() == null) {
            // A file named "42" gives the prefix "42__", which matches "42__1" and "42__3" but not
            // "420".
            String prefix = file.getName() + "__";
            File[] files = file.getAbsoluteFile().getParentFile().listFiles();
            // listFiles returns null when the directory cannot be read, and then the loop is
            // skipped. Deletion stops at the first failure, and files deleted before it stay
            // deleted.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().startsWith(prefix) && !files[i].delete()) {
                    throw new RepositoryException("Unable to delete " + files[i].getPath());
                }
            }
        }
    }

    private static File getFile(Document document) throws RepositoryException {
        if (document == null) {
            throw new RepositoryException("No document given");
        }
        File file = new File(document.getFullFilePath());
        // the mount directory is made on first use
        file.getAbsoluteFile().getParentFile().mkdirs();
        return file;
    }
}
