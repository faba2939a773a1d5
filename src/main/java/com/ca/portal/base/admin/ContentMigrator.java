package com.ca.portal.base.admin;

import com.ca.portal.resources.util.io.MiscIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This utility moves every entry below the content path whose name is not
 * numeric into a zip backup and deletes it.  Numerically named entries
 * are preserved.
 * 
 * Arguments are as follows:
 *  - pathname to the base of the wspace content.
 *  - backup zip filename to place the backup into.
 *  - any other arbitrary string.  (Suggest "restore".)
 * 
 * With the third argument the backup is extracted back into the content
 * path instead.
 * 
 */
public class ContentMigrator {

    String contentPath;
    String backupFile;

    /**
     * Trailing slashes are stripped, so "/data/ws//" becomes "/data/ws" and "/" becomes an empty
     * string.
     */
    public ContentMigrator(String _contentPath, String _backupFile) {
        contentPath = _contentPath;
        while (contentPath.length() > 0
                        && contentPath.lastIndexOf("/") == contentPath.length() - 1) {
            contentPath = contentPath.substring(0, contentPath.length() - 1);
        }
        backupFile = _backupFile;
    }

    /**
     * Migrate the files to the backup.
     * 
     * @throws IOException
     */
    public void migrate() throws IOException {
        File dir = new File(contentPath);
        if (dir.isDirectory()) {
            String entries[] = dir.list();
            // No backup zip is created when the path is not a directory or has no entries.
            if (entries.length > 0) {
                ZipOutputStream backup = null;
                try {
                    backup = new ZipOutputStream(new FileOutputStream(backupFile));
                    for (int i = 0; i < entries.length; i++) {
                        migrate(backup, new File(dir, entries[i]));
                    }
                } finally {
                    if (backup != null)
                        backup.close();
                }
            }
        }
    }

    private void migrate(ZipOutputStream backup, File file) throws IOException {
        boolean preserve = false;
        try {
            // Names that parse as an int are kept, for example "42", "007" and "-5". "12345678901"
            // overflows int and is migrated.
            Integer.parseInt(file.getName());
            preserve = true;
        } catch (NumberFormatException e) {
            /* do nothing */
        }

        // Each entry is zipped before it is deleted. Entries that are neither a file nor a
        // directory are left untouched.
        if (file.isDirectory() && !preserve) {
            MiscIO.zipUp(backup, file, contentPath);
            MiscIO.deleteDirectory(file);
        } else if (file.isFile() && !preserve) {
            MiscIO.zipUp(backup, file, contentPath);
            file.delete();
        }
    }

    /**
     * Restore the backup into the content path.
     * 
     * @throws IOException
     */
    public void restore() throws IOException {
        ZipFile zip = new ZipFile(backupFile);
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
            ZipEntry zipEntry = (ZipEntry) e.nextElement();
            // Entry names are resolved under contentPath, and parent directories are created
            // before each file is extracted.
            File f = new File(contentPath, zipEntry.getName());
            if (zipEntry.isDirectory()) {
                f.mkdirs();
            } else {
                new File(f.getParent()).mkdirs();
                MiscIO.unZip(f, zip, zipEntry);
            }
        }

    }

    public static void main(String argv[]) throws IOException {
        if (argv.length < 2) {
            System.err.println("Usage: ContentMigrator <pathname> <backupfile> [restore]");
            System.exit(1);
        }

        ContentMigrator cm = new ContentMigrator(argv[0], argv[1]);
        // Any third argument selects restore, whatever its value.
        if (argv.length < 3) {
            cm.migrate();
        } else {
            cm.restore();
        }
        System.exit(0);
    }
}
