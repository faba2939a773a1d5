/*
 * Stores portal sessions as rows of POR_SESSION, and the object keys each session is authorized
 * for as rows of POR_SESSOBJPW, through JDBC. getConnectionPreparer registers named prepared
 * statements on a PreparedConnection. Every other method borrows a connection from the
 * PortalDatabase pool, fetches a statement by its name constant, binds parameters, executes, and
 * checks the connection back in within a finally block. Access times are stored as whole seconds
 * and turned back into milliseconds on load. getSessionFromRS maps a result row to a PortalSession
 * for every loader. A SQLException bumps the pool's database error counter, and every failure
 * reaches the caller wrapped in a PortalException.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.session.SessionIDLastAccessTimePair;
import com.ca.portal.resources.util.Misc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Database adapter that handles reading/writing PortalSession objects to POR_SESSION table.
 */

public class SessionDbAdapter {

    public static final boolean DEBUG = false;

    // Raw SQL statements
    public static final String sqlSessionInsert = "INSERT INTO POR_SESSION " +
        " ( SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME ) " +
        " VALUES (?,?,?,?,?,?,?,?,?,?)";
    /**
     * Like the insert text above it, this and most of the following strings repeat SQL that
     * getConnectionPreparer registers under the name constants. If a column list or condition
     * changes, both copies have to be edited together.
     */
    public static final String sqlSessObjPassInsert = "INSERT INTO POR_SESSOBJPW " +
        " ( SID, AUTHORIZEDOBJKEY ) VALUES (?,?)";
    public static final String sqlUpdateSessionMessage = "UPDATE POR_SESSION SET USERMSG = ? WHERE SID = ?";
    public static final String sqlUpdateLastAccessed = "UPDATE POR_SESSION SET LASTACCESSTIME = ? WHERE SID = ?";
    /**
     * The third placeholder repeats the new time, so a row only ever moves forward. Writing 1000
     * over a stored 1200 matches no row and changes nothing; writing 1300 over 1200 updates it.
     */
    public static final String sqlUpdateLastAccessedIfNewer = "UPDATE POR_SESSION SET LASTACCESSTIME = ? WHERE SID = ? AND LASTACCESSTIME < ?";
    public static final String sqlSelectExpired = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE LASTACCESSTIME < ?";
    public static final String sqlDeleteExpired = "DELETE FROM POR_SESSION WHERE LASTACCESSTIME < ?";
    public static final String sqlDeleteSession = "DELETE FROM POR_SESSION WHERE SID = ?";
    public static final String sqlDeleteSessObjPw = "DELETE FROM POR_SESSOBJPW WHERE SID = ?";
    /**
     * The subquery picks out the SIDs of expired sessions in POR_SESSION. It therefore finds them
     * only while those session rows still exist.
     */
    public static final String sqlDeleteSessObjPwUponDeleteExpired = "DELETE FROM POR_SESSOBJPW WHERE SID IN ( SELECT SID FROM POR_SESSION WHERE LASTACCESSTIME < ? ) ";
    public static final String sqlSessionMessage = "SELECT USERMSG FROM POR_SESSION WHERE SID = ?";
    /**
     * Run directly by getSessionCount through a plain Statement. It has no name constant and is
     * not registered by getConnectionPreparer.
     */
    public static final String sqlSessionCount = "SELECT COUNT(*) FROM POR_SESSION";
    /**
     * COUNT(DISTINCT) counts each user name once however many sessions it has, and leaves NULL
     * names out.
     */
    public static final String sqlUserCount = "SELECT COUNT(DISTINCT USERNAME) FROM POR_SESSION";
    public static final String sqlUpdateTemplateKey = "UPDATE POR_SESSION SET TEMPLATEKEY = ? WHERE SID = ?";
    public static final String sqlSessionSelectAll = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION";
    public static final String sqlSessionSelectAllOrdered = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION ORDER BY USERNAME";
    public static final String sqlSessionSelectBySID = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE SID = ?";
    public static final String sqlSessionSelectByUserName = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE USERNAME = ?";
    public static final String sqlSessionSelectByUserKey = "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE USERKEY = ?";
    public static final String sqlSessObjPassSelectBySID = "SELECT SID, AUTHORIZEDOBJKEY FROM POR_SESSOBJPW WHERE SID=?";
    public static final String sqlSIDSelectByUserKey = "SELECT SID, USERKEY FROM POR_SESSION WHERE USERKEY = ?";



    //PreparedStatement name constants.
    public static final String SESSION_SELECT_EXPIRED = "SESSION_SELECT_EXPIRED";
    /**
     * These names are the keys under which getConnectionPreparer registers each statement and
     * under which the methods below fetch it with getPreparedStatement. A key used below must
     * therefore also be registered there.
     */
    public static final String SESSION_DELETE_EXPIRED = "SESSION_DELETE_EXPIRED";
    public static final String SESSION_DELETE_SESSION = "SESSION_DELETE_SESSION";
    public static final String SESSION_DELETE_SESSOBJPW = "SESSION_DELETE_SESSOBJPW";
    public static final String SESSION_DELETE_SESSOBJPWONEXP = "SESSION_DELETE_SESSOBJPWONEXP";
    public static final String SESSION_INSERT_STMT = "SESSION_INSERT_STMT";
    public static final String SESSION_LAST_ACCESSED = "SESSION_LAST_ACCESSED";
    public static final String SESSION_LAST_ACCESSED_IF_NEWER = "SESSION_LAST_ACCESSED_IF_NEWER";
    public static final String SESSION_MESSAGE = "SESSION_MESSAGE";
    public static final String SESSION_OBJPASS_INSERT_STMT = "SESSION_OBJPASS_INSERT_STMT";
    public static final String SESSION_OBJPASS_SELECT_BYSID_STMT = "SESSION_OBJPASS_SELECT_BYSID_STMT";
    public static final String SESSION_SELECT_ALL_STMT = "SESSION_SELECT_ALL_STMT";
    public static final String SESSION_SELECT_ALL_ORDERED_STMT = "SESSION_SELECT_ALL_ORDERED_STMT";
    public static final String SESSION_SELECT_BYSID_STMT = "SESSION_SELECT_BYSID_STMT";
    public static final String SESSION_SELECT_BYUSERKEY_STMT = "SESSION_SELECT_BYUSERKEY_STMT";
    public static final String SESSION_SELECT_BYUSERNAME_STMT = "SESSION_SELECT_BYUSERNAME_STMT";
    public static final String SESSION_UPDATE_MESSAGE = "SESSION_UPDATE_MESSAGE";
    public static final String SESSION_UPDATE_TEMPLATE = "SESSION_UPDATE_TEMPLATE";
    public static final String SESSION_SELECT_SID_BY_USERKEY = "SESSION_SELECT_SID_BY_USERKEY";


    /**
     * Every member of the class is static, so an instance carries no state of its own.
     */
    public SessionDbAdapter() {
    }

    /**
     * Connection preparer that registers the session prepared statements on a connection.
     * @return the connection preparer
     */
    public static ConnectionPreparer getConnectionPreparer() {

        // Each call returns a new anonymous preparer. Its prepareConnection puts every named
        // statement on the given connection, and the methods below rely on their borrowed
        // connection having been prepared this way, since they look statements up only by name.
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection iaConn) throws SQLException {

              // The ten-column select lists registered here must keep the order SID, ENTEREDPW,
              // IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY,
              // LASTACCESSTIME, because getSessionFromRS reads the columns by position 1 to 10.
              iaConn.addPreparedStatement(SESSION_SELECT_EXPIRED, 
                 "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME" +
                 " FROM POR_SESSION WHERE LASTACCESSTIME < ?");
              iaConn.addPreparedStatement(SESSION_DELETE_EXPIRED, "DELETE FROM POR_SESSION WHERE LASTACCESSTIME < ?");
              iaConn.addPreparedStatement(SESSION_DELETE_SESSION, "DELETE FROM POR_SESSION WHERE SID = ?");
              iaConn.addPreparedStatement(SESSION_DELETE_SESSOBJPW, "DELETE FROM POR_SESSOBJPW WHERE SID = ?");
              // Used by deleteExpired before SESSION_DELETE_EXPIRED, because the subquery needs
              // the expired session rows to still be present.
              iaConn.addPreparedStatement(SESSION_DELETE_SESSOBJPWONEXP, "DELETE FROM POR_SESSOBJPW " +
                  "WHERE SID IN ( SELECT SID FROM POR_SESSION WHERE LASTACCESSTIME < ? ) ");
              iaConn.addPreparedStatement(SESSION_INSERT_STMT, "INSERT INTO POR_SESSION " +
                    " ( SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME ) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?)");
              iaConn.addPreparedStatement(SESSION_LAST_ACCESSED, "UPDATE POR_SESSION SET LASTACCESSTIME = ? WHERE SID = ?");
              // The guard on the current value makes this the forward-only update used by
              // updateLastAccessTime. SESSION_LAST_ACCESSED, used by load, sets the time
              // unconditionally.
              iaConn.addPreparedStatement(SESSION_LAST_ACCESSED_IF_NEWER,
                  "UPDATE POR_SESSION SET LASTACCESSTIME = ? WHERE SID = ? AND LASTACCESSTIME < ?");
              iaConn.addPreparedStatement(SESSION_MESSAGE, "SELECT USERMSG FROM POR_SESSION WHERE SID = ?");
              iaConn.addPreparedStatement(SESSION_OBJPASS_INSERT_STMT, "INSERT INTO POR_SESSOBJPW " +
                    " ( SID, AUTHORIZEDOBJKEY ) VALUES (?,?)");
              iaConn.addPreparedStatement(SESSION_OBJPASS_SELECT_BYSID_STMT,
                  "SELECT SID, AUTHORIZEDOBJKEY FROM POR_SESSOBJPW WHERE SID=?");
              iaConn.addPreparedStatement(SESSION_SELECT_ALL_STMT, "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT," +
                    " TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION");
              iaConn.addPreparedStatement(SESSION_SELECT_ALL_ORDERED_STMT, "SELECT SID, ENTEREDPW, IPADDR, LOCALE," +
                    " USERAGENT, TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION ORDER BY USERNAME");
              // Of the session queries, SESSION_SELECT_BYSID_STMT is used by load. The by-user-key
              // and by-user-name forms serve the two loadAll overloads, the plain select-all
              // serves loadAll(), and the ordered form serves loadPageOfSessions.
              iaConn.addPreparedStatement(SESSION_SELECT_BYSID_STMT, "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT," +
                    " TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE SID = ?");
              iaConn.addPreparedStatement(SESSION_SELECT_BYUSERKEY_STMT, "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT," +
                    " TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE USERKEY = ?");
              iaConn.addPreparedStatement(SESSION_SELECT_BYUSERNAME_STMT, "SELECT SID, ENTEREDPW, IPADDR, LOCALE, USERAGENT," +
                    " TEMPLATEKEY, USERMSG, USERNAME, USERKEY, LASTACCESSTIME FROM POR_SESSION WHERE USERNAME = ?");
              iaConn.addPreparedStatement(SESSION_UPDATE_MESSAGE, "UPDATE POR_SESSION SET USERMSG = ? WHERE SID = ?");
              iaConn.addPreparedStatement(SESSION_UPDATE_TEMPLATE, "UPDATE POR_SESSION SET TEMPLATEKEY = ? WHERE SID = ?");
              // This query returns only SID and USERKEY, not the full ten columns, so its rows
              // cannot go through getSessionFromRS. getUserSessions reads just column 1.
              iaConn.addPreparedStatement(SESSION_SELECT_SID_BY_USERKEY, "SELECT SID, USERKEY FROM POR_SESSION WHERE USERKEY = ?");
            }
        };
    }

    /**
     * Inserts one new row for the session. Nothing here checks whether the SID already exists, so
     * a duplicate is left to the database to accept or reject, and a rejection arrives as a
     * PortalException.
     */
    public static void save(PortalSession iaSession) throws PortalException {

        // The returned instance is discarded; the pool is then fetched from the static getPool.
        // The same pair of calls opens every method below.
        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;

        try { // whole method

            // If borrowing throws, spConn stays null, and the finally block still calls checkIn
            // with that null.
            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            // iCurrentFieldCount starts at 1 and is post-incremented on each bind. The ten values
            // therefore land in the INSERT column order, and a bind added or removed in the middle
            // shifts every later one.
            PreparedStatement insertStmt = spConn.getPreparedStatement(SESSION_INSERT_STMT);

            //sessionID (PK)
                insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSession.getId()));

            //sessionPassword
            String encodedPassword = Misc.encode(iaSession.getSessionPassword());
            // The password is stored after Misc.encode, and getSessionFromRS applies Misc.decode
            // on the way back. The two calls have to stay paired, or loaded sessions get a
            // different password from the one saved.
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(encodedPassword));

            //IP
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSession.getIp()));

            //Locale string
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSession.getLocaleStr()));

            //UserAgent int
            insertStmt.setInt(iCurrentFieldCount++, iaSession.getUserAgent());

            //TemplateKey int
            insertStmt.setInt(iCurrentFieldCount++, iaSession.getTemplateKey());

            //Message string
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSession.getMsg()));

            //UserName string
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSession.getUserName()));

            //UserKey long
            JdbcUtility.setLong(insertStmt, iCurrentFieldCount++, iaSession.getUserKey());

            //LastAccessTime long
            JdbcUtility.setLong(insertStmt, iCurrentFieldCount++, (System.currentTimeMillis() / 1000));

            // LASTACCESSTIME was bound from the clock at save time, not from the session, and in
            // whole seconds. For example, 1700000000999 ms becomes 1700000000.
            insertStmt.executeUpdate();

        } catch (SQLException e) {
            // Only SQL errors bump the pool-wide error counter. Any other exception, including one
            // thrown while borrowing, is wrapped without counting.
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            // Runs on success and on failure alike, so the borrowed connection goes back to the
            // pool before the exception leaves.
            spPool.checkIn(spConn);
        }

    }

    /**
     * Sets the stored access time from the pair, but only when that moves it later. An older or
     * equal time leaves the row as it is.
     */
    public static void updateLastAccessTime(SessionIDLastAccessTimePair iaSession) throws PortalException {

        // The millisecond time is cut to whole seconds to match the LASTACCESSTIME unit. For
        // example, 1700000000500 ms gives 1700000000.
        int iTime = (int) (iaSession.getLastAccessTime() / 1000);

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            PreparedStatement updateStmt = spConn.getPreparedStatement(SESSION_LAST_ACCESSED_IF_NEWER);

            //Set LastAccessTime
            updateStmt.setInt(1, iTime);

            //Set SessionID where clause primary key
            updateStmt.setString(2, LocalizationUtility.getASCIIString(iaSession.getSessionID()));

            //Set LastAccessTime where clause
            updateStmt.setInt(3, iTime);

            // Parameters 1 and 3 carry the same value, so the LASTACCESSTIME < ? guard skips rows
            // already at that time or later. An unknown SID likewise updates nothing, and no error
            // is raised.
            updateStmt.executeUpdate();

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            spPool.checkIn(spConn);
        }
    }

    /**
     * Loads one session by SID and, when it is found, stamps its stored access time with the
     * current time.
     */
    public static PortalSession load(String iaSessionID) throws PortalException {
    	PortalSession session = null;

    	PortalDatabase.getInstance();
    	PreparedConnectionPool spPool = PortalDatabase.getPool();
    	PreparedConnection spConn = null;
    	ResultSet rs = null;

    	try { // whole method

    		spConn = spPool.borrowPreparedConnection();

    		// Get the portal session

    		PreparedStatement stmt = spConn.getPreparedStatement(SESSION_SELECT_BYSID_STMT);
    		stmt.setString(1, LocalizationUtility.getASCIIString(iaSessionID));

    		rs = stmt.executeQuery();
    		// Only the first row is mapped. SID is the key, so at most one row is expected.
    		if (rs.next()) {
    			session = getSessionFromRS(rs);
    		}

    		// Update the last accessed time
    		if(session != null) {
    			// This touch runs only for a found session and, unlike updateLastAccessTime,
    			// overwrites the time without a guard. The returned session still carries the time
    			// that was read before the touch.
    			stmt = spConn.getPreparedStatement(SESSION_LAST_ACCESSED);

    			JdbcUtility.setLong(stmt,1, (System.currentTimeMillis() / 1000));
    	        stmt.setString(2, LocalizationUtility.getASCIIString(iaSessionID));
    	        stmt.executeUpdate();
    		}

    	} catch (SQLException e) {
    		PreparedConnectionPool.incrementDatabaseErrorCount();
    		throw new PortalException(e);
    	} catch (Exception e) {
    		throw new PortalException(e);
    	} finally {
    		try {
    			// The result set is closed in an inner try, so checkIn still runs even if closing
    			// throws.
    			DbAdapterUtility.closeResultSet(rs);
    		} finally {
    			spPool.checkIn(spConn);
    		}
    	}

    	// This is null when no row matched, or when the row's SID was null so that
    	// getSessionFromRS returned null.
    	return session;
    }

    /**
     * Maps the current row to a new PortalSession by column position, following the shared SELECT
     * list order. It does not move the cursor, so callers must call next first. A null SID returns
     * null before any other column is read.
     */
    private static PortalSession getSessionFromRS(ResultSet rsaResults) throws SQLException {

        PortalSession session = new PortalSession();

        int iCurrentFieldCount = 1;

        // SessionID string; a row without one yields no session
        String id = LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++));
        if (id == null)
            return null;
        else
            session.setId(id);

        // Misc.decode undoes the Misc.encode applied in save.
        String decodedPassword = Misc.decode(LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++)));
        session.setSessionPassword(decodedPassword);
        session.setIp(LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++)));
        session.setLocaleStr(LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++)));
        session.setUserAgent(rsaResults.getInt(iCurrentFieldCount++));
        session.setTemplateKey(rsaResults.getInt(iCurrentFieldCount++));
        String msg=LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++));
        // A null USERMSG leaves the session's own default message in place rather than setting
        // null.
        if ( msg != null )
        	session.setMsg(msg);
        session.setUserName(LocalizationUtility.getLocalizedString(rsaResults.getString(iCurrentFieldCount++)));
        session.setUserKey(JdbcUtility.getLong(rsaResults, iCurrentFieldCount++));
        // Stored seconds are scaled back to milliseconds, so sub-second precision is lost: a
        // stored 1700000000 yields 1700000000000.
        session.setLastAccessedTime(JdbcUtility.getLong(rsaResults, iCurrentFieldCount++) * 1000L);

        return session;
    }

    /**
     * Returns every session whose USERKEY equals iaUserKey, in the order the query yields them. No
     * match gives an empty array, not null.
     */
    public static PortalSession[] loadAll(long iaUserKey) throws PortalException {

        PortalSession[] daSessions = null;
        PortalSession savedSessionObj = null;
        Vector vcSavedSessionObjs = new Vector();

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_SELECT_BYUSERKEY_STMT);
            JdbcUtility.setLong(stmt, iCurrentFieldCount++, iaUserKey);

            rs = stmt.executeQuery();
            while (rs.next()) {
                savedSessionObj = getSessionFromRS(rs);
                // Each mapped row is added as returned. A row with a null SID therefore adds a
                // null entry here, whereas getExpired drops such rows.
                vcSavedSessionObjs.add(savedSessionObj);
            }

            rs = null;
            stmt = null;

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                spPool.checkIn(spConn);
            }
        }

        // The Vector is copied into a typed array after the connection is already back in the
        // pool.
        daSessions = new PortalSession[vcSavedSessionObjs.size()];

        for(int i=0; i<vcSavedSessionObjs.size(); i++) {
            daSessions[i] = (PortalSession)vcSavedSessionObjs.elementAt(i);
        }

        return daSessions;
    }

    /**
     * Same flow as the user-key overload, but it matches on USERNAME, bound as a string.
     */
    public static PortalSession[] loadAll(String iaUserName) throws PortalException {

        PortalSession[] daSessions = null;
        PortalSession savedSessionObj = null;
        Vector vcSavedSessionObjs = new Vector();

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_SELECT_BYUSERNAME_STMT);
            // The counter is used for this one parameter, so the user name binds to placeholder 1.
            stmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaUserName));

            rs = stmt.executeQuery();
            while (rs.next()) {
                savedSessionObj = getSessionFromRS(rs);
                vcSavedSessionObjs.add(savedSessionObj);
            }

            rs = null;
            stmt = null;


        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                spPool.checkIn(spConn);
            }
        }

        daSessions = new PortalSession[vcSavedSessionObjs.size()];

        for (int i=0; i<vcSavedSessionObjs.size(); i++) {
            daSessions[i] = (PortalSession)vcSavedSessionObjs.elementAt(i);
        }

        return daSessions;
    }


    //
    // Returns the PortalSession(s) for sessions in the database.
    //

    public synchronized static PortalSession[] loadAll() throws PortalException {

        // This method is synchronized on the class, as are loadPageOfSessions, getExpired and
        // deleteExpired. Those four never run at the same time, while the unsynchronized methods
        // can run alongside any of them.
        PortalSession[] daSessions = null;
        PortalSession savedSessionObj = null;
        Vector vcSavedSessionObjs = new Vector();

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_SELECT_ALL_STMT);

            // Reads every row of POR_SESSION with no filter and no ORDER BY, so the order of the
            // result is whatever the database returns.
            rs = stmt.executeQuery();
            while (rs.next()) {
                savedSessionObj = getSessionFromRS(rs);
                vcSavedSessionObjs.add(savedSessionObj);
            }

            rs = null;
            stmt = null;

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                spPool.checkIn(spConn);
            }
        }

        daSessions = new PortalSession[vcSavedSessionObjs.size()];

        for(int i=0; i<vcSavedSessionObjs.size(); i++) {
            daSessions[i] = (PortalSession)vcSavedSessionObjs.elementAt(i);
        }

        return daSessions;
    }



    //
    // Returns a page of PortalSession(s) for sessions in the database.
    //

    public synchronized static PortalSession[] loadPageOfSessions(int iaPageSize, int iaPageNumber) throws PortalException {

        PortalSession[] daSessions = null;
        PortalSession savedSessionObj = null;
        Vector vcSavedSessionObjs = new Vector();

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        int currentRow = 0;
        // Pages are numbered from 1. For a page size of 10 and page 3, start is 20 and end is 30,
        // so rows 20 through 29 of the ordered result are kept.
        int start = (iaPageNumber-1)*iaPageSize;
        int end = start + iaPageSize;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            // Paging is done in Java over the full USERNAME-ordered result. Rows before the page
            // are still fetched from the database; they are just not mapped.
            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_SELECT_ALL_ORDERED_STMT);

            rs = stmt.executeQuery();
            while (rs.next()) {
            	// currentRow is the zero-based index of the row just read. A row is mapped only
            	// once that index reaches start.
            	if (currentRow >= start) {
	                savedSessionObj = getSessionFromRS(rs);
	                vcSavedSessionObjs.add(savedSessionObj);
            	}
            	// The pre-increment makes currentRow the number of rows read, so the loop stops
            	// right after row end-1. With page number 0 or lower, or a page size of 0, end is
            	// 0 or less and this never matches, so every row from start onward is kept. A page
            	// past the last row returns an empty array.
            	if (++currentRow == end) {
            		break;
            	}
            }

            rs = null;
            stmt = null;

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                spPool.checkIn(spConn);
            }
        }

        daSessions = new PortalSession[vcSavedSessionObjs.size()];

        for(int i=0; i<vcSavedSessionObjs.size(); i++) {
            daSessions[i] = (PortalSession)vcSavedSessionObjs.elementAt(i);
        }

        return daSessions;
    }



    /**
     * Returns the session's pending message and then clears it, so each message is handed out by
     * only one call.
     */
    public static String getUserMessage(String iaSessionID) throws PortalException {

        String msg = null;

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_MESSAGE);
            stmt.setString(1, LocalizationUtility.getASCIIString(iaSessionID));

            rs = stmt.executeQuery();
            if (rs.next()) {
                // With no matching row, msg stays null.
                msg = rs.getString(1);
                msg = LocalizationUtility.getLocalizedString(msg);
            }

            // Now reset the msg to zero-byte string
            stmt = spConn.getPreparedStatement(SESSION_UPDATE_MESSAGE);
            // The clearing update runs even when no row was found, where it matches nothing. It
            // stores an empty string rather than SQL NULL.
            stmt.setString(1, LocalizationUtility.getASCIIString(""));
            stmt.setString(2, LocalizationUtility.getASCIIString(iaSessionID));
            stmt.executeUpdate();

            rs = null;
            stmt = null;

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
        	try {
        		DbAdapterUtility.closeResultSet(rs);
        	} finally {
        		spPool.checkIn(spConn);
        	}
        }

        return msg;
    }




    /**
     * Overwrites USERMSG for the session. An unknown SID updates no row and raises nothing, and
     * the next getUserMessage returns this text once.
     */
    public static void setUserMessage(String iaSessionID, String iaMsg) throws PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement insertStmt = spConn.getPreparedStatement(SESSION_UPDATE_MESSAGE);

            //Message string
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaMsg));

            //SessionID (PK)
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSessionID));

            insertStmt.executeUpdate();

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            spPool.checkIn(spConn);
        }
    }




    /**
     * Overwrites TEMPLATEKEY for the given SID. As with setUserMessage, a missing row is not
     * reported.
     */
    public static void setTemplateKey(String iaSessionID, int iaTemplateKey) throws PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement insertStmt = spConn.getPreparedStatement(SESSION_UPDATE_TEMPLATE);

            //TemplateKey int
            insertStmt.setInt(iCurrentFieldCount++, iaTemplateKey);

            //SessionID (PK)
            insertStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSessionID));

            insertStmt.executeUpdate();

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            spPool.checkIn(spConn);
        }
    }


    /**
     * Counts all rows of POR_SESSION, one per stored session, and returns 0 if the query yields no
     * row.
     */
    public static int getSessionCount() throws PortalException {

        int count = 0;

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try {

            conn = pool.borrowPreparedConnection();
            // The count queries are not registered by getConnectionPreparer, so a plain Statement
            // is created on the underlying connection. The inner finally closes it before the
            // outer finally closes the result set and returns the connection.
            Statement countStmt = conn.getConnection().createStatement();
            try {
                rs = countStmt.executeQuery(SessionDbAdapter.sqlSessionCount);

                if (rs.next()) {
                    count = rs.getInt(1);
                }
            } finally {
                DbAdapterUtility.closeStatement(countStmt);
            }

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
        	try {
        		DbAdapterUtility.closeResultSet(rs);
        	} finally {
        		pool.checkIn(conn);
        	}
        }

        return count;
    }


    /**
     * Counts distinct user names across all sessions, so a user holding three sessions adds 1. The
     * connection handling mirrors getSessionCount.
     */
    public static int getUserCount() throws PortalException {

        int count = 0;

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try {

            conn = pool.borrowPreparedConnection();
            Statement countStmt = conn.getConnection().createStatement();
            try {
                rs = countStmt.executeQuery(SessionDbAdapter.sqlUserCount);

                if (rs.next()) {
                    count = rs.getInt(1);
                }
            } finally {
                DbAdapterUtility.closeStatement(countStmt);
            }

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
        	try {
        		DbAdapterUtility.closeResultSet(rs);
        	} finally {
        		pool.checkIn(conn);
        	}
        }

        return count;
    }


    /**
     * Records that the session is authorized for the object key by inserting one POR_SESSOBJPW
     * row. Nothing here checks for an existing pair first.
     */
    public static void addAuthenticatedObject(String iaSessionID, long iaAuthorizedObjKey) throws PortalException {

        int iCurrentFieldCount = 1;

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {

            conn = pool.borrowPreparedConnection();
            PreparedStatement updateStmt = conn.getPreparedStatement(SESSION_OBJPASS_INSERT_STMT);

            //SessionID
            updateStmt.setString(iCurrentFieldCount++, LocalizationUtility.getASCIIString(iaSessionID));

            //ObjectKey
            JdbcUtility.setLong(updateStmt, iCurrentFieldCount, iaAuthorizedObjKey);

            // The counter is not advanced after the SID bind, so the key binds to parameter 2, the
            // AUTHORIZEDOBJKEY placeholder.
            updateStmt.executeUpdate();

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
    }


    // Not implemented; always returns null.
    private static long[] getAuthenticatedObjects(String iaSessionID) throws PortalException {

        long[] objectKeys = null;

        return objectKeys;
    }


    /**
     * Fetches every object key stored for the session and compares each one in Java, stopping at
     * the first equal key. A session with no rows, or an unknown SID, gives false.
     */
    public static boolean isAuthenticatedObject(String iaSessionID, long iaObjectKey) throws PortalException {

        boolean isAuthenticated = false;

        PortalDatabase.getInstance();
        PreparedConnectionPool spPool = PortalDatabase.getPool();
        PreparedConnection spConn = null;
        ResultSet rs = null;

        try { // whole method

            spConn = spPool.borrowPreparedConnection();

            PreparedStatement stmt = spConn.getPreparedStatement(SESSION_OBJPASS_SELECT_BYSID_STMT);
            stmt.setString(1, LocalizationUtility.getASCIIString(iaSessionID));

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 2 is AUTHORIZEDOBJKEY; column 1 only repeats the SID.
                long keyInDb = JdbcUtility.getLong(rs,2);
                if(keyInDb == iaObjectKey) {
                    isAuthenticated = true;
                    break;
                }
            }

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        }finally {
        	try {
        		DbAdapterUtility.closeResultSet(rs);
        	} finally {
        		spPool.checkIn(spConn);
        	}
        }

        return isAuthenticated;
    }


    /**
     * Removes a session's object-key rows and then its session row, both for the same SID on one
     * borrowed connection. An unknown SID deletes nothing in either table.
     */
    public static void delete(String iaSessionID) throws PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {

            conn = pool.borrowPreparedConnection();

            // Delete the authenticated objects related to the session
            PreparedStatement updateStmt = conn.getPreparedStatement(SESSION_DELETE_SESSOBJPW);
            updateStmt.setString(1, LocalizationUtility.getASCIIString(iaSessionID));
            updateStmt.executeUpdate();

            // Delete the session
            updateStmt = conn.getPreparedStatement(SESSION_DELETE_SESSION);
            updateStmt.setString(1, LocalizationUtility.getASCIIString(iaSessionID));
            updateStmt.executeUpdate();

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
    }


    /**
     * Returns the sessions whose stored access time is strictly before the cutoff, which is given
     * in milliseconds. For example, a cutoff of 1700000000999 ms becomes 1700000000 s, so a row
     * stored at 1700000000 is not returned.
     */
    public synchronized static PortalSession[] getExpired(long iaExpiredTimeMS) throws PortalException {

        PortalSession[] daSessionObjs = null;
        PortalSession savedSessionObj = null;
        LinkedList stack = new LinkedList();

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try { // whole method

            conn = pool.borrowPreparedConnection();

            int iCurrentFieldCount = 1;

            PreparedStatement stmt = conn.getPreparedStatement(SESSION_SELECT_EXPIRED);
            JdbcUtility.setLong(stmt, 1, iaExpiredTimeMS/1000);

            rs = stmt.executeQuery();
            while (rs.next()) {
                savedSessionObj = getSessionFromRS(rs);
                // Unlike the loadAll methods, a null from getSessionFromRS is dropped here, so the
                // array never holds null entries.
                if (savedSessionObj != null)
                    stack.add(savedSessionObj);
            }

            rs = null;
            stmt = null;

        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                pool.checkIn(conn);
            }
        }

        // The array is sized to the list first, so toArray fills it in place and returns no new
        // one.
        daSessionObjs = new PortalSession[stack.size()];
        stack.toArray(daSessionObjs);

        return daSessionObjs;
    }


    //
    // Deletes expired sessions from the database.
    //

    public synchronized static void deleteExpired(long iaExpiredTimeMS) throws PortalException {

        // Deletes expired sessions and their object-key rows, using the same seconds cutoff and
        // strict comparison as getExpired.
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try { // whole method

            conn = pool.borrowPreparedConnection();

            // Authenticated objects of the expired sessions go first
            PreparedStatement deleteStmt = conn.getPreparedStatement(SESSION_DELETE_SESSOBJPWONEXP);
            // This step must run before the session delete. Its subquery finds the expired SIDs in
            // POR_SESSION, and once those rows are gone it would match nothing, leaving their
            // object-key rows behind.
            JdbcUtility.setLong(deleteStmt, 1, iaExpiredTimeMS/1000);
            deleteStmt.executeUpdate();

            deleteStmt = conn.getPreparedStatement(SESSION_DELETE_EXPIRED);
            // The cutoff is converted again the same way, so both deletes compare against the same
            // second value.
            JdbcUtility.setLong(deleteStmt,1,iaExpiredTimeMS/1000);
            deleteStmt.executeUpdate();


        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
    }


	/**
	 * Get a list of all the sessions for a user.
	 * @param userKey The key of the user.
	 * @return A list of all the session ids for the user.
	 * @throws PortalException
	 */
	public static String[] getUserSessions(long userKey) throws PortalException {
		// Collects the SIDs stored for the user key, skipping null or blank ones. A user with no
		// sessions gets an empty array.
		ArrayList sessions = new ArrayList();

	    PortalDatabase.getInstance();
	    PreparedConnectionPool pool = PortalDatabase.getPool();
	    PreparedConnection conn = null;

	    try {

	        conn = pool.borrowPreparedConnection();

	        // Get all the session ids for the user
	        PreparedStatement stmt = conn.getPreparedStatement(SESSION_SELECT_SID_BY_USERKEY);
	        JdbcUtility.setLong(stmt, 1, userKey);
	        ResultSet rs = stmt.executeQuery();
	        String sid;
	        while (rs.next()) {
	        	// Column 1 of this statement is SID; USERKEY comes back as column 2 and is not
	        	// read.
	        	sid = rs.getString(1);
	        	if (sid != null && sid.trim().length() > 0) {
		        	sessions.add(sid);
	        	}
	        }

	        String[] result = new String[sessions.size()];
	        sessions.toArray(result);
	        // Returning from inside the try still runs the finally block, so the connection is
	        // checked in on this path too.
	        return result;

	    } catch (SQLException e) {
	        PreparedConnectionPool.incrementDatabaseErrorCount();
	        throw new PortalException(e);
	    } catch (Exception e) {
	        throw new PortalException(e);
	    } finally {
	        // This is the only cleanup step in this method; unlike the loaders, it does not call
	        // closeResultSet.
	        pool.checkIn(conn);
	    }
	}
}
