/*
 * Stores the group owners of an object in POR_DOCUMENTGROUPS, one row per (OBJECTKEY, GROUPOWNER)
 * pair. getConnectionPreparer registers five statements on a PreparedConnection, and the other
 * methods fetch them by the public name constants. Loading fills a OneToMany with the owner keys.
 * Saving replaces all of an object's rows by deleting them and inserting one row per key.
 * load(long) and save(OneToMany) borrow and return a pool connection themselves; the methods that
 * take a PreparedConnection leave that, and any transaction, to the caller.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.OneToMany;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class DocumentGroupsRecDbAdapter {
  /**
   * Only static methods are offered, so no instance is created.
   */
  private DocumentGroupsRecDbAdapter() {
  }

  private static final String TABLENAME = "POR_DOCUMENTGROUPS";
  private static final String allColumns =  " (OBJECTKEY,GROUPOWNER) ";
  private static final String allValues = " VALUES (?,?)";
  private static final String constrainByObjectOnly = " WHERE OBJECTKEY=? ";
  /**
   * Statement texts are assembled from the table name and the shared column, value and WHERE
   * fragments.
   */
  private static final String insertGroup = "INSERT INTO " + TABLENAME + allColumns + allValues;
  private static final String sqlMatchKey = "SELECT OBJECTKEY,GROUPOWNER FROM "+ TABLENAME + constrainByObjectOnly;
  private static final String sqlDeleteKey = "DELETE FROM " + TABLENAME + constrainByObjectOnly;
  private static final String sqlDeleteGroupOwner = "DELETE FROM " + TABLENAME + " WHERE GROUPOWNER=?";
  private static final String sqlQueryDocsForGroup = "SELECT OBJECTKEY FROM " + TABLENAME + " WHERE GROUPOWNER=?";

  public static ConnectionPreparer getConnectionPreparer() {
    return (new ConnectionPreparer() {
      public void prepareConnection(PreparedConnection iaConn) throws SQLException {
        iaConn.addPreparedStatement(INSERT_GROUPOWNER, insertGroup);
        iaConn.addPreparedStatement(DELETE_MATCHING_KEY, sqlDeleteKey);
        iaConn.addPreparedStatement(MATCH_OBJECT_KEY, sqlMatchKey);
        iaConn.addPreparedStatement(DELETE_GROUPOWNER, sqlDeleteGroupOwner);
        iaConn.addPreparedStatement(SELECT_DOCS_FOR_GROUP, sqlQueryDocsForGroup);
      }
    });
  }

  /**
   *
   * @param objectKey long
   * @return OneToMany
   * @throws PortalException
   */
  public static OneToMany load(long objectKey) throws PortalException{
    // The connection is borrowed before the try, so a failure to borrow propagates and no checkIn
    // is attempted.
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = pool.borrowPreparedConnection();
    OneToMany groupKeys = new OneToMany();
    groupKeys.setObjectKey(objectKey);
    boolean allswell = false;
    try {
      allswell = load(conn,groupKeys);
    }
    catch (SQLException sqe) {
      return groupKeys;
    }
    finally {
      pool.checkIn(conn);
    }
    return groupKeys;
  }

  /**
   * Reads the object key from groupAssignments and replaces its relationship keys with the owners
   * found, in the order the rows come back. No rows gives an empty array. Returns true on success;
   * any failure is thrown as PortalException.
   */
  public static boolean load(PreparedConnection conn,OneToMany groupAssignments) throws SQLException, PortalException {
    Vector groups = new Vector();
    ResultSet rs = null;
    PreparedStatement ps = null;
    long key = groupAssignments.getObjectKey();
    try {
      ps = conn.getPreparedStatement(DocumentGroupsRecDbAdapter.MATCH_OBJECT_KEY);
      JdbcUtility.setLong(ps,1,key);
      rs = ps.executeQuery();
      while (rs.next()){
        long dockey = JdbcUtility.getLong(rs,1);
        long groupowner = JdbcUtility.getLong(rs,2);
        groups.add(new Long(groupowner));
      }
      Long[] grpKeys = new Long[groups.size()];
      groups.toArray(grpKeys);
      long[] ownerArray = new long[grpKeys.length];
      for (int i = 0; i < grpKeys.length; i++){
        ownerArray[i] = grpKeys[i].longValue();
      }
      groupAssignments.setRelationshipKeys(ownerArray);
      // Marked unchanged after loading, since the keys now match the table.
      groupAssignments.clearChanged();
      return(true);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
    finally {
      DbAdapterUtility.closeResultSet(rs);
    }
  }

  /**
   *
   * @param groupAssignments OneToMany
   */
  public static void save(OneToMany groupAssignments) throws PortalException {
    // Deleting first means owners dropped from the array lose their rows. Each statement runs on
    // the borrowed connection without a transaction being started here.
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    long objectKey = groupAssignments.getObjectKey();
    long[]groupKeys = groupAssignments.getRelationshipKeys();
    try {
      conn = pool.borrowPreparedConnection();
      delete(conn,objectKey);
      for (int i = 0; i < groupKeys.length; i++){
        create(conn,objectKey,groupKeys[i]);
      }
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
    finally {
      pool.checkIn(conn);
    }
  }

  /**
   * Same delete-then-insert as the pooled overload, but on the caller's connection.
   * PortalException is rethrown as is, and any other exception is wrapped.
   */
  public static void save(PreparedConnection conn, OneToMany groupAssignments) throws PortalException {
    long objectKey = groupAssignments.getObjectKey();
    long[] groupKeys = groupAssignments.getRelationshipKeys();
    try {
      delete(conn, objectKey);
      for (int i = 0; i < groupKeys.length; ++i) {
        create(conn, objectKey, groupKeys[i]);
      }
    }
    catch (PortalException pe) {
      throw pe;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * Insert a single group owner row
   * @param conn PreparedConnection
   * @param objectKey long
   * @param groupOwner long
   * @throws PortalException
   */
  private static void create(PreparedConnection conn,long objectKey,long groupOwner) throws PortalException {
    try {
      PreparedStatement ps = conn.getPreparedStatement(INSERT_GROUPOWNER);
      JdbcUtility.setLong(ps,1,objectKey);
      JdbcUtility.setLong(ps,2,groupOwner);
      ps.executeUpdate();
    }
    catch (SQLException e) {
      // The pool's database error counter is raised before rethrowing. The new PortalException
      // carries only the message text, not the SQLException itself.
      PreparedConnectionPool.incrementDatabaseErrorCount();
      throw new PortalException(e.getMessage());
    }
  }

  /**
   *
   * @param conn PreparedConnection
   * @param objectKey long
   * @throws PortalException
   */
  public static void delete(PreparedConnection conn, long objectKey) throws PortalException {
    try {
      PreparedStatement ps = conn.getPreparedStatement(DELETE_MATCHING_KEY);
      JdbcUtility.setLong(ps, 1, objectKey);
      ps.executeUpdate();
    }
    catch (SQLException e) {
      PreparedConnectionPool.incrementDatabaseErrorCount();
      throw new PortalException(e.getMessage());
    }
  }

  /**
   * Returns the object keys owned by a group as decimal strings, e.g. 42 becomes "42", and an
   * empty array when none match.
   */
  public static String[] getDocKeysHavingGroupOwner(PreparedConnection conn, long objectKey) throws PortalException {
    String[] keyArray = null;
    try {
      Vector keys = new Vector();
      PreparedStatement ps = conn.getPreparedStatement(SELECT_DOCS_FOR_GROUP);
      JdbcUtility.setLong(ps, 1, objectKey);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        keys.add(Long.toString(JdbcUtility.getLong(rs, 1)));
      }
      DbAdapterUtility.closeResultSet(rs);
      keyArray = new String[keys.size()];
      keys.toArray(keyArray);
      return keyArray;
    }
    catch (SQLException e) {
      PreparedConnectionPool.incrementDatabaseErrorCount();
      throw new PortalException(e.getMessage());
    }
  }

  /**
   * Removes every row where the given key is the owner, whatever object the row belongs to.
   */
  public static void deleteGroupOwner(PreparedConnection conn, long objectKey) throws PortalException {
    try {
      PreparedStatement ps = conn.getPreparedStatement(DELETE_GROUPOWNER);
      JdbcUtility.setLong(ps, 1, objectKey);
      ps.executeUpdate();
    }
    catch (SQLException e) {
      PreparedConnectionPool.incrementDatabaseErrorCount();
      throw new PortalException(e.getMessage());
    }
  }


  public static final String INSERT_GROUPOWNER = "INSERT_GROUPOWNER";
  public static final String MATCH_OBJECT_KEY = "MATCH_OBJECT_KEY";
  public static final String DELETE_MATCHING_KEY = "DELETE_MATCHING_KEYS";
  public static final String DELETE_GROUPOWNER = "DELETE_GROUPOWNER";
  public static final String SELECT_DOCS_FOR_GROUP = "SELECT_DOCS_FOR_GROUP";


}
