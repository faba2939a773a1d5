package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.ObjectPreferences;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.struct.KeyValuePair;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * Database access for preferences.
 * <p />
 * The POR_PREFERENCES table manages the preferences. For any
 * given record here, the OBJECTKEY identifies the object that owns the
 * preference, the USERKEY identifies a particular user to which the
 * preference applies, and the NAME identifies the specific preference.
 * The AVALUE column provides the value of the preference.
 *
 */
public class PreferencesRecDbAdapter
{
    /**
     * Parameter positions for insertProperty, matching the column order in its VALUES list.
     */
    private static final int    INS_OBJ_POSITION        = 1;
    private static final int    INS_USR_POSITION        = 2;
    private static final int    INS_NAME_POSITION       = 3;
    private static final int    INS_VALUE_POSITION      = 4;

    /**
     * In updatePropterty the new AVALUE is the only SET parameter, so it is bound at position 1.
     */
    private static final int    SET_VALUE_POSITION      = 1;

    /**
     * Count of SET parameters in updatePropterty. The WHERE parameters start after them, so each
     * CBP position is shifted by this amount there: OBJECTKEY goes to 2, USERKEY to 3 and NAME to
     * 4.
     */
    private static final int    NUMSETS                 = 1;

    /**
     * Positions for statements whose WHERE clause is OBJECTKEY, USERKEY, NAME in that order
     * (select, delete and, shifted by NUMSETS, update).
     */
    private static final int    CBP_OBJ_POSITION        = 1;
    private static final int    CBP_USR_POSITION        = 2;
    private static final int    CBP_NAME_POSITION       = 3;

    /**
     * Positions for statements whose WHERE clause is OBJECTKEY then USERKEY only.
     */
    private static final int    CBOU_OBJ_POSITION       = 1;
    private static final int    CBOU_USR_POSITION       = 2;

    private static final String insertProperty          = "INSERT INTO POR_PREFERENCES "
            + "( OBJECTKEY, USERKEY, NAME, AVALUE ) "
            + "VALUES( ?, ?, ?, ? ) ";

    private static final String updatePropterty         =   "UPDATE POR_PREFERENCES "
            + "SET AVALUE=?  "
            + "WHERE OBJECTKEY=? "
            + "AND USERKEY=? "
            + "AND NAME=? ";

    private static final String sqlSelectOneRec         =   "SELECT AVALUE "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? "
            + "AND USERKEY=? "
            + "AND NAME=? ";

    private static final String sqlDeleteOneRec         =   "DELETE "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? "
            + "AND USERKEY=? "
            + "AND NAME=? ";

    private static final String sqlMatchKeys            =   "SELECT NAME,AVALUE "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? "
            + "AND USERKEY=? ";

    private static final String sqlMatchObjectKey       =   "SELECT NAME,AVALUE,USERKEY "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? "
            + "ORDER BY USERKEY ";

    private static final String sqlMatchUserKey         =   "SELECT NAME,AVALUE,OBJECTKEY "
            + "FROM POR_PREFERENCES "
            + "WHERE USERKEY=? "
            + "ORDER BY OBJECTKEY ";

    private static final String sqlDeleteKeys           =   "DELETE "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? "
            + "AND USERKEY=? ";

    private static final String sqlDeleteByObjectKey    =   "DELETE "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY=? ";

    /**
     * Only rows with USERKEY -1 are selected, so the grouping in loadObjectPreferences(long,
     * String) yields at most one Preferences when a name is given.
     */
    private static final String sqlMatchObjectKeyAndName =   "SELECT NAME,AVALUE,USERKEY "
            + "FROM POR_PREFERENCES "
            + "WHERE OBJECTKEY = ? "
            + "AND USERKEY = -1 "
            + "AND NAME = ? "
            + "ORDER BY USERKEY ";

    /**
     * Both parameters receive the same key. A row matches if it is the object's own row (USERKEY
     * -1) or the user's own row (OBJECTKEY -1).
     */
    private static final String sqlMatchObjectKeyOrUserKey =   "SELECT OBJECTKEY, USERKEY, NAME,AVALUE "
            + "FROM POR_PREFERENCES "
            + "WHERE (OBJECTKEY = ? AND USERKEY = -1) "
            + "OR (USERKEY =? AND OBJECTKEY = -1) "
            + "ORDER BY NAME ";

    /**
     * Lookup names under which getConnectionPreparer registers each SQL text on a
     * PreparedConnection. Every getPreparedStatement call in this class uses one of them, so each
     * name must stay unique and registered.
     */
    public static final String  INSERT_PROPERTY         = "POR_PREFERENCES_INSERT_PROPERTY";
    public static final String  UPDATE_PROPERTY         = "POR_PREFERENCES_UPDATE_PROPERTY";
    public static final String  SELECT_ONE_REC          = "POR_PREFERENCES_SELECT_ONE_REC";
    public static final String  DELETE_ONE_REC          = "DPOR_PREFERENCES_ELETE_ONE_REC";
    public static final String  DELETE_PREFS_BY_OBJECTKEY = "DPOR_PREFERENCES_BY_OBJECTKEY";
    public static final String  MATCH_OBJECT_AND_USER_KEYS = "POR_PREFERENCES_MATCH_OBJECT_AND_USER_KEYS";
    public static final String  MATCH_OBJECT_KEY        = "POR_PREFERENCES_MATCH_OBJECT_KEY";
    public static final String  MATCH_USER_KEY          = "POR_PREFERENCES_MATCH_USER_KEY";
    public static final String  DELETE_MATCHING_KEYS    = "POR_PREFERENCES_DELETE_MATCHING_KEYS";
    public static final String  MATCH_OBJECT_KEY_AND_NAME = "POR_PREFERENCES_MATCH_OBJECT_KEY_AND_NAME";
    public static final String  MATCH_OBJECT_KEY_OR_USER_KEY = "POR_PREFERENCES_MATCH_OBJECT_KEY_OR_USER_KEY";


    /**
     *  Bare bones constructor.
     */
    private PreferencesRecDbAdapter()
    {

    }

    /**
     * Create a canned ConnectionPreparer.  This is a useful preparer for
     * most situations.
     *
     * @return ConnectionPreparer
     */
    public static ConnectionPreparer getConnectionPreparer()
    {
        // Each borrowed connection gets all statements of this class registered. A new statement
        // must be added here before any method asks for it by name.
        return new ConnectionPreparer()
        {

            public void prepareConnection( PreparedConnection iaConn ) throws SQLException
            {
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.INSERT_PROPERTY, PreferencesRecDbAdapter.insertProperty );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.UPDATE_PROPERTY, PreferencesRecDbAdapter.updatePropterty );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.SELECT_ONE_REC, PreferencesRecDbAdapter.sqlSelectOneRec );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_AND_USER_KEYS, PreferencesRecDbAdapter.sqlMatchKeys );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.DELETE_ONE_REC, PreferencesRecDbAdapter.sqlDeleteOneRec );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.DELETE_MATCHING_KEYS, PreferencesRecDbAdapter.sqlDeleteKeys );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.DELETE_PREFS_BY_OBJECTKEY, PreferencesRecDbAdapter.sqlDeleteByObjectKey );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_KEY, PreferencesRecDbAdapter.sqlMatchObjectKey );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.MATCH_USER_KEY, PreferencesRecDbAdapter.sqlMatchUserKey );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_KEY_AND_NAME, PreferencesRecDbAdapter.sqlMatchObjectKeyAndName );
                iaConn.addPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_KEY_OR_USER_KEY, PreferencesRecDbAdapter.sqlMatchObjectKeyOrUserKey );
            }
        };
    }

    /**
     * Load Preferences instances from the POR_PREFERENCES table.  Parameter <code>objectKey</code>
     * is used to match the OBJECTKEY or USERKEY column value (one of the two must match
     * the value passed in).
     * @param objectKey long
     * @throws SQLException
     * @throws PortalException
     * @return Preferences[], or null if nothing was found
     */
    public static Preferences[] loadObjectPreferences( long objectKey ) throws SQLException, PortalException
    {
        LinkedList<Preferences> list              = new LinkedList<Preferences>();
        PreparedConnection conn              = null;
        PreparedStatement  statement         = null;
        ResultSet rs;
        String name = null;
        String value = null;
        long objectkey = 0;
        long userkey = 0;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        try
        {
            conn = pool.borrowPreparedConnection();
            statement = conn.getPreparedStatement( MATCH_OBJECT_KEY_OR_USER_KEY );
            // The same key fills both placeholders of the OR query.
            JdbcUtility.setLong( statement, 1, objectKey );
            JdbcUtility.setLong( statement, 2, objectKey );
            rs = statement.executeQuery();
            while( rs.next() )
            {
                objectkey = JdbcUtility.getLong( rs, 1 );
                userkey = JdbcUtility.getLong( rs, 2 );
                name = LocalizationUtility.getLocalizedString( rs.getString( 3 ) );
                value = LocalizationUtility.getLocalizedString( rs.getString( 4 ) );
                Preferences preferences = new Preferences( objectkey, userkey );
                preferences.put( name, value );
                list.add( preferences );
            }
        }
        catch( Exception e )
        {
            throw new PortalException( e );
        }
        finally
        {
            // Runs on success and on failure, so the borrowed connection always goes back to the
            // pool.
            pool.checkIn( conn );
        }
        int len = list.size();
        if( len == 0 )
        {
            return null;
        }

        Preferences[] preferences = new Preferences[len];
        list.toArray( preferences );

        return preferences;
    }

    /**
     * Load Preferences instances from the POR_PREFERENCES table.  Parameter <code>objectKey</code>
     * is used to match the OBJECTKEY column value.  The <code>name</code> value can be used to
     * further restrict the Preferences objects returned.
     * <p />
     * Rows are grouped into one Preferences instance per USERKEY.
     * @param objectKey long
     * @param name String
     * @throws SQLException
     * @throws PortalException
     * @return ObjectPreferences
     */
    public static ObjectPreferences loadObjectPreferences( long objectKey, String name ) throws SQLException, PortalException
    {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn      = null;
        ResultSet rs                 = null;
        ObjectPreferences result     = new ObjectPreferences( objectKey );
        Preferences preferences      = null;
        PreparedStatement  statement = null;

        // The starting value -1 is also a real USERKEY. The preferences == null test below
        // therefore makes sure the first row still opens a group.
        int currentGroupingValue     = -1;  // represents a flag meaning we're not sure yet which one this is (could be the 0 row)
        int newGroupingValue         = -1;
        try
        {
            conn = pool.borrowPreparedConnection();
            if( name == null )
            {
                statement = conn.getPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_KEY );
            }
            else
            {
                statement = conn.getPreparedStatement( PreferencesRecDbAdapter.MATCH_OBJECT_KEY_AND_NAME );
            }

            JdbcUtility.setLong( statement, 1, objectKey );
            if( name != null )
            {
                // A name is only bound when the statement that has a second placeholder was
                // chosen.
                statement.setString( 2, LocalizationUtility.getASCIIString( name ) );
            }

            rs = statement.executeQuery();
            String key      = null;
            String value    = null;

            while( rs.next() )
            {
                key = LocalizationUtility.getLocalizedString( rs.getString( 1 )); //name
                value = LocalizationUtility.getLocalizedString( rs.getString( 2 )); // Value
                // USERKEY is read as an int here, although it is bound as a long elsewhere.
                newGroupingValue = rs.getInt(3);
                if( currentGroupingValue != newGroupingValue || preferences == null )
                {
                    if( preferences != null )
                    {
                        result.add( preferences );
                    }
                    preferences = new Preferences( objectKey, newGroupingValue );
                    currentGroupingValue = newGroupingValue;
                }
                // A row with a null name still opens its user's group, so that user appears in the
                // result even with no entries.
                if( key == null )
                {
                    continue;
                }
                if( value == null )
                {
                    // Null values are stored as empty strings so that every listed name has a
                    // value.
                    value = "";
                }

                preferences.put( key, value );
            }
            // The last group is never followed by a key change, so it is added here after the
            // loop.
            if( preferences != null )
            {
                result.add( preferences );
            }
        }
        catch( Exception e )
        {
            Log.log( e );
            throw new PortalException( e );
        }
        finally
        {
            pool.checkIn( conn );
        }

        return result;
    }

    /**
     * Loads values using the OBJECTKEY, USERKEY and NAME columns.  If
     * no name is given, collect all values for the USERKEY and OBJECTKEY.  If
     * a name is supplied, use it with the USERKEY and OBJECTKEY to pick
     * a specific entry.
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @throws SQLException
     * @throws PortalException
     * @return Preferences
     */
    public static Preferences load( long objectKey, long userKey, String name ) throws SQLException, PortalException
    {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        Preferences result = null;

        try
        {
            conn = pool.borrowPreparedConnection();
            result = load( conn, objectKey, userKey, name );
        }
        catch( Exception e )
        {
            Log.log( e );
            throw new PortalException( e );
        }
        finally
        {
            pool.checkIn( conn );
        }
        return result;
    }

    /**
     * Look for values using the OBJECTKEY, USERKEY and NAME columns on the given connection.  If
     * no name is given, collect all values for the USERKEY and OBJECTKEY.  If
     * a name is supplied, use it with the USERKEY and OBJECTKEY to pick
     * a specific entry.
     * @param conn PreparedConnection
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @throws SQLException
     * @throws PortalException
     * @return Preferences
     */
    private static Preferences load( PreparedConnection conn, long objectKey, long userKey, String name ) throws SQLException, PortalException
    {
        ResultSet rs = null;
        Preferences result = new Preferences( objectKey, userKey );
        String key = null;
        String value = null;
        PreparedStatement  ps = null;
        boolean parametersSpecifyOneRec =  false;

        // An empty name is treated like null and selects every entry for the two keys.
        parametersSpecifyOneRec = name != null && name.length() > 0;

        try
        {
            if( parametersSpecifyOneRec )
            {
                ps = conn.getPreparedStatement( SELECT_ONE_REC );
                JdbcUtility.setLong( ps, CBP_OBJ_POSITION, objectKey );
                JdbcUtility.setLong( ps, CBP_USR_POSITION, userKey );
                ps.setString( CBP_NAME_POSITION, LocalizationUtility.getASCIIString(name) );
                rs = ps.executeQuery();
                if( rs.next() )
                {
                    // The caller's name is used as the key, not the stored one, so the key matches
                    // what was asked for.
                    result.put( name, LocalizationUtility.getLocalizedString( rs.getString( 1 ) ) );
                }
            }
            else
            {
                ps = conn.getPreparedStatement( MATCH_OBJECT_AND_USER_KEYS );
                JdbcUtility.setLong( ps, CBOU_OBJ_POSITION, objectKey );
                JdbcUtility.setLong( ps, CBOU_USR_POSITION, userKey );
                rs = ps.executeQuery();
                while( rs.next() )
                {
                    // Columns are read by label here, unlike the positional reads in the other
                    // loaders.
                    name = rs.getString( "name" );
                    value = rs.getString( "avalue" );
                    result.put( LocalizationUtility.getLocalizedString( name ),
                                LocalizationUtility.getLocalizedString( value ) );
                }
            }
        }
        finally
        {
            // Only the result set is closed. The statement belongs to the connection and is
            // reused.
            if( rs != null )
            {
                DbAdapterUtility.closeResultSet( rs );
            }
        }
        return result;
    }

    /**
     * Saves the Preferences instance to the database.  Each named entry
     * is deleted and then created again with its current value.
     * @param preferences Preferences
     * @throws PortalException
     */
    public static void save( Preferences preferences ) throws PortalException
    {
        String[] theNames     = null;
        String name           = null;
        String value          = null;

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        long objectKey = preferences.getObjectKey();
        long userKey = preferences.getUserKey();

        try
        {
            // get a connection
            conn = pool.borrowPreparedConnection();

            theNames = preferences.getNames();
            int i = 0;
            for( i = 0; i < theNames.length; i++ )
            {
               name = theNames[i];
               // Names are trimmed, and a null or blank name is stored as a single space. This is
               // needed because an empty name would make delete remove every entry for the two
               // keys instead of just one.
               if (name != null && name.trim().length() != 0)
               {
                  name = name.trim();
               }
               else
               {
                  name = " ";
               }

               // The value is looked up with the untrimmed name, because that is the key the
               // instance holds.
               value = (String) preferences.get(theNames[i]);
               // Blank or null values are also stored as a single space, so reading them back
               // returns " " and not null.
               if (value != null && value.trim().length() != 0)
               {
                  value = value.trim();
               }
               else
               {
                  value = " ";
               }

               // replace any existing record
               PreferencesRecDbAdapter.delete( conn, objectKey, userKey, name );
               PreferencesRecDbAdapter.create(conn, objectKey, userKey, name, value);
            }
        }
        catch( Exception e )
        {
            throw new PortalException( e );
        }
        finally
        {
            // release usual suspects
            pool.checkIn( conn );
        }
    }

    /**
     * Update an existing object in the table.  This method
     * assumes that the caller will keep track of when this
     * method is to be used or when create is to be used.
     * @param conn PreparedConnection
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @param value String
     * @throws PortalException
     */
    private static void update( PreparedConnection conn, long objectKey, long userKey, String name, String value) throws PortalException
    {
        PreparedStatement  ps  =   null;

        try
        {
           ps=conn.getPreparedStatement(UPDATE_PROPERTY);
           // the key parameters follow the SET parameters
           JdbcUtility.setLong( ps, NUMSETS + CBP_OBJ_POSITION, objectKey );
           JdbcUtility.setLong( ps, NUMSETS + CBP_USR_POSITION, userKey );
           ps.setString( NUMSETS + CBP_NAME_POSITION, LocalizationUtility.getASCIIString( name ) );
           // Binding order does not matter for JDBC parameters; the value goes into the SET slot
           // at position 1.
           ps.setString( SET_VALUE_POSITION, LocalizationUtility.getASCIIString( value ) );

           // Make change in local database
           ps.executeUpdate();
        }
        catch( SQLException e )
        {
            // SQL failures are counted on the pool before being rethrown, and only the message is
            // kept.
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException( e.getMessage() );
        }
    }

    /**
     * Create a new Preference entry in the table.
     * @param conn PreparedConnection
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @param value String
     * @throws PortalException
     */
    public static void create(PreparedConnection conn, long objectKey, long userKey, String name, String value) throws PortalException
    {
        PreparedStatement  ps  =       null;

        try
        {
           ps=conn.getPreparedStatement(INSERT_PROPERTY);
           JdbcUtility.setLong( ps, INS_OBJ_POSITION, objectKey );
           JdbcUtility.setLong( ps, INS_USR_POSITION, userKey );
           ps.setString( INS_NAME_POSITION, LocalizationUtility.getASCIIString(name));
           ps.setString(INS_VALUE_POSITION, LocalizationUtility.getASCIIString(value));

           // Make change in local database
           ps.executeUpdate();
        }
        catch( SQLException e )
        {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException( e.getMessage() );
        }
    }

    /**
     * Delete all values for the owning OBJECTKEY.
     * @param objectKey long
     * @throws PortalException
     */
    public static void delete( long objectKey ) throws PortalException
    {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try
        {
            conn = pool.borrowPreparedConnection();
            delete( conn, objectKey );
        }
        finally
        {
            pool.checkIn( conn );
        }
    }

    /**
     * Deletes a Preferences instance from the database.
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @throws PortalException
     */
    public static void delete( long objectKey, long userKey, String name ) throws PortalException
    {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try
        {
            conn = pool.borrowPreparedConnection();
            delete( conn, objectKey, userKey, name );
        }
        finally
        {
            pool.checkIn( conn );
        }
    }

    /**
     * Deletes the named entry, or all entries for the OBJECTKEY and USERKEY
     * when no name is given.
     * @param conn PreparedConnection
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @throws PortalException
     */
    private static void delete( PreparedConnection conn, long objectKey, long userKey, String name ) throws PortalException
    {
        PreparedStatement ps = null;

        boolean parametersSpecifyOneRec =  false;

        // As in load, an empty name deletes all entries for the object and user keys.
        parametersSpecifyOneRec = name != null && name.length() > 0;

        try
        {
            // Make change in local database
            if( parametersSpecifyOneRec )
            {
                ps = conn.getPreparedStatement( DELETE_ONE_REC );
                JdbcUtility.setLong( ps, CBP_OBJ_POSITION, objectKey );
                JdbcUtility.setLong( ps, CBP_USR_POSITION, userKey );
                ps.setString( CBP_NAME_POSITION, LocalizationUtility.getASCIIString( name ) );
                ps.executeUpdate();
            }
            else
            {
                ps = conn.getPreparedStatement( DELETE_MATCHING_KEYS );
                JdbcUtility.setLong( ps, CBOU_OBJ_POSITION, objectKey );
                JdbcUtility.setLong( ps, CBOU_USR_POSITION, userKey );
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException( e.getMessage() );
        }
    }

    /**
     * Deletes all records owned by the object, using the given connection.
     * @param conn PreparedConnection
     * @param objectKey long
     * @throws PortalException
     */
    public static void delete( PreparedConnection conn, long objectKey ) throws PortalException
    {
        PreparedStatement ps = null;
        try
        {
            // Make change in local database
            ps = conn.getPreparedStatement( DELETE_PREFS_BY_OBJECTKEY );
            JdbcUtility.setLong( ps, 1, objectKey );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException( e.getMessage() );
        }

    }

    /**
     * copy Preferences from one object to another.
     * <p />
     * This method should only be called on initialization when the targetObjKey
     * is first created.  No check is made that it actually follows this
     * non-enforced policy.
     * @param sourceObjKey long
     * @param targetObjKey long
     * @throws PortalException
     */
    public static void copy( long sourceObjKey, long targetObjKey ) throws PortalException
    {
        if( sourceObjKey == targetObjKey ||
            targetObjKey < 0 ||
            sourceObjKey < 0 )
        {
            return;
        }
        try
        {
            // The loaded instances are changed to the target key and saved. Each user's entries
            // are copied under the same USERKEY.
            ObjectPreferences objPrefs = loadObjectPreferences( sourceObjKey, null );
            Preferences[] prefs = objPrefs.get();
            int prefsLength = prefs.length;
            for( int i=0; i<prefsLength; i++ )
            {
                prefs[i].setObjectKey( targetObjKey );
                PreferencesRecDbAdapter.save(prefs[i]);
            }
        }
        catch( Exception e )
        {
            Log.log( "PreferencesRecDbAdapter.copy(): " +
                     "Failed to copy preferences from {" +
                     sourceObjKey +
                     "} to {" +
                     targetObjKey +
                     "}." );
            Log.log( e );
            throw new PortalException( e );
        }
    }

    /**
     *  The record for the specific user is removed (if it exists)
     *  and re-added.
     * @param objectKey long
     * @param userKey long
     * @param name String
     * @param value String
     * @throws PortalException
     */
    public static void updateLdapDn(long objectKey, long userKey, String name, String value) throws PortalException
    {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        // The connection is borrowed before the try, so the finally only covers the create step.
        PreparedConnection conn = pool.borrowPreparedConnection();
        try
        {
            PreferencesRecDbAdapter.delete( conn, objectKey, userKey, name );
        }
        catch( Exception e )
        {
            Log.log( e );
        }
        try
        {
            PreferencesRecDbAdapter.create(conn, objectKey, userKey, name, value);
        }
        catch( Exception e )
        {
            throw new PortalException( e );
        }
        finally
        {
            pool.checkIn( conn );
        }
    }

    /**
     *  Replaces the distinguishedName records (OBJECTKEY -1) for the users in the array:
     *  all existing ones are deleted, then one is created for each user with a DN.
     * @param userObjectKeyDnArray - array of (UserObjectKey,DN) values
     */
    public static void batchUpdateLdapDn(KeyValuePair[] userObjectKeyDnArray) throws PortalException
    {
    	if (userObjectKeyDnArray == null || userObjectKeyDnArray.length == 0) {return;}
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < userObjectKeyDnArray.length ; i++){
    		// Commas go between keys, not after the last one.
    		if (i == (userObjectKeyDnArray.length -1)){
    			sb.append(userObjectKeyDnArray[i].getKey());
    		} else {
    			sb.append(userObjectKeyDnArray[i].getKey()+",");
    		}
    	}
    	String deleteAllDnSQL = "DELETE FROM POR_PREFERENCES WHERE OBJECTKEY = -1 AND NAME='distinguishedName' AND USERKEY IN ("+sb.toString()+")";
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = pool.borrowPreparedConnection();

        Statement stmt = null;

        try{
        	stmt = conn.getConnection().createStatement();
        	// A failed delete is logged and the inserts still run.
        	stmt.executeUpdate(deleteAllDnSQL);
        } catch (Exception e) {
        	Log.log( e );
        } finally {
        	if (stmt != null){
        		try{stmt.close();} catch (Exception e){Log.log(e);}
        	}
        }

        for (int i = 0; i < userObjectKeyDnArray.length; i++){

        	long userKey = userObjectKeyDnArray[i].getKey();
            String dnValue = userObjectKeyDnArray[i].getValue();
            // Entries whose key is -1 or whose DN is null only have their old record removed; no
            // new one is created.
            if (userKey == -1L || dnValue == null){ continue;}
            try
            {
                // Each insert runs on its own, so one failure is logged and does not stop the
                // rest.
                PreferencesRecDbAdapter.create(conn, -1L, userKey, "distinguishedName",dnValue);
            }
            catch( Exception e )
            {
            	Log.log(e);
            }

        }
        // Reached only after the loop, since every step above catches its own exceptions.
        pool.checkIn( conn );
    }
}
