package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.dbadapter.ConveraDbAdapter;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.File;
import java.util.Locale;

/**
 * Utility class for properties file for Convera functionality.
 */

public class Convera extends PropFile implements ScheduleEventListener {

    /**
     * The location of the Convera server.
     */
    public final static String SERVER = "convera.server";
    /**
     * The location of the Convera configure file.
     */
    public final static String CONFIGURE_FILE = "convera.configure.file";

    /**
     * The directory that will persists all the temp files.
     */
    public final static String FILEDIR ="convera.file.directory";

    /**
     * The default search type used under the simple search.
     */
    public final static String DEFAULT_SEARCH_TYPE = "convera.default.search.type";

    /**
     * An interval (minutes) when the application periodically cleans up
     * the temporary directory specified FILEDIR property.
     * To disable the cleanup, set this property to zero.
     */
    public final static String CLEANUP_INTERVAL = "convera.cleanup.interval";

    /**
     * A time (minutes) that the file must not be used from now. If the file was used in
     * past within this time frame, it is not deleted.
     */
    public final static String CLEANUP_WAITTIME = "convera.cleanup.waittime";

    /**
     * The maximum time to wait for processing a file.
     */
    public final static String MAX_PROCESS_WAITTIME = "convera.max.process.waittime";

    /**
     * This property controls whether or not security is enabled.
     * If this property is true, the username and password for server authentication is enabled.
     */
    public final static String USE_SECURITY = "convera.security";

    /**
     * The username of the Convera server
     */
    public final static String USER_NAME = "convera.username";

    /**
     * The password of the Convera server
     */
    public final static String PASSWORD = "convera.password";

    /**
     * Indicate whether multiple index servers are used by the this portal deployment.
     */
    public final static String MULTIPLE_INDEX_SERVERS = "convera.multiple.index.servers";

    /**
     * The admin home directory of the Convera server
     */
    public final static String CONVERA_ADMIN_HOME = "convera.admin.home";

    /**
     * The installation directory of the Convera server
     */
    public final static String CONVERA_INSTALL_DIR = "convera.install.dir";

    /**
     * The directory of the Convera server, and all the spidering temp files.
     */
    public final static String CONVERA_WORKING_DIR = "convera.working.dir";

    /**
     * The number of libraries used by the Convera server.
     */
    public final static String LIBRARY_NUM = "convera.library.number";

    /**
     * The name of a library used by the Convera server.
     */
    public final static String LIBRARY_NAME = "convera.library.name";

    /**
     * The type of a library used by the Convera server.
     */
    public final static String LIBRARY_TYPE = "convera.library.type";

    // Library types
    /**
     * This is a regular library.
     */
    public final static String LIBRARY_MAIN     = "main";

    /**
     * This is a convera internet spider library.
     */
    public final static String LIBRARY_INTERNET = "internet_spider";

    /**
     * This is a convera file gateway library.
     */
    public final static String LIBRARY_FILE     = "file_synchronizer";

    private long interval;
    private boolean repeat;
    private long startTime;
    private long lastTimeFired;
    /**
     * Static, so the busy flag is shared with any other instance even though only the singleton is
     * normally created.
     */
    private static boolean busy;

    private static Convera instance = new Convera();

    private Convera() {
        super(System.getProperty("portal.prop.dir") + "convera.properties");
        // Scheduling happens only for a positive interval; a missing, empty or zero value leaves
        // cleanup off, while a non-numeric one throws and fails the singleton's creation.
        String cleanUpInterval = get(CLEANUP_INTERVAL);
        if ( cleanUpInterval != null && cleanUpInterval.length() > 0 ) {
            if (Integer.parseInt(cleanUpInterval) > 0) {
                schedule();
            }
        }
    }

    public static Convera getInstance() {
        return instance;
    }

    /**
     * Always false; registration with the scheduler is done directly in schedule instead.
     */
    public boolean readyToBeScheduled() {
        return false;
    }

    public long getInterval() {
        return interval;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastTimeFired() {
        return lastTimeFired;
    }

    public void setLastTimeFired(long ltf) {
        lastTimeFired = ltf;
    }

    public void notified() {
        try {
            cleanUpTempFiles();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    public String describeScheduledEvent(Locale l) {
        Translator tr = TranslatorController.getInstance().getTranslatorForLocale(l);
        return tr.translate("Delete temporary files");
    }

    public void setBusy( boolean _busy ) {
        busy = _busy;
    }

    public boolean getBusy() {
        return busy;
    }

    public void schedule() {
        try {
            load();
            // Minutes become milliseconds, e.g. 15 gives 15 * 60 * 1000 = 900000; the product is
            // computed as int before widening, so very large values overflow.
            interval = Integer.parseInt(get(CLEANUP_INTERVAL)) * 60 * 1000;
            repeat = true;
            startTime = -1;
            // Starting from now delays the first cleanup by a full interval rather than running it
            // at once.
            lastTimeFired = System.currentTimeMillis();
            if (interval > 0) {
                GlobalData.getScheduler().addScheduleEventListener(this);
            } else {
                // Reloading with a zero interval removes the listener, so schedule can also switch
                // cleanup off.
                GlobalData.getScheduler().removeScheduleEventListener(this);
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    private void cleanUpTempFiles() {
        try {
            File tempFileDir = new File(get(FILEDIR));
            // Wait time in minutes becomes milliseconds, e.g. 30 gives 1800000; files modified
            // more recently than that are kept.
            int cleanupWaitTime =Integer.parseInt(get(CLEANUP_WAITTIME)) * 60 * 1000;
            // listFiles returns null when the directory is missing, which ends the whole pass
            // through the catch below.
            File[] files = tempFileDir.listFiles();
            int[] docIDs = ConveraDbAdapter.loadFromActionTable();
            for (int i=0; i<files.length; i++) {
                boolean fileInUse = false;
                File file = files[i];
                for (int j=0; j<docIDs.length; j++) {
                    // File names are expected to be document ids; the first non-numeric name
                    // throws and stops the cleanup of every later file.
                    if (docIDs[j] == (new Integer(file.getName())).intValue()) {
                        fileInUse = true;
                    }
                }
                // A file is deleted only when no pending action refers to its id, it is a plain
                // file, and it is older than the wait time; a failed delete is ignored.
                if (!fileInUse && file.isFile() && file.lastModified()+cleanupWaitTime < System.currentTimeMillis()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }
}
