package com.ca.portal.util.io;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
* This class is a utility package for creating and unzipping zip files. It
* is based on the zip file implmentation of java zip utility.
*/
public class ZipUtility {
  
  /**
  * Zip up contents from a directory or a file. The targetZipfile is created or overwritten.
  */
  static public void zip(String pathname, String targetZipfile) {
    File file = new File(pathname);
    // A missing source path silently produces no zip file at all.
    if (!file.exists()) return;
    try {
      // The stream is closed only on success, so an exception leaves the file handle open.
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetZipfile));
      if (file.isDirectory())
	zip(file.getAbsolutePath(), file, out);
      else
	zipOneFile(pathname, out);
      out.close();
    } catch (Exception e) {
      Log.log(e);
    }
  }
  
  /**
  * Zip up contents from <code>filenames</code>. The targetZipfile is created or overwritten.
  */
  static public  void zip(String[] filenames, String targetZipfile) {
    try {
      // Any existing file is truncated so the archive holds a single, consistent directory.
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetZipfile));
      int length = filenames.length;
      for (int i=0; i<length; i++) {
	zipOneFile(filenames[i], out);
      }  
      out.close();
    } catch (Exception e) {
      Log.log(e);
    }
  }

  /**
  * Unzip the specified zip file to the specified root directory.
  */
  static public void unzip(String sourceZipfile, String targetDirectory) {
    try {
      ZipInputStream in = new ZipInputStream(new FileInputStream(sourceZipfile));
      // The trailing separator keeps a sibling such as "/outX" from passing the prefix test for
      // "/out".
      String targetRoot = new File(targetDirectory).getCanonicalPath() + File.separator;
      ZipEntry entry = null;
      while( (entry = in.getNextEntry()) != null) {
        String filename = entry.getName();
        File file = new File(targetDirectory, filename);
        // Skip entries that would be written outside the target directory
        if (!file.getCanonicalPath().startsWith(targetRoot)) {
          continue;
        }
        
        // Create directory
	if (entry.isDirectory()) {
	  // mkdir() makes only one level, so a directory entry whose parent is missing is not created
	  // here.
	  file.mkdir();
	} else {
	  File parent = file.getParentFile();
	  if (parent != null && !parent.exists())
	    parent.mkdirs();
	  FileOutputStream out = new FileOutputStream(file);
	  // Pumping from the ZipInputStream reads only up to the end of the current entry.
	  DataPump.pump(in, out);
	  out.close();
	}
      }
      in.close();
    } catch (IOException e) {
      Log.log(e);
    }
  }
 
  private static void zip(String startDirectory, File directory, ZipOutputStream out) 
    throws Exception {
    // list() returns null for a directory it cannot read, which would throw here.
    String[] lists = directory.list();
    
    int length = lists.length;
    for (int i=0; i<length; i++) {
        File child = new File(directory, lists[i]);
        // Empty subdirectories produce no entries, so they do not appear in the archive.
        if (child.isDirectory())
          zip(startDirectory, child, out);
        else
          zipOneFile(startDirectory, child.getAbsolutePath(), out);
    }
  }
  
  private static void zipOneFile(String filename, ZipOutputStream out) {
    try {
      out.putNextEntry(new ZipEntry(filename));
      FileInputStream in = new FileInputStream(filename);
      DataPump.pump(in, out);
      in.close();
      out.closeEntry();
    } catch (IOException e) {
      Log.log(e);
    }
  }

  private static void zipOneFile(String startDirectory, String filename, ZipOutputStream out) {
    // This relies on startDirectory being an absolute path prefix of filename; the +1 skips the
    // separator that follows it.
    int index = filename.indexOf(startDirectory);
    String relativeFilename = filename.substring(index + startDirectory.length() + 1);
    try {
      FileInputStream in = new FileInputStream(filename);
      // On Windows the entry names keep backslash separators from the absolute path.
      out.putNextEntry(new ZipEntry(relativeFilename));
      DataPump.pump(in, out);
      in.close();
      out.closeEntry();
    } catch (IOException e) {
      Log.log(e);
    }
  } 
}
