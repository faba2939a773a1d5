package com.ca.portal.base.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 *  InstallContentMigrator.java
 *  Methods for migrating original community content to a backup store prior to install.
 */
public class InstallContentMigrator
{
  /**
   * contentPath has no trailing separator after construction, so it is used as the prefix stripped
   * from zip entry names.
   */
  String  contentPath, backupFile;

    public static void main(String argv[]) throws IOException
    {
        // Any third argument, whatever its value, selects restore.
        if (argv.length < 2) {
            System.err.println("Usage: InstallContentMigrator <pathname> <backupfile> [restore]");
            System.exit(1);
        }
        InstallContentMigrator cm = new InstallContentMigrator(argv[0], argv[1]);
        if (argv.length < 3) {
            cm.migrate();
        } else {
            cm.restore();
        }
        System.exit(0);
    }

    /**
     *  Constructor for the InstallContentMigrator object
     */
    public InstallContentMigrator(String contentPathArg, String backupFileArg)
    {
      contentPath = contentPathArg;
      // remove all trailing (back)slashes from path
      while ( contentPath.lastIndexOf(File.separatorChar) == contentPath.length() - 1 ) {
          contentPath = contentPath.substring(0, contentPath.length() - 1);
      }
      backupFile = backupFileArg;
    }


    /**
     *  Archives any existing community files and directories whose names are not
     *  all digits to the backup zip file, and deletes the originals.
     *
     *@exception  IOException  Couldn't open zip file or create streams to the
     *      backup zip file.
     */
    public void migrate() throws IOException
    {
        File dir = new File(contentPath);
        if ( dir.isDirectory() ) {
            // list() returns null if the directory cannot be read.
            String [] entries = dir.list();
            // With no entries, no backup file is created, so any earlier backup at that path is
            // left untouched.
            if ( entries.length > 0 ) {                        // only migrate if there are files to migrate
                ZipOutputStream backup = null;
                try {
                    // Overwrites any existing backup file.
                    backup = new ZipOutputStream( new FileOutputStream(backupFile) );
                    for ( int i = 0; i < entries.length; i++ ) {
                        migrate(backup, new File(dir, entries[i]));
                    }
                } finally {
                    // Closing writes the zip central directory, so the archive is only valid after
                    // this point.
                    if ( backup != null ) backup.close();      // will dump exception if any writing or zipping was incomplete
                }
            } // end if there is something to backup and delete
        } // end if there are files to backup and delete
    } // end migrate()


    /**
     *  Helper method that archives a community file, directory, or
     *  subdirectory to the backup zip file if its name is anything but all digits. (We
     *  assume these are system-generated numbers.) Recursive for any
     *  subdirectories.
     *
     *@param  backup                  The backup zip file.
     *@param  file                    The directory or file to archive
     *@exception  IOException  Thrown if any step of the archive process fails.
     *@see InstallMiscIO#zipUp
     */
    private void migrate(ZipOutputStream backup, File file) throws IOException
    {
        boolean preserve = false;
        try {
            // Names that Integer.parseInt accepts are kept in place. For example, "123" and "-5"
            // are kept. "12a" and digit strings beyond int range, such as "99999999999", are
            // archived.
            Integer.parseInt(file.getName()); // success = dir/file is ALL DIGITS
            preserve = true;
        } catch (NumberFormatException nfe) {
            // do nothing as we're just checking to see if file/directory is all digits
        }
        if ( file.isDirectory() && !preserve ) {        // archive and delete directories not named with all digits
            // Archive first, then delete, so content is removed only after zipUp has written it
            // without throwing.
            InstallMiscIO.zipUp(backup, file, contentPath);
            InstallMiscIO.deleteDirectory(file);
        } else if ( file.isFile() && !preserve ) {              // it's not all digits so we should remove it
            InstallMiscIO.zipUp(backup, file, contentPath);
            // The result of delete() is not checked.
            file.delete();
        }
    } // end migrate()


    /**
     *  Restores the previous archived content back into the contentPath
     *  directory.
     *
     *@exception  IOException  Couldn't find the backup zip file, or error
     *      writing restored content.
     */
    public void restore() throws IOException
    {
        ZipFile old = new ZipFile(backupFile);
        Enumeration e = old.entries();
        // The canonical form resolves "." and ".." so the containment test below compares real
        // paths.
        File base = new File(contentPath, ".").getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator prevents a sibling such as "/opt/content2" from passing as inside
        // "/opt/content".
        if ( !basePath.endsWith(File.separator) ) {
            basePath = basePath + File.separator;
        }

        while ( e.hasMoreElements() ) {                             // returns directory entries followed by files too
            ZipEntry zipEntry = (ZipEntry) e.nextElement();
            File f = new File(contentPath, zipEntry.getName());
            String entryPath = f.getCanonicalPath();
            // Rejects entries such as "../x" that would resolve outside the content directory.
            if ( !entryPath.equals(base.getPath()) && !entryPath.startsWith(basePath) ) {
                throw new IOException("Zip entry is outside of the content directory: " + zipEntry.getName());
            }
            if ( zipEntry.isDirectory() ) {
                f.mkdirs();                                         // create dir
            } else {
                (new File(f.getParent())).mkdirs();                 // create parent directories, if any
                InstallMiscIO.unZip(f, old, zipEntry);
            }
        } // end while there are more zip entries
    } // end restore()

}
