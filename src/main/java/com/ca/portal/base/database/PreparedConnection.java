package com.ca.portal.base.database;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.properties.Database;
import com.ca.portal.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This is essentially used as a container for java.sql.Connection.
 * This class maintains a hashmap of java.sql.PreparedStatements.
 *
 * It also abstracts the rollback call so that Portal will run against
 * Databases that do not support rollback via JDBC setAutoCommit().
 *
 */
public class PreparedConnection {
    /**
     * The flags are static and shared by every connection. disableAutoCommit is read once when the
     * class loads, while supportsRollback may be changed later and affects all instances.
     */
    private static final boolean DEBUG = false;
    private static boolean supportsRollback     = false;
    private static boolean disableAutoCommit    = false;

    private HashMap preparedStatements      = new HashMap();
    private HashMap statementQueries        = new HashMap();
    private Vector  statementsToClose       = new Vector();
    private Connection conn                 = null;
    private int id                          = -1;
    private boolean available               = true;
    private long createDate                 = -1;
    private long checkoutTime               = -1;
    private boolean supportsOpenCursors     = true;
    private boolean indefinite              = false;

    static {
        configureAutoCommit();
    }

    /**
     * Constructs a new PreparedConnection
     *
     * @param conn The Connection to use for this object.
     */
    public PreparedConnection(Connection conn, int id) throws SQLException {
        this.conn = conn;
        this.id = id;
        supportsOpenCursors = PortalDatabase.supportsOpenCursors();
        if ( disableAutoCommit  ) {
            conn.setAutoCommit(false);
        } else {
            // Without open-cursor support, autocommit stays off and work is committed when the
            // connection goes back to the pool in setAvailable.
            conn.setAutoCommit(supportsOpenCursors);
        }
        createDate = System.currentTimeMillis();
    }

    /**
     * Logs the current stack trace by throwing and catching an exception, which shows where it was
     * called from.
     */
    public void locate() {
        try
        {
            throw new Exception();
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }


    public int getID() {
        return id;
    }

    public void setIndefinite(boolean indefinite) {
        this.indefinite = indefinite;
    }

    public boolean isIndefinite() {
        return indefinite;
    }

    /**
     * Closes the connection and all opened PreparedStatements
     * within this PreparedConnection
     */
    public void close() {
        Set keys = preparedStatements.keySet();
        Iterator iter = keys.iterator();
        // Cached statements exist only in this mode. In the other modes, statements still in
        // statementsToClose are not closed here, only through setAvailable(true).
        if ( !disableAutoCommit && supportsOpenCursors ) {
            while ( iter.hasNext() ) {
                String key = (String)iter.next();
                PreparedStatement ps = (PreparedStatement)preparedStatements.get(key);
                try {
                    ps.close();
                    ps=null;
                } catch ( Exception e ) {
                    Log.log(e);
                }
            }
        }
        try {
            conn.close();
        } catch ( SQLException e ) {
            Log.log(e);
        }
    }

    /**
     * This method will store the query of a PreparedStatement under
     * the given key.  The statement itself is prepared on demand.
     *
     * @param key   A key by which this PreparedStatement is known.
     * @param query The query this PreparedStatement houses
     */
    public void addPreparedStatement(String key, String query) throws SQLException {
        // The statement is not prepared here; a bad query shows up only when getPreparedStatement
        // logs the failure and returns null.
        statementQueries.put(key, query);
    }

    /**
     * This method returns a PreparedStatement for the query stored
     * under the given key, cached when open cursors are supported.
     *
     * @param key The key by which to find this PreparedStatement
     */
    public PreparedStatement getPreparedStatement(String key) {
        // Returns null when preparing fails or the key is unknown. Statements cached per key are
        // reused only when autocommit is enabled and open cursors are supported; otherwise each
        // call prepares a new one that is closed on return to the pool.
        PreparedStatement ps = null;
        if ( disableAutoCommit ) {
            try {
                ps = conn.prepareStatement((String)statementQueries.get(key));
                statementsToClose.add(ps);
            } catch ( SQLException e ) {
                Log.log(e);
            }
        } else if ( supportsOpenCursors ) {
            if ( preparedStatements.get(key) == null ) {
                try {
                    ps = conn.prepareStatement((String)statementQueries.get(key));
                    preparedStatements.put(key, ps);
                } catch ( Exception e ) {
                    Log.log(e);
                }
            } else {
                ps = (PreparedStatement)preparedStatements.get(key);
            }
        } else {
            try {
                ps = conn.prepareStatement((String)statementQueries.get(key));
                statementsToClose.add(ps);
            } catch ( SQLException e ) {
                Log.log(e);
            }
        }
        return ps;
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * AutoCommit is only changed when the database
     * supports rollback and open cursors.
     */
    public void setAutoCommit( boolean autoCommit ) throws SQLException {
        if ( !disableAutoCommit ) {
            //IF THERE IS NO SUPPORT FOR ROLLBACK, ALWAYS AUTOCOMMIT!
            if ( supportsRollback && supportsOpenCursors ) {
                conn.setAutoCommit(autoCommit);
            }
        }
    }

    public void commit() throws SQLException {
        // Without rollback and open-cursor support, commit does nothing and rollback acts only
        // while autocommit is off; the pool relies on autocommit or on the commit made in setAvailable.
        if ( supportsRollback && supportsOpenCursors ) {
            conn.commit();
        }
    }

    public void rollback() throws SQLException {
        if ( supportsRollback && ( supportsOpenCursors || !conn.getAutoCommit() ) ) {
            conn.rollback();
        }
    }

    public void startTransaction() throws SQLException {
        setAutoCommit(false);
    }

    public void commitTransaction() throws SQLException {
        if ( supportsRollback && supportsOpenCursors ) {
            conn.commit();
        }
        setAutoCommit(true);
    }

    /**
     * Always throws. An existing PortalException is rethrown unchanged; if the rollback itself
     * fails, the message holds both the rollback and the original error.
     */
    public void rollbackTransaction(Exception e) throws PortalException {
        if ( supportsRollback ) {
            try {
                rollback();
                setAutoCommit(true);
            } catch ( SQLException e1 ) {
                PreparedConnectionPool.incrementDatabaseErrorCount();
                throw new PortalException( e1.getMessage() + " ORIGINALLY " + e.getMessage() );
            }
        }
        if ( e instanceof PortalException ) {
            throw (PortalException)e;
        }
        throw new PortalException(e);
    }

    public static void setDatabaseSupportsRollback(boolean rollback) {
        supportsRollback = rollback;
    }

    /**
     * If available = false then this PreparedConnection
     * is checked out of the pool.
     *
     * @return boolean
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Checking out records the time. Returning it closes per-call statements and commits, because
     * in those modes autocommit is off and nothing else commits.
     */
    public void setAvailable(boolean available) {
        this.available = available;
        if ( ! available ) {
            checkoutTime = System.currentTimeMillis();
        }
        if ( disableAutoCommit && available ) {
            closeOpenStatements();
            try {
                conn.commit();
            } catch ( Exception e ) {
                Log.log(e);
            }
        } else if ( !supportsOpenCursors && available ) {
            closeOpenStatements();
            try {
                conn.commit();
            } catch ( Exception e ) {
                Log.log(e);
            }
        }
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getCheckoutTime() {
        return checkoutTime;
    }

    /**
     * Reads the connection.disable.autocommit database property.
     */
    private static void configureAutoCommit() {
        try {
            String autoCommitProp = Database.getInstance().get("connection.disable.autocommit");
            // Only the exact value "true" disables autocommit. A missing property keeps the
            // default of false.
            if ( autoCommitProp != null ) {
                if ( autoCommitProp.equals("true") ) {
                    disableAutoCommit = true;
                } else {
                    disableAutoCommit = false;
                }
            }
        } catch ( Exception e ) {
            Log.log(e);
        }
    }

    /**
     * This method will close open PreparedStatements and clear this vector
     */
    private void closeOpenStatements() {
        Enumeration statements = statementsToClose.elements();
        while ( statements.hasMoreElements() ) {
            try {
                ((PreparedStatement)statements.nextElement()).close();
            } catch ( Exception e ) {
                Log.log(e);
            }
        }
        // The vector is emptied even if some closes fail, so a failed close is not retried.
        statementsToClose.removeAllElements();
    }

    /**
     * This is a fallback that closes the connection if it is collected without close(); errors are
     * ignored.
     */
    public void finalize() {
        try {
            conn.close();
        } catch ( Exception e ) {
        }
    }

}
