package com.ca.portal.base.security;

import com.ca.portal.base.properties.Security;
import com.ca.portal.util.Log;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * SecurityChecker decides if issuers of API (XML) requests are allowed.
 */

public class SecurityChecker {
  private final String ALLOW_ALL = "allow.all";
  private final String DENY_ALL = "deny.all";
  private boolean bindSessionsToIpAddresses = false;
  private String apiHostsAllowed = ALLOW_ALL;
  private String[] apiHostsAllowedArray = { apiHostsAllowed };
  
  private static SecurityChecker instance = new SecurityChecker();

  // Single instance; the XML API host allow list is read once, here.
  private SecurityChecker() {
    try {
      String prop = Security.getInstance().get("api.hosts.allowed");
      if ( prop != null && prop.length() >= 0 ) {
        prop = prop.trim();
        apiHostsAllowed = prop;
        StringTokenizer tokenizer = new StringTokenizer(prop,",");
        apiHostsAllowedArray = new String[tokenizer.countTokens()];
        int i = 0;
        while ( tokenizer.hasMoreTokens() )
          apiHostsAllowedArray[i++] = tokenizer.nextToken().toLowerCase();
      }
      prop = Security.getInstance().get("bind.sessions.to.ip.addresses");
      if ( prop != null && prop.trim().length() >= 0 && prop.trim().equalsIgnoreCase("true") ) {
        bindSessionsToIpAddresses = true;
      }
    }
    catch( Exception e ) {
      Log.log("security initialization error.");
    }
  }

  /**
   * Rules:
   *
   *   1. The host's IP address is checked first against the allow list;
   *   2. If that check fails, the host name is checked as well, unless
   *      it is the same as the IP address.
   *
   * @param request
   * @return true if the request should be honored
   */

  public boolean allowXMLRequest( HttpServletRequest request ) {

    if ( ALLOW_ALL.equalsIgnoreCase(apiHostsAllowed) )
      return true;

    if ( DENY_ALL.equalsIgnoreCase(apiHostsAllowed) )
      return false;

    String remoteAddr = request.getRemoteAddr();
    for ( int i=0; i < apiHostsAllowedArray.length; ++i ) {
      if ( matchesWholeParts( remoteAddr, apiHostsAllowedArray[i] ) )
        return true;              // this should cover situations where partial IP addresses are given
    }

    String remoteHost = request.getRemoteHost().toLowerCase();
    if ( remoteHost.equalsIgnoreCase(remoteAddr) )
      return false;

    for ( int i=0; i < apiHostsAllowedArray.length; ++i ) {
      if ( matchesWholeParts( remoteHost, apiHostsAllowedArray[i] ) )
        return true;              // this should cover situations where partial fully qualified host names are given
    }

    return false;
  }

  /**
   * An entry matches the whole name, or its leading or trailing parts up to a dot: "10.1" lets in
   * 10.1.2.3 but not 10.12.2.3, and "example.org" lets in www.example.org but not myexample.org.
   */
  private static boolean matchesWholeParts( String name, String entry ) {
    int rest = name.length() - entry.length();
    return name.equals( entry )
        || ( name.startsWith( entry ) && ( entry.endsWith( "." ) || name.charAt( entry.length() ) == '.' ) )
        || ( name.endsWith( entry ) && ( entry.startsWith( "." ) || name.charAt( rest - 1 ) == '.' ) );
  }

  public boolean bindSessionsToIpAddresses() {
    return bindSessionsToIpAddresses;
  }

  public static SecurityChecker getInstance() {
    return instance;
  }
}
