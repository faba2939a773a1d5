package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.SessionDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.object.DefaultUserContext;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.security.SecurityChecker;
import com.ca.portal.base.session.SessionCacher;
import com.ca.portal.base.session.SessionIDLastAccessTimePair;
import com.ca.portal.base.template.TemplateManager;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.EncodingManager;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Allows clients to create new portal sessions or track existing sessions.
 * </p>
 * <p>
 * Creates a thread for cleaning up sessions at regular intervals.
 * </p>
 */
public class SessionManager extends Thread{

	/**
	 * Default cookie name; setSessionCookieName replaces it, and both writing and parsing the
	 * cookie use whatever value is current.
	 */
	private static String sessionCookieName = "sessionid";
	private static String domain = null;
	
	private static long sessionCtr = 0;
	private static boolean debug = false;
	
	/**
	 * Thirty minutes in milliseconds, used until readGlobalProperties reads "user.timeout".
	 */
	private static long sessionDurationMillis = 1800000L;	
	private static SessionCacher sessionCacher = SessionCacher.getInstance();
	/**
	 * Five minutes in milliseconds, used until recomputed from the timeout.
	 */
	private static long lastAccessTimeUpdateInterval = 300000L;
	/**
	 * -1 makes the first pass of run() flush last access times straight away.
	 */
	private static long timeOfLastDBUpdate = -1;
	private static ListeningHelper listener = new ListeningHelper();
    private static boolean sessionsExpire = true;
    
	static{
		try{
			// Verbose session logging needs debug level 11 or higher; if the property is missing
			// or unparsable, debug stays false.
			int debugLevel = Integer.parseInt(Local.getInstance().get("debug.level"));
			debug = debugLevel >= 11;
		}catch(Exception ex){
			Log.log(ex);
		}
	}
	
	/**
	 * Public constructor.
	 */
	public SessionManager(){
		readGlobalProperties();
		// Each instance starts its own cleanup thread, which never ends.
		start(); //  we are caching sessions -- need to see that they expire eventually
	}
	
	/** periodically we must do the job of cleaning up any expired
	 * session records from the session objects table.
	 */
	public void run(){
		while (true){
			long now = System.currentTimeMillis();
			try {			
				readGlobalProperties();
				// Changed last access times are written in batches, at most once per update
				// interval, not on every request.
				if (now > timeOfLastDBUpdate + lastAccessTimeUpdateInterval){
				writeLastAccessTimesToDatabase();
				timeOfLastDBUpdate = now;
				}
				
				if (sessionsExpire)
				    deleteExpired();
				
				// Each pass runs about once a minute; a failure earlier in the pass skips this
				// sleep.
				Thread.sleep(60000);
			}catch (Exception e){
				// errors here are ignored; the loop simply tries again
			}
		} 
	}
	
	private void readGlobalProperties(){
	    try{
			// "user.timeout" is in minutes. 30 gives 1,800,000 ms, so the update interval is 0.333
			// × that = 599,400 ms. 2 gives 120,000 ms and an interval of 39,960, which is raised
			// to the 60,000 floor. If the property is missing or unparsable, every field keeps its
			// previous value.
			long sessPeriodMillis = Long.parseLong(Global.getInstance().get(
                                                "user.timeout")) * 60L * 1000L;

			// A timeout of zero or less turns off expiry, so deleteExpired is never called.
			sessionsExpire = Long.parseLong(Global.getInstance().get("user.timeout")) > 0L;

	        sessionDurationMillis = sessPeriodMillis;
	        lastAccessTimeUpdateInterval =
	                            (long) (0.333 * sessionDurationMillis);
	        int minimumInterval = 60000;
	        if (lastAccessTimeUpdateInterval < minimumInterval)
	            lastAccessTimeUpdateInterval = minimumInterval;
	    }catch (Exception ex){}
	}
	
	/**
	 * Creates a new session and adds the session object to the cache.  Does not log the user in, but
	 * rather just sets up the unique user ID with the particular key.  Note that it does set up
	 * the template key for the user, which is used for template access determination.<br><br>
	 *
	 * It does write the session data to the database as well
	 * @param user a portal user object to use in creating the session ID
	 * @return a portal session object which is the newly created session for the user
	 */
	public static PortalSession createSession(User user, 
			String locale, int userAgent, String ip, String sessionPassword){
			
		// Fifteen random characters plus a running counter, so two sessions differ even if their
		// random parts match.
		String id = Misc.randomString(15) + sessionCtr++;
		
		String userName = user.getObjectName();
		if (null == userName){ userName = "";}
		
		long userKey = user.getObjectKey();
		
		
        // The localized template is preferred; if the lookup throws, the user's own template key
        // is used.
        int templateKey = 0;
        try{
            templateKey = findTemplateKey(user.getUserRec().getTemplateKey(), locale);
            
        }catch (PortalException ex){
			templateKey = user.getUserRec().getTemplateKey();
        }
		
		PortalSession session = new PortalSession();
		session.setUserKey(userKey);
		session.setUserName(userName);
		session.setLocaleStr(locale);
		session.setTemplateKey(templateKey);
		session.setIp(ip);
		session.setUserAgent(userAgent);
		session.setId(id);
		
		// The session password is kept only when the global flag allows it; otherwise it is stored
		// as an empty string.
		if (GlobalData.SHOW_PASSWORDS_IN_API)
			session.setSessionPassword(sessionPassword);
		else
			session.setSessionPassword("");
		
		// add session to cache
		sessionCacher.addSession(session);
		
		// if a regular user (not admin or guest) & session limits are switched on ...
		if ("true".equalsIgnoreCase(Local.getInstance().get(
					"limit.user.session"))
				&& !user.isAdmin() && !user.isGuest()){
				
			// With session limits on, every earlier database session of this user is removed from
			// the database and the cache. The new session is saved only afterwards, so it is not
			// among those deleted.
			try{
				String sessions[] = SessionDbAdapter.getUserSessions(userKey);
				for (int i = 0; i < sessions.length; i++){
					SessionDbAdapter.delete(sessions[i]);
					SessionManager.sessionCacher.removeSession(sessions[i]);
				}
			}catch (Exception ex){ Log.log(ex); } 
		}
		
		try{
			// A failed save is only logged; the session is still returned and lives in the cache.
			SessionDbAdapter.save(session);
		}catch (Exception ex){ Log.log(ex); }
		
		return session;
		
	}
	
	
	/** 
	 * @return the current PortalSession object for this sessionID
	 */
	public static PortalSession getSession(String sessionID){
		
		PortalSession session = null;
		// first look in the cache for this
		session = sessionCacher.getSession(sessionID);
		
		// On a cache miss the session is loaded from the database and cached.
		if (session == null){ // ask the DB
		try{
				session = SessionDbAdapter.load(sessionID);
				// save this one in the cache
				sessionCacher.addSession(session);
			}catch (Exception ex){ Log.log(ex); }
		}
		return session;
	}
	
	/**
	 * Searches for a valid session matching the session ID provided.<br>
	 * Note that it registers the update of last access time for this session
	 * (the cacher checks its session to see if the last access time change is significant,
	 * and flushes the session to the db if so.
	 * @return a valid PortalSession object based on the session ID provided, or null
	 * if no session with that ID exists
	 */
	public static PortalSession getSession(HttpServletRequest req, HttpServletResponse response){
		
		// The cookie header wins. Failing that, the "SESSION" request parameter is used and sent
		// back as a cookie, so later requests carry it.
		String cookieValue = SessionManager.getCookieFromHeader(req);
		if (null == cookieValue){
				// for the case when cookies are not set
				try{
					String sessionStr = req.getParameter("SESSION"); // if cookie not set, get it from params
					cookieValue = sessionStr;
					if (sessionStr != null) SessionManager.addSessionCookie(sessionStr, response);
				}catch(Exception ex){
				}
		}
		
		
		PortalSession session = null;
		// first look in the cache for this
		session = sessionCacher.getSession(cookieValue);
		
		// if there's an incoming session that isn't in our cache, ask the db & if it's null that should be OK
		if (session == null && null != cookieValue){
		// The database is asked only when an id was supplied; a null result is not cached.
		try{
                        session = SessionDbAdapter.load(cookieValue);
                        if (session != null)
                                sessionCacher.addSession(session);
                }catch (Exception ex){ Log.log(ex); }
		if (session != null && debug){
			Log.log("SESSION: " + session);
			if (session != null){
			Log.log("SESSION LAST ACCESSED: " + session.getLastAccessedTime());
			Log.log("CHANGING TO : " + System.currentTimeMillis());
			}
		}
		}
		return session;
	}

	/**
	 * Searches for a valid session matching the session ID provided<br>
	 * and Ip address
	 * @return a valid PortalSession object based on the session ID provided
	 */
	public static PortalSession getValidatedSession(HttpServletRequest request, HttpServletResponse response) throws Exception{
			PortalSession session = SessionManager.getSession(request, response);
			if (session != null){
		  // With IP binding on, a session used from a different address than the one it was
		  // created with fails with an exception. If either address is unknown, the session is
		  // accepted.
		  if(SecurityChecker.getInstance().bindSessionsToIpAddresses()){
				String sessionIp = session.getIp();
				String remoteIp = request.getRemoteAddr();

				if (sessionIp != null && remoteIp != null && !sessionIp.equals(remoteIp))
						throw new Exception();
				}
			}
			return session;
	}


	
	/**
	 * The session is loaded first so user cleanup can run before its record is deleted. Any
	 * exception skips the remaining steps.
	 */
	public static void invalidate(String sessionID){
	try{
		PortalSession invalidSession = null;
		
		invalidSession = SessionDbAdapter.load(sessionID);
		
		if(invalidSession != null){
			Local.getInstance().getUserCleanup().userCleanup(invalidSession.getUserName(), 
						invalidSession.getUserKey());
		}
		
		SessionDbAdapter.delete(sessionID);
		sessionCacher.removeSession(sessionID);
	}catch (Exception ex){ Log.log(ex); }
	}

	private static void writeLastAccessTimesToDatabase(){
		try{
        // Only sessions the cacher reports as changed are written.
        SessionIDLastAccessTimePair[] sessions = sessionCacher.getChangedSessions();
        for (int i = 0; i < sessions.length; i++)
                SessionDbAdapter.updateLastAccessTime(sessions[i]);
		}catch (Exception ex){ Log.log(ex); }
    }

	/**
	 * Called when a session is being garbage collected.
	 * This basically just saves us from a memory leak
	 * @param session the session to remove from the user key map
	 */
	static void sessionFinalizing(PortalSession session){
	    // Key and id are read first because they are all the user key map removal needs.
	    long userKey = session.getUserKey();
	    String sid = session.getId();
	    session = null;
	    sessionCacher.removeSessionIDFromUserKeyMap(userKey, sid);
	    
	}
	
	
	public static void setUserMessage(PortalSession session, String message){
		String sid = session.getId();
		if (sid != null){
		try{
			SessionDbAdapter.setUserMessage(sid, message);
		}catch (PortalException ex){Log.log(ex);}
		}
	}
	
	
	
	/**
	 * @returns an instantiated user context.
	 * As yet not set up to be able to restore a previous user context.
	 */
	public static UserContext createUserContext(PortalSession session) throws PortalException{
		session.getUser();

		Mount.getInstance();
		DefaultUserContext uc = new DefaultUserContext(session,
				                Mount.getMountPointer(), TemplateManager.getTemplate(session) );
		uc.setSessionId(session.getId());
		return uc;
	}
	

	
	
	
	
	/**
	 * @return the PortalUser object associated with this session.
	 */
	public static User createUser(PortalSession session) throws PortalException{
		User user = UserDbAdapter.getUser(session.getUserKey());
		return user;
	}
	
	/** 
	 * Gets all open sessions for the given user
	 * @param username the user's name.
	 * @return an array of open sessions for this user.
	 */
	public static PortalSession[] getSessionIds(String username){
		// If loading throws, an empty array is returned.
		PortalSession[] ids = new PortalSession[0];
		try{
			ids = SessionDbAdapter.loadAll(username);
		}catch (Exception ex){ Log.log(ex); }
		
		return ids;
	}
	
	/**
	 * Add a session cookie
	 */
	public static void addSessionCookie(String id, HttpServletResponse res){
		     // Path "/" sends the cookie with every request to the host.
		     Cookie cookie = new Cookie(sessionCookieName, id);
             cookie.setComment("Session ID");
             cookie.setPath("/");
		// only set a domain when one is configured
		if (domain != null && ! "null".equalsIgnoreCase(domain) && domain.length() != 0){
		     cookie.setDomain(domain);
		}
		     // With a null response the cookie is built but not sent.
		     if (res != null)
		             res.addCookie(cookie);
	}
	
	
	/**
	* @return  an array of user sessions (one page)
	*
	* @param pageSize and pageNumber select the page to load
	 */
	public static PortalSession[] getPagedSessions(int pageSize, int pageNumber){
		// If loading throws, this array of pageSize null entries is returned, not an empty one.
		PortalSession[] sessions = new PortalSession[pageSize];
		try{
			sessions = SessionDbAdapter.loadPageOfSessions(pageSize, pageNumber);
		}catch (Exception ex){ Log.log(ex); } 
		
                return sessions;
   }


	/**
	* @return  an array of all user sessions
	*
	 */
	public static PortalSession[] getAllSessions(){
		PortalSession[] sessions = new PortalSession[0];
		try{
			sessions = SessionDbAdapter.loadAll();
		}catch (Exception ex){ Log.log(ex); }

                return sessions;
   	}

	/**
	 * @return  int count of all user sessions for the system
	 */
	public static int getSessionCount(){
		int sessionCount = 0;
		try{
			sessionCount = SessionDbAdapter.getSessionCount();
		}catch (Exception ex){ Log.log(ex); } 

		return sessionCount;
	}


	public static int getUserCount(){
		int userCount = 0;
		try{
			userCount = SessionDbAdapter.getUserCount();
		}catch (Exception ex){ Log.log(ex); }

                return userCount;

        }
 
	
	
	public static void setTemplateKey(PortalSession session, int templateKey){
		String sid = session.getId();
		if (sid != null){
		try{
			SessionDbAdapter.setTemplateKey(sid, templateKey);
		}catch (PortalException ex){Log.log(ex);}
		}
	}	
	
	
       /*
        * records that this session has been authorized for the given object
       */
       public static void setSessionAuthorizedForObject(PortalSession session, long objectKey){
               String sid = session.getId();
               try{
                       SessionDbAdapter.addAuthenticatedObject(sid, objectKey);
               }catch (Exception ex){ Log.log(ex); }
       }

       public static boolean isSessionAuthorizedForObject(PortalSession session, long objectKey){
		String sid = session.getId();
		try{
			return SessionDbAdapter.isAuthenticatedObject(sid, objectKey);
		}catch (Exception ex){ Log.log(ex); }
		// Any failure counts as not authorized.
		return false;
	}
	


	/**
	 * @param the cookie name to use for sessions
	 */
	public static void setSessionCookieName(String name){
		sessionCookieName = name;
	}
	
	public static String getSessionCookieName(){
		return sessionCookieName;
	}
	
	/**
	 * @param the domain to use for the session cookie (null means let the server figure
	 * 		out the domain in its own way)
	 */
	public static void setSessionCookieDomain(String dom){
		domain = dom;
		// A blank domain is stored as null.
		if  (domain != null && domain.trim().length() == 0){ domain = null; }
	}
	
	public static String getSessionCookieDomain(){
		return domain;
	}

    /**
     * Picks the template that best fits the given locale.
     *
     * A template belonging to the user's template (the template itself or one
     * pointing to it) with the exact locale wins outright; next comes one of those
     * with the same language. Failing that, any other template with the exact
     * locale, then any other template whose locale is the bare language.
     *
     * if none of those exist, then the default template for the user will be assigned.
     *
     */
    public static int  findTemplateKey(int templateKey, String locale) throws PortalException{
        // Ranking: 5 is the exact locale on one of the user's templates and ends the search. 4 is
        // the same language on one of the user's templates. 3 is the exact locale on another
        // template, and 2 is the bare language on another template. For example, with user
        // template 7 and locale "de_AT", a template pointing to 7 with "de_DE" (4) beats an
        // unrelated "de_AT" (3).
        Locale nativeLocale = EncodingManager.getLocale(locale);
        String fullLocaleString = nativeLocale.toString();
        String languageString = nativeLocale.getLanguage();

        int match = 0;
        int localizedTemplateKey = templateKey;

        try{
            Template[] allTemplates = TemplateManager.getAllTemplates();
            Template template = null;
            for (int i = 0; i < allTemplates.length; i++){
                template = allTemplates[i];

                // A template is one of the user's when its own key or its default pointer equals
                // templateKey.
                if (template.getDefPtr() != templateKey &&
                    template.getTemplateKey() != templateKey){
                    // not one of the user's templates: only the weaker matches apply
                    if (match < 3){
                        // Once a rank of 3 or more is reached, templates outside the user's set
                        // can no longer change the result.
                        if (match < 3 && template.getLocale().equals(fullLocaleString)){
                            match = 3;
                            localizedTemplateKey = template.getTemplateKey();
                        }else if (match < 2 && template.getLocale().equals(languageString)){
                            match = 2;
                            localizedTemplateKey = template.getTemplateKey();
                        }
                    }
                }else{
                    if (template.getLocale().equals(fullLocaleString)){
                        match = 5;
                        localizedTemplateKey = template.getTemplateKey();
                        break;
                    }

                    // zh_TW is never matched by language alone
                    if (match < 4 && template.getLocale().substring(0,2).equals(languageString)
                            && ! locale.equalsIgnoreCase("zh_TW")){
                        // Only the first two characters of the template locale are compared with
                        // the language.
                        match = 4;
                        localizedTemplateKey = template.getTemplateKey();
                    }
                }
           }
        }catch (PortalException ex){
            // A failed template lookup keeps the best match found so far.
            Log.log(ex);
        }
        // Without a match, the user's own template key is returned.
        if (match < 2)
            localizedTemplateKey = templateKey;
        return localizedTemplateKey;
    }


	/**
	 * Removes expired sessions from the database and the cache.
	 */
	private void deleteExpired(){
		// Sessions not accessed since this cutoff are expired. With 30 minutes and a current time
		// of 10,000,000 ms, the cutoff is 8,200,000 ms.
		long fromTime = System.currentTimeMillis() - sessionDurationMillis;
		try {
            // User cleanup must run before the rows are deleted, while the expired sessions can
            // still be loaded.
            if ("true".equals(Local.getInstance().get("user.cleanup.on.session.expire"))){
    			PortalSession expired[] = SessionDbAdapter.getExpired(fromTime);
                for (int i=0;i < expired.length;i++){
                    Local.getInstance().getUserCleanup().userCleanup(expired[i].getUserName(),expired[i].getUserKey());
                }
			}
		    // Database and cache are purged with the same cutoff.
		    SessionDbAdapter.deleteExpired(fromTime);
			sessionCacher.removeSessionsOlderThan(fromTime);
		}catch (Exception ex){ Log.log(ex); }
	}

	/**
	 * Retrieves the current session ID from the Cookie in the header, so that we can start
	 * the session based on the information in the cookie.
	 * @param req HttpServletRequest containing the info from the web client
	 */
	private static String getCookieFromHeader(HttpServletRequest req){
		String cookieHeader = req.getHeader("Cookie");
		String cookieValue = null;
		if (debug)
			Log.log("getSession:Cookie Header: " + cookieHeader);
		if (cookieHeader != null){
			// The raw header is split on ';' and spaces. The last cookie with a matching name
			// wins, and its value is everything after the first '='.
			StringTokenizer parser = new StringTokenizer(cookieHeader, "; ");
			while (parser.hasMoreTokens()){
				String cookie = parser.nextToken();
				// Matching on name plus '=' keeps a cookie whose name only starts with the session
				// cookie name from matching.
				if (cookie.startsWith(sessionCookieName + "=")){
					cookieValue = cookie.substring(cookie.indexOf("=") + 1);
				}
			}
		}
		return cookieValue;
	}

	private static void printCookieInformation(Cookie cookie){
		if (cookie == null){
			Log.log("NULL COOKIE");
		}else{
			Log.log(cookie);
			Log.log(":  Cookie Information: ");
			Log.log(cookie.getName());	Log.log("=");
			Log.log(cookie.getValue());
			Log.log(", Comment=");		Log.log(cookie.getComment());
			Log.log(", Domain=");		Log.log(cookie.getDomain());
			Log.log(", Max-Age=");		Log.log("" + cookie.getMaxAge());
			Log.log(", Path=");		Log.log(cookie.getPath());
			Log.log(", Secure=");		Log.log("" + cookie.getSecure());
			Log.log(", Version=");		Log.log("" + cookie.getVersion());
		}
	}
	
	/**
	 * Created in a static field, so it registers with the event broker once, when SessionManager
	 * is loaded.
	 */
	private static class ListeningHelper implements PortalEventListener{

		ListeningHelper(){
			EventBroker.getInstance().addListener(this);
		}
		
		public void notify(PortalEvent e){
			if (e.getType() == PortalEvent.TYPE_SESSION_INVALIDATED){
				// a single session id
				try{
					// A session invalidation event carries one id; a user deletion carries an
					// array of ids. Any other info type fails the cast and is logged.
					String sessionID = (String) e.getInfo();
					SessionManager.invalidate(sessionID);
				}catch (Exception ex){ Log.log(ex); }
			}else if (e.getType() == PortalEvent.TYPE_USER_DELETED){
				// an array of session ids
				try{
					String sessionIDs[] = (String[]) e.getInfo();
					for (int i = 0; i < sessionIDs.length; i++){
						SessionManager.invalidate(sessionIDs[i]);
					}
				}catch (Exception ex){ Log.log(ex); }
			}
		}
	}
}
