package com.ca.portal.base.session;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.util.ForgetfulHashMap;
import com.ca.portal.util.Log;
import com.ca.portal.util.SoftHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class caches session objects on behalf of the application.
 */

public class SessionCacher implements PortalEventListener {
  /**
   * key: a String, a sessionID
   * value: a PortalSession
   *
   * By default the sessions are held softly (SoftHashMap) and may
   * disappear from this map.
   */
  private HashMap sessionsBySessionID = null;

  /**
   * This maps from a Long userKey to an ArrayList of the String sessionIDs
   * for that userKey, so all sessions of a user can be found without
   * searching the whole session cache.
   */
  private HashMap sessionsByUser = null;

  /**
   * This caches lastAccessedTimes so they can be written in a batch
   * periodically.
   * Map: sessionID -> lastAccessTime as a Long in millis since 01/01/1970.
   */
  private HashMap lastAccessTimesBySessionID = null;

  private static SessionCacher instance = new SessionCacher();
  private final boolean DEBUG = false;

  /**
   * The "portal.action" system property picks the map types once for the life of this singleton.
   */
  private SessionCacher() {
    String action = System.getProperty("portal.action");
    if ( action != null && action.length() > 0 ) {
      action = action.trim();
      if ( "-cachehard".equalsIgnoreCase(action) ) {
        Log.log("startup action: cachehard");
        // sessions are held strongly and never dropped by the cache
        sessionsBySessionID = new HashMap();
        sessionsByUser = new HashMap();
        lastAccessTimesBySessionID = new HashMap();
      }
      else if ( "-cachenone".equalsIgnoreCase(action) ) {
        Log.log("startup action: cachenone");
        // sessions are forgotten by the cache
        sessionsBySessionID = new ForgetfulHashMap();
        sessionsByUser = new ForgetfulHashMap();
        lastAccessTimesBySessionID = new ForgetfulHashMap();
      }
      else {
        // The user map is held strongly while sessions are soft, so it can keep IDs of sessions
        // already dropped; removeSessionIDFromUserKeyMap and removeSessionsOlderThan clean these.
        sessionsBySessionID = new SoftHashMap();
        sessionsByUser = new HashMap();
        lastAccessTimesBySessionID = new HashMap();
      }
    }
    else {
      sessionsBySessionID = new SoftHashMap();
      sessionsByUser = new HashMap();
      lastAccessTimesBySessionID = new HashMap();
    }
    EventBroker.getInstance().addListener(this);
  }

  public synchronized void addSession( PortalSession session ) {
    try {
      // A null session throws here and is only logged; nothing is added.
      sessionsBySessionID.put( session.getId(), session );

      Long userKey = new Long(session.getUserKey());
      ArrayList itsSessions = (ArrayList) sessionsByUser.get(userKey);
      if ( itsSessions == null ) {
        // first session of this user; a user may have several sessions
        itsSessions = new ArrayList();
        sessionsByUser.put( userKey, itsSessions);
      }
      // Adding the same session twice appends its ID twice, which is why removals delete every
      // occurrence.
      itsSessions.add(session.getId());
    }
    catch( NullPointerException e ) {
      Log.log(e);
    }
  }

  public synchronized PortalSession getSession(String sessionID) {
    PortalSession session = null;
    try {
      session = (PortalSession) sessionsBySessionID.get(sessionID);

      Long now = new Long( System.currentTimeMillis() );
      // For an unknown or dropped ID the session is null, this throws, null is returned and no
      // access time is recorded.
      session.setLastAccessedTime(now);
      // remember the access time so it can be written later in a batch
      lastAccessTimesBySessionID.put( sessionID, now );
    } catch (NullPointerException npe) {
      // no session found...
    }
    return session;
  }

  public synchronized void removeSession(String sessionID) {
    try {
      PortalSession session = (PortalSession)
          sessionsBySessionID.get(sessionID);
      // An unknown ID throws here, before anything is removed.
      long userKey = session.getUserKey();

      sessionsBySessionID.remove(sessionID);

      ArrayList itsSessions = (ArrayList) sessionsByUser.get( new Long(userKey) );
      Iterator iter = itsSessions.iterator();
      /**
       * Remove any/all occurrences of that sessionID.
       */
      while ( iter.hasNext() ) {
        String thisSessionID = (String) iter.next();
        if ( thisSessionID.equals(sessionID) )
          iter.remove();
      }
      /**
       * Drop the user's entry once no sessions are left in it.
       */
      if ( itsSessions.size() == 0 )
        sessionsByUser.remove(new Long(userKey));
    } catch (NullPointerException npe) {
      // no session by that name found
    }
  }

  /**
   * olderThan is a time in millis; a session last accessed exactly at olderThan is kept.
   */
  public synchronized void removeSessionsOlderThan( long olderThan ) {
    Iterator iter = sessionsBySessionID.keySet().iterator();
    while ( iter.hasNext() ) {
      String sessionID = (String) iter.next();
      PortalSession session = (PortalSession)
          sessionsBySessionID.get(sessionID);
      if ( session != null ) {
        long userKey = session.getUserKey();

        boolean doRemove = session.getLastAccessedTime() < olderThan;

        if ( doRemove ) {
          // Removing through the iterator avoids ConcurrentModificationException while walking the
          // key set.
          iter.remove();
          ArrayList itsSessions = (ArrayList) sessionsByUser.get( new Long(userKey) );

          Iterator innerIter = itsSessions.iterator();
          /**
           * Remove any/all occurrences of that sessionID.
           */
          while ( innerIter.hasNext() ) {
            String thisSessionID = (String) innerIter.next();
            if ( thisSessionID.equals(sessionID) )
              innerIter.remove();
          }
          /**
           * Drop the user's entry once no sessions are left in it.
           */
          if ( itsSessions.size() == 0 )
            sessionsByUser.remove(new Long(userKey));
        }
      }
      else {
        // Keys whose session the cache has already let go are dropped too.
        iter.remove();
      }
    }
  }

  public synchronized void nullifyUserOnSession(long userKey) {
    try {
      ArrayList itsSessions = (ArrayList) sessionsByUser.get(new Long(userKey));
      if ( itsSessions == null )
        return;

      // Only the session objects change; the user's list of session IDs is left as it is.
      int size = itsSessions.size();
      for ( int i=0; i < size; ++i ) {
        // clear the user object on each session of this user
        String sessionID = (String) itsSessions.get(i);
        PortalSession p = (PortalSession) sessionsBySessionID.get(sessionID);
        if ( p != null )
          p.clearUser();
      }
    } catch (NullPointerException e) {
      Log.log(e);
    }
  }

  /**
   * Not synchronized itself; the lock is taken inside nullifyUserOnSession.
   */
  public void notify(PortalEvent event) {
    if ( event.getType() == PortalEvent.TYPE_USER_CHANGED ) {
      try {
        // clear the user on all sessions of the user named in the event
        Long userKey = (Long) event.getInfo();
        // The Long is unboxed here; a null or non-Long event info throws and is only logged.
        nullifyUserOnSession(userKey);
      }
      catch(Exception e) {
        Log.log(e);
      }
    }
  }

  /**
   * Copy and clear happen under one lock, so an access recorded meanwhile goes into the next batch
   * and is not lost.
   */
  public synchronized SessionIDLastAccessTimePair[] getChangedSessions() {
    SessionIDLastAccessTimePair[] sessions = null;
    SessionIDLastAccessTimePair thisOne = null;
    try {
      ArrayList a = new ArrayList();
      Iterator iter = lastAccessTimesBySessionID.keySet().iterator();
      while ( iter.hasNext() ) {
        String sessionID = (String) iter.next();
        Long lastAccessed = (Long) lastAccessTimesBySessionID.get(sessionID);
        thisOne = new SessionIDLastAccessTimePair( sessionID, lastAccessed );
        a.add(thisOne);
      }
      // With no pending times this is an empty array; null is returned only when something throws.
      sessions = new SessionIDLastAccessTimePair[a.size()];
      a.toArray(sessions);
      /**
       * Clear the map so the same access times are not handed out again.
       */
      lastAccessTimesBySessionID.clear();
    }
    catch(Exception e) {
      // After a failure the map is not cleared, so the same times are offered again on the next
      // call.
      Log.log(e);
    }
    return sessions;
  }

  public synchronized void removeSessionIDFromUserKeyMap(long userKey, String sessionID) {
    // removes a sessionID from the userKey's list if the session is no longer cached
    try {
      ArrayList itsSessions = (ArrayList) sessionsByUser.get(new Long(userKey));
      Iterator iter = itsSessions.iterator();
      while ( iter.hasNext() ) {
        String thisSessionID = (String) iter.next();
        if ( thisSessionID.equals(sessionID) ) {
          // only remove it if the session is gone from the main map
          PortalSession session = null;
          session = (PortalSession) sessionsBySessionID.get(sessionID);
          if ( session == null )
            iter.remove();
        }
      }
      if ( itsSessions.size() == 0 )
        sessionsByUser.remove(new Long(userKey));
    }
    catch( Exception e ) {
    }
  }
  
  public static SessionCacher getInstance() {
    return instance;
  }

  private static class CacheDebugger extends Thread {
    private final SessionCacher sessionCacher;

    private CacheDebugger(SessionCacher sessionCacher) {
      this.sessionCacher = sessionCacher;
    }

    public void run() {
      for (;;) {
        try {
          StringBuffer buf = new StringBuffer();
          int stillExist = 0;
          Iterator iter = sessionCacher.sessionsBySessionID.keySet().iterator();
          while ( iter.hasNext() ) {
            PortalSession session = (PortalSession) sessionCacher.sessionsBySessionID.get(iter.next());
            if ( session != null )
              ++stillExist;
          }
          System.out.println( new StringBuffer().append( "SIZES: " ).
                        append( "sessionCacheSize=" ).append( sessionCacher.sessionsBySessionID.size() ).append( " " ).
                        append( "reachable=" ).append( stillExist ).append( " " ).
                        append( "reverseLookupByUserKeySize=" ).append( sessionCacher.sessionsByUser.size() ).append( " " ).
                        append( "LATsNotYetWritten=" ).append( sessionCacher.lastAccessTimesBySessionID.size() ).toString() );
          /**
           * Wake up every 10 seconds.
           */
          Thread.sleep(10000);
        }
        catch (Exception e) {
          Log.log(e);
        }
      }
    }
  }

}
