/*
 * Holder pairing a session identifier with its last access time in milliseconds, as returned in
 * batches of changed sessions. No setters exist, so values are fixed once constructed.
 */
package com.ca.portal.base.session;

public class SessionIDLastAccessTimePair {
  private String sessionID;
  private long lastAccessTime;

  // Default constructor
  private SessionIDLastAccessTimePair() { }

  // Convenience constructor
  public SessionIDLastAccessTimePair( String sessionID, long lastAccessTime ) {
    this.sessionID = sessionID;
    this.lastAccessTime = lastAccessTime;
  }

  // Accessors...
  public String getSessionID() {
    return sessionID;
  }

  public long getLastAccessTime() {
    return lastAccessTime;
  }

}
