package com.ca.portal.base.dbadapter;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.SessionManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.Preferences;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.properties.Mount;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.Log;
import com.ca.portal.util.StringUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that load, save and delete portal users, their group relationships, their home
 * folders and their LDAP data. Each public method borrows a pooled connection and returns it in a
 * finally block; save(conn, user) works on a connection the caller already holds.
 */
public class UserDbAdapter {
    //---------------------------------------------------------------
    // NOTE: This debugging section MUST remain set to false when not
    //       being used to debug code
    //---------------------------------------------------------------
    private static final boolean DEBUG = false; // set to "true" to get debug messages, else set to "false"
    //---------------------------------------------------------------
    private static final int NO_LIMIT = -1;

    //---------------------------------------------------------------
    // SQL Statements
    //---------------------------------------------------------------
    private static final String LDAP_USER_SELECT = "SELECT OBJECTKEY, OBJECTNAME FROM POR_OBJECTREPOS WHERE " +
        "OBJECTTYPEKEY = 0 AND PASSWORD LIKE '?LDAP%'";

    /**
     * Removes the user's relationships of type 0 only where the parent is an LDAP group: an object
     * of type 1 whose password starts with "?LDAP". Inside the quoted literal the ? is plain text,
     * not a JDBC parameter, so the only bound parameter is CHILDKEY.
     */
    private static final String DELETE_LDAP_GROUP_USER_RELATIONSHIP = "DELETE POR_RELATIONSHIPS WHERE " +
        "CHILDKEY = ? AND RELATIONSHIPTYPE = 0 AND PARENTKEY IN (SELECT OBJECTKEY FROM POR_OBJECTREPOS " +
        "WHERE OBJECTTYPEKEY = 1 AND PASSWORD LIKE '?LDAP%')";

    //---------------------------------------------------------------
    // Sybase/Oracle/Sql Server Asymmetry Helper Variables
    //---------------------------------------------------------------
    private static final String USER_SELECT = "SELECT OBJECTTYPEKEY,OBJECTNAME,OWNERID,GROUPOWNER,OWNERREADPRIV," +
        "OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV," +
        "GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV," +
        "CREATOR,CREATEDATE,LASTMODIFIEDBY,VALIDATIONCODE,VALIDATIONDATETIME," +
        "VALIDATEDBY,MESSAGECOUNT,DESCRIPTION,LASTMODDATETIME," +
        "PASSWORD," +
        "FNAME,LNAME,DEFAULTGROUP, HOMEFOLDERKEY,EMAIL,ADDRESS1,ADDRESS2,CITY,STATE," +
        "COUNTRY,ZIP,HOMEPHONE,COMPANY,TITLE,BUSPHONE,FAX,DEPARTMENT,PAGER,CELLPHONE," +
        "TEMPLATEPTR,TEMPLATEKEY,PUBLICNEWS,GROUPNEWS,PRIVATENEWS," +
        "RESETWRKPLC " +
        "FROM POR_OBJECTREPOS O, POR_USER U WHERE O.OBJECTKEY = U.OBJECTKEY AND " +
        "O.OBJECTKEY = ?";

    /**
     * There is no WHERE clause, so one execution rewrites RESETWRKPLC on every user row.
     */
    public static final String USER_UPDATE_RESETWORKPLACE = "UPDATE POR_USER SET " +
        "RESETWRKPLC = ?";

    // Make the user select given a ID
    public static final String USER_SELECT_GIVEN_ID = "USER_SELECT_GIVEN_ID";

    //---------------------------------------------------------------
    // Statement Variables
    //---------------------------------------------------------------

    public static final String USER_UPDATE_RESETWORKPLACE_STMT = "USER_UPDATE_RESETWORKPLACE_STMT";

    public static final String LDAP_USER_SELECT_STATEMENT = "LDAP_USER_SELECT_STATEMENT";
    public static final String DELETE_LDAP_GROUP_USER_RELATIONSHIP_STATEMENT = "DELETE_LDAP_GROUP_USER_RELATIONSHIP_" +
        "STATEMENT";

    //---------------------------------------------------------------
    // Instantiation & Connection Preparation
    //---------------------------------------------------------------

    //---------------------------------------------------------------
    // UserDbAdapter :: UserDbAdapter
    //---------------------------------------------------------------
    private UserDbAdapter() {
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getConnectionPreparer
    //---------------------------------------------------------------
    public static ConnectionPreparer getConnectionPreparer() {
        // Each pooled connection registers these statements under the names below. The lookups in
        // this class only work on connections prepared by this preparer.
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection iaConn) throws SQLException {
                // loadUser
                iaConn.addPreparedStatement(USER_SELECT_GIVEN_ID, USER_SELECT);

                // saveUser
                iaConn.addPreparedStatement(USER_UPDATE_RESETWORKPLACE_STMT, USER_UPDATE_RESETWORKPLACE);

                iaConn.addPreparedStatement(LDAP_USER_SELECT_STATEMENT, LDAP_USER_SELECT);
                iaConn.addPreparedStatement(DELETE_LDAP_GROUP_USER_RELATIONSHIP_STATEMENT,
                    DELETE_LDAP_GROUP_USER_RELATIONSHIP);
            }
        };
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getUserKey
    //---------------------------------------------------------------

    /**
     * This method returns the object key of the user when given a username
     *
     * @param username gets the key of this username
     * @return the key for username
     */
    public static long getUserKey(String username) throws PortalException {
        // A null name is treated the same as an unknown user. Both return -1, which
        // getUser(String) uses to mean "not found".
        if (username == null) {
            return -1;
        }

        ResultSet rs = null;
        long userKey = -1;
        PreparedConnection conn = null;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement("OBJECT_FIND_OBJECTKEY");

            // Parameter 1 is the ASCII form of the name and parameter 2 restricts the match to
            // user objects, so a group or folder with the same name is not returned.
            ps.setString(1, LocalizationUtility.getASCIIString(username));
            ps.setInt(2, ObjectRec.TYPE_USER); // Object type of user

            rs = ps.executeQuery();
            // If several rows match, the key from the last row wins.
            while (rs.next()) {
                userKey = JdbcUtility.getLong(rs, 1);
            }
        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            // This is a showstopper
            throw new PortalException(e.getMessage());
        } finally {
            // The nested finally makes sure the connection goes back to the pool even when closing
            // the result set throws.
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                pool.checkIn(conn);
            }
        }

        return (userKey);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getNewDefaultedUser
    //---------------------------------------------------------------
    public static User getNewDefaultedUser() throws PortalException {
        // The defaults are: personal-modify permissions, the system as default group, public news
        // on, group news from the system, private news off, and template 0. The workplace-reset
        // flag is already true.
        User user = new User();
        user.getObjectRec().setPermissions(ObjectRec.PERSONALMODIFY);
        user.getUserRec().setDefaultGroup(-1); // The system
        user.getUserRec().setPublicNews(1); // On
        user.getUserRec().setGroupNews(-1); // System
        user.getUserRec().setPrivateNews(0); // Off
        user.getUserRec().setIsNew(true);
        user.setWorkplaceReset(true);
        user.getUserRec().setTemplateKey(0);

        return (user);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getUser
    //---------------------------------------------------------------
    public static User getUser(String userName) throws PortalException {
        // Any key of -1 or lower from getUserKey means no such user, and the method returns null.
        long userKey = UserDbAdapter.getUserKey(userName);
        if (userKey > -1) {
            return (UserDbAdapter.getUser(userKey));
        }

        return (null);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getUser
    //---------------------------------------------------------------
    public static User getUser(long objectKey) throws PortalException {
        User user = null;

        // Create access points
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();

            // Try to load the object into the user
            user = new User();
            user.setObjectKey(objectKey);

            // load returns false when no row exists for the key. The caller then gets null, not a
            // half-filled User.
            if (UserDbAdapter.load(conn, user) == false) {
                user = null;
            }
        } catch (Exception e) {
            // Log the error
            Log.log(e);

            // Wrap the exception in the PortalException
            throw (new PortalException(e));
        } finally {
            pool.checkIn(conn);
        }

        return (user);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: updateUsersWorkplaceReset
    //---------------------------------------------------------------

    /**
     * Sets the value in every users WorkplaceReset entry
     *
     * @param trueOrFalse will set resetWorkplace in user objects to either True or False
     * @throws com.ca.portal.base.api.PortalException                 When there's trouble getting the users implicated
     */
    public static void updateUsersWorkplaceReset(boolean trueOrFalse) throws PortalException {
        // Create access points
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        // Declare variables
        PreparedConnection conn = null;
        PreparedStatement stmt = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();

            stmt = conn.getPreparedStatement(USER_UPDATE_RESETWORKPLACE_STMT);

            // The flag is stored as the text "true" or "false". load parses it back with Boolean,
            // so any other stored text reads as false.
            stmt.setString(1, new Boolean(trueOrFalse).toString());

            stmt.executeUpdate();
        } catch (Exception e) {
            Log.log(e);
            throw (new PortalException(e));
        } finally {
            pool.checkIn(conn);
        }
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: saveUser
    //---------------------------------------------------------------
    public static void saveUser(User user) throws PortalException {
        saveUser(user, false);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: saveUser
    //---------------------------------------------------------------
    public static void saveUser(User user, boolean bulkInsert) throws PortalException {
        // Create access points
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        // Declare variables
        PreparedConnection conn = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();
            // Only save(conn, user) runs inside this transaction. The home folder, the LDAP
            // distinguished name and the events below run after the commit.
            conn.startTransaction();

            // Save the object first, this will create the objectKey if
            // this object is new
            long oldKey = user.getObjectRec().getObjectKey();

            UserDbAdapter.save(conn, user);
            // The commit comes before saveFolder, so the user row and its new key exist before the
            // folder that uses key + 1 is created.
            conn.commitTransaction();

            long newKey = user.getObjectRec().getObjectKey();
            // A key of -1 before the save and a different key after it means the save just
            // inserted the user. Only then is a home folder created.
            if ((oldKey == -1) && (oldKey != newKey)) {
                // The object is new and we need to create its
                // folder so that it has a place to live
                UserDbAdapter.saveFolder(user, bulkInsert);
            }

            // The distinguished name is kept as a preference named "distinguishedName", not in the
            // user row. It is written only when both the key and the DN are known.
            if (user.isLdapUser()) {
                String userDn = user.getDistinguishedName();
                if (newKey != -1 && userDn != null) {
                    PreferencesRecDbAdapter.updateLdapDn(-1, newKey, "distinguishedName", userDn);
                }
            }

            // Now send the event and pass it on to the remote servers
            PortalEvent p = new PortalEvent(PortalEvent.TYPE_USER_CHANGED, new Long(newKey));
            EventBroker eb = EventBroker.getInstance();

            // The event is handled locally first and then forwarded to remote servers, so caches
            // on every server see the change.
            eb.handleEvent(p);

            MessageService.getMessageService().sendMessageForRemote(p);
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            pool.checkIn(conn);
        }
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: updateLdapUser
    //---------------------------------------------------------------
    public static void updateLdapUser(User user, boolean batchSaveDn, boolean relationshipsChanged) throws
        PortalException {

        // Create access points
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        // Declare variables
        PreparedConnection conn = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();

            // Only the user record, the description and the password of the object record are
            // updated here. Other object fields are left as stored.
            UserRecDbAdapter.updateUserRec(conn, user.getUserRec());

            ObjectRecDbAdapter.updateDescAndPasswordOnly(conn, user.getObjectKey(), user.getObjectRec().getDescription(),
                user.getObjectRec().getPassword());

            // Group membership is rewritten only when the caller says it changed. This avoids
            // replacing every relationship on each LDAP sync.
            if (relationshipsChanged) {
                RelationshipRecDbAdapter.saveManyParents(conn, user.getObjectKey(), RelationshipRec.TYPE_GROUP_USER,
                    user.getGroups());
            }

            conn.commitTransaction();

            if (batchSaveDn == false) {
                // Store the distinguished name separately unless it is saved in a batch
                String userDn = user.getDistinguishedName();
                if (userDn != null) {
                    PreferencesRecDbAdapter.updateLdapDn(-1, user.getObjectKey(), "distinguishedName",
                        userDn);
                }
            }

            // Now send the event and pass it on to the remote servers
            PortalEvent p = new PortalEvent(PortalEvent.TYPE_USER_CHANGED, new Long(user.getObjectKey()));
            EventBroker eb = EventBroker.getInstance();

            eb.handleEvent(p);

            MessageService.getMessageService().sendMessageForRemote(p);
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            pool.checkIn(conn);
        }
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: Load
    //---------------------------------------------------------------
    private static boolean load(PreparedConnection conn, User user) throws SQLException, PortalException {
        ResultSet rs = null;

        try {
            PreparedStatement ps = conn.getPreparedStatement(USER_SELECT_GIVEN_ID);

            JdbcUtility.setLong(ps, 1, user.getObjectKey());

            rs = ps.executeQuery();

            // No such user
            if (rs.next() == false) {
                return (false);
            }

            int pos = 1;

            // Populate the object record
            ObjectRec obj = user.getObjectRec();
            // The order of the pos++ reads must match the column order of USER_SELECT exactly.
            // Adding or moving a column means changing both in step.
            obj.setObjectTypeKey(rs.getInt(pos++));
            obj.setObjectName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            obj.setOwnerKey(JdbcUtility.getLong(rs, pos++));
            obj.setGroupOwner(JdbcUtility.getLong(rs, pos++));

            int memPriv = 0;

            // Nine privilege columns, from OWNERREADPRIV to ENTEXECUTEPRIV, map to bits 0x100 down
            // to 0x001 in select order. Any nonzero column sets its bit. For example, owner read
            // and owner write only gives 0x100 | 0x080 = 0x180.
            for (int mask = 0x100; mask != 0; mask >>= 1) {
                memPriv = (memPriv | ((rs.getInt(pos++) == 0) ? 0 : mask));
            }

            obj.setPermissions(memPriv);
            obj.setCreator(JdbcUtility.getLong(rs, pos++));
            obj.setCreateDate(JdbcUtility.getLong(rs, pos++));
            obj.setLastModifiedBy(JdbcUtility.getLong(rs, pos++));
            obj.setValidationCode(JdbcUtility.getLong(rs, pos++));
            obj.setValidationDateTime(JdbcUtility.getLong(rs, pos++));
            obj.setValidatedBy(JdbcUtility.getLong(rs, pos++));
            obj.setMessageCount(rs.getInt(pos++));
            obj.setDescription(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            obj.setLastModifiedDateTime(JdbcUtility.getLong(rs, pos++));

            String password = LocalizationUtility.getLocalizedString(rs.getString(pos++));

            // A disabled account keeps its "?DISABLED" prefix in front of the decoded password
            if (password != null && password.startsWith("?DISABLED")) {
                // Nine is the length of "?DISABLED". Only the rest of the value is decoded, and
                // the prefix is put back so the account still reads as disabled.
                String paswordWithoutDisabled = password.substring(9);
                obj.setPassword("?DISABLED" + MiscUtils.decode(paswordWithoutDisabled));
            } else {
                obj.setPassword(MiscUtils.decode(password));
            }

            // Clearing the change flags after loading means that a later save writes only fields
            // the caller has modified.
            obj.clearChanged();

            // Populate the user record
            UserRec userrec = user.getUserRec();
            userrec.setFirstName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setLastName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setDefaultGroup(JdbcUtility.getLong(rs, pos++));
            userrec.setHomeFolderKey(JdbcUtility.getLong(rs, pos++));
            userrec.setEmail(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setAddress1(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setAddress2(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setCity(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setState(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setCountry(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setZip(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setHomePhone(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setCompany(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setTitle(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setBusinessPhone(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setFax(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setDepartment(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setPager(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setCellPhone(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
            userrec.setTemplatePtr(JdbcUtility.getLong(rs, pos++));
            userrec.setTemplateKey(rs.getInt(pos++));
            userrec.setPublicNews(rs.getInt(pos++));
            userrec.setGroupNews(JdbcUtility.getLong(rs, pos++));
            userrec.setPrivateNews(rs.getInt(pos++));
            userrec.setWorkplaceReset(new Boolean(LocalizationUtility.getLocalizedString(rs.getString(pos++))).
                booleanValue());
            userrec.clearChanged();

            // Find the template key for this user
            if (userrec.getTemplatePtr() != userrec.getObjectKey()) {
                // When the user points to a template holder other than itself, the template key is
                // taken from that group. If the group lookup fails for any reason, the template
                // falls back to 0.
                try {
                    int templatekey = GroupDbAdapter.getGroup(userrec.getTemplatePtr()).getTemplateKey();
                    userrec.setTemplateKey(templatekey);
                } catch (Exception e) {
                    // Handle the group not found condition by saying there is NO template (default)
                    userrec.setTemplateKey(0);
                }
            }
        } catch (SQLException e) {
            Log.log(e);
            throw e;
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }

        // Find all of the groups to which this user belongs
        user.setGroups(RelationshipRecDbAdapter.loadManyParents(conn, user.getObjectKey(), RelationshipRec.TYPE_GROUP_USER));

        // A user is a guest only when every bit of VAL_ISGUEST is set in the validation code.
        boolean isGuest = ((user.getObjectRec().getValidationCode() & ObjectRec.VAL_ISGUEST) == ObjectRec.VAL_ISGUEST);
        user.setGuest(isGuest);

        user.clearChanged();

        // The DN preference is read only for LDAP users. If the preference is missing, get returns
        // null and so does the DN.
        if (user.isLdapUser()) {
            Preferences pref = PreferencesRecDbAdapter.load(-1, user.getObjectKey(),
                "distinguishedName");
            String dn = (String) pref.get("distinguishedName");

            user.setDistinguishedName(dn);
        }

        return (true);
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: Save
    //---------------------------------------------------------------
    public static void save(PreparedConnection conn, User user) throws SQLException, PortalException {
        boolean isNew = false;

        // Mark the user record as new when the object has no key yet
        if (user.getObjectKey() < 0) {
            // An object key below zero means the user has never been stored, so the user record
            // must be inserted rather than updated.
            user.getUserRec().setIsNew(true);
        }

        ObjectRecDbAdapter.save(conn, user.getObjectRec());
        user.setObjectKey(user.getObjectRec().getObjectKey());

        // Save the user rec
        if (user.getUserRec().isNew()) {
            isNew = true;
            // The home folder key is the user key plus one. For example, user 500 gets folder 501.
            // saveFolder relies on the same rule when it creates the folder.
            user.getUserRec().setHomeFolderKey(user.getObjectKey() + 1);
        }

        UserRecDbAdapter.save(conn, user.getUserRec());

        // Save the user's group relationships if necessary
        if (user.isGroupsChanged() == true) {
            List groups = user.getGroups();
            RelationshipRecDbAdapter.saveManyParents(conn, user.getObjectKey(), RelationshipRec.TYPE_GROUP_USER, groups);

            // Remove the related workplaces
            if (isNew == false) {
                // For a user that already exists, an empty group list removes all default
                // workplaces. Otherwise only the workplaces tied to groups the user has left are
                // removed.
                if (groups.size() == 0) {
                    DefaultWorkplaceDbAdapter.deleteAll(conn, user.getObjectKey());
                } else {
                    DefaultWorkplaceDbAdapter.deleteObsolete(conn, user);
                }
            }
        }

        user.clearChanged();
    }

    private static void delete(long objectKey) throws PortalException {
        // Create access points
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();

        // Declare variables
        PreparedConnection conn = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();

            // Call the method
            UserDbAdapter.delete(conn, objectKey);

            conn.commitTransaction();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            pool.checkIn(conn);
        }
    }

    //--------------------------------------------------------------
    // UserDbAdapter :: Delete
    //---------------------------------------------------------------
    private static void delete(PreparedConnection conn, long objectKey) throws SQLException, PortalException {
        // Invalidate all of the sessions for the user about to be deleted in order to
        // avoid problems.

        try {
            // Failures while invalidating sessions or notifying remote servers are only logged.
            // The database deletion below still runs.
            PortalSession[] sessions = SessionDbAdapter.loadAll(objectKey);
            ArrayList sids = new ArrayList();

            for (int i = 0; i < sessions.length; i++) {
                String sessionID = sessions[i].getId();
                sids.add(sessionID);
                SessionManager.invalidate(sessionID);
            }

            if (sids != null) {
                String[] sidsArray = new String[sids.size()];
                sids.toArray(sidsArray);

                // The event carries the session IDs, not the user key, so remote servers can drop
                // those sessions.
                PortalEvent p = new PortalEvent(PortalEvent.TYPE_USER_DELETED, sidsArray);
                MessageService.getMessageService().sendMessageForRemote(p);
            }
        } catch (Exception e) {
            Log.log(e);
        }

        // Delete the object record
        ObjectRecDbAdapter.delete(conn, objectKey);

        // Delete the user record
        UserRecDbAdapter.delete(conn, objectKey);

        // Delete all of the objects's workplace memberships
        WorkplaceDbAdapter.deleteUser(conn, objectKey);

        // Delete all of the object's relationships
        RelationshipRecDbAdapter.saveManyParents(conn, objectKey, RelationshipRec.TYPE_GROUP_USER, new LinkedList());

        // Delete all of the objects's default workplaces
        DefaultWorkplaceDbAdapter.deleteAll(conn, objectKey);


    }

    //---------------------------------------------------------------
    // UserDbAdapter :: Delete
    //---------------------------------------------------------------
    public static void delete(User user) throws PortalException {
        // The home folder key is read before the user record is deleted, because it cannot be
        // looked up afterward.
        long homeFolderKey = user.getUserRec().getHomeFolderKey();

        // *** Start of delete transaction ***
        // delete user from db
        UserDbAdapter.delete(user.getObjectKey());

        // *** End of delete transaction ***
        // not part of above transaction
        boolean delete = "true".equals(Local.getInstance().get("remove.deleted.user.home.folder"));
        // The home folder is removed only when the property is exactly "true". Failures here are
        // logged and do not undo the user deletion.
        if (delete) {
            try {
                // delete home folder
                Document doc = DocumentDbAdapter.getDocument(homeFolderKey);

                DocumentDbAdapter.delete(doc, ObjectRec.ADMIN_USER_KEY);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    public static Map getLdapUsersIDNameMap() throws PortalException {
        HashMap maps = new HashMap();
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection(true);

            ps = conn.getPreparedStatement(LDAP_USER_SELECT_STATEMENT);

            rs = ps.executeQuery();

            while (rs.next()) {
                int pos = 1;

                // Keys are boxed as Long and map to the user name. An empty result gives an empty
                // map, not null.
                long key = JdbcUtility.getLong(rs, pos++);
                String name = LocalizationUtility.getLocalizedString(rs.getString(pos++));

                maps.put(new Long(key), name);
            }
        } catch (Exception e) {
            throw (new PortalException(e));
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                pool.checkIn(conn);
            }
        }

        return maps;
    }

    public static int deleteLdapGroupUserRelationships(long userObjectKey) throws PortalException {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection(true);

            ps = conn.getPreparedStatement(DELETE_LDAP_GROUP_USER_RELATIONSHIP_STATEMENT);

            JdbcUtility.setLong(ps, 1, userObjectKey);

            // Returns the number of relationship rows removed. This is 0 when the user is in no
            // LDAP group.
            return ps.executeUpdate();
        } catch (Exception e) {
            throw (new PortalException(e));
        } finally {
            pool.checkIn(conn);
        }
    }


    //---------------------------------------------------------------
    // UserDbAdapter :: getUsers
    //---------------------------------------------------------------
    public static User[] getUsers(User user, int limit) throws PortalException {
        return (getUsersLike(user, "", limit));
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getUsers
    //---------------------------------------------------------------
    public static User[] getUsers(User user) throws PortalException {
        return (getUsersLike(user, "", NO_LIMIT));
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getSubAdminPreparedSQL
    //---------------------------------------------------------------
    private static String getSubAdminPreparedSQL(User user, String almostPreparedSQL, String groupList) throws
        PortalException {

        // The "[1]" token becomes the comma-separated group list. The list is built only from
        // numeric group keys, so it holds only digits and commas.
        String resultSQL = almostPreparedSQL;

        // replace token with comma delimited group list
        resultSQL = StringUtility.replaceAll(resultSQL, "[1]", groupList);

        return resultSQL;
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getValidGroups
    //---------------------------------------------------------------
    private static String getValidGroups(User user) throws PortalException {

        // Collects the groups in which the user has the user-admin role. For example, groups 3 and
        // 7 give "3,7", and no such group gives "".
        StringBuffer validGroups = new StringBuffer("");

        user.getObjectKey();
        RelationshipRec[] groupRecs = user.getGroupsAsArray();

        for (int i = 0; i < groupRecs.length; i++) {
            long groupKey = groupRecs[i].getParentKey();

            if (user.hasRoleForGroup(groupKey, RelationshipRec.ROLE_USER_ADMIN)) {
                validGroups.append(",");
                validGroups.append(groupKey);
            }
        }

        String groupList = validGroups.toString();

        // Every key is written with a leading comma, so only the first comma has to be removed.
        if (groupList.startsWith(",")) {
            groupList = groupList.substring(1);
        }

        return groupList;
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: getUsersLike
    //---------------------------------------------------------------
    public static User[] getUsersLike(User user, String likePattern, int displayLimit) throws PortalException {
        try {
            boolean isAdmin = user.isAdmin();

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        ArrayList items = new ArrayList();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        Connection conn2 = null; // distinct JDBC connection. Is not owned by the connection pool
        String stmtString = null;
        ResultSet rs = null;

        try {
            // get the first connection that we can
            conn = pool.borrowPreparedConnection(true);

            // show all users
            if (isAdmin && "".equals(likePattern)) {
                // This statement is used when an admin gives an empty pattern, and it lists every
                // user.
                ps = conn.getPreparedStatement("USER_BROWSE_STATEMENT");
            } // show filtered sub-group of all users
            else if (!isAdmin && "".equals(likePattern)) {
                // Distinct JDBC code
                String groupList = getValidGroups(user);

                if ((groupList != null) && (groupList.trim().length() != 0)) {

                    // Distinct JDBC code
                    conn2 = PreparedConnectionPool.getConnection(Database.getInstance().get("jdbc.url"),
                        Database.getInstance().get("database.username"),
                        Database.getInstance().get("database.password"));
                    // A sub-admin sees only members of the groups they administer. This SQL is
                    // built per call, so it runs on a separate JDBC connection that is closed in
                    // the finally block below.
                    stmtString = getSubAdminPreparedSQL(user, "SELECT DISTINCT O.OBJECTKEY,O.OBJECTNAME,R.CHILDKEY," +
                        "R.PARENTKEY FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O WHERE (R.CHILDKEY = O.OBJECTKEY) " +
                        "AND (R.PARENTKEY IN ([1])) AND O.OBJECTTYPEKEY =0 ORDER BY O.OBJECTNAME", groupList);
                    ps = conn2.prepareStatement(stmtString);
                } else {
                    // A sub-admin who administers no group gets null, not an empty array.
                    return null;
                }
            } // Show all users like this
            else if (isAdmin) {
                ps = conn.getPreparedStatement("USER_BROWSE_LIKE_STATEMENT");

                // The pattern is trimmed and wrapped for a contains match. For example, " smi "
                // becomes "%smi%".
                String fullLikePattern = "%" + likePattern.trim() + "%";
                ps.setString(1, LocalizationUtility.getASCIIString(fullLikePattern));
            } else if (!isAdmin) // show filtered sub-group of like users
            {
                // Distinct JDBC Code
                String groupList = getValidGroups(user);

                if ((groupList != null) && (groupList.trim().length() != 0)) {

                    // Distinct JDBC Code
                    conn2 = PreparedConnectionPool.getConnection(Database.getInstance().get("jdbc.url"),
                        Database.getInstance().get("database.username"),
                        Database.getInstance().get("database.password"));
                    stmtString = getSubAdminPreparedSQL(user, "SELECT DISTINCT O.OBJECTKEY,O.OBJECTNAME,R.CHILDKEY," +
                        "R.PARENTKEY FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O WHERE (R.CHILDKEY = O.OBJECTKEY) " +
                        "AND (R.PARENTKEY IN ([1])) AND O.OBJECTTYPEKEY =0 AND O.OBJECTNAME LIKE ? ORDER BY " +
                        "O.OBJECTNAME", groupList);
                    ps = conn2.prepareStatement(stmtString);

                    String fullLikePattern = "%" + likePattern.trim() + "%";
                    ps.setString(1, LocalizationUtility.getASCIIString(fullLikePattern));
                } else {
                    return null;
                }
            }

            rs = ps.executeQuery();

            int rowsRead = 0;
            HashMap seen = new HashMap();

            while (rs.next() == true) {
                // Check if we have reached our limit
                if (displayLimit != -1) {
                    // A limit of -1 (NO_LIMIT) reads every row. rowsRead counts only users
                    // actually returned, so duplicate and skipped rows do not use up the limit.
                    if (rowsRead >= displayLimit) {
                        break;
                    }
                }

                // Grab the data from the result set
                long nk = JdbcUtility.getLong(rs, 1);
                String desc = LocalizationUtility.getLocalizedString(rs.getString(2));
                // The sub-admin join returns one row per group membership, so the same user can
                // appear several times. The seen map keeps only the first row for each user.
                Long newKey = new Long(nk);

                // Make sure that we don't return the user twice if it appears
                // more then once in the result set
                if (seen.containsKey(newKey) == false) {
                    // Save the user key and name of the non-dup'd entry
                    seen.put(newKey, desc);

                    User aUser = new User();
                    aUser.setObjectKey(nk);
                    aUser.setObjectName(desc);

                    if (isAdmin == false) {
                        // Check the user that we are returning to make sure that all
                        // of their groups are still assigned to the connecting
                        // sub-admin, we don't want them to return a user if that
                        // user is no longer part of their set of groups
                        List groups = UserDbAdapter.getUser(aUser.getObjectKey()).getGroups();
                        // Each candidate is loaded in full, and the candidate is kept only if the
                        // sub-admin holds the user-admin role for all of that user's groups.
                        boolean canModifyUser = user.hasRoleForGroups(groups, RelationshipRec.ROLE_USER_ADMIN);
                        if (canModifyUser) {
                            // This sub-admin has permission to modify this user, let the
                            // entry go
                        } else {
                            // Since this sub-admin cannot modify the entry, skip it,
                            // i.e., don't return this user as an array element that the
                            // caller will use
                            continue;
                        }
                    }

                    // Add the user to the result set and increment the current number
                    // of processed and returned records. The array will be returned
                    // this way so that we don't attempt to return the same person twice.
                    items.add(aUser);

                    rowsRead = rowsRead + 1;
                }
            }

            User[] array = new User[items.size()];
            items.toArray(array);

            return (array);
        } catch (SQLException e) {
            e.printStackTrace();

            PreparedConnectionPool.incrementDatabaseErrorCount();

            String errorMsg = e.getMessage();

            // An SQL error whose message contains "Invalid cursor state" past its first character
            // returns the users collected so far. Any other SQL error becomes a PortalException.
            if (errorMsg.indexOf("Invalid cursor state") > 0) {
                User[] array = new User[items.size()];
                items.toArray(array);

                return array;
            }

            throw (new PortalException(e.getMessage()));
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                if (conn != null) {
                    pool.checkIn(conn);
                }
                // The statement and connection from the separate JDBC path are closed here,
                // because the pool does not own them.
                if (conn2 != null) {
                    try {
                        ps.close();
                        conn2.close();
                        conn2 = null;
                    } catch (SQLException throwMe) {
                        throw new PortalException(throwMe);
                    }
                }
            }
        }
        } catch (NullPointerException npe) {
            // A NullPointerException anywhere in the lookup, including one caused by a null user,
            // makes the method return null instead of throwing.
            return (null);
        }
    }

    //---------------------------------------------------------------
    // UserDbAdapter :: saveFolder
    //---------------------------------------------------------------
    //first check to see if the user folder where this doc's try to be placed already exist on the server
    // if so check for existing name
    private static long saveFolder(User user, boolean bulkInsert) throws PortalException {
        Document doc = DocumentDbAdapter.getNewDefaultedDocument();
        // create perm docrec
        DocumentRec docRec = doc.getDocumentRec();
        // create a new object rec
        ObjectRec objectRec = doc.getObjectRec();
        // The folder key is the user key plus one, matching the home folder key that save(conn,
        // user) stored on the user record.
        objectRec.setObjectKey(user.getObjectKey() + 1);

        OneToMany groupAsignments = doc.getGroupAssignments();

        // The object is a user folder
        objectRec.setObjectTypeKey(ObjectRec.TYPE_FOLDER);
        objectRec.setOwnerKey(user.getObjectKey()); // The owner IS the user

        // Group 1 owns the folder and is its only group assignment. PERSONALMODIFY below limits
        // changes to the owner.
        objectRec.setGroupOwner(1); // The default ACCESS group

        long[] groupkeys = new long[1];
        groupkeys[0] = 1;
        groupAsignments.setRelationshipKeys(groupkeys);
        groupAsignments.setObjectKey(-1);
        // Owner-only permissions
        int perms = ObjectRec.PERSONALMODIFY;
        objectRec.setPermissions(perms);

        objectRec.setCreator(ObjectRec.ADMIN_USER_KEY);
        // Creation and modification times are stored in seconds since the epoch, not milliseconds.
        objectRec.setCreateDate(System.currentTimeMillis() / 1000);
        objectRec.setLastModifiedBy(ObjectRec.ADMIN_USER_KEY);
        objectRec.setLastModifiedDateTime(System.currentTimeMillis() / 1000);

        // Create the required and perm doc rec
        docRec.setLocale("en_US");

        Document parentDoc;

        boolean useRootKey = false;

        // The folder goes under the users folder when it exists. Otherwise it goes under the root
        // folder.
        parentDoc = DocumentDbAdapter.getDocument(ObjectRec.USERS_FOLDER_KEY);

        if (parentDoc == null) {
            docRec.setLocation(ObjectRec.ROOT_FOLDER_KEY); // The root folder (Reminder: the root folder might not exist at this point)
            useRootKey = true;
        } else {
            docRec.setLocation(ObjectRec.USERS_FOLDER_KEY); // The folder folder
            useRootKey = false;
        }

        docRec.setMimeType("portal/folder");
        docRec.setMountPointer(Mount.getMountPointer());
        docRec.setDocSize(0);
        docRec.setServerKey(Local.getServer().getServerKey());
        docRec.setTarget("_self");

        String uniqueFolderName = user.getObjectName();

        if (useRootKey) {
            doc.getRelationshipRec().setParentKey(ObjectRec.ROOT_FOLDER_KEY);

            if (bulkInsert == false) {
                // Outside bulk inserts, the folder name is made unique among its siblings. During
                // a bulk insert the user name is used as it is, and no check is made.
                uniqueFolderName = MiscUtils.getFirstAvailableObjectname(user.getObjectName(), -1, ObjectRec.ROOT_FOLDER_KEY);
            }
        } else {
            doc.getRelationshipRec().setParentKey(ObjectRec.USERS_FOLDER_KEY);

            if (bulkInsert == false) {
                uniqueFolderName = MiscUtils.getFirstAvailableObjectname(MiscUtils.getValidName(user.getObjectName(),
                    true), -1, ObjectRec.USERS_FOLDER_KEY);
            }
        }

        doc.setObjectName(uniqueFolderName);

        doc.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER); // Document Image
        doc.getRelationshipRec().setSortOrder(0);

        // The folder is saved with the new user as acting user.
        DocumentDbAdapter.saveDocument(doc, user.getObjectKey());

        // Record the relatives of the new folder
        if (bulkInsert == false) {
            // Relatives are recorded only outside bulk inserts.
            DocumentDbAdapter.updateDocumentRelatives(doc.getObjectKey(), user.getObjectKey());
        }

        // Returns the key of the saved folder.
        return doc.getObjectKey();
    }
}
