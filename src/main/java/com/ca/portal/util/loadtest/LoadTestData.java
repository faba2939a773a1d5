/*
 * Reads a load test properties file once, in the constructor, and turns its entries into typed
 * settings that the getters hand out. Numbered keys http_header_0, http_header_1, ... and url_0,
 * url_1, ... are read in order until the first missing index, so a gap ends the list. A missing or
 * unparsable duration, or no url_0, makes the constructor throw. A bad thread count, start time or
 * log interval is only logged and leaves that field at its default.
 */
package com.ca.portal.util.loadtest;

import com.ca.portal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
* Contains the data that comes from the load test properties file. All this data
* is then set in the LoadTestThread.
*
*/
public class LoadTestData {

  // Constants
  public static final String DURATION = "duration";
  public static final String LOG_FILENAME = "log_filename";
  public static final String NUM_THREADS = "num_threads";
  public static final String START_TIME = "start_time";
  public static final String LOG_INTERVAL = "log_interval";

  // Constant defaults
  private long duration = 0;
  /**
   * The default is the construction time, so a file without start_time starts the test at once.
   */
  private long startTime = System.currentTimeMillis();
  private long logInterval = 0;
  private int numThreads = 20;

  // Members
  private File propFile = null;
  private String logFile = null;
  private Properties props = new Properties();
  private Vector headerNames = new Vector();
  private Vector headerValues = new Vector();
  private Vector urls = null;
  
  
  /**
  * Constructor that accepts the name of the properties file.
  * @param filename name of a properties file
  * @throws IllegalArgumentException if no <code>url_0</code> is given
  * or <code>duration</code> is missing
  */
  public LoadTestData(String filename) throws IllegalArgumentException {
    propFile = new File(filename);
    FileInputStream fis = null;    
    try {
      fis = new FileInputStream(propFile);
      props.load(fis);
      fis.close();
    } catch (IOException e) {
      Log.log(e);
    }
    logFile = (String) (props.get(LOG_FILENAME));
    
    boolean hasMore = true;
    String headerCheck = null;
    int i = 0;
    while (hasMore) {
      headerCheck = (String) (
        props.get("http_header_" + i));
      if (headerCheck != null) {
        // The split is at the first colon: "Accept: text/html" gives the name "Accept" and the
        // value " text/html", with the leading space kept.
        String name = headerCheck.substring(0, headerCheck.indexOf(":"));
        String value = headerCheck.substring(headerCheck.indexOf(":")+1,
          headerCheck.length());
        headerNames.add(name);
        headerValues.add(value);
        i++;
      }
      else
        hasMore = false;
    }
    
    urls = new Vector();
    hasMore = true;
    String urlCheck = null;
    int j = 0;
    while (hasMore) {
      urlCheck = (String) (props.get("url_" + j));
      if (urlCheck != null) {
        urls.add(urlCheck);
        j++;
      }
      else {
        hasMore = false;
        // When url_0 is absent, j is still 0 here. This also covers a properties file that failed
        // to load and left props empty.
        if (j == 0)
          throw new IllegalArgumentException("At least one URL must be " +
             "supplied.");
      }
    }
    
    // duration
    try {
      // The duration is given in minutes and stored in milliseconds, so 5 becomes 300000. A
      // missing key passes null to parseLong, which also lands in this catch.
      duration = Long.parseLong((String) (props.get(DURATION))) * 60000;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("A duration must be supplied.");
    }

    // numthreads
    try {
      numThreads = Integer.parseInt((String) (props.get(NUM_THREADS)));
    } catch (NumberFormatException e) {
      Log.log(e);
    }

    // start time
    try {
      startTime = Long.parseLong((String) (props.get(START_TIME)));
      // A start time already in the past is moved to now, so LoadTester never waits on it.
      if (startTime < System.currentTimeMillis())
        startTime = System.currentTimeMillis();
    } catch (NumberFormatException e) {
      Log.log(e);
    }

    // log interval
    try {
      // The interval is given in seconds and stored in milliseconds, so 30 becomes 30000. The
      // default of 0 makes LoadTester skip periodic log entries.
      logInterval = Long.parseLong((String) (props.get(LOG_INTERVAL)))*1000;
    } catch (NumberFormatException e) {
      Log.log(e);
    }
  }
  
  public String getLogFile() {
    return logFile;
  }
  
  public long getDuration() {
    return duration;
  }
  
  public long getStartTime() {
    return startTime;
  }
  
  public long getLogInterval() {
    return logInterval;
  }
  
  public int getNumThreads() {
    return numThreads;
  }
  
  public String[][] getHeaders() {
    // Row 0 holds the names and row 1 the values, with column i for header i. With no headers both
    // rows are empty, so loops over headerData[0].length do nothing.
    String[][] headerData = new String[2][headerNames.size()];
    for (int i=0; i<headerNames.size(); i++) {
      headerData[0][i] = (String)headerNames.elementAt(i);
      headerData[1][i] = (String)headerValues.elementAt(i);
    }
    return headerData;
  }
  
  public String[] getURLs() {
    String[] urlStr = new String[urls.size()];
    urls.toArray(urlStr);
    return urlStr;
  }
}
