/*
 * Maps a newspage component and a user to files under the user's elementcache directory, with
 * rendered HTML under views and serialized parameter maps under objects. loadHTML calls the
 * component's generate method when the view file is missing or stale and then reads that file
 * back, so generate has to write the same path, for example through saveHTML. Parameter files are
 * keyed by component key and user object key, giving one file for each component and user pair.
 */
package com.rallalin.eureka.portal.api.newspage;

import com.ca.portal.util.Log;
import com.rallalin.eureka.portal.api.UserContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class NewspageComponentUtility {

  private NewspageComponent comp = null;

  public static final boolean DEBUG = false;

  public NewspageComponentUtility(NewspageComponent npc) {
    comp = npc;
  }

  public String getHTMLDirname(UserContext uc) {
    // Either branch gives the same path: the user directory followed directly by "elementcache", a
    // separator and "views", so getDirectory must already end with a separator.
    if (comp.isConfigurable())
      return new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("views").toString();
    else
      return new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("views").toString();
  }

  public String getHTMLFilename(UserContext uc, String logicalName) {
    // For example, logical name "news" and object key 42 give "news_42.html".
    return new StringBuffer().append(logicalName).append("_").append(uc.getObjectKey()).append(".html").toString();
  }

  public String getHTMLPathname(UserContext uc, String logicalName) {
    return new StringBuffer().append(getHTMLDirname(uc)).append(File.separatorChar).append(getHTMLFilename(uc, logicalName)).toString();
  }

  public String loadHTML(UserContext uc, String logicalName) throws Exception {

    String pathName = getHTMLPathname(uc, logicalName);

    // if the file doesn't exist on disk or is out of date it will be regenerated.
    File compFile = new File(pathName);

    if (!compFile.exists()) {
      // generate must create the file at pathName, or the FileReader below throws
      // FileNotFoundException.
      comp.generate(uc);
    } else if (comp.getLastNotified() > 0 && (compFile.lastModified()/60000L + 1L) < (comp.getLastNotified()/60000L)) {
      comp.generate(uc);
    }

    BufferedReader br = null;
    StringBuffer sb = new StringBuffer();
    try {
      br = new BufferedReader(new FileReader(compFile));
      sb = new StringBuffer();
      String line;
      while ((line = br.readLine()) != null) {
        // Each line is re-terminated with "\n", so line endings are normalised and an empty file
        // yields an empty string.
        sb.append(line).append("\n");
      }
    } finally {
      if (br != null) {
        // A close failure is ignored so it cannot replace the read result or an earlier exception.
        try {
          br.close();
        } catch (Exception e) {
        }
      }
    }
    return(sb.toString());
  }

  public void saveHTML(UserContext uc, String logicalName, String html) {
    BufferedWriter out = null;
    try {
      File objectDir = new File(getHTMLDirname(uc));
      // mkdirs also creates missing parents; its result is unchecked, so a failure shows up as an
      // IOException from the FileWriter.
      if (!objectDir.exists())
        objectDir.mkdirs();
      File outFile = new File(objectDir, getHTMLFilename(uc, logicalName));
      // FileWriter truncates any existing file and encodes with the platform default charset.
      out = new BufferedWriter(new FileWriter(outFile));
      out.write(html);
    } catch (IOException e) {
      // The exception is only logged, so callers get no signal that the save failed.
      Log.log(e);
    } finally {
      if (out != null) {
        try {
          // flush writes the buffered tail before close; errors at this point are ignored.
          out.flush();
          out.close();
        } catch (IOException e) {
        }
      }
    }
  }

  public HashMap loadParameters(UserContext uc, String instanceParameterName) {

    File objectDir = null;
    if (comp.isConfigurable())
      objectDir = new File(new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("objects").toString());
    else
      objectDir = new File(new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("objects").toString());

    HashMap parmMap = null;
    try {
      ObjectInputStream in = null;
      try {
        // The file name has no extension, for example "7_42" for component key 7 and object key
        // 42; instanceParameterName does not affect it.
        File objectFile = new File(objectDir, new StringBuffer().append(comp.getComponentKey()).append("_").append(uc.getObjectKey()).toString());
        in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(objectFile)));
        // Anything other than a HashMap raises ClassCastException, which is logged and leaves the
        // result null.
        parmMap = (HashMap) in.readObject();
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } catch (FileNotFoundException fnfe) {
      // no saved parameters yet; defaults apply
    } catch (Exception e) {
      Log.log(e);
    }
    // The result is null when no file exists or reading fails, so callers must fall back to
    // defaults.
    return(parmMap);
  }

  public void saveParameters(UserContext uc, String instanceParameterName, HashMap parmMap) throws Exception {
    File objectDir = null;
    if (comp.isConfigurable())
      objectDir = new File(new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("objects").toString());
    else
      objectDir = new File(new StringBuffer().append(uc.getDirectory()).append("elementcache").append(File.separatorChar).append("objects").toString());
    if (!objectDir.exists())
      objectDir.mkdirs();
    // This is the same name that loadParameters reads from.
    File objectFile = new File(objectDir, new StringBuffer().append(comp.getComponentKey()).append("_").append(uc.getObjectKey()).toString());
    ObjectOutputStream out = null;

    try {
      // Any non-null "DELETE" entry removes the stored file instead of writing it, and the result
      // of delete is ignored; a null parmMap throws NullPointerException here.
      if (parmMap.get("DELETE") != null) {
        objectFile.delete();
      } else {
        // The whole map replaces the file's contents, and entries that cannot be serialized raise
        // NotSerializableException, which is logged.
        out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(objectFile)));
        out.writeObject(parmMap);
      }
    } catch (IOException ioe) {
      Log.log(ioe);
    } finally {
      // An IOException from close reaches the caller, unlike write errors, which are only logged.
      if (out != null)
        out.close();
    }
  }
}
