/*
 * Runs a JUnit test that crawls with BasicSpider and registers itself as observer for content,
 * error and start/stop events. notify appends each content event's content and metadata to one
 * static temp file. The test then counts errors and searches that file for an expected metadata
 * line. setUp builds a fresh spider and resets the counters for each test, but the output file is
 * shared, so output builds up across the tests in one run. main can override two preset counts
 * with key=value arguments before running the suite.
 */
package com.ca.portal.base.spiderservice;

import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class SpiderTest extends TestCase implements SpiderObserver {

  /**
   * Static, so every instance writes to and reads from the same file; checkForLocation reads back
   * what notify wrote.
   */
  private static File testOutput = null;
  private static OutputStream testOutputStream;
  private static int presetDirectoryCount = 14;
  private static int presetDirectoryJapaneseCount = 6;
  private static String defaultHost = "spider-host.example";
  BasicSpider cas = null;
  File tempDirectory = null;
  int numContentEvents = 0;
  int numErrorEvents = 0;
  int numStopEvents = 0;

  static {
    try {
      // If the file or stream cannot be created, the exception is only logged, and testOutput and
      // testOutputStream stay null.
      testOutput = File.createTempFile("spider", ".out", new File("c:/spiderObserver"));
      testOutputStream = new BufferedOutputStream(new FileOutputStream(testOutput));
    } catch (Exception e) {
      Log.log(e);
    }
  }

  public SpiderTest(String name) {
    super(name);
  }
  /**
   * Counters are reset here so each test sees only its own events; the shared output file is not
   * reset.
   */
  public void setUp() {
    SpiderObserver[] obs = {this};
    String[] ignoreFileExtensions = null;
    String[] textExtensions = {
        "txt", "htm", "html"};
    String tempDir = "C:/temp/spidertest";
    boolean useRobotsTXT = false;
    Map httpHeaders = new HashMap();
    cas = new BasicSpider(Locale.getDefault(), httpHeaders,  ignoreFileExtensions, useRobotsTXT, tempDir, textExtensions);
    cas.addContentObserver(this);
    cas.addErrorObserver(this);
    cas.addStartStopObserver(this);
    this.numContentEvents = 0;
    this.numErrorEvents = 0;
    this.numStopEvents = 0;
  }


  public static void main(String[] args) {
    for (int c = 0; c < args.length; c++) {
      // A '=' at position 0 gives 0, not greater than 0, so an argument such as "=5" is skipped;
      // "presetdir=20" splits into key "presetdir" and value "20".
      if (args[c].indexOf("=") > 0) {
        String key = args[c].substring(0, (args[c].indexOf("=")));
        String value = args[c].substring(args[c].indexOf("=") + 1);
        System.out.println(key + "=" + value);
        if (key.toLowerCase().equals("presetdir")) {

            // Integer.MIN_VALUE is setIntArg's marker for unparseable input, so "abc" keeps the
            // current count; a literal MIN_VALUE also keeps it.
            presetDirectoryCount = (setIntArg(value) > Integer.MIN_VALUE) ? setIntArg(value) : presetDirectoryCount;
        } else if (key.toLowerCase().equals("presetjapansedir")) {
            presetDirectoryJapaneseCount = (setIntArg(value) > Integer.MIN_VALUE) ? setIntArg(value) : presetDirectoryJapaneseCount;
        }
      }
    }
    TestRunner.run(suite());
  }

  private static int setIntArg(String value) {
    int result = Integer.MIN_VALUE;
    try {
      result = Integer.parseInt(value);
    } catch (NumberFormatException n) {}
    return result;
  }
  public static Test suite() {
    TestSuite suite = new TestSuite("All Spider Tests");
    // The Class is looked up once and cached in spiderTestClass; a lookup failure becomes a
    // NoClassDefFoundError.
    suite.addTest(new TestSuite((spiderTestClass==null)?(spiderTestClass = classForName("com.ca.portal.base.spiderservice.SpiderTest")):spiderTestClass));
    return suite;
  }




  /*checks if the inserted string is in the test results string*/
  private boolean checkForLocation(String location) {
    String aLine = "";
    boolean found = false;
    BufferedReader fileReader = null;
    File readFile = testOutput;
    try {
      fileReader = new BufferedReader(new FileReader(readFile));
      while ((aLine = fileReader.readLine()) != null) {
        // Matches whole lines only, ignoring case, and keeps scanning after a hit; on IOException
        // it returns the result found so far.
        if (aLine.toLowerCase().equals(location.toLowerCase())) {
          found = true;
        }
      }
      return found;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return found;
    } finally {
      try {
        // If the FileReader never opened, fileReader is null here and the resulting exception is
        // swallowed as well.
        fileReader.close();
      } catch (Exception ignore) {}
    }
  }

  /**
   * Spider a simple URL, to a lower level
   */
  public void testSimpleURL() {
    System.out.println("testSimpleURL ======================================");
    String deepLocation = "original.location=http://" + defaultHost + "/spider/folder1/folder1Again/file1.htm";
    // The counters and the output file are checked right after doSpider returns.
    cas.doSpider("http://www.spider-start.example", 1);
    if (this.numErrorEvents > 0) {
      this.fail(" testSimpleURL");
    }
    System.out.println("numContentEvents=" + numContentEvents);
    if (!this.checkForLocation(deepLocation)) {
      this.fail(" testSimpleURL");
    }
  }

  /**
   * Start events fall through uncounted; exceptions while copying are printed, not rethrown.
   */
  public void notify(SpiderEvent event) {
    if (event.getEventType() == SpiderEvent.SPIDER_CONTENT_EVENT) {
      this.numContentEvents++;
      InputStream in = null;
      try {

        in = event.getContent();
        DataPump.pump(in, testOutputStream);
        in.close();
        // The newline puts the first metadata line on its own line, so checkForLocation can match
        // it as a whole line.
        testOutputStream.write("\n".getBytes());
        // Flushing after each part makes the data visible to checkForLocation, which reads the
        // file through a separate reader.
        testOutputStream.flush();

        in = event.getContentMetaData();
        DataPump.pump(in, testOutputStream);
        in.close();
        testOutputStream.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (event.getEventType() == SpiderEvent.SPIDER_ERROR_EVENT) {
      this.numErrorEvents++;
    } else if (event.getEventType() == SpiderEvent.SPIDER_STOP_EVENT) {
      this.numStopEvents++;
    }
  }
  static Class spiderTestClass = null;
  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
