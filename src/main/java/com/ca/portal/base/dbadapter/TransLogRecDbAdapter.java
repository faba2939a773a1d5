/*
 * Reads and writes transaction-log rows in the POR_TRANSLOG table through pooled prepared
 * connections. A static bit mask, loaded from the "transaction.log.mask" property when the class
 * loads, decides which actions the insert methods write and what isLogging reports.
 * getConnectionPreparer registers the insert SQL on each connection under
 * TRANSLOG_INSERT_STATEMENT, and the connection-taking insert overloads look it up by that key, so
 * a connection must have been prepared before they use it. The five-argument insert borrows a
 * connection, wraps one row in its own transaction and delegates to the six-argument overload.
 * query builds its SQL per call from optional filters and maps each row to a TransLogRec.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class TransLogRecDbAdapter
{

    /**
     * Column order here fixes the parameter positions 1 to 6 that the insert overloads bind, so a
     * reordered column list must be matched by reordered bindings.
     */
    private static final String sqlInsert =
        "INSERT INTO POR_TRANSLOG (CREATEDATETIME,ACTION,ERRATA,USERKEY,OBJECTKEY,OBJECTDESC) VALUES (?,?,?,?,?,?)";

    /**
     * Bits of the actions that get logged; an action is logged only when all its set bits are also
     * set here, so a mask of -1 (all bits) lets every action through.
     */
    private static int logMask = -1;

    /**
     * Lookup key shared by the preparer that registers sqlInsert and the insert overloads that
     * fetch it; both sides must use this same constant.
     */
    public static final String TRANSLOG_INSERT_STATEMENT = "";

    static
    {
        if (logMask == -1)
        {
            // Runs once at class load; if the property value is not a decimal integer, parseInt
            // throws and class initialization fails.
            logMask = Integer.parseInt(Local.getInstance().
                    get("transaction.log.mask"));
        }
    }

    // ---------------------------------------------------------------------------
    // ConnectionPreparer defines the prepared statements used by this adapter.
    // ---------------------------------------------------------------------------
    public static ConnectionPreparer getConnectionPreparer()
    {
        // Each call returns a new preparer; the pool is expected to run it on a connection before
        // the insert overloads ask that connection for the statement.
        return new ConnectionPreparer()
        {
            public void prepareConnection(PreparedConnection iaConn)
                throws SQLException
            {
                iaConn.addPreparedStatement(TRANSLOG_INSERT_STATEMENT,
                        sqlInsert);
            }
        };
    }

    // ---------------------------------------------------------------------------
    // Class constructor is hidden so that the class can not be instantiated.
    // ---------------------------------------------------------------------------
    private TransLogRecDbAdapter()
    {
    }

    // ---------------------------------------------------------------------------
    // setLogMask
    // ---------------------------------------------------------------------------
    public static void setLogMask(int mask)
    {
        // Replaces the mask for all later checks in every method of this class, including
        // isLogging.
        logMask = mask;
    }

    // ---------------------------------------------------------------------------
    // getLogMask
    // ---------------------------------------------------------------------------
    public static int getLogMask()
    {
        return logMask;
    }

    // ---------------------------------------------------------------------------
    // query database for TransLogRec objects
    // ---------------------------------------------------------------------------
    public static TransLogRec[] query(long createDateLLow, long createDateLHigh,
            int[] actions, long userKey) throws PortalException
    {
        // Filters are optional: -1 for createDateLLow or userKey and null for actions each drop
        // that condition, so (-1, x, null, -1) selects every row.
        PreparedConnectionPool iaConnPool = PortalDatabase.getInstance().
                getPool();

        List results = new LinkedList();

        ResultSet rs = null;

        PreparedConnection iaConn = null;

        Statement st = null;

        if (GlobalData.debugModLevel(2048, 0))
        {
            Log.log("TransLogRecDbAdapter: logMask " + logMask);
        }

        try
        {

            iaConn = iaConnPool.borrowPreparedConnection();

            StringBuffer query = new StringBuffer();
            StringBuffer queryActions = new StringBuffer();
            StringBuffer queryDate = new StringBuffer();
            boolean doDelete = false;

            // "WHERE 1=1" lets every optional clause below start with " AND " whether or not an
            // earlier clause was added.
            query.append(
                    "SELECT T.CREATEDATETIME,T.ACTION,T.ERRATA,T.USERKEY,T.OBJECTKEY,").
                    append("T.OBJECTDESC FROM POR_TRANSLOG T WHERE 1=1");

            // Each clause brings its own leading " AND " after "WHERE 1=1";
            // actions {1,4} give " AND T.ACTION IN (1,4)".
            if (actions != null)
            {
                queryActions.append(" AND T.ACTION IN (");
                for (int i = 0; i < actions.length; i++)
                {
                    queryActions.append(actions[i]);
                    if (i < (actions.length - 1))
                    {
                        queryActions.append(",");
                    }
                }
                queryActions.append(")");
            }

            query.append(queryActions.toString());

            // createDateLHigh is only read when the low bound is set; BETWEEN includes both ends,
            // so low 100 and high 200 give " AND T.CREATEDATETIME BETWEEN 100 AND 200".
            if (createDateLLow != -1)
            {
                queryDate.append(" AND T.CREATEDATETIME BETWEEN ").
                        append(createDateLLow).append(" AND ").append(
                        createDateLHigh);
            }

            query.append(queryDate);

            // With userKey 7 and no other filters the full condition becomes "WHERE 1=1 AND
            // T.USERKEY=7".
            if (userKey != -1)
            {
                query.append(" AND T.USERKEY=").append(userKey);
            }

            if (GlobalData.debugModLevel(2048, 0))
            {
                Log.log("TransLogRecDbAdapter: query " + query.toString());
            }

            // A plain Statement is used instead of a registered prepared one because the SQL text
            // changes with the filters on each call.
            st = iaConn.getConnection().createStatement();

            rs = st.executeQuery(query.toString());

            while (rs.next())
            {
                TransLogRec transLog = new TransLogRec();

                transLog.setCreateDateL(JdbcUtility.getLong(rs, 1));

                transLog.setAction(rs.getInt(2));

                transLog.setErrata(LocalizationUtility.getLocalizedString(rs.
                        getString(6)));

                transLog.setUserKey(JdbcUtility.getLong(rs, 4));

                transLog.setObjectKey(JdbcUtility.getLong(rs, 5));

                // One user lookup per row; a missing user leaves the name as an empty string, not
                // null.
                User user = UserDbAdapter.getUser(transLog.getUserKey());
                transLog.setUserName(user == null ? "" : user.getObjectName());

                transLog.setObjectName(LocalizationUtility.getLocalizedString(
                        rs.getString(3)));

                transLog.setObjectDesc(LocalizationUtility.getLocalizedString(
                        rs.getString(6)));

                // Called after every setter, so whatever state it resets reflects all the fields
                // set above.
                transLog.clearChanged();

                results.add(transLog);
            }

            TransLogRec[] logRecArray =
                new TransLogRec[results.size()];

            results.toArray(logRecArray);

            return logRecArray;
        }
        catch (SQLException e)
        {
            // Counts the failure on the pool, then rethrows with only the SQL message, not the
            // SQLException itself.
            iaConnPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        }
        finally
        {
            // Closes the result set before its statement, then returns the connection to the pool
            // on both success and failure paths.
            if (rs != null)
            {
                DbAdapterUtility.closeResultSet(rs);
            }
            if (st != null)
            {
                DbAdapterUtility.closeStatement(st);
            }
            iaConnPool.checkIn(iaConn);
        }
    }

    // ---------------------------------------------------------------------------
    // insert a record in its own transaction
    // ---------------------------------------------------------------------------
    public static void insert(long createDateTimeL, int action, String errata,
            long userKey, long objectKey) throws PortalException
    {
        if (GlobalData.debugModLevel(2048, 0))
        {
            Log.log("TransLogRecDbAdapter.insert 5 params");
            Log.log("TransLogRecDbAdapter action " + TransLogRec.
                    actionToDescription(
                            action));
            Log.log("TransLogRecDbAdapter logMask " + logMask);
        }

        // Checking the mask before borrowing means a filtered-out action costs no connection or
        // transaction.
        if ((action & logMask) != action)
        {
            return;
        }

        PreparedConnectionPool iaConnPool = PortalDatabase.getInstance().
                getPool();

        PreparedConnection iaConn = null;

        try
        {
            iaConn = iaConnPool.borrowPreparedConnection();

            // The row gets its own transaction, so committing it does not depend on any caller's
            // transaction.
            iaConn.startTransaction();

            insert(iaConn, createDateTimeL, action, errata, userKey, objectKey);

            iaConn.commitTransaction();
        }
        catch (Exception e)
        {
            // If borrowing failed there is no connection to roll back and the exception is wrapped
            // in a PortalException; otherwise the exception is handed to rollbackTransaction.
            if (iaConn != null)
            {
                iaConn.rollbackTransaction(e);
            }
            else
            {
                throw new PortalException(e);
            }
        }
        finally
        {
            iaConnPool.checkIn(iaConn);
        }
    }

    // ---------------------------------------------------------------------------
    // insert a record with prepared statements
    // ---------------------------------------------------------------------------
    public static void insert(PreparedConnection iaConn, long createDateTimeL,
            int action, String errata,
            long userKey,
            long objectKey) throws SQLException, PortalException
    {

        if (GlobalData.debugModLevel(2048, 0))
        {
            Log.log("logMask: " + logMask);
            Log.log("  action: " + action);
            Log.log("TransLogRecDbAdapter.insert 6 params");
            Log.log("TransLogRecDbAdapter action " + TransLogRec.
                    actionToDescription(
                            action));
            Log.log("TransLogRecDbAdapter (action & logMask) " + Integer.
                    toString(action & logMask));
        }

        // Subset test: with mask 6 (binary 110), action 2 gives 2 & 6 = 2 and is logged, while
        // action 3 gives 3 & 6 = 2, not 3, and is skipped; action 0 always passes.
        if ((action & logMask) != action)
        {

            if (GlobalData.debugModLevel(2048, 0))
            {
                Log.log("TransLogRecDbAdapter don't log it");
            }

            return;
        }

        PreparedStatement ps = iaConn.getPreparedStatement(
                TRANSLOG_INSERT_STATEMENT);

        // pos runs from 1 to 6 in the same order as the columns in sqlInsert.
        int pos = 1;
        JdbcUtility.setLong(ps, pos++, createDateTimeL);
        ps.setInt(pos++, action);
        ps.setString(pos++, LocalizationUtility.getASCIIString(errata));
        JdbcUtility.setLong(ps, pos++, userKey);
        JdbcUtility.setLong(ps, pos++, objectKey);
        // This overload has no description argument, so OBJECTDESC gets an empty string passed
        // through the same ASCII conversion.
        ps.setString(pos++, LocalizationUtility.getASCIIString(""));

        ps.executeUpdate();
    }

    // ---------------------------------------------------------------------------
    // insert a record with prepared statements, with objectDesc
    // ---------------------------------------------------------------------------
    public static void insert(PreparedConnection iaConn, long createDateTimeL,
            int action, String errata,
            long userKey,
            long objectKey,
            String objectDesc) throws SQLException, PortalException
    {

        if (GlobalData.debugModLevel(2048, 0))
        {
            Log.log("TransLogRecDbAdapter:logMask: " + logMask);
            Log.log("TransLogRecDbAdapter action " + TransLogRec.
                    actionToDescription(
                            action));
            Log.log("TransLogRecDbAdapter.insert 7 params");
            Log.log("TransLogRecDbAdapter (action & logMask) " + Integer.
                    toString(action & logMask));
        }

        // Same mask rule as the other overloads; a skipped action returns without touching the
        // connection or statement.
        if ((action & logMask) != action)
        {
            return;
        }

        PreparedStatement ps = iaConn.getPreparedStatement(
                TRANSLOG_INSERT_STATEMENT);

        int pos = 1;
        JdbcUtility.setLong(ps, pos++, createDateTimeL);
        ps.setInt(pos++, action);
        ps.setString(pos++, LocalizationUtility.getASCIIString(errata));
        JdbcUtility.setLong(ps, pos++, userKey);
        JdbcUtility.setLong(ps, pos++, objectKey);
        // Unlike the six-argument overload, the caller's objectDesc is stored after the ASCII
        // conversion.
        ps.setString(pos++, LocalizationUtility.getASCIIString(objectDesc));

        if (GlobalData.debugModLevel(2048, 0))
        {
            Log.log("TransLogRecDbAdapter: with objectDesc");
            Log.log("TransLogRecDbAdapter sql " + sqlInsert);
            Log.log("TransLogRecDbAdapter:insert ps ");
            Log.log("TransLogRecDbAdapter:createDateTimeL " + Long.toString(
                    createDateTimeL));
            Log.log("TransLogRecDbAdapter:action " + Long.toString(action));
            Log.log("TransLogRecDbAdapter:errata " + errata);
            Log.log("TransLogRecDbAdapter:userKey " + Long.toString(userKey));
            Log.log("TransLogRecDbAdapter:objectKey " + Long.toString(
                    objectKey));
            Log.log("TransLogRecDbAdapter:objectDesc " + objectDesc);
        }

        ps.executeUpdate();
    }

    // ---------------------------------------------------------------------------
    // isLogging
    // ---------------------------------------------------------------------------
    public static boolean isLogging(int action)
    {
        // Applies the same subset test as the insert methods, so callers can skip building log
        // data for an action that would not be written.
        return (action & logMask) == action;
    }

}
