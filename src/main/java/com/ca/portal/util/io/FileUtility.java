package com.ca.portal.util.io;

import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
* This class includes recursive directory utilities to do deletion,
* copying.
* We also have convenience methods to deserialize / serialize objects,
* read a file into a String, or write a String into a file
*
*/
public class FileUtility {

  /**
  * Deletes a directory recursively.
  * Files or directories that cannot be deleted are silently left in place.
  * @param dir The directory that should be recursively deleted.
  */
  static public void deleteDirectoryRecursively(File dir)
  throws IOException {
    // A missing directory is a no-op, so deleting twice does not throw.
    if(!dir.exists()) {
      return;
    }
    // list() returns null if dir is a plain file or cannot be read, and the loop would then throw
    // a NullPointerException.
    String[] entries = dir.list();
    for(int i=0; i < entries.length;i++) {
      File f = new File( dir, entries[i] );
      // Subdirectories are emptied first because File.delete() removes only empty directories.
      if(f.isDirectory()) {
        deleteDirectoryRecursively(f);
      } else {
        f.delete(); // delete the file
      }
    }
    // The directory is removed only after its entries, and if any entry survived this delete fails
    // and the directory stays.
    dir.delete(); // Now delete the directory.
  }

  /**
  * Recursively copies all files and subdirectories of a directory to another directory.
  * @param sourceDir The directory whose contents should be recursively copied.
  * @param targetDir The directory that the source should be copied to
  * @throws IOException if one or more directories could not be created or if the source does not exist.
  * If the target does not exist, it will be created.
  */
  static public void copyDirectoryRecursively(File sourceDir, File targetDir)
  throws IOException {

    // A missing source throws an IOException with no message.
    if(!sourceDir.exists()) {
      throw new IOException();
    }
    // If the target does not exist, mkdir it. If so, check to make sure the mkdir worked.
    if(!targetDir.exists() && !targetDir.mkdirs()) {
      throw new IOException();
    }
    // Entries are copied in whatever order list() returns them, so a failure midway leaves a
    // partial copy behind.
    String[] entries = sourceDir.list();
    for(int i=0; i < entries.length; i++) {
      File f = new File( sourceDir, entries[i] );
      // If the file is a directory, then create a mirror copy in the target directory. Then recurse.
      if(f.isDirectory()) {
        // Each child directory is created before the recursion, so the recursive call finds its
        // target already there and skips its own mkdirs.
        File subtarget = new File(targetDir.getAbsolutePath() + File.separator + f.getName());
        // If the mkdirs failed, throw an exception.
        if(!subtarget.isDirectory() && !subtarget.mkdirs())
        throw new IOException();
        copyDirectoryRecursively(f, subtarget); // Copy the sub directory
      } else {
        // File.separator is the system dependent directory separator character
        File targetFile = new File(targetDir.getAbsolutePath() + File.separator + f.getName());
        // An existing target file is truncated and overwritten.
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
        DataPump.pump(in, out); // Pump the data from the in stream to the out stream.
        // The streams are closed only when pump returns normally; if it throws, both file handles
        // stay open.
        in.close();
        // Closing out flushes the BufferedOutputStream, so the target file is complete only after
        // this line.
        out.close();
      }
    }
  }

  /**
  * Serializes an object to a file.
  * The object must support java.io.Serializable.
  * @param file The file to write to.
  * @param object The object to serialize.
  * @throws IOException if the object could not be serialized or if the file could not be written.
  */
  static public void serializeObject(File file, Object object)
  throws IOException {
    ObjectOutputStream os = null;
    try {
      // If opening or writing fails, os stays null or is closed in finally, and the exception
      // still propagates.
      os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      // writeObject throws NotSerializableException for objects that are not Serializable.
      os.writeObject(object);
    } finally { // clean up
      if(os != null) {
        os.close();
        os = null;
      }
    }
  }

  /**
  * Deserializes an object from a file.
  * @param file The file to read from.
  * @return the deserialized object.
  * @throws IOException if the object could not be deserialized or if the file could not be read.
  */
  static public Object deserializeObject(File file)
  throws IOException, ClassNotFoundException {
    ObjectInputStream is = null;
    try {
      is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
      // The object is returned before finally closes the stream, so the caller gets it with the
      // file already released.
      return is.readObject();
    } finally { // clean up
      if(is != null) {
        is.close();
        is = null;
      }
    }
  }

  /**
  * Loads a file into a String.
  * The platform default encoding is used to load the file. If you want
  * to set the encoding use {@link #loadFileAsString(File file, String encoding)}
  * @param file The file to read from.
  * @return the String of the file
  * @throws IOException if the file could not be loaded. 
  * @see FileUtility#loadFileAsString(File,String)
  */
  static public String loadFileAsString(File file) throws IOException {
    // The platform default charset is used, so the same file can decode differently on different
    // machines.
    return loadFileAsString(new BufferedReader(new InputStreamReader(new FileInputStream(file))));
  }

  /**
  * Loads a file into a String using a specified character encoding.
  * @param file The file to read from.
  * @param encoding The character encoding of the file.
  * @return the String of the file
  * @throws IOException if the file could not be loaded. 
  * @see FileUtility#loadFileAsString(File)
  */
  static public String loadFileAsString(File file, String encoding) 
    throws IOException, UnsupportedEncodingException {

    return loadFileAsString(new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding)));
  }

  /**
  * Gets a unique directory from an initial directory name.
  * This will check to see if the directory name exists and
  * return the canonical name of the initial directory if it does not exist
  * or a modified name with an appended number if it does.
  * @param initialDir the initial directory name to check
  * @return the canonical name of the directory if it does not exist already,
  * or the modified name of the directory plus appended number if it already 
  * exists
  * NOTE: the returned filename will be the initialDir plus a counter appended
  * to the name.  The special directory . and .. will in unpredictable results.
  * this is not guaranteed to return a unique filename.  There is always a small chance that
  * between the calling of this method and the opening of the responsed directory, 
  * an exception would be thrown by the
  * OS because the directory was created by another thread.
  */
  static public String getUniqueDirectory(String initialDir) {
    String dir = null;
    // Only one trailing "/" is stripped, so "a//" becomes "a/" and the counter is appended after
    // that slash.
    if(initialDir.endsWith("/")) {
      dir = initialDir.substring(0, initialDir.length() - 1);
    } else {
      dir = initialDir;
    }
    int count = 0;
    File checkForDir = new File(dir);
    String uniqueFileDirName = null;
    boolean directoryExists = false;
    // The first pass checks dir itself, and later passes check dir1, dir2 and so on until one does
    // not exist.
    do {
      directoryExists = checkForDir.exists();
      // If the directory does not exist, return the canonicalized filename.
      // The subject to the race mentioned in the comments above when its returned
      if(!directoryExists) {
        try {
          // Canonicalizing resolves symlinks and "." or "..", so the returned path can differ
          // textually from dir plus its count.
          uniqueFileDirName = new String(checkForDir.getCanonicalPath());
        } catch(IOException e) {
          Log.log(e);
          // have to return something so we'll return the original initial path
          return dir;
        }
      }
      // modify the name again (ie, dir1, dir2, ...)
      count++;
      // Make a new (possibly unique) name
      String newDir = dir + count;
      // The counter is appended to the base name, not to the last candidate, so "tmp" gives tmp1,
      // then tmp2, never tmp12.
      checkForDir = new File(newDir);
    } while(directoryExists);
    return uniqueFileDirName;
  }

  // A helper method to load a file as a string.
  static private String loadFileAsString(BufferedReader br) throws IOException {
    StringBuffer sb = new StringBuffer();
    try {
      sb = new StringBuffer();
      String s = null;
      boolean first = true;
      // readLine() drops each line terminator and the joining uses "\n", so CRLF becomes LF and a
      // final newline is lost; "a\r\nb\n" loads as "a\nb".
      while((s = br.readLine()) != null) {
        if(!first) {
          sb.append("\n");
        }
        first = false;
        sb.append(s);
      }
    } finally {
      // br is never null here, since both callers construct it.
      if(br != null) {
        br.close();
        br = null;
      }
    }
    return sb.toString();
  }

  /**
  * Saves a string to a file.
  * The platform default encoding is used to save the file. If you want
  * to set the encoding use {@link #saveStringAsFile(String string, File file, String encoding)}
  * @param data The string to save.
  * @param file The file to write to.
  * @throws IOException if the file could not be saved
  * @see FileUtility#saveStringAsFile(String,File,String)
  */
  static public void saveStringAsFile(String data, File file)
  throws IOException {
    // The file is opened before the write, so it is truncated even if the write then fails.
    saveStringAsFile(data, new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))));
  }

  /**
  * Saves a string to a file using the specifed encoding.
  * @param data The string to save.
  * @param file The file to write to.
  * @param encoding The character encoding to write with.
  * @throws IOException if the file could not be saved 
  * @see FileUtility#saveStringAsFile(String,File)
  */
  static public void saveStringAsFile(String data, File file, String encoding)
  throws IOException, UnsupportedEncodingException {
    saveStringAsFile(data, new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding)));
  }

  static private void saveStringAsFile(String data, BufferedWriter bw)
  throws IOException, UnsupportedEncodingException {
    try {
      // The write is done in one call, and close() in finally flushes the BufferedWriter; without
      // the close the data could stay in the buffer.
      bw.write(data);
    } finally {
      if(bw != null) {
        bw.close();
        bw = null;
      }
    }
  }
}
