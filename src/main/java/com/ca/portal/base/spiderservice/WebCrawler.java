package com.ca.portal.base.spiderservice;

import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.CharacterIO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class along with WebWorker implements a multithreaded web crawler.
 */
public class WebCrawler implements Crawler {

  /**
   * Default time a worker may spend on one page before it is interrupted.
   */
  private static final long DEFAULT_MAX_TIME = 1200000L;

  /**
   * Time a worker may spend on one page, read from spider.properties
   * when available.
   */
  private static long maxTime;

  static {
    // Default first, so a missing or unparsable property keeps 1,200,000 ms, which is 20 minutes.
    maxTime = DEFAULT_MAX_TIME;
    // The path is a plain concatenation, so the portal.prop.dir value needs a trailing separator.
    PropFile pf = new PropFile(System.getProperty("portal.prop.dir") +"spider.properties");
    try {
      pf.load();
      maxTime = Long.parseLong(pf.get("basic.spider.max.time"));
    }
    catch (Exception e) {
      Log.log(e);
    }
  }

  private static final long SLEEP_INTERVAL = 500L;

  private static final boolean DEBUG = false;

  /**
   * Determines if the crawler thread is running/idle.
   */
  private boolean running = false;

  private boolean useRobotsExclusionDirectives = false;


  /**
   * The maximum depth the crawl goes.
   */
  private int maxDepth = 0;

  /**
   * The current dept of the crawl.
   */
  private int currentDepth = 0;

  /**
   * Never advanced: getURLStorage removes each entry it takes, so the queue is consumed from the
   * front.
   */
  private int toCrawlIndex = 0;

  /**
   * Time the current job was handed to the worker.
   */
  private long threadtimer = 0L;

  /**
   * Dynamic length buffer that stores un-indexed pages.
   */
  private ArrayList  toCrawl = new ArrayList();

  /**
   * Container for indexed pages;
   */
  private HashMap indexed = new HashMap();

  private Locale locale = null;

  private Map          httpHeaders = null;
  /**
   * Observers notified of crawled content.
   */
  private SpiderObserver[] contentObservers;
  private SpiderObserver[] errorObservers;
  private SpiderObserver[] startStopObservers;

  private String[] textExtensions = null;

  private String initialURL = "";

  private WebWorker worker = null;

  /**
   * Stores the paths that the web crawler cannot access. Only filled if the
   * "use robot exclusion directive" option is on.
   */
  private String[] disallowedURLs = new String[0];

  private File logFile = null;

  private BufferedWriter br=null;


  /**
   * The observer arrays are dereferenced without null checks when events are sent.
   */
  public WebCrawler(SpiderObserver[] contentObservers, SpiderObserver[] startStopObservers,SpiderObserver[] errorObservers, Locale locale,Map httpHeaders,boolean useRobotsExclusionDirectives,String[] textExtensions) {
    this.contentObservers = contentObservers;
    this.startStopObservers = startStopObservers;
    this.errorObservers = errorObservers;
    this.locale = locale;
    this.httpHeaders = httpHeaders;
    this.useRobotsExclusionDirectives = useRobotsExclusionDirectives;
    this.textExtensions = textExtensions;
    worker = new WebWorker( locale, httpHeaders,useRobotsExclusionDirectives,textExtensions);
  }


  /**
   * Starts crawling from the given URL down to the given depth.
   */
  public void initSpider(String initialURL, int depth) {


    // Robots rules come only from the starting host and apply to the whole crawl.
    if (useRobotsExclusionDirectives) {
      String robotstxtURL = constructRobotsTxtURL(initialURL);
      disallowedURLs = getRobotRules(robotstxtURL);
    }

    this.initialURL = initialURL;
    this.maxDepth = depth;
    // currentDepth is zero on a new crawler, so the start URL is queued at depth 0.
    this.toCrawl.add(new URLStorage( initialURL, this.currentDepth));
    this.worker.setDisallowedURLs(disallowedURLs);
    worker.setMaxDepth(depth);
    this.monitorWorker();

  }


  /**
   * Hands each queued URL to the worker, replaces the worker when it takes
   * too long, and informs the observers of the results.
   */
  private void monitorWorker() {

      // Loop ends when the queue is empty or every remaining URL was already indexed.
      URLStorage urlStorage = this.getURLStorage();
      while (urlStorage!=null) {
        currentDepth = urlStorage.getDepth();
        this.threadtimer = System.currentTimeMillis();

        worker.setJob(urlStorage);
        // Polls every 500 ms until the worker is ready or maxTime has passed since the job was
        // handed over.
        while (worker.getReadyState() == false) {
          if (System.currentTimeMillis() - this.threadtimer < maxTime) { //worker is still within its time limit
            try {
              Thread.sleep(SLEEP_INTERVAL);
            }
            catch (InterruptedException ie) {}
          }
          else {
            // A timed-out worker is replaced; its results below come from the new worker, which is
            // not yet ready.
            interruptWorker();
            break;
          }
        }


        ArrayList urls = worker.getURLS();
        File metaDataFile = worker.getMetaDataFile();
        File webContents = worker.getWebContents();

        // A content event goes out only when the worker produced both files.
        if ((metaDataFile != null) && (webContents != null)) {
          this.informObservers(new SpiderEvent(SpiderEvent.SPIDER_CONTENT_EVENT,0L, 0L, worker.getWebContents(), worker.getMetaDataFile()),this.contentObservers);
        }

        if ( (urls != null) && (urls.size() > 0)) {
          this.toCrawl.addAll(urls);
        }
        urlStorage = this.getURLStorage();
      }
      urlStorage=null;

      // The stop event is sent to the start/stop observers.
      this.toCrawl.clear();
      //inform caller we are done here
      this.informObservers(new SpiderEvent(SpiderEvent.SPIDER_STOP_EVENT,0L, 0L, worker.getWebContents(), worker.getMetaDataFile()),this.startStopObservers);
      this.worker.setFinished(true);
  }

  private void informObservers(SpiderEvent e,SpiderObserver[] observers){
        for (int i = 0; i < observers.length; i++) {
        SpiderObserver observer = observers[i];
        observer.notify(e);
      }
  }
  private URLStorage getURLStorage(){
    URLStorage currentURL=null;
    String url;
    do{
      // Returns null once the queue is exhausted, which ends the monitor loop.
      if (this.toCrawlIndex >= this.toCrawl.size()) {
        return null;
      }
      currentURL=(URLStorage)this.toCrawl.get(this.toCrawlIndex);
        url=currentURL.getURL().toString();
        if (!url.endsWith("/")){
          url+="/";
        }

        this.toCrawl.remove(this.toCrawlIndex);
    }while (this.indexed.containsKey(url.toLowerCase()));
    this.indexed.put(url.toLowerCase(),url);
    return currentURL;
  }
  /**
   * The replacement keeps maxDepth but not the disallowed URLs set in initSpider.
   */
  private void interruptWorker() {
    worker.interrupt();
    worker = new WebWorker( locale, httpHeaders,this.useRobotsExclusionDirectives,textExtensions);
    worker.setMaxDepth(maxDepth);
  }

  /**
   * Reads the robots.txt at the given URL and returns the paths it
   * disallows for this robot.
   */
  private static String[] getRobotRules(String urlString) {
    try {
      URL            url = new URL(urlString);
      URLConnection conn = url.openConnection();
      boolean    rulesFound = false;
      String robotsTxtFile = CharacterIO.readURLAsString( conn);
      StringTokenizer    st = new StringTokenizer( robotsTxtFile, "\r\n");
      String       currentline;

      // Look for a section telling our robot not to go somewhere
      while (st.hasMoreTokens()) {
        currentline = st.nextToken();
        if ( currentline.toLowerCase().startsWith("user-agent") &&
             currentline.trim().endsWith(BasicSpiderImpl.USER_AGENT_STRING)) {
          rulesFound = true;
          break;
        }
      }
      if (!rulesFound) {
        // Rescans from the top, since the first pass used up the tokenizer.
        st = new StringTokenizer( robotsTxtFile, "\r\n");

        while (st.hasMoreTokens()) {
          currentline = st.nextToken();
          if ( currentline.toLowerCase().startsWith("user-agent") &&
               currentline.trim().endsWith("*")) {
            rulesFound = true;
            break;
          }
        }

      }

      if (rulesFound) {
        ArrayList rules = new ArrayList();

        // Collect the disallowed paths up to the next User-agent section
        while (st.hasMoreTokens()) {
          currentline = st.nextToken();
          if ( currentline.toLowerCase().startsWith("user-agent")) {
            break;
          }
          // Colon, space and tab all split, so "Disallow: /x" yields "/x"; an empty Disallow adds
          // nothing.
          StringTokenizer currentlineTokenizer = new StringTokenizer(currentline, ": \t");
          if (currentlineTokenizer.hasMoreTokens()) {
            String directive=currentlineTokenizer.nextToken();
            if (directive.equalsIgnoreCase("disallow")&&currentlineTokenizer.hasMoreTokens()) { //If this is a Disallow we add the string.
              rules.add(currentlineTokenizer.nextToken());
            }
          }
        }

        String[] result = new String[rules.size()];
        rules.toArray(result);
        return result;
      }
    }
    catch (IOException e) {
      return new String[0];

    }
    return new String[0];
  }

  /**
   * Builds the robots.txt URL from the base of the given URL.
   */
  private static String constructRobotsTxtURL(String urlString) {
    String robotstxtURL = extractBaseURL(urlString) +  "/robots.txt";
    return robotstxtURL;
  }

  private static String extractBaseURL(String urlString) {
    // EX: http://www.site.example/path -> http://www.site.example

    int            i = urlString.indexOf("//");
    int            j = urlString.indexOf("/", i + 1);

    // Skips over consecutive slashes so i lands on the last slash of the scheme separator.
    while (j - i == 1) {
      i = j;
      j = urlString.indexOf("/", i + 1);
    }

    i = urlString.indexOf("/", i + 2);

    String baseURL = null;
    if (i != -1) {
      baseURL = urlString.substring(0, i);
    }
    else {
      baseURL = urlString;
    }
    return baseURL;
  }

}
