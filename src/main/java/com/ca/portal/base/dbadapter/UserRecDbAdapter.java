/*
 * Maps rows of the POR_USER table to UserRec objects and back through JDBC. getConnectionPreparer
 * registers named SQL statements on a PreparedConnection, and load, save, updateUserRec and
 * loadUserCount later fetch those statements by name, so the preparer must have run on a
 * connection before they use it. getUser and getUserCount borrow a connection from the
 * PortalDatabase pool and check it back in within finally. The other methods work on a connection
 * the caller supplies and leave it open. String columns pass through LocalizationUtility on the
 * way in and on the way out, and delete reruns the licensed user-count check after it removes a
 * row.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Has only static members. The private constructor means it is never instantiated.
 */
public class UserRecDbAdapter {
    /**
     * Counts the non-null OBJECTKEY values in POR_USER. Registered as
     * USER_SELECT_USER_COUNT_STATEMENT and read by loadUserCount.
     */
    public static final String sqlSelectUserCount = "SELECT COUNT(OBJECTKEY) FROM POR_USER";
    public static final String sqlSelectUserEmail = "SELECT EMAIL FROM POR_USER WHERE OBJECTKEY=?";

    /**
     * Lists 26 columns and 26 placeholders. The insert branch of save binds them in exactly this
     * order, starting with OBJECTKEY as parameter 1, so any column change here must be mirrored
     * there.
     */
    public static final String sqlInsert = "INSERT INTO POR_USER (OBJECTKEY,FNAME,LNAME,DEFAULTGROUP,HOMEFOLDERKEY,EMAIL,ADDRESS1,"
            + "ADDRESS2,CITY,STATE,COUNTRY,ZIP,HOMEPHONE,COMPANY,TITLE,BUSPHONE,FAX,DEPARTMENT,"
            + "PAGER,CELLPHONE,TEMPLATEPTR,TEMPLATEKEY,PUBLICNEWS,GROUPNEWS,PRIVATENEWS, RESETWRKPLC)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Sets 25 columns, and OBJECTKEY is parameter 26 in the WHERE clause. The update branch of
     * save binds them in this order.
     */
    private static final String sqlUpdate = "UPDATE POR_USER SET FNAME=?,LNAME=?,DEFAULTGROUP=?,HOMEFOLDERKEY=?,"
            + "EMAIL=?,ADDRESS1=?,ADDRESS2=?,CITY=?,STATE=?,COUNTRY=?,ZIP=?,HOMEPHONE=?,COMPANY=?,TITLE=?,"
            + "BUSPHONE=?,FAX=?,DEPARTMENT=?,PAGER=?,CELLPHONE=?,TEMPLATEPTR=?,TEMPLATEKEY=?,"
            + "PUBLICNEWS=?,GROUPNEWS=?,PRIVATENEWS=?,RESETWRKPLC=? WHERE OBJECTKEY=?";

    /**
     * Sets only the 17 name and contact columns, with OBJECTKEY as parameter 18. DEFAULTGROUP,
     * HOMEFOLDERKEY, the template columns, the news columns and RESETWRKPLC are left as they are.
     */
    private static final String sqlUpdateLdapUser = "UPDATE POR_USER SET FNAME=?,LNAME=?,EMAIL=?,ADDRESS1=?,"
            + "ADDRESS2=?,CITY=?,STATE=?,COUNTRY=?,ZIP=?,HOMEPHONE=?,COMPANY=?,TITLE=?,"
            + "BUSPHONE=?,FAX=?,DEPARTMENT=?,PAGER=?,CELLPHONE=? WHERE OBJECTKEY=?";

    /**
     * Selects 25 columns whose order load relies on, because load reads them by position rather
     * than by name.
     */
    private static final String sqlSelect = "SELECT FNAME,LNAME,DEFAULTGROUP,"
            + " HOMEFOLDERKEY,EMAIL,ADDRESS1,ADDRESS2,CITY,STATE,COUNTRY,ZIP,HOMEPHONE,"
            + "COMPANY,TITLE,BUSPHONE,FAX,DEPARTMENT,PAGER,CELLPHONE,TEMPLATEPTR,"
            + "TEMPLATEKEY,PUBLICNEWS,GROUPNEWS,PRIVATENEWS,RESETWRKPLC FROM POR_USER WHERE OBJECTKEY=?";

    /**
     * Lists POR_OBJECTREPOS entries with OBJECTTYPEKEY 0, sorted by OBJECTNAME.
     */
    private static final String sqlBrowse = "SELECT OBJECTKEY,OBJECTNAME FROM POR_OBJECTREPOS WHERE OBJECTTYPEKEY=0"
            + " ORDER BY OBJECTNAME";

    /**
     * The IN list holds the token [1] rather than a ? placeholder. This statement is not
     * registered by getConnectionPreparer.
     */
    private static final String sqlBrowseNoPrep = "SELECT DISTINCT O.OBJECTKEY,O.OBJECTNAME,R.CHILDKEY,R.PARENTKEY "
            + "FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O WHERE (R.CHILDKEY = O.OBJECTKEY) AND (R.PARENTKEY IN ([1])) AND O.OBJECTTYPEKEY =0" +
            " ORDER BY O.OBJECTNAME";

    private static final String sqlBrowseLike = "SELECT OBJECTKEY,OBJECTNAME FROM POR_OBJECTREPOS WHERE OBJECTTYPEKEY=0"
            + " AND OBJECTNAME LIKE ? ORDER BY OBJECTNAME";

    /**
     * Same as the query above with a LIKE filter on the name. It is also not registered by the
     * preparer.
     */
    private static final String sqlBrowseLikeNoPrep = "SELECT DISTINCT O.OBJECTKEY,O.OBJECTNAME,R.CHILDKEY,R.PARENTKEY "
            + "FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O WHERE (R.CHILDKEY = O.OBJECTKEY) AND (R.PARENTKEY IN ([1])) AND O.OBJECTTYPEKEY =0" +
            " AND O.OBJECTNAME LIKE ? ORDER BY O.OBJECTNAME";

    /**
     * Joins POR_RELATIONSHIPS with POR_OBJECTREPOS twice, as G for the parent and U for the child,
     * for RELATIONSHIPTYPE 0. Results are ordered by parent name, then child name.
     */
    public static final String sqlQueryUsersAndGroups = "SELECT G.OBJECTNAME,U.OBJECTNAME,PARENTKEY,CHILDKEY"
            + " FROM POR_RELATIONSHIPS R,POR_OBJECTREPOS U,POR_OBJECTREPOS G"
            + " WHERE RELATIONSHIPTYPE=0 AND PARENTKEY=G.OBJECTKEY AND CHILDKEY=U.OBJECTKEY"
            + " ORDER BY G.OBJECTNAME,U.OBJECTNAME";

    /**
     * These constants are the keys under which the statements are registered on a
     * PreparedConnection and later looked up.
     */
    public static final String USER_SELECT_USER_COUNT_STATEMENT = "USER_SELECT_USER_COUNT_STATEMENT";
    public static final String USER_SELECT_USER_EMAIL_STATEMENT = "USER_SELECT_USER_EMAIL_STATEMENT";
    public static final String USER_INSERT_STATEMENT = "USER_INSERT_STATEMENT";
    public static final String USER_UPDATE_STATEMENT = "USER_UPDATE_STATEMENT";
    public static final String USER_SELECT_STATEMENT = "USER_SELECT_STATEMENT";
    public static final String USER_BROWSE_STATEMENT = "USER_BROWSE_STATEMENT";
    /**
     * Holds the SQL text itself rather than a registration key, which is consistent with this
     * query not being added by the preparer.
     */
    public static final String USER_BROWSE_NOPREP_STATEMENT = sqlBrowseNoPrep;
    public static final String USER_BROWSE_LIKE_STATEMENT = "USER_BROWSE_LIKE_STATEMENT";
    public static final String USER_BROWSE_LIKE_NOPREP_STATEMENT = sqlBrowseLikeNoPrep;
    public static final String USER_GROUP_LIST	= "USER_GROUP_LIST";
    public static final String LDAP_USER_UPDATE_STATEMENT = "LDAP_USER_UPDATE_STATEMENT";

    private UserRecDbAdapter() {
    }
    
    /**
     * Each call returns a new preparer that registers nine statements on the connection it is
     * given. The two NoPrep queries are not among them.
     */
    public static ConnectionPreparer getConnectionPreparer() {
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection conn) throws SQLException {
                conn.addPreparedStatement(USER_SELECT_USER_COUNT_STATEMENT, sqlSelectUserCount);
                conn.addPreparedStatement(USER_SELECT_USER_EMAIL_STATEMENT, sqlSelectUserEmail);
                conn.addPreparedStatement(USER_INSERT_STATEMENT, sqlInsert);
                conn.addPreparedStatement(USER_UPDATE_STATEMENT, sqlUpdate);
                conn.addPreparedStatement(USER_SELECT_STATEMENT, sqlSelect);
                conn.addPreparedStatement(USER_BROWSE_STATEMENT, sqlBrowse);
                conn.addPreparedStatement(USER_BROWSE_LIKE_STATEMENT, sqlBrowseLike);
                conn.addPreparedStatement(USER_GROUP_LIST, sqlQueryUsersAndGroups);
                conn.addPreparedStatement(LDAP_USER_UPDATE_STATEMENT, sqlUpdateLdapUser);
            }
        };
    }
    
    /**
     * Resolves the name to an object key through UserDbAdapter.getUserKey, then loads by that key.
     */
    public static UserRec getUser(String name) throws PortalException {
        long objectkey = UserDbAdapter.getUserKey(name);
        return getUser(objectkey);
    }

    /**
     * Returns null when no POR_USER row has the key. Any exception, including a PortalException
     * from load, is logged and wrapped in a new PortalException. The connection is checked back in
     * on every path.
     */
    public static UserRec getUser(long objectkey) throws PortalException {
        PreparedConnection conn = null;
        // The return value is ignored. The call is made before the static getPool lookup.
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        try {
            conn = pool.borrowPreparedConnection();

            UserRec user = new UserRec();
            user.setObjectKey(objectkey);
            if (UserRecDbAdapter.load(conn, user) == true) {
                return user;
            }

            return null;
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
    }

    /**
     * Returns the value from loadUserCount, which is -1 if the count query yields no row. Failures
     * are logged and wrapped the same way as in getUser.
     */
    public static int getUserCount() throws PortalException {
        PreparedConnection conn = null;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        int count = 0;
        try {
            conn = pool.borrowPreparedConnection();
            count = loadUserCount(conn);
        } catch (Exception e) {
            Log.log(e);
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
        return count;
    }

    /**
     * Fills obj from the row keyed by obj.getObjectKey() and returns true. If no row exists it
     * returns false and leaves obj untouched. Only the first row is read.
     */
    public static boolean load (PreparedConnection conn, UserRec obj) throws SQLException, PortalException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.getPreparedStatement(USER_SELECT_STATEMENT);

            JdbcUtility.setLong(stmt, 1, obj.getObjectKey());

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // Starts at 0 and is pre-incremented, so the first read is column 1 (FNAME). Each
                // setter must stay in sqlSelect's column order.
                int i = 0;
                obj.setFirstName(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setLastName(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setDefaultGroup(JdbcUtility.getLong(rs, ++i));
                obj.setHomeFolderKey(JdbcUtility.getLong(rs, ++i));
                obj.setEmail(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setAddress1(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setAddress2(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setCity(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setState(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setCountry(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setZip(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setHomePhone(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setCompany(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setTitle(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setBusinessPhone(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setFax(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setDepartment(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setPager(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setCellPhone(LocalizationUtility.getLocalizedString(rs.getString(++i)));
                obj.setTemplatePtr(JdbcUtility.getLong(rs, ++i));
                obj.setTemplateKey(rs.getInt(++i));
                obj.setPublicNews(rs.getInt(++i));
                obj.setGroupNews(JdbcUtility.getLong(rs, ++i));
                obj.setPrivateNews(rs.getInt(++i));
                // RESETWRKPLC holds text. new Boolean(String) yields true only for "true" in any
                // letter case, so null or any other text becomes false.
                obj.setWorkplaceReset(new Boolean(LocalizationUtility.getLocalizedString(rs.getString(++i))));
                // Resets the change flag after the bulk of the setters, so the isChanged check in
                // save reflects later edits rather than the load itself.
                obj.clearChanged();
                // When TEMPLATEPTR points somewhere other than the user itself, the template key
                // is taken from that group instead of the stored column. For example, a user with
                // key 57 and TEMPLATEPTR 12 gets group 12's template key, while TEMPLATEPTR 57
                // keeps the stored TEMPLATEKEY.
                if (obj.getTemplatePtr() != obj.getObjectKey()) {
                    try {
                        int templatekey = GroupDbAdapter.getGroup(obj.getTemplatePtr()).getTemplateKey();
                        obj.setTemplateKey(templatekey);
                    } catch(Exception e) {
                        obj.setTemplateKey(0);
                    }
                }
                return true;
            }

            return false;
        } finally {
            // Only the result set is closed. The statement is owned by the connection and is
            // fetched again by name on the next call.
            DbAdapterUtility.closeResultSet(rs);
        }
    }

    /**
     * Returns immediately when obj is unchanged. Otherwise it inserts or updates depending on
     * isNew, and throws a translated internal error for a negative object key before touching the
     * database.
     */
    public static void save(PreparedConnection conn, UserRec obj) throws SQLException, PortalException {
        if (!obj.isChanged()) {
            return;
        }
        if (obj.getObjectKey() < 0) {
            throw new PortalException(TranslatorController.getInstance().getDefaultTranslator().translate("Internal error {0}", new String[] {"10021"}));
        }

        // A negative template pointer defaults to the user's own key. For example, key 57 with
        // TEMPLATEPTR -1 is stored as 57, which load then treats as having no group template.
        if (obj.getTemplatePtr() < 0) {
            obj.setTemplatePtr(obj.getObjectKey());
        }
        PreparedStatement stmt = null;

        if (obj.isNew()) {
            int i = 1;

            stmt = conn.getPreparedStatement(USER_INSERT_STATEMENT);
            JdbcUtility.setLong(stmt, i++, obj.getObjectKey());
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFirstName()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getLastName()));
            JdbcUtility.setLong(stmt, i++, obj.getDefaultGroup());
            JdbcUtility.setLong(stmt, i++, obj.getHomeFolderKey());
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getEmail()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress1()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress2()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCity()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getState()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCountry()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getZip()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getHomePhone()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCompany()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getTitle()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getBusinessPhone()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFax()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getDepartment()));
            // getPager() must not be null here, because it is trimmed before conversion. The same
            // holds in the update branch and in updateUserRec.
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getPager().trim()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCellPhone()));
            JdbcUtility.setLong(stmt, i++, obj.getTemplatePtr());
            stmt.setInt(i++, obj.getTemplateKey());
            stmt.setInt(i++, obj.getPublicNews());
            JdbcUtility.setLong(stmt, i++, obj.getGroupNews());
            stmt.setInt(i++, obj.getPrivateNews());
            // The flag is stored as the text "true" or "false", which load parses back with new
            // Boolean.
            stmt.setString(i++,LocalizationUtility.getASCIIString(obj.needsWorkplaceReset() ? "true" : "false"));
            stmt.executeUpdate();
            // Clearing isNew makes the next save take the update branch instead of inserting the
            // same key again.
            obj.setIsNew(false);
        }
        else {
            // Binds the same fields as the insert, but without the leading key. The key is bound
            // last, as parameter 26, for the WHERE clause. The executeUpdate row count is not
            // checked, so a key with no row updates nothing without an error here.
            int i = 1;
            stmt = conn.getPreparedStatement(USER_UPDATE_STATEMENT);
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFirstName()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getLastName()));
            JdbcUtility.setLong(stmt, i++, obj.getDefaultGroup());
            JdbcUtility.setLong(stmt, i++, obj.getHomeFolderKey());
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getEmail()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress1()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress2()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCity()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getState()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCountry()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getZip()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getHomePhone()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCompany()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getTitle()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getBusinessPhone()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFax()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getDepartment()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getPager().trim()));
            stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCellPhone()));
            JdbcUtility.setLong(stmt, i++, obj.getTemplatePtr());
            stmt.setInt(i++, obj.getTemplateKey());
            stmt.setInt(i++, obj.getPublicNews());
            JdbcUtility.setLong(stmt, i++, obj.getGroupNews());
            stmt.setInt(i++, obj.getPrivateNews());
            stmt.setString(i++,LocalizationUtility.getASCIIString(obj.needsWorkplaceReset() ? "true" : "false"));
            JdbcUtility.setLong(stmt, i++, obj.getObjectKey());
            stmt.executeUpdate();
        }
        // Reached only when executeUpdate did not throw. After a failure the record keeps its
        // changed and new state, so a later save retries the same branch.
        obj.clearChanged();
    }
    
    /**
     * Writes only the 17 name and contact columns of an existing row, keyed by obj.getObjectKey().
     * Unlike save, it ignores isChanged and isNew, does not default the template pointer, and does
     * not clear the change flag.
     */
    public static void updateUserRec(PreparedConnection conn, UserRec obj) throws SQLException, PortalException {
        PreparedStatement stmt = null;
        int i = 1;
        stmt = conn.getPreparedStatement(LDAP_USER_UPDATE_STATEMENT);
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFirstName()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getLastName()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getEmail())); 
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress1()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getAddress2()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCity()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getState()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCountry()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getZip()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getHomePhone()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCompany()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getTitle()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getBusinessPhone()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getFax()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getDepartment()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getPager().trim()));
        stmt.setString(i++, LocalizationUtility.getASCIIString(obj.getCellPhone()));
        JdbcUtility.setLong(stmt, i++, obj.getObjectKey());
        stmt.executeUpdate();
    }
    
    /**
     * Uses a plain Statement with the long key concatenated into the SQL, so only a numeric value
     * can appear there. Both updates run on the caller's connection, and the statement is closed
     * in finally.
     */
    public static void delete(PreparedConnection conn, long key) throws SQLException, PortalException {
        Statement stmt = null;
        try {
            stmt = conn.getConnection().createStatement();
            // Removes only the POR_USER row. The user's POR_OBJECTREPOS entry and relationships
            // are not touched here.
            int resultCode = stmt.executeUpdate("DELETE FROM POR_USER WHERE OBJECTKEY=" + key);
            // Objects whose OWNERID was the deleted key are reassigned to OWNERID 2.
            resultCode = stmt.executeUpdate("UPDATE POR_OBJECTREPOS SET OWNERID=2 WHERE OWNERID=" + key);

            // license check
            LicenseManager.getInstance().getLicenseValidator().checkMaximumNumberOfUsers(loadUserCount(conn));
        }
        finally {
            // stmt is still null here if createStatement threw.
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Returns the first column of the COUNT query. The -1 return applies only if the query
     * produces no row at all. Only the result set is closed, because the statement stays
     * registered on the connection.
     */
    public static int loadUserCount(PreparedConnection conn) throws SQLException, PortalException {
        ResultSet rs = null;

        try {
            PreparedStatement stmt = conn.getPreparedStatement(USER_SELECT_USER_COUNT_STATEMENT);
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                return rs.getInt(1);
            }
            
            return -1;
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }
    }
}
