/*
 * Launches an external spider script for a start URL and depth, but only when this server's key
 * equals the configured search engine server key. The script path is built from the portal.dir
 * system property and the operating system name. Proxy host and port, plus a user name and
 * password decoded from a Basic proxy authorization header, are appended as extra arguments. The
 * process's error output is echoed to standard output, and the call waits for the process to end.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.properties.Environment;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.HttpHeaders;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.Base64;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Runs the Verity spider.
 */

public class VeritySpider implements SpiderService {

  private static final String NT_SPIDER_COMMAND = "spider.bat";
  private static final String UNIX_SPIDER_COMMAND = "spider.sh";
  private static final String proxyOption = "-proxy";
  private static final String proxyAuthorizationOption = "-proxyauth";
  
  public VeritySpider() { }

  public void doSpider(String initialURL, String depth ) {
    // A missing or non-numeric search.engine.portal setting makes parseInt throw
    // NumberFormatException out of doSpider, since nothing here catches it.
    if ( Local.getServer().getServerKey() == Integer.parseInt(Global.getInstance().get("search.engine.portal")) ) {
      String command = System.getProperty("portal.dir") + File.separator + "verity" + File.separator;
      // Any os.name starting with "win", in any case (for example "Windows Server"), selects the
      // .bat script; every other name selects the .sh script.
      if ( System.getProperty("os.name").toLowerCase().startsWith("win") )
        command += NT_SPIDER_COMMAND;
      else
        command += UNIX_SPIDER_COMMAND;
      // Arguments go in the order script, URL, depth, then proxy options. Passing them as an array
      // keeps each value as one argument even if it contains spaces.
      List args = new ArrayList();
      args.add(command);
      args.add(initialURL);
      args.add(depth);
      args.addAll(getProxyArguments());
      runBatch( (String[]) args.toArray(new String[args.size()]) );
    }
  }

  private void runBatch( String command ) {
    StringTokenizer tokenizer = new StringTokenizer(command);
    String[] args = new String[tokenizer.countTokens()];
    for ( int i = 0; tokenizer.hasMoreTokens(); ++i )
      args[i] = tokenizer.nextToken();
    runBatch(args);
  }

  private void runBatch( String[] command ) {
    try {
      Process p = Runtime.getRuntime().exec(command);
      DataPump.drain(p.getInputStream());
      BufferedReader br = new BufferedReader( new InputStreamReader(p.getErrorStream()) );
      BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(p.getOutputStream()) );
      String line = null;
      // The error stream is read until the process closes it, so this loop ends only near process
      // exit, before waitFor.
      while( (line = br.readLine()) != null ) {
        System.out.println("Spidering Error:" + line);
      }
      br.close();
      bw.close();
      p.waitFor();
    }
    catch ( Exception e ) {
      // Failures are only printed, and doSpider still returns normally.
      e.printStackTrace();
    }
  }

  private String getProxySettings() {
    String result = "";
    Iterator iter = getProxyArguments().iterator();
    while ( iter.hasNext() )
      result += " " + iter.next();
    return result;
  }

  /**
   * Returns either nothing or option/value pairs. For example, host "proxy" with port "8080", and
   * a decoded header of "user:pw", gives [-proxy, proxy:8080, -proxyauth, user:pw].
   */
  private List getProxyArguments() {
    List result = new ArrayList();
    try {
      Environment instance = Environment.getInstance();
      String proxyHost = instance.get("http.proxyHost");
      String proxyPort = instance.get("http.proxyPort");
      HttpHeaders.getInstance();
      String proxyAuthorizationHeader = HttpHeaders.getProxyAuthorizationHeader();
      String userName = "";
      String password = "";
  
      if ( proxyAuthorizationHeader != null ) {
        String lookfor = "Basic ";
        // The prefix is searched anywhere in the header, and everything after it is treated as
        // Base64.
        int basic = proxyAuthorizationHeader.indexOf(lookfor);
        if ( basic != -1 ) {
          String encodedString = proxyAuthorizationHeader.substring( basic + lookfor.length() );
          String decodedString = new String( (new Base64()).decode(encodedString) );
          if ( decodedString != null ) {
            int colon = decodedString.indexOf(":");
            // Splits at the first colon, so the password keeps any further colons.
            userName = decodedString.substring( 0, colon );
            password = decodedString.substring( colon + 1 );
          }
        }
      }
      // An empty host adds no proxy option. The port is appended as is, so an empty port yields
      // "host:".
      if ( proxyHost.length() > 0 ) {
        result.add(proxyOption);
        result.add(proxyHost + ":"+ proxyPort);
      }
      if ( userName.length() > 0 ) {
        result.add(proxyAuthorizationOption);
        result.add(userName + ":" + password);
      }
    }
    catch( Exception e ) {
      // Any exception discards partly built arguments, so the spider runs with no proxy options.
      result = new ArrayList();
      Log.log(e);
    }
    return result;
  }

}
