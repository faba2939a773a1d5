/*
 * Buffers search-index work and hands it in batches to an external indexing command. Callers add
 * objects to index with insert and document keys to drop with remove. These go into two lists,
 * iQueue and rQueue, which two daemon threads poll each second and drain through flush(ArrayList,
 * int) when signalled or when a list grows past queuesize. Each batch becomes one content file per
 * object plus a bulk directive file under the search directory, which may first pass through a
 * conversion program before mkvdk runs on it. Documents named in the command output are written to
 * a skip bulk file and submitted once more; the static paths and options are set only by the
 * master constructor.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.properties.Verity;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.schedule.ScheduleHelper;
import com.ca.portal.base.util.ProcessTerminator;
import com.ca.portal.resources.util.StringUtil;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.LicensedLanguageController;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;


public class VerityQueue extends ScheduleHelper {

  private static final boolean DEBUG = false;
  /**
   * These names resolve under contentServerSearchDir; inserts and updates share BULK_FILE, and
   * BULK_EUC_FILE is the conversion output that replaces the bulk file on the command line.
   */
  private static final String BULK_FILE = "bulk";
  private static final String BULK_EUC_FILE = "bulk_euc";
  private static final String BULK_REMOVE_FILE = "bulk_remove";
  private static final String BULK_SKIP_FILE = "bulk_skip";

  /**
   * Filled by setLocaleOption and setDirs, which run only from the master constructor; until then
   * they stay null.
   */
  private static String contentServerCollection = null;
  private static String contentServerSearchDir = null;
  private static String searchEngineBinDir = null;
  private static String searchEngineAdminDir = null;
  private static String searchEngineLocaleOption = null;
  private static String searchEngineCharmap = null;
  private static String searchEngineCsFolder = null;
  private static String searchEngineEucExe = null;

  /**
   * Pending SearchObjects, guarded by synchronizing on the list itself and drained by
   * FlushInsertThread.
   */
  private ArrayList iQueue = new ArrayList();
  /**
   * Pending UID strings for deletion, drained by FlushRemoveThread.
   */
  private ArrayList rQueue = new ArrayList();

  /**
   * Passed as the full environment of every launched process, so the child sees only these
   * variables, each pointing at the binaries folder.
   */
  private static String[] envList = null;

  private static final int INSERT = 0; // coresponds to 'operations' array
  private static final int UPDATE = 1; // coresponds to 'operations' array
  private static final int REMOVE = 2; // coresponds to 'operations' array
  /**
   * Indexed by INSERT, UPDATE and REMOVE; inserts and updates use the same option, so an update
   * differs only in being flushed at once on the caller's thread.
   */
  private static final String[] operations = {"-update", "-update", "-delete"};

  private FlushInsertThread flushInsertThread = null;
  private FlushRemoveThread flushRemoveThread = null;

  /**
   * Batch limit: extractObjects takes at most this many entries per flush, and a queue longer than
   * this triggers a flush; default 30, read from flush.queue.size.
   */
  private static int queuesize = 30;
  /**
   * Milliseconds handed to ProcessTerminator for each launched process; default 30000, read from
   * max.update.waittime.
   */
  private static int processwaittime = 30000;

  static {
    // A missing or non-numeric setting makes parseInt throw, and the empty catch keeps the
    // default.
    try {
      processwaittime = Integer.parseInt(
        Verity.getInstance().get(
        "max.update.waittime"));
    } catch (Exception e) {
    }
    ;

    try {
      queuesize = Integer.parseInt(Verity.getInstance().get("flush.queue.size"));
    } catch (Exception e) {
    }
    ;

    if ((GlobalData.debugMod(16))) {
      Log.log("Verity queue size = " + queuesize + ", wait interval = " + processwaittime);
    }
  } // static init

  /**
   * Maps to the character encoding used both to write bulk entries and to read command output.
   */
  private Locale locale = Locale.getDefault();

  public VerityQueue() {
    this(true);
  }

  /**
   * Only a master instance schedules itself and sets up the static options and directories; every
   * instance starts its own pair of daemon flush threads, so they do not keep the JVM alive.
   */
  public VerityQueue(boolean isMaster) {
    if (isMaster) { // only if master
      // The start time passed is construction time plus 60000 ms.
      this.setSchedule(1, true,
                        System.currentTimeMillis() + 60000L);
      // Must run before setDirs, because the collection path is built from searchEngineCsFolder.
      this.setLocaleOption(LicensedLanguageController.getLicensedServerLanguage()); 
        // Set locale for i18n verity
       setDirs(); 
    }

    flushInsertThread = new FlushInsertThread(this);
    flushRemoveThread = new FlushRemoveThread(this);
    flushInsertThread.setDaemon(true);
    flushRemoveThread.setDaemon(true);
    flushInsertThread.start();
    flushRemoveThread.start();
  } // VerityQueue

  /**
   * Flush the queued search objects when the schedule fires.
  */
  public void notified() {
    if (GlobalData.debugModLevel(16, 2)) {
      Log.log("VerityQueue.notified " + new Date());
    }
    flush();
  }

  /**
  * Set the locale used to pick the encoding of the bulk files and command output
   */
  public void setLocale(Locale newlocale) {
    this.locale = newlocale;
  }

  /**
  * Retrieve the locale dependent settings from the resource
   */
  private static void setLocaleOption(String localeString) {
    // Locale keys are the locale string plus a suffix, e.g. a locale string xx reads
    // xx.collection, xx.charset and xx.option.
    searchEngineEucExe = Verity.getInstance().get("euc.conversion.program");
    searchEngineCsFolder = Verity.getInstance().get(localeString + ".collection");
    searchEngineCharmap = Verity.getInstance().get(localeString + ".charset");

    String localeOption = Verity.getInstance().get(localeString + ".option");
    // An empty or missing option falls back to a fixed locale argument; a configured value v
    // becomes "-locale v".
    if ((localeOption == null) || (localeOption.length() < 1)) {
      searchEngineLocaleOption = "-locale englishx";
    } else {
      searchEngineLocaleOption = "-locale " + localeOption;
    }

    // An empty conversion program turns off the conversion step in flush; charset and collection
    // folder get fixed fallbacks.
    if (searchEngineEucExe == null) {
      searchEngineEucExe = "";
    }
    if (searchEngineCharmap == null) {
      searchEngineCharmap = "8859";
    }
    if ((searchEngineCsFolder == null) || (searchEngineCsFolder.length() < 1)) {
      searchEngineCsFolder = "portal";
    }
  }

  private static void setDirs () {
    // Paths are built with forward slashes and then converted to the platform separator; with
    // folder portal the collection is contentDir + share/search/portal/.
    contentServerCollection = GlobalData.contentDir + "share/search/" + searchEngineCsFolder + "/";
    contentServerSearchDir = GlobalData.contentDir + "share/search/";
    searchEngineAdminDir = GlobalData.installDir + "verity/admin/";
    // Program names are appended directly to this folder, so the configured bin.folder needs a
    // trailing separator for commands to resolve.
    searchEngineBinDir = Verity.getInstance().get("bin.folder");

    contentServerCollection = StringUtil.replaceAll(contentServerCollection, "/", File.separator);
    contentServerSearchDir = StringUtil.replaceAll(contentServerSearchDir, "/", File.separator);
    searchEngineAdminDir = StringUtil.replaceAll(searchEngineAdminDir, "/", File.separator);
    searchEngineBinDir = StringUtil.replaceAll(searchEngineBinDir, "/", File.separator);

    envList = new String[] {"LD_LIBRARY_PATH=" + searchEngineBinDir,
              "LIBPATH=" + searchEngineBinDir,
              "SHLIB_PATH=" + searchEngineBinDir,
              "PATH=" + searchEngineBinDir
              };

    if ((GlobalData.debugMod(16))) {
      Log.log("searchEngineBinDir=" + searchEngineBinDir);
      Log.log("contentServerCollection="+ contentServerCollection);
      Log.log("contentServerSearchDir=" + contentServerSearchDir);
    }
  }

  //////////////////////////////////////////////////////////////////
  //  insert                                                      //
  //////////////////////////////////////////////////////////////////
  /**
   * insert given Object into queue to be flushed periodically
  */
  public void insert(SearchObject sObject, boolean isNew) {
    // New objects are queued; existing ones are indexed at once as an UPDATE on the caller's
    // thread.
    if (isNew) {
      synchronized (iQueue) {
        iQueue.add(sObject);
      }
      // Above queuesize the insert thread is signalled, and the caller pauses 5 s while that
      // thread, polling every second, picks up the signal.
      if (iQueue.size() > queuesize) {
        if (GlobalData.debugModLevel(16, 1)) {
          Log.log("Flushing, queue size " + iQueue.size());
        }
        this.flushInsertThread.doFlush();
        try {
          Thread.sleep(5000);
        }
        catch (Exception e) {;}
      }
    } else {
      // Pending inserts are flushed first so the direct update below is not overtaken later by
      // an older queued insert of the same object.
      while (!iQueue.isEmpty()) {
        // Each call drains at most queuesize entries, hence the loop until the list is empty.
        this.flush(iQueue, INSERT);
      }

      // A one-element list lets the batch path handle a single update.
      ArrayList objects = new ArrayList();
      objects.add(sObject);

      this.flush(objects, UPDATE);
    }
  } // insert

  //////////////////////////////////////////////////////////////////
  //  remove                                                      //
  //////////////////////////////////////////////////////////////////
  /**
   * remove the object with the given key
  */
  public void remove(String uid) {
    // Null keys are ignored rather than queued.
    if (uid == null) {
      return;
    }

    synchronized (rQueue) {
      rQueue.add(uid);
    }
    if (GlobalData.debugModLevel(16, 1)) {
      Log.log("Remove, queue size " + rQueue.size());
    }
    // Signals both threads, so pending inserts are pushed along with the removals.
    if (rQueue.size() > queuesize) {
      this.flush();
    }
  } // remove

  //////////////////////////////////////////////////////////////////
  //  flush                                                       //
  //////////////////////////////////////////////////////////////////
  /**
   * flush signals the threads to flush insertions and deletions
  */
  public void flush() {
    // Only sets flags; the threads act on their next poll, so this returns before any indexing
    // happens.
    this.flushInsertThread.doFlush();
    this.flushRemoveThread.doFlush();
  } // flush

  //////////////////////////////////////////////////////////////////////////////
  //  extractObjects                                                          //
  //////////////////////////////////////////////////////////////////////////////
  /**
   * remove up to queuesize objects from the queue for flush
   */
  private synchronized Object[] extractObjects(ArrayList objects) {
    // Locking the list keeps insert and remove from adding while entries are taken. With queuesize
    // 30, 45 queued gives an array of 30 and leaves 15; 10 queued gives 10; an empty list gives a
    // zero-length array.
    synchronized (objects) {
    int numobjects = this.queuesize;
    Object[] objectArray = null;
    if (objects.size() < this.queuesize) {
      numobjects = objects.size();
    }
    objectArray = new Object[numobjects];

    for (int i = 0;i < numobjects;i++) {
      objectArray[i] = objects.remove(0);
    }
    return objectArray;
    }
  } // extractObjects

  /**
  * flush the search objects
   * write a bulk file for the extracted objects and run mkvdk on it
   */
  private synchronized void flush(ArrayList objects, int op) {
    Object[] objectArray = null;
    File searchFile = null;
    ArrayList tempFiles = new ArrayList();
    // op indexes operations, so it must be INSERT, UPDATE or REMOVE.
    String operation = operations[op];

    objectArray = extractObjects(objects);
    // Clears only the local reference; the caller's list keeps any entries beyond this batch.
    objects = null;

    // An empty batch writes no files and runs no command.
    if (objectArray.length > 0) {
      try {
        if ((GlobalData.debugMod(16))) {
          Log.log("flush " + operation + " size:" + objectArray.length);
        }

        String bulkfile = BULK_FILE;
        if (op == REMOVE) {
	  bulkfile = BULK_REMOVE_FILE;
        }

        //create the bulk file
        searchFile = new File(contentServerSearchDir + bulkfile);
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(searchFile));

        for (int i = 0;i < objectArray.length;i++) {
          String searchKey = "";
          String sUID = "";
          SearchObject sObject = null;
          if (op != REMOVE) {
            sObject = (SearchObject) objectArray[i];
            sUID = sObject.getUID();
          } else {
            sUID = (String) objectArray[i];
          }
          // A slash in the UID would make a subdirectory, so each becomes an underscore, e.g. UID
          // a/b gives key file <searchDir>a_b.
          sUID = StringUtil.replaceAll(sUID, "/", "_");
          searchKey = contentServerSearchDir + sUID;
          if (GlobalData.debugModLevel(16, 1)) {
            Log.log("searchKey=" + searchKey + ",objectKey=" + sUID);
          }

          // The one-space placeholder makes the key file exist even for removals or objects with
          // no stream.
          FileWriter blankit = new FileWriter(searchKey);
          blankit.write(" ");
          blankit.close();
          // Recorded so the cleanup after the command deletes the file.
          tempFiles.add(searchKey);
          //if object is to change then add data to the obkey file
          if (op != REMOVE) {
            // A content failure is logged only in debug mode; the object is still listed in the
            // bulk file with the placeholder content.
            try {
              //write the object content to the key file
              InputStream is = sObject.getInputStream();
              if (is != null) {
                BufferedInputStream bis = new BufferedInputStream(is);
                // Opening a new output stream truncates the placeholder, so the file holds just
                // the object content.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(searchKey));
                DataPump.pump(bis, bos);
                bis.close();
                bos.flush();
                bos.close();
              }
            } catch (Exception e) {
              if (GlobalData.debugMod(16)) {
                Log.log(e);
              }
            }
            tempFiles.add(searchKey);
          }

          //add the search directive to the master file
          String encoding = EncodingManager.getEncodingFromLocale(this.locale);

          if (op == this.REMOVE) {
            // A removal entry carries only the key path, with slashes normalized, followed by the
            // end-of-document marker.
            out.write(("VdkVgwKey:" + getEscapedSearchKey(searchKey) + "\n<<EOD>>\n").
                      getBytes(encoding));
          } else {
            out.write((getSearchString(sObject, searchKey) + "\n").
                      getBytes(encoding));
          }
        }
        // Closing flushes the buffer before the external command reads the file.
        out.close();

        //convert the bulk file to EUC if a conversion program is configured
        String command = null;
	String searchFileString = searchFile.toString();
        // When a conversion program is set, its output BULK_EUC_FILE replaces the bulk file as the
        // command input.
        if (searchEngineEucExe.trim().length() > 0) {
          command = searchEngineBinDir + searchEngineEucExe + " " + searchFileString;
          this.execute_Sj2euc(command);
          searchFileString = contentServerSearchDir + BULK_EUC_FILE;
        }

        // With charset 8859 the command reads roughly: <bin>mkvdk -charmap 8859 -collection
        // <collection> <locale option> -bulk, then -autodel outside debug mode 16, then -update or
        // -delete and the bulk file.
        String charmapOption = " -charmap " + this.searchEngineCharmap;
        command = searchEngineBinDir + "mkvdk " + charmapOption +
                   " -collection " + contentServerCollection +
                   " " + searchEngineLocaleOption +
                   " -bulk";
        if (!GlobalData.debugMod(16)) {
          command += " -autodel";
        }
	command += " " + operation + " " + searchFileString;

        // Documents reported in the output go through flushSkipQueue once, which adds its key
        // files to tempFiles so the cleanup below removes them too.
        this.flushSkipQueue(this.execute(command) , tempFiles, op);
      } catch (Exception e) {
        Log.log(e);
      }

      // delete all the files in the tempfiles collection
      for (int i = 0;i < tempFiles.size();i++) {
        File toBeDeleted = new File((String)tempFiles.get(i));
        toBeDeleted.delete();
      }

    }
  } // flush
  
  /**
  * Write the documents reported by mkvdk to a skip bulk file,
  * run mkvdk on it once more and clear the skip queue.
  */
  private void flushSkipQueue(ArrayList skipQueue, ArrayList tempFiles, int op) {
    File searchFile = null;

    // A null or empty list means the first run reported nothing, so there is no second pass.
    if ((skipQueue != null) && (skipQueue.size() > 0)) {
      if ((GlobalData.debugMod(16))) {
        Log.log("skipQueue size:" + skipQueue.size());
      }

      //create the bulk file
      try {
        searchFile = new File(contentServerSearchDir + BULK_SKIP_FILE);
        FileWriter out = new FileWriter(searchFile);

        for (int i = 0;i < skipQueue.size();i++) {

          SearchObject sObject = (SearchObject) skipQueue.get(i);
          // Key files in this pass are named by object key, not by UID.
          String searchKey = contentServerSearchDir + sObject.getObjectKey();

          FileWriter blankit = new FileWriter(searchKey);
          blankit.write(" ");
          blankit.close();
          tempFiles.add(searchKey);
          //write the object content to the key file, as the first pass did
          if (op != REMOVE) {
            try {
              InputStream is = sObject.getInputStream();
              if (is != null) {
                DataPump.pump(is, new FileOutputStream(searchKey), true);
              }
            } catch (Exception e) {
              if (GlobalData.debugMod(16)) {
                Log.log(e);
              }
            }
          }
          if (op == REMOVE) {
            // FileWriter uses the platform default charset here, unlike the first pass, which
            // encodes with the locale encoding.
            out.write(("VdkVgwKey:" + getEscapedSearchKey(searchKey) + "\n<<EOD>>\n"));
          } else {
            out.write(getSearchString(sObject, searchKey) + "\n");
          }
        }
        out.close();

        //convert the bulk file to EUC if a conversion program is configured
        String command = null;
	String searchFileString = searchFile.toString();
        if (searchEngineEucExe.trim().length() > 0) {
          command = searchEngineBinDir + searchEngineEucExe + " " + searchFileString;
          this.execute_Sj2euc(command);
          searchFileString = contentServerSearchDir + BULK_EUC_FILE;
        }

        String charmapOption = " -charmap " + this.searchEngineCharmap + " ";
        command = searchEngineBinDir + "mkvdk " + charmapOption +
                   this.searchEngineLocaleOption +
                   " -collection " + contentServerCollection +
                   " -bulk";
        if (! GlobalData.debugMod(16)) {
          command += " -autodel";
        }
        String operation = operations[op];
	command += " " + operation + " " + searchFileString;

        // The output of this second run is not examined, so documents it reports are not retried
        // again.
        this.execute(command);
      } catch (Exception e) {
        Log.log(e);
      }
      skipQueue.clear();
    }
  }

  //////////////////////////////////////////////////////////////////
  //  optimize                                                    //
  //////////////////////////////////////////////////////////////////
  /**
   * Perform verity optimization on the entire collection.
   * Return true if successful, false otherwise.
  */
  public synchronized boolean optimize() {
    // Only signals the flush threads, so queued entries may still be waiting when the optimize
    // command runs.
    this.flush();
    try {
      String charmapOption = " -charmap " + this.searchEngineCharmap + " ";
      this.execute(searchEngineBinDir + "mkvdk " + charmapOption +
                   this.searchEngineLocaleOption +
                   " -optimize squeeze" +
                   " -collection " + contentServerCollection);
      // Returns false only on an IOException from launching or reading the command; its output is
      // otherwise not checked.
      return true;
    } catch (IOException e) {
      return false;
    }
  } // optimize

  public String describeScheduledEvent(Locale locale) {
		// Uses the locale parameter, not the locale field.
		Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
	  return translator.translate("Flushes pending search engine index operations");
  }

  //////////////////////////////////////////////////////////////////////////////
  //  execute_Sj2euc                                                          //
  //////////////////////////////////////////////////////////////////////////////
  /**
   *  Execute the convert SJIS to EUC code tool
  */
  private int execute_Sj2euc(String sj2euc_command) throws IOException {
    // After ProcessTerminator receives the process and wait time, the converter's standard output
    // is copied byte by byte into BULK_EUC_FILE.
    Process proc = Runtime.getRuntime().exec(sj2euc_command, envList);
    ProcessTerminator.terminateProcess(proc,this.processwaittime);
    if (GlobalData.debugMod(16)) {
      Log.log(sj2euc_command);
    }
    DataInputStream dis = new DataInputStream(proc.getInputStream());
    String eucFilename = this.contentServerSearchDir + BULK_EUC_FILE;

    // readByte signals end of stream with EOFException, which ends the copy loop.
    boolean notDone =  true;
    DataOutputStream dops = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(eucFilename)));
    while (notDone) {
      try {
        byte b = dis.readByte();
        dops.writeByte(b);
      } catch (EOFException eofx) {
        notDone = false;
      }
    }
    dis.close();
    dops.close();
    proc.destroy();
    proc = null;
    Runtime.getRuntime().gc();
    // Returns 0 on every path that completes; the callers ignore the value.
    return 0;
  }

  //////////////////////////////////////////////////////////////////////////////
  //  execute                                                                 //
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Execute the given command, read its output a line at a time and
   * return the documents reported in it as a skip queue (or null).
   */
  private ArrayList execute(String command) throws IOException {
    ArrayList skipQueue = null;
    Process proc = Runtime.getRuntime().exec(command, this.envList);
    ProcessTerminator.terminateProcess(proc,this.processwaittime);
    if ((GlobalData.debugMod(16))) {
      Log.log("Running command[" + command + "]");
    }

    //read the Verity output in the locale specific encoding
    String encoding = EncodingManager.getEncodingFromLocale(this.locale);
    // Output is read one character at a time in the locale encoding; a read error ends reading
    // silently with whatever was gathered.
    InputStreamReader isr = new InputStreamReader(proc.getInputStream(), encoding);
    StringBuffer searchOutput = new StringBuffer();

    try {
      int read;
      while ((read = isr.read()) != -1) {
        searchOutput.append((char)read);
      }
    } catch (Exception e) {
    }

    isr.close();
    proc.destroy();
    proc  = null;

    // Collect the document keys reported in the output
    int idx = -1;
    int cParen = -1;
    int fs = -1;
    String s;
    BufferedReader br = new BufferedReader(new StringReader(searchOutput.toString()));

    // The key is taken after the last forward slash, so the command is expected to report paths
    // with forward slashes.
    String fsStr = "/";
    ArrayList indexed = new ArrayList();
    while ((s = br.readLine()) != null) {
      if ((GlobalData.debugMod(16)) && (GlobalData.debugLevel > 4)) {
        Log.log("Read line:   " + s);
      }

      // The document key is taken from the path in the "Document" line
      if (((idx = s.indexOf("Document", idx)) > -1) &&
            (s.indexOf("not indexing it") <= -1)) {

        // Created on the first matching line, so a null return means no line matched.
        if (skipQueue == null) {
          skipQueue = new ArrayList();
        }

        cParen = s.indexOf(")");
        if (cParen > -1) {
          fs = s.lastIndexOf(fsStr);
          if (fs > -1) {
            // A non-numeric key throws NumberFormatException, which leaves execute and is logged
            // by the caller's catch, so no skip pass runs.
            long docKey = Long.parseLong(s.substring((fs + 1), cParen));
            Long docKeyWrapper = new Long(docKey);

            // a document that was already seen is discarded
            if (indexed.contains(docKeyWrapper)) {
              continue;
            }

            indexed.add(docKeyWrapper);

            try {
              // A lookup failure is logged and drops only that key.
              Document doc = DocumentDbAdapter.getDocument(docKey);
              if ((GlobalData.debugMod(16))) {
                Log.log("\nAdding " + docKey + ":\n" + doc + "\n to skip queue");
              }
              skipQueue.add(doc);
            } catch (PortalException pe) {
              Log.log(pe);
            }// end catch
          }
        }
      }
    }
    br.close();

    if ((GlobalData.debugMod(16))) {
      Log.log(searchOutput);
    }

    return skipQueue;
  } // execute

  //////////////////////////////////////////////////////////////////////////////
  //  getSearchString                                                         //
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Create the key file if it does not exist and return the entry for the
   * SearchObject in the Verity bulk file.
   *
   * Fields written: VdkVgwKey, ObKey, CreateDate, LastModDate, LastModBy,
   * ObType, ObName, FileName (if set), Priv, OwnerKey, GroupKeys,
   * Headline, Description
  */
  private String getSearchString (SearchObject object, String searchKey) {
    StringBuffer content = new StringBuffer();

    //create an empty file in the collection
    if (searchKey != null) {
      // Creates the key file if it is missing, so the entry points at an existing file even when
      // no content was written.
      try {
        File f = new File(searchKey);
        if (!f.exists()) {
          Log.log("VeritySearchObject creating=" + f.getAbsolutePath());
          f.createNewFile();
        }
      } catch (Exception e) {
        Log.log(e);
      }
    }

    // Each field goes on its own Name:value line, and the entry ends with the <<EOD>> marker.
    content.append("VdkVgwKey:").append(getEscapedSearchKey(searchKey))
           .append("\nObKey:").append(object.getObjectKey())
           .append("\nCreateDate:").append(object.getCreateDate())
           .append("\nLastModDate:").append(object.getLastModifiedDateTime())
           .append("\nLastModBy:").append(object.getLastModifiedBy())
           .append("\nObType:").append(object.getObjectType())
           .append("\nObName:").append(object.getObjectName());
    if (object.getFileName() != null) {
      content.append("\nFileName:").append(object.getFileName());
    }
    // Priv holds the 1–3 code from translatePermisions rather than the raw permission bits.
    content.append("\nPriv:").append(translatePermisions(object.getPermissions()))
           .append("\nOwnerKey:").append(object.getOwnerKey())
    ;
    // group keys separated by spaces
    content.append("\nGroupKeys:");
    // Each group key is followed by a space, e.g. {3, 7} gives "GroupKeys:3 7 "; null leaves the
    // field empty.
    long[] keysArray = object.getGroupKeys();
    if (keysArray != null) {
      for (int i = 0;i < keysArray.length;i++) {
        content.append(keysArray[i] + " ");
      }
    }

    // Headline
    content.append("\nHeadline:").append(object.getUID());

    // Description on a single line; empty if it cannot be read
    String desc = "";
    try {
      // A line break would split the field across bulk-file lines, so CR and LF become spaces; any
      // exception leaves the description empty.
      desc = StringUtil.replaceAll(object.getDescription(), "\r", " ");
      desc = StringUtil.replaceAll(desc, "\n", " "); 
    } catch (Exception e) {desc = "";}
    
    content.append("\nDescription:<DESC>").append(desc).append("</DESC>\n<<EOD>>\n");
    
    return content.toString();
  } // getSearchString

  //////////////////////////////////////////////////////////////////////////////
  //  translatePermisions                                                     //
  //////////////////////////////////////////////////////////////////////////////
  /**
   *  Translate the object permissions to the value of the Priv field
   */
  private int translatePermisions(int priv) {
    int permissions = 0;

    // Enterprise read takes precedence: both bits set gives 1, group read alone gives 2, neither
    // gives 3.
    if ((priv & ObjectRec.ENTERPRISEREAD) > 0) {
      permissions = 1;
    } else if ((priv & ObjectRec.GROUPREAD) > 0) {
      permissions = 2;
    } else {
      permissions = 3;
    }

    return permissions;
  } // translatePermisions

  /** Replace any backslashes (\) with forward slashes (/) so
   * the search engine can parse them        
   */
  private String getEscapedSearchKey(String searchKey) {
    // Null passes through unchanged; e.g. C:\search\x becomes C:/search/x.
    if (searchKey != null) {
      searchKey = StringUtil.replaceAll(searchKey, "\\", "/");
    }
    return searchKey;
  } // getEscapedSearchKey
  
  //
  // VerityQueue Flush Daemon Classes
  //

  private static class FlushInsertThread extends Thread {
    /**
     * Set by doFlush from other threads and read by run; since run clears it before flushing, a
     * request arriving during a flush triggers another on the next poll.
     */
    private boolean flush;
    private final VerityQueue owner;

    public FlushInsertThread(VerityQueue owner) {
      this.owner = owner;
      flush = false;
    }

    public void doFlush() {
      flush = true;
    }

    public void run() {
      while(true) {
        try {
          // Each poll flushes one batch of up to queuesize when signalled or over the limit, then
          // waits a second; exceptions are swallowed so the loop keeps running.
          if (flush || owner.iQueue.size() > owner.queuesize) {
            flush = false;
            owner.flush(owner.iQueue, INSERT);
          }
          Thread.yield();
          Thread.sleep(1000);
        }
        catch (Exception e) {;}
      }
    }
  } // class FlushInsertThread

  private static class FlushRemoveThread extends Thread {
    private boolean flush;
    private final VerityQueue owner;

    public FlushRemoveThread(VerityQueue owner) {
      this.owner = owner;
      flush = false;
    }

    public void doFlush() {
      flush = true;
    }

    public void run() {
      while(true) {
        try {
          // Same polling as the insert thread, but drains rQueue with REMOVE, so removals run
          // independently of inserts except where both enter the synchronized flush.
          if (flush || owner.rQueue.size() > owner.queuesize) {
            flush = false;
            owner.flush(owner.rQueue, REMOVE);
          }
          Thread.yield();
          Thread.sleep(1000);
        }
        catch (Exception e) {;}
      }
    }
  } // class FlushRemoveThread
} // VerityQueue
