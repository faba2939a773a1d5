package com.ca.portal.util.loadtest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
* An implementation of a request handler thread. Basically makes GET requests
* to the given URLs until the test duration has elapsed.
*
*/
public class LoadTestThread extends Thread {

  // Members
  private int successes  = 0;
  private int failures   = 0;
  private long responsetime = 0;
  private int totalsuccesses = 0;
  private int totalfailures = 0;
  private long totalresponsetime = 0;

  /**
   * Counters start at 0 and count completed requests; the averages return 0 when no request has
   * completed.
   */
  private int counter = 0;
  private int totalcounter = 0;
  
  private long duration = 0;
  
  private long requestStart = 0;
  private long requestEnd = 0;
  
  private String[] urls = null;
  private String[][] headers = null;
  
  private long totalbytes = 0;
  private long localTotalBytes = 0;
  
  /**
  * Constructor that requires test information from the data object.
  * @param properties LoadTestData object
  */
  public LoadTestThread(LoadTestData properties) {
    urls = properties.getURLs();
    headers = properties.getHeaders();
    duration = properties.getDuration();
  }
  
  /**
  * @return the number of successes
  */
  public int getSuccesses() {
    // Each get* interval call adds the interval value into the running total and resets it, so
    // each value should be read once per log entry.
    totalsuccesses = totalsuccesses + successes;
    int suc = successes;
    successes = 0;
    return suc;
  }
  
  /**
  * @return the number of failures
  */
  public int getFailures() {
    totalfailures = totalfailures + failures;
    int fail = failures;
    failures = 0;
    return fail;
  }
  
  /**
  * @return the average response time since the last check
  */
  public long getResponseTime() {
    totalresponsetime = totalresponsetime + responsetime;
    totalcounter = totalcounter + counter;
    long res = responsetime;
    int ctr = counter;
    responsetime = 0;
    counter = 0;
    // Returns total milliseconds divided by completed requests; 3 requests taking 900 ms give 300.
    return ctr == 0 ? 0 : res/ctr;
  }

  /**
  * @return the total number of successes so far
  */
  public int getTotalSuccesses() {
    return totalsuccesses + successes;
  }
  
  /**
  * @return the total number of failures so far
  */
  public int getTotalFailures() {
    return totalfailures + failures;
  }
  
  /**
  * @return the total average response time so far
  */
  public long getTotalResponseTime() {
    // Adds the interval not yet harvested, so the total is correct whether or not getResponseTime
    // was just called.
    int ctr = totalcounter + counter;
    return ctr == 0 ? 0 : (totalresponsetime + responsetime) / ctr;
  }

  /**
  * @return the number of requests made so far
  */
  public int getTotalCounter() {
    // The interval counter is excluded, so requests made after the last harvest are not included.
    return totalcounter;
  }
  
  public long getBytes() {
    totalbytes += localTotalBytes;
    long tmp = localTotalBytes;
    localTotalBytes = 0;
    return tmp;
  }
  
  public long getTotalBytes() {
    return totalbytes + localTotalBytes;
  }
  
  /**
  * Implementation of the thread contract. Until the duration has elapsed,
  * requests each URL with the configured headers, reads the whole response
  * and records the success or failure, the response time and the number of
  * bytes received.
  */
  public void run() {

    // find the end time
    long endTime = System.currentTimeMillis() + duration;
        
    // for the length of the duration
    while (System.currentTimeMillis() < endTime) {
      // create a byte buffer to read the response to (it just hits the bit
      // bucket, we don't care about the holding info in it)
      byte[] buffer = new byte[4096];
      // for each URL passed
      for (int i=0; i<urls.length; i++) {
        // The counter is incremented only once a request completes and its time is recorded.
	// try to make the request
	try {
	  URL url = new URL(urls[i]);
	  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          // Headers are applied to every request, in the order they appear in the file.
          for (int j=0; j<headers[0].length; j++) 
            conn.setRequestProperty(headers[0][j], headers[1][j]);
          
	  boolean success = false;
	  // Timing starts before getResponseCode(), which is what actually sends the request, so
	  // connect time is included.
	  requestStart = System.currentTimeMillis();
	  if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
	    InputStream in = conn.getInputStream();
    	    int read = 0;
    	    // read until the end of the stream
    	    while (read != -1) {
    	      read = in.read(buffer, 0, 4096);
    	      // Any read, even one that returns -1 at once, marks success, so a 2xx with an empty
    	      // body still counts as a success.
    	      success = true;
    	      if (read > 0)
    	        localTotalBytes += read; // keep count of the bytes buffered
    	    }
    	    if (success)
    	      successes++;
    	    else
    	      failures++;
	  } 
	  else {
	    failures++;
	  }
	  
	  requestEnd = System.currentTimeMillis();
	  conn.disconnect();
	  // increment the total response time
	  responsetime += requestEnd-requestStart;
	  counter++;
	} catch (Exception e) {
	  // A request that throws adds no response time and does not raise counter.
	  failures++;
	}
      }
    }
  }
}
