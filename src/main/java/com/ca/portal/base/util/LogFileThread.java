package com.ca.portal.base.util;

import com.ca.portal.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Thread that rolls over the log file when it grows too large.
 */
public class LogFileThread extends Thread {
    private File logFile = null;
    private PrintStream logStream = null;
    private PrintStream tempLogStream = null;
    private long WAIT_TIME = 60000;
    private long LOG_FILE_PREFERED_SIZE = 5120;
    private String logFilePath = null;

/**
 * <p>Creates a new LogFileThread object given a stream and a file to log to.  This object will take
 * care of rolling over log files and performing log file cleanup
 *
 * @param lStream the log stream
 * @param lFile the log file
 */
    public LogFileThread(PrintStream lStream, File lFile) {
        // Values from local.properties override the defaults of 60000 ms and 5120 bytes. A value
        // that does not parse is ignored silently.
        logFile = lFile;
        logStream = lStream;
        logFilePath = logFile.getAbsolutePath();

        if (com.ca.portal.base.properties.Local.getInstance().get("log.thread.wait.time") != null) {
            try {
                WAIT_TIME = Long.parseLong(com.ca.portal.base.properties.Local.getInstance().get("log.thread.wait.time"));
            } catch (Exception ignore){
            }
        }

        if (com.ca.portal.base.properties.Local.getInstance().get("log.file.prefered.size") != null) {
            try {
               LOG_FILE_PREFERED_SIZE = Long.parseLong(com.ca.portal.base.properties.Local.getInstance().get("log.file.prefered.size"));
            } catch (Exception ignore){
            }
        }

    }


    /**
     * <p>Starts the thread, checks the size of the log file, and if needed,
     * rolls over the log file.  The delay between checks is set via
     * the "log.thread.wait.time" in local.properties, which is set in milliseconds
     * default : 60000
     *
     *<p>If the size reaches the log file size preference ("log.file.prefered.size"
     * in local.properties, in bytes) then the logs are rolled over
     *
     * default : 5120 bytes
     *
     */
    public void run() {
        // Loops with no exit condition. An interrupt only cuts the current sleep short.
        while(true) {
                try {
                    this.sleep(WAIT_TIME);
                } catch (InterruptedException ie) {}

                // Perform Main Task Operation
                if (logFile.length() >= LOG_FILE_PREFERED_SIZE) {
                   // first check to see if the backup log file exists
                   // if it does, delete it
                   File bakLogFile = new File(logFile.getAbsolutePath() + "_Old.log");
                   // The backup name is the full log path plus "_Old.log", so only one earlier log
                   // is ever kept.
                   if (bakLogFile.exists()) {
                        bakLogFile.delete();
                        bakLogFile = new File(logFile.getAbsolutePath() + "_Old.log");
                   }

                  try {
                            //move the activity log to a backup file, create a new one, rename
                            //the stream to the new one
                           logStream.flush();
                           // The stream is closed before the rename so the file is no longer held
                           // open while it is moved.
                           logStream.close();
                           logStream = null;

                           logFile.renameTo(bakLogFile);
                           // Points at the original path again, where the fresh log is created in
                           // append mode.
                           logFile = new File(logFilePath);
                           logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile.getAbsolutePath(), true)));
                           // Both standard streams are redirected to the new file, so console
                           // output continues in the fresh log.
                           System.setErr(logStream);
                           System.setOut(logStream);

                   } catch (Exception e) {
                      Log.log(e);
                   }
             }
         }
    }



}
