package com.ca.portal.util.loadtest;

import com.ca.portal.util.Log;

/**
* LoadTester is a simple stress tester that can make multiple HTTP requests to
* a specified URL or list of URLs.
*/
public class LoadTester {

  // Members
  private long startTime = 0;
  private long logInterval = 0;
  private long endTime = 0;
  private LoadTestData data = null;
  private LoadTestLog log = null;
  private LoadTestThread[] threads = null;

  /**
  * Constructor that loads the test settings and runs the whole test.
  * @param filename name of the load test properties file
  */
  public LoadTester(String filename) {	  

    // try to load the properties file
    try {
      data = new LoadTestData(filename);
    } catch (Exception e) {
      Log.log(e);
      // Any configuration error logs and exits with status 0, so callers cannot tell failure from
      // success.
      System.exit(0);
    }
    
    // set the instance variables for use throughout the workflow
    log = new LoadTestLog(data.getLogFile());
    startTime = data.getStartTime();
    logInterval = data.getLogInterval();
    // End time is measured from the configured start, not from when the threads actually begin.
    endTime = data.getDuration() + startTime;
    
    // try to start a load test
    startTest();
  }
  
  /**
  * Starts a load test. Waits until we've reached the start time then creates
  * the threads and starts them. Stops the threads once the duration has been
  * reached.
  */
  private void startTest() {
    // wait until the start time to really start the test
    while (System.currentTimeMillis() < startTime) {
      try {
        // Sleeping 10 s at a time can overshoot the start time by up to that amount.
        Thread.sleep(10000);
      } catch (Exception ignore) {
      }
    }
    
    // we're far enough into the test so start it
    createThreads();
    startThreads();
    
    // if we've been given a log interval, log at that interval
    if (logInterval > 0) {
      // make sure we haven't run out of run time
      while (System.currentTimeMillis() + logInterval <= endTime) {
        try {
          Thread.sleep(logInterval);
          addLogEntry();
        } catch (InterruptedException e) {
         Log.log(e);
        }
      }
    }
    
    // make sure we haven't run out of run time

    while (System.currentTimeMillis() < endTime) {
      try {
        // Coarse 10-second sleeps can overshoot endTime by up to 10 s.
        Thread.sleep(10000);
      } catch (Exception ignore) {
      }
    }
    // we're all done, stop the threads
    stopThreads();
    addTotalLogEntry(); // for total test
  }
  
  /**
  * Creates the thread objects (does not start them).
  */
  private void createThreads() {
    threads = new LoadTestThread[data.getNumThreads()];
      for (int i=0; i<threads.length; i++)
	    threads[i] = new LoadTestThread(data);
  }
  
  /**
  * Starts all the threads.
  */
  private void startThreads() {
    try {
      for (int i=0; i<threads.length; i++) {
	    // Daemon threads keep the JVM from staying alive after main finishes.
	    threads[i].setDaemon(true);
	    threads[i].start();
      }
    } catch (Exception e) {
      Log.log(e);
    }
  }
  
  /**
  * Stops all the threads.
  */
  private void stopThreads() {
    try {
      for (int i=0; i<threads.length; i++) 
	    threads[i].stop();
    } catch (Exception e) {
      Log.log(e);
    }
  }

  /**
  * Adds a log file entry based on the number of successes / failures since
  * the previous entry.
  */
  private void addLogEntry() {

    int counter = 0;
    int failures = 0;
    int successes = 0;
    long responseTime = 0;
    double requestsPerSec = 0.0;
    long totalBytes = 0;
    
    for (int i=0; i<threads.length; i++) {
      failures += threads[i].getFailures();
      successes += threads[i].getSuccesses();
      responseTime += threads[i].getResponseTime();
      totalBytes += threads[i].getBytes();
    }
    // This averages the per-thread averages, so every thread has the same weight whatever its
    // request count.
    responseTime = responseTime / threads.length;
    requestsPerSec = (double) (failures+successes) / 
      (double)(logInterval/1000);
    log.addEntry(successes, failures, responseTime, requestsPerSec, totalBytes);
  }

  /**
  * Adds a log file entry with the totals for the whole test.
  */
  private void addTotalLogEntry() {
    int counter = 0;
    int failures = 0;
    int successes = 0;
    long responseTime = 0;
    double requestsPerSec = 0.0;
    long totalBytes = 0;
    
    for (int i=0; i<threads.length; i++) {
      failures += threads[i].getTotalFailures();
      successes += threads[i].getTotalSuccesses();
      responseTime += threads[i].getTotalResponseTime();
      totalBytes += threads[i].getTotalBytes();
    }
    responseTime = responseTime / threads.length;
    requestsPerSec = (double) (failures+successes) / 
      (double)(data.getDuration()/1000);
    log.addEntry(successes, failures, responseTime, requestsPerSec, totalBytes);
  }
  
  /**
  * Checks if the correct number of arguments were supplied and kicks off the
  * LoadTester.
  * @param args Properties file should be passed in
  */
  public static void main(String[] args) {
    // Exactly one argument, the properties file path, is required; otherwise only the usage text
    // is printed.
    if (args.length != 1) {
      System.out.println("Syntax:  java LoadTester <absolute path to LoadTest.properties file>");
      System.out.println("Example: java LoadTester c:/portal/loadtest.properties");
    }
    else {
      new LoadTester(args[0]);
    }
  }
}
