/*
 * Maps rows of POR_DFTPAGE, each pairing a group key with a user key, to and from
 * DefaultWorkplaceElement objects. getConnectionPreparer registers six SQL strings on a
 * PreparedConnection under the public name constants, and every other method fetches its statement
 * by one of those names, so pooled connections must have been prepared with it first. The load,
 * delete and save methods borrow a connection from the PortalDatabase pool and check it in again
 * in finally. deleteAll and deleteObsolete run on the caller's connection and leave transaction
 * control and check-in to the caller. Failures reach callers as PortalException.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.workplace.DefaultWorkplaceElement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: Default workplace db adapter</p>
 **/
public class DefaultWorkplaceDbAdapter {

    private static final boolean DEBUG = false;

    /**
     * Only static methods are offered, so no instance is created.
     */
    private DefaultWorkplaceDbAdapter() {
    }

    /**
     * Each name passed to addPreparedStatement must equal the name later given to
     * getPreparedStatement, or the lookup finds no statement.
     */
    public static ConnectionPreparer getConnectionPreparer() {
	return new ConnectionPreparer() {
	    public void prepareConnection(PreparedConnection prepConn)
		throws java.sql.SQLException {
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_INSERT_STATEMENT,
					      SQL_DEFAULT_NEWSPAGE_INSERT);
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_DELETE_STATEMENT,
					      SQL_DEFAULT_NEWSPAGE_DELETE);
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_DELETE_BY_USER_STATEMENT,
					      SQL_DEFAULT_NEWSPAGE_DELETE_BY_USERKEY);
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_SELECT_GROUPS,
					      SQL_SELECT_GROUPS);
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_SELECT_DEFAULTUSERS,
					      SQL_SELECT_DEFAULT_USER);
		prepConn.addPreparedStatement(DEFAULT_NEWSPAGE_SELECT_DEFAULTUSER_FOR_A_GROUP,
					      SQL_SELECT_DEFAULT_USER_FOR_GROUP);
	    }
	};
    }

  /**
   * Loads the keys of the user objects assigned to the group
   *
   * @param groupObjectKey the group object key
   * @return the object keys of the assigned default user
   * @exception PortalException
   **/
  public static long[] load(long groupObjectKey) throws SQLException, PortalException {
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = pool.borrowPreparedConnection();
      ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_SELECT_DEFAULTUSER_FOR_A_GROUP);
      JdbcUtility.setLong(ps, 1, groupObjectKey);
      rs = ps.executeQuery();
      // The query selects only USER_OBJECTKEY, so the key is always read from column 1.
      int index = 1;
      ArrayList userObjectKeys = new ArrayList();
      while (rs.next())
        userObjectKeys.add(new Long(JdbcUtility.getLong(rs, index)));
      // A group with no rows yields the one-element array {-1} rather than an empty array, so
      // callers cannot get length 0 back.
      if (userObjectKeys.size() < 1)
        return new long[] { -1 };
      // The boxed Long values are copied into a primitive long[] because that is the declared
      // return type.
      Long[] userKeys = new Long[userObjectKeys.size()];
      userObjectKeys.toArray(userKeys);
      long[] result = new long[userKeys.length];
      for (int i = 0; i < userKeys.length; ++i)
        result[i] = userKeys[i].longValue();
      return result;
    }
    catch (Exception ex) {
      throw new PortalException(ex);
    }
    finally {
      // The nested finally makes checkIn run even when closing the result set throws.
      try {
        DbAdapterUtility.closeResultSet(rs);
      }
      finally {
        pool.checkIn(conn);
      }
    }
  }

  /**
   * Builds one element per group, then attaches default users to them. Groups come ordered by raw
   * OBJECTNAME, without the root group, and a final "(Public)" element with key -1 is added. Each
   * joined row (group key, user key, user name) is added to the first element whose group key
   * matches; rows with no matching element are dropped. Example: groups A=10 and B=20 plus
   * (Public); row (20, 5, "x") adds key 5 and name "x" to B, and row (-1, 7, "y") goes to
   * (Public).
   */
  public static DefaultWorkplaceElement[] load() throws SQLException, PortalException {
    ArrayList items = new ArrayList();
    ResultSet rs = null;
    DefaultWorkplaceElement[] returnedArray = null;
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    try {
      conn = pool.borrowPreparedConnection();
      PreparedStatement ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_SELECT_GROUPS);
      rs = ps.executeQuery();
      while (rs.next()) {
        long groupObjectKey = JdbcUtility.getLong(rs, 1);
        // The stored name is passed through LocalizationUtility before it is shown.
        String groupName = LocalizationUtility.getLocalizedString(rs.getString(2));
        // The root group is left out of the returned array.
        if (groupObjectKey != ObjectRec.GROUP_ROOT_KEY) {
          DefaultWorkplaceElement oneItem = new DefaultWorkplaceElement(groupObjectKey, groupName);
          items.add(oneItem);
        }
      }
      ps = null;
      // The -1 key lets rows stored with GROUP_OBJECTKEY -1 collect under this element in the
      // second loop.
      DefaultWorkplaceElement oneItem = new DefaultWorkplaceElement(-1L, "(Public)");
      items.add(oneItem);
      int size = items.size();
      returnedArray = new DefaultWorkplaceElement[size];
      items.toArray(returnedArray);
      // The first result set is closed before rs is reassigned. The finally block only sees the
      // second one.
      DbAdapterUtility.closeResultSet(rs);
      ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_SELECT_DEFAULTUSERS);
      rs = ps.executeQuery();
      while (rs.next()) {
        long groupObjectKey = JdbcUtility.getLong(rs, 1);
        long userObjectKey = JdbcUtility.getLong(rs, 2);
        String userName = LocalizationUtility.getLocalizedString(rs.getString(3));
        // Linear scan, so the work grows with groups times default rows.
        for (int i = 0; i < size; ++i) {
          if (returnedArray[i].getGroupObjectkey() == groupObjectKey) {
            returnedArray[i].addKey(userObjectKey);
            returnedArray[i].addName(userName);
            break;
          }
        }
      }
      ps = null;
      // Closed and set to null so the finally block skips closing on the normal path.
      DbAdapterUtility.closeResultSet(rs);
      rs = null;
      return returnedArray;
    }catch (Exception e) {
      throw new PortalException(e);
    } finally {
      // On an exception path rs may still be open here; on the normal path it is already null.
      if (rs != null) {
        DbAdapterUtility.closeResultSet(rs);
      }
      pool.checkIn(conn);
    }
  }

  /**
   *
   * @param groupObjectKey long
   * @exception SQLException
   */
  public static void delete(long groupObjectKey) throws SQLException, PortalException {
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    try {
      conn = pool.borrowPreparedConnection();
      // Runs the delete in a transaction. On failure with a borrowed connection the exception goes
      // to rollbackTransaction; only when borrowing itself failed is a PortalException thrown
      // here.
      conn.startTransaction();
      PreparedStatement ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_DELETE_STATEMENT);
      JdbcUtility.setLong(ps, 1, groupObjectKey);
      ps.executeUpdate();
      ps = null;
      conn.commitTransaction();
    }
    catch (Exception e) {
      if (conn != null) {
        conn.rollbackTransaction(e);
      }
      else {
        throw new PortalException(e);
      }
    } finally {
      pool.checkIn(conn);
    }
  }

  /**
   * Removes this user's rows for every group, not one group. It runs on the caller's connection
   * and neither commits nor checks the connection in.
   */
  public static void deleteAll(PreparedConnection conn, long userObjectKey) throws SQLException, PortalException {
    try {
      PreparedStatement ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_DELETE_BY_USER_STATEMENT);
      JdbcUtility.setLong(ps, 1, userObjectKey);
      ps.executeUpdate();
      ps = null;
    }catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * Delete any rows associated with user & group keys that are no longer related.
   */
  public static void deleteObsolete(PreparedConnection conn, User user) throws SQLException, PortalException {
    Statement stmt = null;
    try {

      // Exit now if we don't have to do any work
      List groups = user.getGroups();
      // A user with no groups returns early, so none of that user's rows are removed.
      if (groups.size() <= 0)
        return;

      // Build statement to reconcile defaults with user's group parents
      long userObjectKey = user.getObjectKey();
      // A plain Statement is used because the IN list changes length with the number of groups,
      // which a fixed prepared statement cannot take.
      stmt = conn.getConnection().createStatement();
      StringBuffer sb = new StringBuffer();
      RelationshipRec rec  = null;
      // Collects each relationship's parent key, e.g. parents 10 and 20 give "10,20,"; the
      // trailing comma is then turned into a space, giving "10,20 ".
      for (int i=0; i<groups.size(); i++) {
        rec = (RelationshipRec)groups.get(i);
        sb.append(Long.toString(rec.getParentKey(), 10));
        sb.append(',');
      }
      if (sb.length() > 0)
        sb.setCharAt(sb.length() - 1, ' ');
      // Keys are turned into strings before MessageFormat so they are inserted verbatim; a Long
      // argument would be locale-formatted, e.g. 1234 as "1,234", and break the SQL. With user 7
      // the statement becomes "... USER_OBJECTKEY = 7 AND GROUP_OBJECTKEY NOT IN ( 10,20  )".
      String userKey = Long.toString(userObjectKey, 10);
      String updatestmt = MessageFormat.format(
        SQL_DEFAULT_NEWSPAGE_DELETE_USER_NOT_IN_GROUP, userKey, sb.toString());
      stmt.executeUpdate(updatestmt);
      // Closing and nulling here keeps the finally block from closing the statement a second time.
      stmt.close();
      stmt = null;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
    finally {
      if (stmt != null) stmt.close();
    }
  }

  /**
   *
   * @param item DefaultWorkplaceElement
   */
  public static void save(DefaultWorkplaceElement item) throws SQLException, PortalException {
    // The group's rows are removed and the new ones inserted in one transaction, so a failed
    // insert leaves the group's earlier rows in place.
    long groupObjectKey = item.getGroupObjectkey();
    // With an empty key array the group's rows are only deleted, leaving it with no default users.
    long[] userObjectKeys = item.getDefaultUserObjectkeys();
    PortalDatabase.getInstance();
    PreparedConnectionPool pool = PortalDatabase.getPool();
    PreparedConnection conn = null;
    try {
      conn = pool.borrowPreparedConnection();
      conn.startTransaction();
      PreparedStatement ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_DELETE_STATEMENT);
      JdbcUtility.setLong(ps, 1, groupObjectKey);
      ps.executeUpdate();
      for (int i = 0; i < userObjectKeys.length; ++i) {
        // The same named statement is fetched on each pass and its parameters are set again before
        // every insert.
        ps = conn.getPreparedStatement(DEFAULT_NEWSPAGE_INSERT_STATEMENT);
        JdbcUtility.setLong(ps, 1, groupObjectKey);
        JdbcUtility.setLong(ps, 2, userObjectKeys[i]);
        ps.executeUpdate();
      }
      ps = null;
      conn.commitTransaction();
    }
    catch (Exception e) {
      if (conn != null) {
        conn.rollbackTransaction(e);
      }
      else {
        throw new PortalException(e);
      }
    } finally {
      // checkIn is skipped when borrowing failed and conn is still null.
      if (conn != null) pool.checkIn(conn);
    }
  }

  private void save(DefaultWorkplaceElement[] items) throws SQLException, PortalException {
  }

  private static final String SQL_DEFAULT_NEWSPAGE_INSERT =
    "INSERT INTO POR_DFTPAGE (GROUP_OBJECTKEY, USER_OBJECTKEY) VALUES (?,?)";

  private static final String SQL_DEFAULT_NEWSPAGE_DELETE =
    "DELETE FROM POR_DFTPAGE WHERE GROUP_OBJECTKEY = ?";

  private static final String SQL_DEFAULT_NEWSPAGE_DELETE_BY_USERKEY =
    "DELETE FROM POR_DFTPAGE WHERE USER_OBJECTKEY = ?";

  /**
   * {0} and {1} are MessageFormat placeholders filled by deleteObsolete with the user key and the
   * list of group keys.
   */
  private static final String SQL_DEFAULT_NEWSPAGE_DELETE_USER_NOT_IN_GROUP =
    "DELETE FROM POR_DFTPAGE WHERE USER_OBJECTKEY = {0} AND GROUP_OBJECTKEY NOT IN ( {1} )";

  private static final String SQL_SELECT_GROUPS =
    "SELECT OBJECTKEY, OBJECTNAME " +
    "FROM POR_OBJECTREPOS " +
    "WHERE OBJECTTYPEKEY = 1 ORDER BY OBJECTNAME";

  /**
   * The inner join drops default rows whose user key has no POR_OBJECTREPOS row, so load() never
   * sees them.
   */
  private static final String SQL_SELECT_DEFAULT_USER =
    "SELECT N.GROUP_OBJECTKEY, N.USER_OBJECTKEY, O.OBJECTNAME " +
    "FROM POR_DFTPAGE N, POR_OBJECTREPOS O " +
    "WHERE N.USER_OBJECTKEY = O.OBJECTKEY";

  private static final String SQL_SELECT_DEFAULT_USER_FOR_GROUP =
    "SELECT N.USER_OBJECTKEY FROM POR_DFTPAGE N WHERE N.GROUP_OBJECTKEY = ?";

  /**
   * These values are only lookup names for the registered statements, not SQL.
   */
  public static final String DEFAULT_NEWSPAGE_INSERT_STATEMENT = "DEFAULT_NEWSPAGE_INSERT_STATEMENT";
  public static final String DEFAULT_NEWSPAGE_DELETE_STATEMENT = "DEFAULT_NEWSPAGE_DELETE_STATEMENT";
  public static final String DEFAULT_NEWSPAGE_DELETE_BY_USER_STATEMENT = "DEFAULT_NEWSPAGE_DELETE_BY_USER_STATEMENT";
  public static final String DEFAULT_NEWSPAGE_SELECT_GROUPS = "DEFAULT_NEWSPAGE_SELECT_GROUPS";
  public static final String DEFAULT_NEWSPAGE_SELECT_DEFAULTUSERS = "DEFAULT_NEWSPAGE_SELECT_DEFAULTUSERS";
  public static final String DEFAULT_NEWSPAGE_SELECT_DEFAULTUSER_FOR_A_GROUP = "DEFAULT_NEWSPAGE_SELECT_DEFAULTUSER_FOR_A_GROUP";
}
