package com.ca.portal.util.loadtest;

import com.ca.portal.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;

/**
* Writes a log file. Contains addEntry method that gets called by
* LoadTester for each entry to be added to the log file.
*
*/
public class LoadTestLog {

  // Members
  private PrintStream log = null;
  
  /**
  * Constructor which requires a String filename paramter.
  * @param logfilename filename, or null to log to standard output
  */
  public LoadTestLog(String logfilename) {
    try {
      // A null filename sends output to System.out; if opening the file fails, log stays null and
      // later calls throw.
      if (logfilename != null) {
	File file = new File(logfilename);
	log = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
      }
      else
        log = System.out;
    } catch (Exception e) {
      Log.log(e);
    }
  }
  
  /**
  * Adds a log entry.
  * @param successes the number of successful requests
  * @param failures the number of failed requests
  * @param responseTime the average response time for each request
  * @param requestsPerSec the number of requests per second
  * @param totalBytes the number of bytes received
  */
  public void addEntry(int successes, int failures, long responseTime, 
     double requestsPerSec, long totalBytes) {
    log.println("Time:      " + new GregorianCalendar().getTime());
    log.println("Successes: " + successes);
    log.println("Failures:  " + failures);
    log.println("Avg. Response Time (seconds): " + responseTime/1000.0);
    log.println("Requests / sec: " + requestsPerSec);
    // This is integer division by the number of requests; an interval with zero requests logs 0.
    log.println("Total Bytes Received / hit: " + 
      ((successes + failures) == 0 ? 0 : totalBytes/(successes + failures)));
    log.println();
    // Flushing after each entry keeps the file current, because the BufferedOutputStream would
    // otherwise hold the output.
    log.flush();
  }
  
  /**
  * Closes the log file.
  */
  public void closeLog() {
    // If logging went to System.out, this closes standard output.
    log.close();
  }
}
