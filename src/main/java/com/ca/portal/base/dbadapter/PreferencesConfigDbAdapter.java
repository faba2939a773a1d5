package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.PreferencesConfig;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * The DbAdapter that interacts with the POR_PREFSCONFIG table.
 * @see com.ca.portal.base.object.PreferencesConfig
 */
public class PreferencesConfigDbAdapter 
{
  /**
   * Names come back sorted, so load adds them to the config in alphabetical order.
   */
  private static final String sqlSelectConfigForOneGroup = 
    "SELECT NAME FROM POR_PREFSCONFIG "
           + "WHERE GROUP_OBJECTKEY = ? ORDER BY NAME";

  /**
   * This INSERT lists no columns, so it depends on POR_PREFSCONFIG having exactly two columns in
   * group-key, name order.
   */
  private static final String sqlInsertOneRow = 
    "INSERT INTO POR_PREFSCONFIG VALUES (?, ?)";

  private static final String sqlDeleteConfigForOneGroup = 
    "DELETE FROM POR_PREFSCONFIG WHERE GROUP_OBJECTKEY=?";

  public static final String SELECT_CONFIG_FOR_ONE_GROUP = 
    "SELECT_CONFIG_FOR_ONE_GROUP";

  public static final String INSERT_ONE_CONFIG_FOR_ONE_GROUP = 
    "INSERT_ONE_CONFIG_FOR_ONE_GROUP";

  public static final String DELETE_CONFIG_FOR_ONE_GROUP = 
    "DELETE_CONFIG_FOR_ONE_GROUP";
  
  private PreferencesConfigDbAdapter()
  {
  }

  public static ConnectionPreparer getConnectionPreparer()
  {
    return new ConnectionPreparer()
    {
      public void prepareConnection(PreparedConnection iaConn) throws SQLException
      {
        iaConn.addPreparedStatement( SELECT_CONFIG_FOR_ONE_GROUP, sqlSelectConfigForOneGroup );
      
        iaConn.addPreparedStatement( DELETE_CONFIG_FOR_ONE_GROUP, sqlDeleteConfigForOneGroup);
      
        iaConn.addPreparedStatement( INSERT_ONE_CONFIG_FOR_ONE_GROUP, sqlInsertOneRow);
      }
    };
  }

  /** 
   * Returns preferences configuration object, which contains names of 
   * preferences configuration that affect this group. 
   * @param group_objectkey The object key of the group.
   * @return Preferences configuration object.
   * @exception PortalException
   * @see com.ca.portal.base.object.PreferencesConfig
   */
  public static PreferencesConfig load(long group_objectkey) 
    throws SQLException, PortalException {
    // An empty config for the group is returned when no rows match.
    PreferencesConfig config = new PreferencesConfig(group_objectkey);

    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      conn = pool.borrowPreparedConnection();
      ps = conn.getPreparedStatement( SELECT_CONFIG_FOR_ONE_GROUP );
      JdbcUtility.setLong( ps, 1, group_objectkey );
      rs = ps.executeQuery();
      String name = null;
      while( rs.next() ) {
        // Names are stored in ASCII form by insert and converted back to localized text here.
        name = LocalizationUtility.getLocalizedString( rs.getString(1) );
        config.addName( name );
      }
    }
    catch(Exception e) {
      // Any failure, SQL or otherwise, surfaces as a PortalException.
      throw new PortalException(e);
    }
    finally {
      // The connection is returned to the pool even if closing the result set throws.
      try { DbAdapterUtility.closeResultSet(rs); }
      finally { pool.checkIn( conn ); }
    }
    return config;
  }

  /** 
   * Saves preferences configuration object to database,
   * by deleting everything for this group first.
   * @param config The preferences configuration object.
   * @exception PortalException
   * @see com.ca.portal.base.object.PreferencesConfig
   */
  public static void save(PreferencesConfig config) 
    throws PortalException {
    // The group's rows are deleted, then the current names are inserted, each step on its own
    // borrowed connection. Because delete throws on error, insert does not run after a failed
    // delete; a failed insert may still leave partial data.
    delete( config.getGroupObjectKey() );
    insert( config );
  }

  /** 
   * Inserts the preferences configuration object to the database.
   * Assumes nothing exists yet in database relating to this group.
   * @param config The preferences configuration object.
   * @exception PortalException
   * @see com.ca.portal.base.object.PreferencesConfig
   */
  public static void insert(PreferencesConfig config) 
    throws PortalException {

    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    long  group_objectKey = config.getGroupObjectKey();
    String[] names = config.getNames();
    try {
      conn = pool.borrowPreparedConnection();
      // A null names array is treated as empty, so no rows are inserted.
      int length = names == null ? 0 : names.length;
      PreparedStatement ps = conn.getPreparedStatement( INSERT_ONE_CONFIG_FOR_ONE_GROUP );
      // The group key is bound once; only parameter 2 changes per row, so each name becomes one
      // INSERT. For example, names {"a","b"} run two inserts with the same key.
      JdbcUtility.setLong(ps,1,group_objectKey);
      // If the third insert of five fails, the first two rows remain and the rest are skipped.
      for ( int i = 0; i < length; i++ ) {
        ps.setString(2, LocalizationUtility.getASCIIString(names[i]));
        ps.executeUpdate();
      }
    }
    catch(Exception e) {
      throw new PortalException(e);
    }
    finally { pool.checkIn( conn ); }
  }


  /** 
   * Deletes the preferences configuration object from the database.
   * Errors are logged and thrown as a PortalException.
   * @param group_objectkey The object key of the group.
   * @see com.ca.portal.base.object.PreferencesConfig
   */
  public static void delete(long group_objectkey)
    throws PortalException {

      PreparedStatement ps=null;
      PortalDatabase.getInstance();
      PreparedConnectionPool pool = PortalDatabase.getPool();
      PreparedConnection conn = null;
      try {
          conn = pool.borrowPreparedConnection();
          
          ps = conn.getPreparedStatement( DELETE_CONFIG_FOR_ONE_GROUP );
          JdbcUtility.setLong(ps,1,group_objectkey);
          ps.executeUpdate();
          ps = null;

      }
      catch(Exception e) {
        // Errors are logged and rethrown, so callers can tell that the delete did not complete.
        Log.log(e);
        throw new PortalException(e);
      }
      finally { pool.checkIn( conn ); }
  }
}
