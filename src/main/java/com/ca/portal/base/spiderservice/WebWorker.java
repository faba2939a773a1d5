package com.ca.portal.base.spiderservice;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 *  A WebWorker object processes WebPages, one page at a time. Each spider
 *  starts multiple WebWorker objects each worker processes a single url at a
 *  time. As links are acquired they are placed back in the master queue in the
 *  spider.
 */
public class WebWorker extends Thread {

  private static boolean DEBUG = false;

  /**
   * Pause between polls of an idle worker for a job, in milliseconds.
   */
  private final static long SLEEP_INTERVAL = 500;
  /**
   * A page may be fetched at most this many more times after the first request because of 301 or
   * 302 responses, so one job reads at most three URLs.
   */
  private final static int maxRedirects = 2;
  private static Pattern anchorPattern = null;
  private static Pattern metaPattern = null;
  private static Pattern robotsPattern = null;
  /**
   * The order here sets the order in which links are added to toCrawl: anchors first, then meta
   * refresh targets. The robots pattern is kept apart because it sets flags instead of yielding
   * links.
   */
  private static Pattern[] patterns = null;
  private static PatternCompiler patternCompiler = new Perl5Compiler();
  /**
   * The compiler is static and shared by every worker thread; each worker has its own matcher.
   */
  private PatternMatcher matcher = new Perl5Matcher();

  /*
   *  The anchor pattern:
   *
   *  <           matches left bracket
   *  \s*         zero or more whitespace characters
   *  A           the patterns are compiled case-insensitive,
   *              so the A also matches "a".
   *  \s+         one or more whitespace characters
   *  [\w\W]*?    anything, reluctantly
   *  href        match href
   *  [='"\s]*    zero or more spaces, equals signs and quotes
   *  ([\w\W]*?)  the link itself - for use in group()
   *  [<#'">\s]   ends at < # ' " > or white space
   */
  private final static String anchorHrefExpression = "<\\s*A\\s+[\\w\\W]*?href[='\"\\s]*([\\w\\W]*?)[<#'\">\\s]";
  /**
   * Captures the target after "url" in a meta tag, as in a refresh tag's content="5;
   * url=next.html".
   */
  private final static String metaTagExpression = "<\\s*meta[\\w\\W]*?url[\\s=]*([\\w\\W]*?)['\">\\s]";
  /**
   * Captures the content value of a robots meta tag, for example "noindex, nofollow".
   */
  private final static String robotsMetaTagExpression = "<\\s*meta[\\w\\W]*?name[='\"\\s]*robots[='\"]*\\s*?content[='\"\\s]*([\\w\\W]*?)['\">]";

  static {
    try {
      anchorPattern = patternCompiler.compile(anchorHrefExpression, Perl5Compiler.CASE_INSENSITIVE_MASK);
      metaPattern = patternCompiler.compile(metaTagExpression, Perl5Compiler.CASE_INSENSITIVE_MASK);
      patterns = new Pattern[]{anchorPattern, metaPattern};
      robotsPattern = patternCompiler.compile(robotsMetaTagExpression, Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (MalformedPatternException mpe) {
      // If compiling fails, the pattern fields stay null and later matching cannot run.
      Log.log(mpe);
    }
  }

  private boolean indexable = true;
  private boolean parseable = true;
  private boolean finished = false;
  /**
   * True while the worker is idle and can accept a job through setJob.
   */
  private boolean readyState = false;
  private boolean useRobotsExclusionDirectives = false;

  private int currentDepth = 0;
  private int maxDepth = 0;
  private int redirectCount = 0;

  private String[] textExtensions = null;

  private ArrayList toCrawl = new ArrayList();

  private File metaDataFile = null;
  private File webContents = null;
  private Locale locale = null;
  private Map httpHeaders = null;

  private String lastModifiedDate = "";
  private String proxyValue = "";
  private URLStorage redirectPoint = null;
  private URLStorage startingPoint = null;

  /**
   * Path prefixes that are blocked on whatever host is being crawled, such as "/private".
   */
  private String[] disallowedURLs = new String[0];

  /**
   *  Constructor for the WebWorker object
   *
   *@param  locale                      Locale used for encoding
   *@param  httpHeaders                 Extra http headers
   *@param  useRobotsExclusionDirectives  Process robot directives
   *@param  textExtensions              File extensions to be treated as text
   */
  public WebWorker(Locale locale, Map httpHeaders, boolean useRobotsExclusionDirectives, String[] textExtensions) {
    this.httpHeaders = httpHeaders;
    this.locale = locale;
    this.useRobotsExclusionDirectives = useRobotsExclusionDirectives;
    this.textExtensions = textExtensions;
    // The worker is marked ready before its thread starts, so it can take a job at once.
    setReadyState(true);
    start();
  }

  /**
   *  Gets the WebContents attribute of the WebWorker object
   *
   *@return    The WebContents value
   */
  public File getWebContents() {
    return webContents;
  }


  /**
   *  Gets the MetaDataFile attribute of the WebWorker object
   *
   *@return    The MetaDataFile value
   */
  public File getMetaDataFile() {
    return metaDataFile;
  }


  /**
   *  Sets the MaxDepth attribute of the WebWorker object
   *
   *@param  depth  The new MaxDepth value
   */
  public void setMaxDepth(int depth) {
    this.maxDepth = depth;
  }

  /**
   *  Sets the Finished attribute of the WebWorker object
   *
   *@param  finished  The new Finished value
   */
  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   *  Sets the Job attribute of the WebWorker object
   *
   *@param  job  The new Job value
   *@return    Whether the job was accepted
   */
  public synchronized boolean setJob(URLStorage job) {
    // The check and the claim of readiness happen in one synchronized call, so two callers cannot
    // both hand a job to the same idle worker.
    if (!getReadyState()) {
      return false;
    }

    setReadyState(false);
    startingPoint = job;

    return true;
  }


  /**
   *  Gets the ReadyState attribute of the WebWorker object
   *
   *@return    The ReadyState value
   */
  public boolean getReadyState() {
    return readyState;
  }


  /**
   *  Sets the ReadyState attribute of the WebWorker object
   *
   *@param  ready  The new ReadyState value
   */
  public void setReadyState(boolean ready) {
    this.readyState = ready;
  }


  /**
   *  Main processing method for the WebWorker object
   */
  public void run() {

    while (!finished) {
      // Polls until a job arrives or the worker is told to finish.
      while (!isJobWaiting() && !finished) {
        try {
          Thread.currentThread().sleep(SLEEP_INTERVAL);
        } catch (InterruptedException ie) {
        }
      }

      if (isJobWaiting()) {
        doJob();
      }
    }
  }

  /**
   *  Return a list of URLS to loop through.
   *
   *@return    The URLS value
   */
  public ArrayList getURLS() {
    return toCrawl;
  }

  /**
   *  Processes the job that has been assigned to this worker.
   */
  public void doJob() {

    // Links from the previous job are dropped here, so callers must collect getURLS() before they
    // assign the next job.
    toCrawl.clear();

    if (startingPoint == null) {
      Log.log("Unexpected NULL pointer caught at start of WebWorker.doJob()");
      return;
    }

    // Robots flags and output files are reset for every job, so a NOINDEX or NOFOLLOW on one page
    // does not carry over to the next.
    indexable = true;
    parseable = true;
    metaDataFile = null;
    webContents = null;

    URL currentURL = startingPoint.getURL();
    int currentDepth = startingPoint.getDepth();

    // A URL that is blocked is never fetched. The worker resets itself and becomes ready again at
    // once.
    if (!checkAllowed(currentURL.toExternalForm(), disallowedURLs)) {
      redirectCount = 0;
      redirectPoint = null;
      startingPoint = null;
      setReadyState(true);
      return;
    }

    try {
      // Each pass follows the Location header that the previous read stored in redirectPoint. The
      // loop stops when a response does not redirect or when the redirect limit is reached.
      do {
        if (redirectPoint != null) {
          currentURL = redirectPoint.getURL();
        }
        redirectPoint = null;
        //Read the web page so we can parse it.
        webContents = readTheWebPage(currentURL);
      } while ((redirectPoint != null) && (redirectCount < maxRedirects));

      // Links are only gathered when robots directives allow following, the page is above the
      // depth limit, and a content file was written.
      if (parseable && (currentDepth < maxDepth) && (webContents != null)) {
        //parse the web page for additional links
        parseContentsForMoreUrls(webContents, currentURL, currentDepth);
      }
    } catch (SpiderServiceException sse) {
      if (GlobalData.debugLevel > 8) {
        Log.log(sse);
      }
    } finally {
      // Clearing startingPoint is what makes isJobWaiting false again, so the run loop waits for
      // the next job.
      redirectCount = 0;
      redirectPoint = null;
      startingPoint = null;
    }
    setReadyState(true);
  }


  /**
   *  Checks whether a job has been assigned to this worker.
   *
   *@return    Are we ready to be taken out of loop.
   */
  private synchronized boolean isJobWaiting() {
    return (startingPoint != null);
  }

  /**
   *  Makes a metadata file for the temp file. Pumps the metadata from a string
   *  reader to an IO output
   *
   *@param  f                Temp file that contains the content of the webpage
   *@param  url              Original URL of the webpage
   *@return                  A file object that is the metadata file
   *@exception  IOException  Possibly unable to open a stream to the metadata
   *      file.
   *@see                     StringReader
   *@see                     BufferedWriter
   *@see                     DataPump
   */
  protected File createMetadataFile(File f, URL url) throws IOException {
    String mainName = f.getName();
    // This relies on the temp file name starting with "spider", which readTheWebPage guarantees.
    // For example, "spider123.html" becomes "metadata123.html".
    String metafileName = "metadata" + mainName.substring("spider".length(), mainName.length());
    // The metadata file goes in a "metadata" subdirectory of the temp file's directory. The root
    // directory is handled separately to avoid a doubled separator.
    String pathName = f.getParent() + (f.getParent().equals(File.separator) ? "metadata" : (File.separator + "metadata"));
    File metadataFile = new File(pathName, metafileName);
    StringBuffer sb = new StringBuffer();
    // The output is key=value lines: the original URL, the path of the cached copy, and the
    // last-modified time in milliseconds since the epoch.
    sb.append("original.location=").append(url.toString() + "\n")
    .append("temp.location=").append(f.getAbsolutePath() + "\n")
    .append("last.modified=").append(lastModifiedDate + "\n");
    StringReader metadataInput = new StringReader(sb.toString());
    BufferedWriter writer = new BufferedWriter(new FileWriter(metadataFile));
    DataPump.pump(metadataInput, writer);
    writer.close();
    metadataInput.close();
    return metadataFile;
  }


  /**
   *  Download the contents of the webpage either as text or as binary
   *
   *@param  url                         URL of the html page we're going to spider
   *@return                             File object of the cache copy of the web
   *      page
   *@exception  SpiderServiceException  thrown for all sorts of errors
   *@see SpiderServiceException 
   */

  private File readTheWebPage(URL url) throws SpiderServiceException {
    //Read a web page and store its contents in a temp file.
    HttpURLConnection conn = null;
    InputStream connInputStream = null;
    File result = null;

    try {
      conn = (HttpURLConnection) url.openConnection();

      if (httpHeaders != null && !httpHeaders.isEmpty()) {
        Iterator i = httpHeaders.keySet().iterator();
        String key = null;
        String value = null;

        while (i.hasNext()) {
          key = (String) i.next();
          value = (String) httpHeaders.get(key);
          if (key != null && value != null) {
            conn.setRequestProperty(key, value);
          }
        }
      }
      //Try and get a response code (rcode) from the http site
      int rcode = -1;
      try {
        // getResponseCode sends the request. Header values must all be set before this line.
        rcode = conn.getResponseCode();
      } catch (IOException io) {
        throw new SpiderServiceException("IOException: " + io.getMessage() + " URL:" + url.toString());
      }
      //default to the current time
      lastModifiedDate = System.currentTimeMillis() + "";
      // HttpURLConnection returns 0 when the server sends no Last-Modified header, and in that
      // case the current time is kept.
      long lastModifiedLong = conn.getLastModified();

      //if server provides a specific date, use it instead of the default
      if (lastModifiedLong != 0) {
        try {
          lastModifiedDate = Long.toString(lastModifiedLong);
        } catch (NumberFormatException nfe) {
        }
      }

      //Only a code between 200 and 300 carries contents to store
      if (rcode >= 200 && rcode < 300) {
        //Get the URL contents
        url = conn.getURL();
        connInputStream = conn.getInputStream();

        String parseIt = null;
        String extension = url.getPath();
         
        if ((extension != null) && (!extension.equals("")) && (!extension.endsWith("/")) && (extension.lastIndexOf(".") > extension.lastIndexOf("/"))) {
            // Takes the text after the last dot, so "/docs/a.pdf" gives "pdf". A path that ends in
            // "/" or whose file name has no dot is treated as html.
            extension = extension.substring(extension.lastIndexOf(".") + 1, extension.length());
        }  //No file name given: treat it as html.
         else {
            extension = "html";
        }
        //Go get the file
        parseIt = getText(connInputStream, extension);
        if (useRobotsExclusionDirectives) {
          // This must run before the indexable check below, because a NOINDEX directive stops the
          // page from being written to disk.
          parseMetaTagForRobotsDirectives(parseIt);
        }

        if (indexable) {
          // The "spider" prefix is the one that createMetadataFile removes.
          result = File.createTempFile("spider", "." + extension, new File(BasicSpider.getTempDir()));
          metaDataFile = createMetadataFile(result, url);

          // For Japanese, the content is written as Shift_JIS. This applies to every file with
          // Locale.JAPANESE, but with Locale.JAPAN only to the configured text extensions. The
          // same rule applies in getText.
          if (locale.equals(Locale.JAPANESE) || (locale.equals(Locale.JAPAN) && checkTextExtensions(extension))) {
            FileOutputStream outStream = new FileOutputStream(result);
            JapaneseConverter.writeSjisData(parseIt, outStream);
            outStream.close();
          } else {
            StringReader sr = new StringReader(parseIt);
            FileWriter fw = new FileWriter(result);
            DataPump.pump(sr, fw);
            fw.close();
            sr.close();
          }
        }
      }

      // Only 301 and 302 are followed. The Location header is stored, and doJob fetches it on its
      // next pass.
      if (rcode == 301 || rcode == 302) {
        String urlString = conn.getHeaderField("Location");
        redirectPoint = new URLStorage(urlString, currentDepth);
        redirectCount++;
      } else if (rcode < 200 || rcode >= 400) {
        //If we've got a code that isn't between 200 and 400, something is broken
        if (DEBUG) {
          throw new SpiderServiceException(url.toString() + ": " + rcode + " - " + conn.getResponseMessage());
        }
        // Outside debug mode, an error status is not reported. The worker simply produces no file.
        result = null;
      } else if (result == null) {
        // Any other 2xx or 3xx response that produced no file is reported as an exception. This
        // includes 2xx pages marked NOINDEX.
        throw new SpiderServiceException("Unable to create temp file.");
      }
    } catch (SpiderServiceException sse) {
      throw sse;
    } catch (Exception e) {
      Log.log(e);
      result = null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }

      if (connInputStream != null) {
        try {
          connInputStream.close();
        } catch (IOException io) {
        }
      }
    }
    return result;
  }


  /**
   *  Checks the extensions to make sure the file belongs in the "text treatment"
   *  category.
   *
   *@param  extension  File extension to check
   *@return     Does it have a text extension.
   */
  private boolean checkTextExtensions(String extension) {
    for (int z = 0; z < textExtensions.length; z++) {
      if (extension.equalsIgnoreCase(textExtensions[z])) {
        return true;
      }
    }
    return false;
  }

  /**
   *  Get all of the additional links out of the data. Relative links are
   *  resolved against the given base URL.
   *
   * @param   webContents    File containing the all of the web page data.
   * @param   baseURL        URL the page was read from
   * @param   currentDepth   Crawl depth of the page
   */
  private void parseContentsForMoreUrls(File webContents, URL baseURL, int currentDepth) {
    if (currentDepth >= maxDepth) {
      return;
    }
    String baseLocation = baseURL.getHost();
    int basePort = baseURL.getPort();
    // The default port 80 and "no port given" (-1) are left out of the host part.
    if (basePort != 80 && basePort > -1) {
      baseLocation += ":" + Integer.toString(basePort, 10);
    }

    String path = baseURL.getPath();

    if (!(path.endsWith("/"))) {
      // Reduces the path to its directory. For example, "/a/b.html" becomes "/a/", and an empty
      // path becomes "/".
      path = (path.length() == 0) ? "/" : path.substring(0, path.lastIndexOf("/") + 1);
    }
    String protocol = baseURL.getProtocol() + "://";

    //Read the stored web page
    String text = getText(webContents);
    for (int i = 0; i < patterns.length; i++) {
      processPattern(text, i, protocol, path, baseLocation, currentDepth);
    }
  }
 

  /**
   * Parse the content of a META tag that might contain directives for robots search engines. If the directives are detected, then set appropriate values
   * for the parseable and indexable fields.
   *
   *@param  text  Web page in String format
   */
  private void parseMetaTagForRobotsDirectives(String text) {
    MatchResult result = null;
    PatternMatcherInput input = new PatternMatcherInput(text);
    while (matcher.contains(input, robotsPattern)) {
      int groupCount = 0;
      result = matcher.getMatch();
      groupCount = result.groups();
      if (groupCount > 1) {
        // groups() counts group 0, the whole match, so the captured values start at group 1.
        for (int i = 1; i < groupCount; i++) {
          // The content value is split on commas, so "noindex, nofollow" sets both flags.
          StringTokenizer st = new StringTokenizer(result.group(i), ",");
          while (st.hasMoreTokens()) {
            String robotsDirective = st.nextToken().trim();
            if (robotsDirective.equalsIgnoreCase("NOINDEX")) {
              indexable = false;
            }
            if (robotsDirective.equalsIgnoreCase("NOFOLLOW")) {
              parseable = false;
            }
          }
        }
      }
    }
  }


  /**
   *  Process an individual parsing pattern to match all of the different links in the
   *  web page
   *
   *@param  text      web page in String format
   *@param  i         Index into array of patterns
   *@param  protocol  http:// or https://
   *@param  path      second part of the URL
   */
  private void processPattern(String text, int i, String protocol, String path, String baseLocation, int currentDepth) {
    MatchResult result = null;

    PatternMatcherInput input = new PatternMatcherInput(text);
    while (matcher.contains(input, patterns[i])) {
      int groupCount = 0;
      result = matcher.getMatch();

      groupCount = result.groups();
      if (groupCount > 1) {
        processGroups(result, groupCount, protocol, path, baseLocation, currentDepth);
      }
    }
  }


  /**
   *  Process a group of URLs within a web page
   *
   *@param  result      Web page reference
   *@param  groupCount  size of the group
   *@param  protocol    http:// or https://
   *@param  path        second part of the URL
   */
  private void processGroups(MatchResult result, int groupCount, String protocol, String path, String baseLocation, int currentDepth) {
    // Group 0 is the whole tag and is skipped. Only captured link groups are turned into URLs.
    for (int subGroupCounter = 1; subGroupCounter < groupCount; subGroupCounter++) {
      URL newURL = null;
      String prelimURL = result.group(subGroupCounter);
      StringBuffer finishedURL = new StringBuffer();
      if (!(prelimURL.matches("[a-zA-Z][a-zA-Z0-9+.\\-]*:[\\s\\S]*"))) {
        if (prelimURL.toLowerCase().startsWith("/")) {
          finishedURL.append(protocol + baseLocation + prelimURL);
        } else {
          finishedURL.append(protocol + baseLocation + path + prelimURL);
        }
      } else if (prelimURL.toLowerCase().startsWith("http://") || prelimURL.toLowerCase().startsWith("https://")) {
        finishedURL.append(prelimURL);
      } else {
        // Links with any other scheme, such as mailto: or javascript:, are not crawled.
        continue;
      }
      String ret = resolveURL(finishedURL.toString());
      if (!ret.equals("")) {
        // Discovered links are one level deeper than the page they were found on.
        toCrawl.add(new URLStorage(ret, currentDepth + 1));
      }
    }
  }

  /**
   *  Will attempt to figure out how to read from the input stream. If the file type is considered a text type. The textExtensions are used to determine the file type.
   *
   *@param  inStream  Not null InputStream object used to read from.
   *@param  extension  File extension used to know how to "read" the byte stream being used.
   *@return           String of the byte stream - maybe using JapaneseConverter
   */
  private String getText(InputStream inStream, String extension) {
    BufferedReader br = null;
    try {
      if (locale.equals(Locale.JAPANESE) || (locale.equals(Locale.JAPAN) && checkTextExtensions(extension))) {
        return JapaneseConverter.getDataAutoDetect(inStream);
      }
      StringBuffer buf = new StringBuffer();
      // Lines are rejoined with "\n", so the original line endings are normalized.
      br = new BufferedReader(new InputStreamReader(inStream));
      String s;
      while ((s = br.readLine()) != null) {
        buf.append(s);
        buf.append("\n");
      }
      return buf.toString();
    } catch (Exception e) {
      Log.log(e);
      // On a read failure the page is treated as empty. No robots directives are found, and an
      // empty file is still written.
      return "";
    }
  }

  /**
   *  Get the text contents of a web page
   *
   *@param  webContents  Object that represents the disk file that contains the web page
   *@return              File not found, or IO exception means we send back a chunk of text that contains ""
   */
  private String getText(File webContents) {
    StringBuffer text = new StringBuffer();

    long fileLength = webContents.length();

    BufferedReader fileInput = null;
    try {
      fileInput = new BufferedReader(new FileReader(webContents));
      // The whole file is read in one call, sized by the file length on disk.
      char bytes[] = new char[(int) fileLength];
      fileInput.read(bytes);

      text = new StringBuffer(new String(bytes));

      fileInput.close();

    } catch (Exception e) {
      Log.log(e);
    }

    return text.toString();
  }


  /**
   *  Removes the references to the parent directory ("/../") together with
   *  the directory they refer back to.
   *
   *@param  url  url to fix
   *@return      fixed URL, maybe.
   */
  private static String resolveURL(String url) {
    String ret = url;
    int i = ret.indexOf("/../");

    while (i > 0) {
      String substring = ret.substring(0, i - 1);
      int j = substring.length() - new StringBuffer(substring).reverse().toString().indexOf("/");
      StringBuffer sb = new StringBuffer(ret);
      // replace appropriate substring with an empty string
      ret = sb.replace(j, i + "/../".length(), "").toString();
      i = ret.indexOf("/../");
    }

    return ret;
  }

  public void setDisallowedURLs(String[] disallowedURLs) {
    this.disallowedURLs = disallowedURLs;
  }

  private static boolean checkAllowed(String urlString, String[] disallowedURLs) {
    String baseURL = extractBaseURL(urlString);
    String disallowedURL = null;
    for (int i = 0; i < disallowedURLs.length; i++) {
      disallowedURL = baseURL + disallowedURLs[i];
      if (urlString.startsWith(disallowedURL)) {
        return false;
      }
    }

    return true;
  }

  private static String extractBaseURL(String urlString) {
    int i = urlString.indexOf("//");
    int j = urlString.indexOf("/", (i + 1));

    // Skips past the run of slashes after the scheme, so that the next search finds the slash that
    // ends the host.
    while (j - i == 1) {
      i = j;
      j = urlString.indexOf("/", (i + 1));
    }

    i = urlString.indexOf("/", (i + 2));

    String baseURL = null;

    if (i != -1) {
      baseURL = urlString.substring(0, i);
    } else {
      baseURL = urlString;
    }

    return baseURL;
  }

}
