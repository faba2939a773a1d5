/*
 * Reads per-server LDAP settings from ldap.properties through one shared instance. It
 * authenticates a user by binding to the server whose number follows the "?LDAP" marker in the
 * stored password, and it can refresh that user's profile and LDAP group links after a successful
 * bind. As a scheduled listener it runs a full import: groups from the configured servers are
 * walked recursively in import order, then users, then users reached only through group
 * membership. Maps keyed by lowercase dn and by name skip duplicates and supply group keys for
 * user links. Afterwards queued dn updates and home folder notifications are flushed and, when
 * enabled, LDAP users and groups this run did not reach are deleted. A progress report goes to an
 * optional log file.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.admin.UserManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.GroupDbAdapter;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.PreferencesRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.importer.LdapImporter;
import com.ca.portal.base.importer.LdapUserGroups;
import com.ca.portal.base.importer.UserImportHelper;
import com.ca.portal.base.object.Group;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.base.schedule.ScheduleEventListener;
import com.ca.portal.base.struct.KeyValuePair;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.resources.security.jndi.LdapEntry;
import com.ca.portal.resources.security.jndi.LdapUtil;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.resources.util.io.NullOutputStream;
import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP properties and the scheduled LDAP user and group import.
 */
public class Ldap extends PropFile implements ScheduleEventListener {

    /**
     * The constant DEBUG.
     */
    private final static boolean DEBUG = false;

    /**
     * The constant LDAP.
     */
    public static final String LDAP = "?LDAP";
    /**
     * The constant NUM.
     */
    public final static String NUM = "num";

    /**
     * The order to import LDAP servers ie. 0,2,1
     */

    /**
     * The constant IMPORT_ORDER.
     */
    public final static String IMPORT_ORDER = "import.order";

    /**
     * the interval to schedule LDAP imports in minutes. zero means do not schedule import of LDAP data.
     */

    /**
     * The constant ADMIN_CREDENTIALS_ENCODED.
     */
    public final static String ADMIN_CREDENTIALS_ENCODED = "encode.admin.credentials";

    /**
     * The constant SCHEDULE_INTERVAL.
     */
    public final static String SCHEDULE_INTERVAL = "schedule.interval.minutes";

    /**
     * Per-server keys: getProperty appends a dot and the server number before the lookup, so
     * getProperty(URL, 2) reads the property "url.2". A server is configured by giving each key it
     * needs with that server's number.
     */
    public final static String URL = "url";
    public final static String GROUP_CONTEXT = "group.context";
    public final static String USER_ATTRIBUTE = "user.attribute";
    public final static String USER_CONTEXT = "user.context";
    public final static String USER_AUTH = "user.authentication";
    public final static String USER_AUTH_CONTEXT = "user.authentication.context";
    public final static String ADMIN_AUTH = "admin.authentication";
    public final static String ADMIN_PRINCIPAL = "admin.principal";
    public final static String ADMIN_CREDENTIALS = "admin.credentials";
    public final static String LOG_FILE = "log.file";

    /**
     * The lookups shown in this class read these keys through LdapServer or get(); the class
     * itself only declares them.
     */
    public final static String MATCH_USER_CASE = "match.user.case";
    public final static String TEMPLATE_DEFAULT_KEY = "template.default.key";
    public final static String SUPPORTS_PAGING = "supports.paging";
    public final static String KNOWLEDGE_PERMISSION = "knowledge.permission";
    public final static String GUEST_MODE = "guest.mode";
    public final static String GROUP_LIST = "group.list";
    public final static String GROUP_ALL = "group.all";
    public final static String GROUP_IDENTIFIER = "group.identifier";

    public final static String USER_IDENTIFIER = "user.identifier";
    public final static String GROUP_ATTRIBUTE = "group.attribute";
    public final static String GROUP_DESCRIPTION_NAME = "group.description.name";
    public final static String GROUP_MEMBER_NAME = "group.member.name";
    public final static String GROUP_MEMBEROF_NAME = "group.memberof.name";
    public final static String DN_FORMAT = "dn.format";

    public final static String GROUP_ATTRIBUTE_DEFAULT = "cn";
    public final static String USER_ATTRIBUTE_DEFAULT = "uid";

    /**
     * Names of user fields. isProfileChanged appends "." and the server number to find the LDAP
     * attribute that fills each field. authenticate wraps the same names in dollar signs and uses
     * them as placeholders in the dn.format template.
     */
    public final static String USER_USERNAME = "USER.username";
    public final static String USER_FIRSTNAME = "USER.FirstName";
    public final static String USER_LASTNAME = "USER.LastName";
    public final static String USER_EMAIL = "USER.Email";
    public final static String USER_ADDRESS1 = "USER.Address1";
    public final static String USER_ADDRESS2 = "USER.Address2";
    public final static String USER_CITY = "USER.City";
    public final static String USER_STATE = "USER.State";
    public final static String USER_COUNTRY = "USER.Country";
    public final static String USER_ZIP = "USER.Zip";
    public final static String USER_HOMEPHONE = "USER.HomePhone";
    public final static String USER_COMPANY = "USER.Company";
    public final static String USER_TITLE = "USER.Title";
    public final static String USER_BUSPHONE = "USER.BusPhone";
    public final static String USER_FAX = "USER.Fax";
    public final static String USER_DEPARTMENT = "USER.Department";
    public final static String USER_PAGER = "USER.Pager";
    public final static String USER_CELLPHONE = "USER.CellPhone";
    public final static String USER_DESCRIPTION = "USER.Description";

    public final static String DEFAULT_LDAP_USERNAME = "uid";
    public final static String DEFAULT_LDAP_FIRSTNAME = "givenName";
    public final static String DEFAULT_LDAP_LASTNAME = "sn";
    public final static String DEFAULT_LDAP_EMAIL = "rfc822Mailbox";
    public final static String DEFAULT_LDAP_ADDRESS1 = "street";
    public final static String DEFAULT_LDAP_ADDRESS2 = "";
    public final static String DEFAULT_LDAP_CITY = "l";
    public final static String DEFAULT_LDAP_STATE = "st";
    public final static String DEFAULT_LDAP_COUNTRY = "c";
    public final static String DEFAULT_LDAP_ZIP = "postalCode";
    public final static String DEFAULT_LDAP_HOMEPHONE = "";
    public final static String DEFAULT_LDAP_COMPANY = "company";
    public final static String DEFAULT_LDAP_TITLE = "title";
    public final static String DEFAULT_LDAP_BUSPHONE = "telephoneNumber";
    public final static String DEFAULT_LDAP_FAX = "facsimileTelephoneNumber";
    public final static String DEFAULT_LDAP_DEPARTMENT = "";
    public final static String DEFAULT_LDAP_PAGER = "";
    public final static String DEFAULT_LDAP_CELLPHONE = "";
    public final static String DEFAULT_LDAP_DESCRIPTION = "description";

    public final static String USER_IDENTIFIER_NAME = "user.identifier.name";
    public final static String USER_IDENTIFIER_VALUE = "user.identifier.value";
    public final static String GROUP_IDENTIFIER_NAME = "group.identifier.name";
    public final static String GROUP_IDENTIFIER_VALUE = "group.identifier.value";

    /**
     * Only the value "1" turns on deletion of stored LDAP users and groups that the current import
     * did not reach; any other value, or no value, keeps them.
     */
    public final static String REMOVE_LDAP_ENTITIES = "remove.ldap.entities";
    public final static String IGNORE_LDAP_GROUPS = "ignore.ldap.groups";

    // group keys every imported user is additionally added to
    public final static String GROUP_ASSIGNMENT = "group.assignment";

    /**
     * Read without a server suffix, so they apply to every server. When the first is "memberof" in
     * any case, a successful login rebuilds the user's LDAP group links. The second then chooses
     * "new", for users with no groups yet, or "all", for every login.
     */
    private final static String LOGIN_GROUP_QUERY_TYPE = "login.group.query.type";
    private final static String LOGIN_GROUP_QUERY_USER_TYPE = "login.group.query.user.type";
    // "memberOf" makes the import read each user's memberof attribute
    // to find the user / group relationships
    private final static String IMPORT_GROUP_QUERY_TYPE = "import.group.query.type";

    /**
     * Counts groups handled by addGroup across the run. addGroup resets it to zero and refreshes
     * the group tree each time it reaches a multiple of batchNotifySize.
     */
    private static int groupCounter = 0;
    // the following data members ensure only one import runs at a time
    private static final Object lock = new Object();
    /**
     * Written only while holding lock inside importData. A call that finds it true returns at
     * once, so overlapping requests are dropped rather than queued.
     */
    private static boolean isRunning = false;
    /**
     * this is tied the scheduling part
     */
    private long interval;
    /**
     * schedule() sets repeat to true and both times to -1. The values are exposed through the
     * ScheduleEventListener getters, and setLastTimeFired writes the last fire time back.
     */
    private boolean repeat;
    private long startTime;
    private long lastTimeFired;
    /**
     * Default translator for the import report lines. It is initialised before instance, so the
     * singleton's constructor runs after it exists.
     */
    private static Translator translator = TranslatorController.getInstance().getDefaultTranslator();
    /**
     * Created eagerly when the class is initialised. Every static method in this class reaches its
     * settings through this one object.
     */
    private static Ldap instance = new Ldap();

    /**
     * Constructor for the Ldap object - private to insure
     * that this Class must be accessed through
     * {@link com.ca.portal.base.properties.Ldap#getInstance() getInstance()}
     */
    private Ldap() {
        // The system property and file name are joined with no separator, so portal.prop.dir must
        // end with one. For example "/portal/conf/" gives "/portal/conf/ldap.properties".
        super(System.getProperty("portal.prop.dir") + "ldap.properties");
    }

    /**
     * Used to retrieve the Object for the Class
     *
     * @return Returns the initialized instance for this Object.
     */
    public static Ldap getInstance() {
        return instance;
    }

    /**
     * Returns the value of the specified LDAP property
     *
     * @param propertyName property name
     * @param num          LDAP server number
     * @return property value
     * @throws IOException on load failure
     */
    public String getProperty(String propertyName, int num)
            throws IOException {
        // Calls load() before each read, then looks up the name joined to the number with a dot.
        // For example ("user.authentication", 1) reads "user.authentication.1"; a missing key
        // returns whatever get gives for an absent entry.
        load();
        return get(propertyName + "." + num);
    }

    /**
     * authenticates the user knowing that the password starts
     * with ?LDAP then an LDAP server number
     *
     * @param user     user
     * @param password user password
     * @param realPassword The real password as saved in the
     *                     db without any replacement stuff
     * @return true of valid user
     */
    public static boolean authenticate(User user, String password, String realPassword) {
        // Stays false unless the bind succeeds. Every failure path below logs and falls through to
        // return it.
        boolean accept = false;
        // an empty password would make an anonymous bind succeed
        if (password == null || password.length() == 0) {
            return accept;
        }
        String userName = user.getObjectName();
        try {
            // Set up environment for creating initial context
            Hashtable env = new Hashtable();

            // JNDI's standard LDAP context factory; the connection itself is made when the
            // InitialDirContext is built.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // realPassword starts with the five-character "?LDAP" marker that addUser stores, so
            // "?LDAP3" yields server 3. A non-numeric suffix throws NumberFormatException, which
            // the IOException handler below does not catch, so it reaches the caller.
            int ldapNumber = Integer.parseInt(realPassword.substring(5));
            env.put(Context.PROVIDER_URL, getInstance().getProperty(URL, ldapNumber));
            // A configured "none" becomes "simple" because a principal and credentials are always
            // put into the environment below.
            String auth = getInstance().getProperty(USER_AUTH, ldapNumber);
            if ("none".equals(auth)) {
                auth = "simple";
            }

            env.put(Context.SECURITY_AUTHENTICATION, auth);

            // A stored dn is used as is unless it is blank or a dn.format template is configured
            // for this server. When a template exists it wins over the stored dn.
            String distinguishedName = user.getDistinguishedName();
            String dnConfig = getInstance().getProperty(DN_FORMAT, ldapNumber);
            if (distinguishedName == null || distinguishedName.trim().length() == 0 || dnConfig != null) {
                // Each $USER.<Field>$ placeholder is replaced with the user's current value. For
                // example the template "uid=$USER.Username$,ou=people" for user name "u1" becomes
                // "uid=u1,ou=people". The description comes from the object record, and every
                // other field comes from the user record.
                if (dnConfig != null) {
                    dnConfig = BufferedReplacer.replace(dnConfig, "$USER.Username$",
                            user.getObjectName(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_FIRSTNAME + "$",
                            user.getUserRec().getFirstName(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_LASTNAME + "$",
                            user.getUserRec().getLastName(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_EMAIL + "$",
                            user.getUserRec().getEmail(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_ADDRESS1 + "$",
                            user.getUserRec().getAddress1(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_ADDRESS2 + "$",
                            user.getUserRec().getAddress2(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_CITY + "$",
                            user.getUserRec().getCity(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_STATE + "$",
                            user.getUserRec().getState(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_COUNTRY + "$",
                            user.getUserRec().getCountry(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_ZIP + "$",
                            user.getUserRec().getZip(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_HOMEPHONE + "$",
                            user.getUserRec().getHomePhone(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_COMPANY + "$",
                            user.getUserRec().getCompany(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_TITLE + "$",
                            user.getUserRec().getTitle(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_BUSPHONE + "$",
                            user.getUserRec().getBusinessPhone(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_FAX + "$",
                            user.getUserRec().getFax(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_DEPARTMENT + "$",
                            user.getUserRec().getDepartment(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_PAGER + "$",
                            user.getUserRec().getPager(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_CELLPHONE + "$",
                            user.getUserRec().getCellPhone(), 0, "ig");
                    dnConfig = BufferedReplacer.replace(dnConfig, "$" + USER_DESCRIPTION + "$",
                            user.getObjectRec().getDescription(), 0, "ig");
                } else {
                    // Without a template the rdn is attribute=userName. The attribute comes from
                    // USER.username.<n>, or user.attribute.<n> when that is unset, so "uid" and
                    // user "u1" give "uid=u1".
                    String userNameAttribute = getInstance().getProperty(USER_USERNAME, ldapNumber);
                    if (userNameAttribute != null) {
                        dnConfig = userNameAttribute + "=" + userName;
                    } else {
                        dnConfig = getInstance().getProperty(USER_ATTRIBUTE, ldapNumber) + "=" + userName;
                    }
                }

                // The auth context is appended with no separator, so it must begin with a comma.
                // For example "uid=u1" plus ",ou=people" gives "uid=u1,ou=people". A blank or
                // missing context leaves the rdn as the whole dn.
                String userAuthContext = getInstance().getProperty(USER_AUTH_CONTEXT, ldapNumber);
                if (userAuthContext == null ||
                        userAuthContext.trim().length() == 0) {
                    distinguishedName = dnConfig;
                } else {
                    distinguishedName = dnConfig + userAuthContext;
                }
            }
            // The bind uses the computed dn and the password exactly as typed, not the stored
            // marker.
            env.put(Context.SECURITY_PRINCIPAL, distinguishedName);
            env.put(Context.SECURITY_CREDENTIALS, password);
            DirContext ctx = null;
            try {
                // Building the InitialDirContext performs the bind. Reaching the next line means
                // the directory accepted the credentials.
                ctx = new InitialDirContext(env);
                accept = true;
                // accept is set before the profile refresh, so a failure while refreshing the
                // profile cannot turn a valid login into a rejection. Any exception thrown from
                // there is logged by the handlers below, and true is still returned.
                updateUserProfile(user, ctx, userName, distinguishedName, ldapNumber);
            } catch (NameNotFoundException e) {
                // An unknown dn and bad credentials are logged and leave accept false. Other
                // failures also write a translated message with the exception text.
                Log.log(e);
            } catch (AuthenticationException e) {
                Log.log(e);
            } catch (Exception e) {
                Log.log(TranslatorController.getInstance().getDefaultTranslator().translate("Authentication failure: {0}", new String[]{e.getMessage()}));
                Log.log(e);
            } finally {
                // The context is closed on every path, so each authentication opens and releases
                // its own connection.
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (Exception e) {
                        Log.log(e);
                    }
                }
            }
        } catch (IOException e) {
            Log.log(e);
        }
        return accept;
    }

    /**
     * Works with the context just bound by authenticate. It reads the user's own entry at its dn,
     * optionally rebuilds LDAP group links from the memberOf attribute, copies mapped profile
     * fields into the user, and saves only when something changed. Every exception is logged,
     * never rethrown.
     */
    private static void updateUserProfile(User user, DirContext ctx, String userName,
                                          String distinguishedName, int ldapNumber) {
        try {
            /** get the user attribute name used to query group and serve as the user name */
            String userAttributeTmp = getInstance().getProperty(USER_USERNAME, ldapNumber);
            if (userAttributeTmp == null) {
                userAttributeTmp = getInstance().getProperty(USER_ATTRIBUTE, ldapNumber);
            }
            // Reads the user's entry through the bound context. The memberOf lookups and the
            // profile comparison below both use it.
            LdapEntry luser = new LdapEntry(ctx, distinguishedName);

            boolean needToSaveGroups = false;
            // Uses get() with no server suffix, so this one setting governs logins against every
            // server.
            boolean queryGroup = "memberof".equalsIgnoreCase(getInstance().get(LOGIN_GROUP_QUERY_TYPE));

            if (queryGroup) {
                String userQueryType = getInstance().get(LOGIN_GROUP_QUERY_USER_TYPE);
                boolean applyToNewUser = "new".equalsIgnoreCase(userQueryType);
                boolean applyToAllUser = "all".equalsIgnoreCase(userQueryType);
                // With "new", groups are derived only for a user whose group list is null or
                // empty. With "all", every login rebuilds them. Any other value leaves the user's
                // groups unchanged.
                if (applyToNewUser) {
                    List relationships = user.getGroups();
                    if (relationships == null || relationships.size() == 0) {
                        needToSaveGroups = true;
                        /** get the memberof attribute name */
                        String memberOfName = getInstance().getProperty(GROUP_MEMBEROF_NAME, ldapNumber);
                        /** finds out the group keys this user maps to */
                        Long[] groupKeys = LdapImporter.getGroupKeys(luser.getMembersOf(memberOfName));
                        /** establish user/group relationships */
                        establishLdapGroupsRelationship(user, groupKeys);
                    }
                }
                if (applyToAllUser) {
                    needToSaveGroups = true;
                    String memberOfName = getInstance().getProperty(GROUP_MEMBEROF_NAME, ldapNumber);
                    Long[] groupKeys = LdapImporter.getGroupKeys(luser.getMembersOf(memberOfName));
                    establishLdapGroupsRelationship(user, groupKeys);
                }
            }

            try {
                // isProfileChanged writes the new LDAP values into the user's records as it
                // compares, so the save below persists them. Group changes alone are also enough
                // to trigger the save.
                boolean isUserProfileChanged = isProfileChanged(user, luser, ldapNumber);
                // update user profile and user group info
                if (isUserProfileChanged || needToSaveGroups) {
                    user.validate();
                    UserDbAdapter.saveUser(user);
                }
            } catch (Exception e) {
                Log.log(e);
            }

        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Replaces the user's LDAP-sourced group links with the given keys and keeps links to groups
     * that are not LDAP groups. A null group list is replaced by a new empty list attached to the
     * user. If a group lookup throws, the error is logged and that link is kept.
     */
    private static void establishLdapGroupsRelationship(User user, Long[] groupKeys) {
        if (user == null) {
            return;
        }
        List relationships = user.getGroups();
        if (relationships == null) {
            relationships = new LinkedList();
            user.setGroups(relationships);
        }
        // A ListIterator is used so matching links can be removed while iterating without a
        // ConcurrentModificationException.
        ListIterator iterator = relationships.listIterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                RelationshipRec rec = (RelationshipRec) iterator.next();
                try {
                    Group group = GroupDbAdapter.getGroup(rec.getParentKey());
                    // drop the existing LDAP group memberships, they are rebuilt below
                    if (group.isLdapGroup()) {
                        iterator.remove();
                    }
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        }

        if (groupKeys != null) {
            for (int i = 0; i < groupKeys.length; i++) {
                // The first key becomes the default group only when none is set (-1). For example,
                // keys {12, 15} with no default set make 12 the default and leave it there for 15.
                if (user.getUserRec().getDefaultGroup() == -1) {
                    user.getUserRec().setDefaultGroup(groupKeys[i]);
                }
                // Each new link names the user as child and the group as parent, with sort order 0
                // and relationship type 0. The same shape is used by addUser.
                RelationshipRec rel = new RelationshipRec();
                rel.setChildKey(user.getObjectKey());
                rel.setParentKey(groupKeys[i]);
                rel.setSortOrder(0);
                rel.setRelationshipType(0);
                user.addGroup(rel);
            }
        }
    }

    /**
     * Create a scheduled synchronization event
     */
    public void schedule() {
        // Recomputes the schedule from the file each time it is called. A missing or non-numeric
        // interval throws before any field changes; the exception is logged and registration stays
        // as it was.
        try {
            load();
            // Minutes to milliseconds, for example 15 gives 900000. The multiplication is done in
            // int before widening to long.
            interval = Integer.parseInt(get(SCHEDULE_INTERVAL)) * 60 * 1000; // convert from minutes to milliseconds
            repeat = true;
            startTime = -1;
            lastTimeFired = -1;
            // A positive interval registers this listener with the scheduler. Zero or a negative
            // value removes it, which turns scheduled imports off.
            if (interval > 0) {
                GlobalData.getScheduler().addScheduleEventListener(this);
            } else {
                GlobalData.getScheduler().removeScheduleEventListener(this);
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Is this ready to be scheduled
     *
     * @return boolean
     */
    public boolean readyToBeScheduled() {
        return false;
    }

    /**
     * Return the event interval
     *
     * @return the event interval
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Should this event repeat
     *
     * @return boolean
     */
    public boolean getRepeat() {
        return repeat;
    }

    /**
     * Return the start time
     *
     * @return start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Return the last time fired
     *
     * @return last time fired
     */
    public long getLastTimeFired() {
        return lastTimeFired;
    }

    /**
     * set last time fired
     *
     * @param ltf last time fired flag
     */
    public void setLastTimeFired(long ltf) {
        lastTimeFired = ltf;
    }

    /**
     * notification
     */
    public void notified() {
        // Scheduler callback. It runs importData and logs any IOException instead of passing it
        // on.
        try {
            importData();
        } catch (IOException e) {
            Log.log(e);
        }
    }

    /**
     * Guards against overlapping imports. A call made while isRunning is set returns without
     * importing, and the shared lock lets only one thread through at a time.
     */
    public synchronized void importData() throws IOException {
        if (isRunning) {
            return;
        }
        synchronized (lock) {
            isRunning = true;
            try {
                importDataSecurely();
            } finally {
                // Cleared in finally, so a failed import does not block every later one.
                isRunning = false;
            }
        }
    }

    /**
     * run the LDAP import process allowing only a single instance to run at a time
     *
     * @throws IOException IO exception
     */
    public synchronized void importDataSecurely() throws IOException {
        // Writes to the configured log file, or discards the output when none is set or the file
        // cannot be opened.
        PrintWriter out = getPrintWriterForLogFile();
        // Start stamp: the month, day and year, then a 12-hour time with an AM/PM marker, both
        // from the current time.
        String startTime = new StringBuffer().append(
                new SimpleDateFormat(" MMM d, yyyy ")
                        .format(Calendar.getInstance().getTime()))
                .append(new SimpleDateFormat("hh:mm a")
                        .format(Calendar.getInstance().getTime()))
                .toString();
        out.println(
                "*************************************************************");
        out.println(translator.translate("**  Begin Processing LDAP Import: {0}", new String[]{startTime}));

        // When import.order gives no entries, nothing is imported and the helper's preprocess and
        // postprocess are not run; only the begin and end lines are written.
        String[] importorders = LdapImporter.getImportOrderAsArray(getInstance().get(IMPORT_ORDER), ",");
        if (importorders != null && importorders.length > 0) {
            // have user helper to take care of all the 'preprocess' and 'postprocess' work
            UserImportHelper userHelper = new UserImportHelper();
            // preprocess runs before any addGroup or addUser call uses the helper's name lookups.
            // postprocess runs after the report.
            userHelper.preprocess();
            // to determine if there are LDAP entries removed, 1(Enabled) then remove, 0(Disabled) then do not remove
            boolean removeLdapEntities = "1".equals(getInstance().get(REMOVE_LDAP_ENTITIES));

            Map existingLdapUsers = null;
            Map existingLdapGroups = null;
            // The stored LDAP users and groups are captured before anything is imported, so the
            // later comparison is against what existed at the start. If either query throws, a map
            // stays null and the matching deletion pass is skipped.
            if (removeLdapEntities) {
                try {
                    existingLdapUsers = UserDbAdapter.getLdapUsersIDNameMap();
                    existingLdapGroups = GroupDbAdapter.getLdapGroupsIDNameMap();
                } catch (Exception e) {
                    Log.log(e);
                }
            }

            LdapServer servers[] = new LdapServer[importorders.length];
            for (int i = 0; i < importorders.length; i++) {
                int ldapServerKey = -1;
                try {
                    // A non-numeric entry is logged and becomes server number -1; an LdapServer is
                    // still built for it and counted in the report.
                    ldapServerKey = Integer.parseInt(importorders[i]);
                } catch (Exception e) {
                    Log.log(e);
                }
                // Servers stay in import order. Users are later imported per server in this order,
                // so when a dn or name appears twice, the first server's copy wins.
                servers[i] = new LdapServer(ldapServerKey);

                //report configurations
                out.println("**LDAP Server  : " + i);
                out.println("**URL          : " + servers[i].getLdapURL());
                out.println("**Group Context: " + servers[i].getGroupContext());
                out.println("**User  Context: " + servers[i].getUserContext());
                out.println("**Group  Filter: " + servers[i].getGroupFilter()
                        + "(If empty, use default:"
                        + "|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)" + ")");
                out.println("**User   Filter: " + servers[i].getUserFilter()
                        + "(If empty, use default:"
                        + "objectclass=organizationalPerson" + ")");
            }

            // Groups from every server, in server order. Each entry keeps a reference to its own
            // server, so its configuration is used when it is imported.
            LdapEntry[] allGroups = LdapImporter.getGroups(servers);
            // following step is to put to a hashmap for faster access
            // the key is the distinguish name of the group.  value is the LdapEntry itself
            HashMap groupsLookup = new HashMap();
            // Keyed by the dn exactly as read, case-sensitively. A member value is treated as a
            // nested group only when it matches one of these keys character for character.
            for (int i = 0; i < allGroups.length; i++) {
                groupsLookup.put(allGroups[i].getDn(), allGroups[i]);
            }
            //local var to store imported entries, used to determine group dn / group key relationships
            HashMap importedGroupDnEntries = new HashMap();
            // importedGroupDnEntries maps lowercase dn to group key and is kept for the user
            // phase. This map does the same by trimmed group name.
            HashMap importedGroupNameEntries = new HashMap();

            // Every group is also tried as a root with parent key 0 and no path. A group already
            // reached as a nested member returns its stored key from addGroup without any database
            // work, so the parent set at its first encounter is kept, while its members are walked
            // again.
            for (int i = 0; i < allGroups.length; i++) {
                importOneGroup(allGroups[i].getLdapServer(), 0,
                        allGroups[i], groupsLookup, null,
                        importedGroupDnEntries, importedGroupNameEntries,
                        userHelper, out, "");// trigger the recursive group import
            }

            /** now the trick part - go back to retrieve user/group relationship */
            updateGroupTree();
            // return a map with the following specification<br>
            // key: user distinct name<br>
            // value: list of group distinguished name
            HashMap userGroups = LdapImporter.getUserGroupsRelationships(allGroups);

            //save up memory
            allGroups = null;
            // Releases the group entries before the user phase. importedGroupDnEntries is kept
            // because user group keys are resolved through it.
            groupsLookup = null;
            importedGroupNameEntries = null;

            // the following two maps are used to keep track of user import status
            HashMap importedUserDnEntries = new HashMap();
            // Users are tracked by lowercase dn and by trimmed user name. addUser skips an entry
            // when either key is already present.
            HashMap importedUserNameEntries = new HashMap();

            /** import users */
            for (int i = 0; i < servers.length; i++) {
                // Imports a server's own user list only when that server is configured to import
                // all users and groups; otherwise users come only through the membership pass
                // below.
                importUsers(servers[i], userGroups, importedGroupDnEntries,
                        importedUserDnEntries, importedUserNameEntries,
                        userHelper, out);
            }

            // now iterate through user/group relationship collection to import any users that
            // has not yet been imported
            // this step is necessary because user import only import users based on 'context'
            // which is configured through user groups, thus some users may be not reachable

            Set userSet = userGroups.keySet();
            // Walks every user dn that appeared as a group member, on any server.
            Iterator iterator = userSet.iterator();
            while (iterator.hasNext()) {
                String userDn = (String) iterator.next();
                LdapUserGroups struct = (LdapUserGroups) userGroups.get(userDn);
                // The keys here are dns as read, while addUser stores lowercase dns. A member dn
                // with upper-case letters is therefore not found and goes on to addUser, which
                // skips it by lowercase dn or name when it was already imported.
                if (!importedUserDnEntries.containsKey(userDn)) {
                    // this user has not yet been processed
                    // add this user to cabinet
                    LdapServer server = struct.getLdapServer();
                    try {
                        // Reads the member's entry through its server's shared context. A failure
                        // is logged for that user and the loop goes on.
                        LdapEntry entry = new LdapEntry(server.getDirContext(),
                                userDn);
                        Long groupKeys[] = getGroupKeys(entry.getDn(),
                                userGroups,
                                importedGroupDnEntries);
                        addUser(server, entry, groupKeys, importedUserDnEntries,
                                importedUserNameEntries, importedGroupDnEntries,
                                userHelper, out);
                    } catch (Exception e) {
                        Log.log(e);
                    }
                }
            }
            // start pushing user distinguish name to database
            if (batchUpdateDn) {
                // Sends the dn updates still queued after the last full batch of 100, then empties
                // the queue.
                batchUpdateLdapUserDn();
                userObjectKeyDnList.clear();
            }
            // send the cache update notification
            sendCacheNotify();

            if (removeLdapEntities) {
                // Deletion runs only when this run imported at least one user, so a run that
                // reached no users removes nothing. A stored user is kept when its object key is
                // among the imported values.
                if (existingLdapUsers != null && existingLdapUsers.size() != 0 && importedUserDnEntries.size() != 0) {
                    int counter = 0;
                    Set set = existingLdapUsers.keySet();
                    Iterator iter = set.iterator();
                    while (iter.hasNext()) {
                        Long objectKey = (Long) iter.next();
                        if (!importedUserDnEntries.containsValue(objectKey)) {
                            try {
                                User thisUser = UserDbAdapter.getUser(objectKey.longValue());
                                UserDbAdapter.delete(thisUser);
                                counter++;
                            } catch (Exception e) {
                                Log.log(e);
                            }
                        }
                    }
                }

                // The same rule for groups: it runs only when at least one group was imported, and
                // any stored LDAP group whose key this run did not record is deleted.
                if (existingLdapGroups != null && existingLdapGroups.size() != 0 && importedGroupDnEntries.size() != 0) {
                    int counter = 0;
                    Set set = existingLdapGroups.keySet();
                    Iterator iter = set.iterator();
                    while (iter.hasNext()) {
                        Long objectKey = (Long) iter.next();
                        if (!importedGroupDnEntries.containsValue(objectKey)) {
                            try {
                                Group thisGroup = GroupDbAdapter.getGroup(objectKey.longValue());
                                GroupDbAdapter.delete(thisGroup, false);
                                counter++;
                            } catch (Exception e) {
                                Log.log(e);
                            }
                        }
                    }
                }

            }
            // close all connections
            for (int i = 0; i < servers.length; i++) {
                try {
                    // Each server's shared context is closed separately; one failure is logged and
                    // does not stop the others.
                    servers[i].getDirContext().close();
                } catch (Exception e) {
                    Log.log(e);
                }
            }
            //report status
            int groupinsert = 0;
            int groupupdate = 0;
            int groupfail = 0;
            int groupwarn = 0;
            int userinsert = 0;
            int userupdate = 0;
            int userfail = 0;
            int userwarn = 0;
            // Totals are summed over all servers. The group and user totals each print their own
            // "Failures" and "Warnings" lines, groups first.
            for (int i = 0; i < servers.length; i++) {
                groupinsert += servers[i].getGroupInsertCount();
                groupupdate += servers[i].getGroupUpdateCount();
                groupfail += servers[i].getGroupFailCount();
                groupwarn += servers[i].getGroupWarningCount();
                userinsert += servers[i].getUserInsertCount();
                userupdate += servers[i].getUserUpdateCount();
                userfail += servers[i].getUserFailCount();
                userwarn += servers[i].getUserWarningCount();
            }
            out.println(translator.translate("Groups Inserted: {0}", new String[]{Integer.toString(groupinsert)}));
            out.println(translator.translate("Groups Updated: {0}", new String[]{Integer.toString(groupupdate)}));
            out.println(translator.translate("Failures: {0}", new String[]{Integer.toString(groupfail)}));
            out.println(translator.translate("Warnings: {0}", new String[]{Integer.toString(groupwarn)}));
            out.println(translator.translate("Users Inserted: {0}", new String[]{Integer.toString(userinsert)}));
            out.println(translator.translate("Users Updated: {0}", new String[]{Integer.toString(userupdate)}));
            out.println(translator.translate("Failures: {0}", new String[]{Integer.toString(userfail)}));
            out.println(translator.translate("Warnings: {0}", new String[]{Integer.toString(userwarn)}));

            userHelper.postprocess();
        }
        String endTime = new StringBuffer().append(
                new SimpleDateFormat(" MMM d, yyyy ")
                        .format(Calendar.getInstance().getTime()))
                .append(new SimpleDateFormat("hh:mm a")
                        .format(Calendar.getInstance().getTime()))
                .toString();
        out.println(translator.translate("**  End Processing: {0}", new String[]{endTime}));
        // Closing flushes the buffered writer, so lines reach the log file only now.
        out.close();
    }

    private void printUserGroupsMemberships(HashMap userGroups) {
    }

    private void printGroupsAndObjectKeys(HashMap importedEntries) {
    }

    private void printGroupsAndMembers(LdapEntry[] allGroups) {
    }

    /**
     * Resolves a user's membership dns to the keys of groups imported in this run. Returns null
     * when the user is missing from the membership map, and an empty array when it is present but
     * none of its groups were imported. For example, groups [g1, g2] where only g1 was stored as
     * key 40 give {40}.
     */
    private Long[] getGroupKeys(String userDn, HashMap userGroups,
                                HashMap groupDnKey) {
        // filter out LDAP groups which have not been imported as well
        if (userGroups == null) {
            return null;
        }
        if (userGroups.containsKey(userDn)) {
            ArrayList groupKeys = new ArrayList();

            LdapUserGroups struct = (LdapUserGroups) userGroups.get(userDn);
            LinkedList groupList = struct.getList();
            if (groupList != null) {
                int size = groupList.size();
                for (int i = 0; i < size; i++) {
                    String groupDn = (String) groupList.get(i);
                    Long key = (Long) groupDnKey.get(groupDn);
                    // Each dn is looked up exactly as it appears in the membership list. A missing
                    // dn or the key -1 is skipped.
                    if (key != null && key != -1) {
                        groupKeys.add(key);
                    }
                }
            }
            Long array[] = new Long[groupKeys.size()];
            groupKeys.toArray(array);

            return array;
        }
        return null;
    }

    /**
     * Loads all users of one server with its user filter and context. An exception while loading,
     * or from any addUser call, ends this server's remaining users because the handler sits
     * outside the loop.
     */
    private void importUsers(LdapServer server, HashMap userGroups,
                             HashMap groupDnKey, HashMap importedEntries,
                             HashMap importedUserNameEntries,
                             UserImportHelper userHelper, PrintWriter out) {
        if (server.isImportAllUsersAndGroups()) {
            // all users configured to be imported
            // first get a list of entries and load them one by one
            // retrieve filter, context, and user attribute from ldap properties
            try {
                LdapEntry entries[] = LdapUtil.loadLdapUsers(server.getDirContext(), server.getUserFilter(), server.getUserContext());
                for (int i = 0; i < entries.length; i++) {
                    /** add group relationship here */
                    Long groupKeys[] = getGroupKeys(entries[i].getDn(), userGroups, groupDnKey);
                    addUser(server, entries[i], groupKeys, importedEntries,
                            importedUserNameEntries, groupDnKey, userHelper, out);
                }
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    private void importOneGroup(LdapServer thisConfig, long parentGroupKey,
                                LdapEntry ldapentry, HashMap allgroups,
                                String pathSofar[], HashMap importedEntries,
                                HashMap importedNameEntries,
                                UserImportHelper userHelper,
                                PrintWriter out, String indent) {
        // a group already on the path from the top group is skipped,
        // which stops circular memberships; groups imported earlier are
        // found by dn or name in addGroup
        String groupName = null;
        try {
            // If the name cannot be read it stays null. The path check then cannot match it, and
            // addGroup reports and skips the group.
            groupName = ldapentry.getValue(thisConfig.getGroupAttributeName());
        } catch (Exception e) {
            Log.log(e);
        }
        String[] memberList = null;
        // get the group members inside a group to find out if there are groups as members
        try {
            memberList = ldapentry.getMembers(thisConfig.getGroupMemberName());
        } catch (Exception e) {
            Log.log(e);
        }
        // Cycle guard. For example A has member B and B has member A: at B the path is [A], so
        // when A is reached again from B the path [A, B] contains it and the walk stops. Names are
        // compared ignoring case; null path entries are skipped.
        if (pathSofar != null) {
            // see if this group has already been in the path
            // if so, just return immediately
            for (int i = 0; i < pathSofar.length; i++) {
                if (pathSofar[i] != null) {
                    if (pathSofar[i].equalsIgnoreCase(groupName)) {
                        return;
                    }
                }
            }
        }

        try {
            long groupkey = addGroup(thisConfig, parentGroupKey, ldapentry, importedEntries,
                    importedNameEntries, userHelper, out, indent);
            // Each nesting level adds four spaces to the log indentation. The new value is passed
            // to members only, not to this group's own line.
            indent = indent + "    ";
            // A key of -1 means addGroup skipped the group, so its members are not walked either.
            if (groupkey != -1) {
                // the group is successfully created or updated
                // get the group member
                if (memberList != null && memberList.length > 0) {
                    out.println(indent + "(" + ldapentry.getDn() + ") has "
                            + ((memberList == null) ? 0 : memberList.length)
                            + " members.");

                    for (int i = 0; i < memberList.length; i++) {
                        // only members that are groups themselves are imported here
                        if (allgroups.containsKey(memberList[i])) {
                            LdapEntry entry = (LdapEntry) allgroups.get(memberList[i]);
                            // recursive
                            out.println(indent + "Importing member (" + memberList[i] +
                                    ")" + " of group:" + groupName);
                            // passing path
                            String[] newPathSofar = buildNewPath(pathSofar, groupName);

                            // A nested group uses its own server's configuration and gets the
                            // current group's key as its parent.
                            importOneGroup(entry.getLdapServer(), groupkey,
                                    entry, allgroups, newPathSofar, importedEntries,
                                    importedNameEntries, userHelper, out, indent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Keeps only links whose parent is not an LDAP group according to the helper. LDAP links are
     * then rebuilt from this import while groups assigned by other means survive. The result is
     * never null; null input gives an empty list.
     */
    private List getNonLdapGroupRelationshipRec(List userGroupRelationshipRec, UserImportHelper userHelper) {
        List nonLdapGroupRelation = new ArrayList<RelationshipRec>();
        if (userGroupRelationshipRec != null) {
            Iterator iter = userGroupRelationshipRec.iterator();
            if (iter != null) {
                while (iter.hasNext()) {
                    RelationshipRec parentgroup = (RelationshipRec) iter.next();
                    if (!userHelper.isLdapGroup(parentgroup.getParentKey())) {
                        nonLdapGroupRelation.add(parentgroup);
                    }
                }
                return nonLdapGroupRelation;
            }
        }
        return nonLdapGroupRelation;
    }

    /**
     * Appends the record only when no existing record has the same parent key. A null list or a
     * null record leaves everything unchanged. For example, parents {5, 9} with new parent 9 stay
     * {5, 9}, and new parent 7 gives {5, 9, 7}.
     */
    private void addNonDuplicate(List userGroupRelationshipRec, RelationshipRec newRec) {
        if (newRec != null) {
            if (userGroupRelationshipRec != null) {
                Iterator iter = userGroupRelationshipRec.iterator();
                if (iter != null) {
                    while (iter.hasNext()) {
                        RelationshipRec parentgroup = (RelationshipRec) iter.next();
                        if (parentgroup.getParentKey() == newRec.getParentKey()) {
                            // skipping if the same group relationship is found
                            return;
                        }
                    }
                }
                userGroupRelationshipRec.add(newRec);
            }
        }
    }

    /**
     * Compares the parent keys of two link lists as sorted sequences, ignoring order. A list
     * present on one side only, or lists of different sizes, return false at once.
     */
    private boolean same(List oldUserGroupRelationshipRec, List newUserGroupRelationshipRec) {
        if (oldUserGroupRelationshipRec == null && newUserGroupRelationshipRec != null) {
            return false;
        }
        if (oldUserGroupRelationshipRec != null && newUserGroupRelationshipRec == null) {
            return false;
        }
        if (oldUserGroupRelationshipRec.size() != newUserGroupRelationshipRec.size()) {
            return false;
        }
        Iterator iter = null;
        long[] oldGroups = new long[oldUserGroupRelationshipRec.size()];
        long[] newGroups = new long[oldUserGroupRelationshipRec.size()];
        iter = oldUserGroupRelationshipRec.iterator();
        if (iter != null) {
            int i = 0;
            while (iter.hasNext()) {
                RelationshipRec parentgroup = (RelationshipRec) iter.next();
                oldGroups[i] = parentgroup.getParentKey();
                i++;
            }
        }
        iter = newUserGroupRelationshipRec.iterator();
        if (iter != null) {
            int i = 0;
            while (iter.hasNext()) {
                RelationshipRec parentgroup = (RelationshipRec) iter.next();
                newGroups[i] = parentgroup.getParentKey();
                i++;
            }
        }
        // compare oldGroups with newGroups
        // must sort them first
        Arrays.sort(oldGroups);
        // After sorting, {9, 5} and {5, 9} compare equal, while {5, 5} and {5, 9} differ at the
        // second slot.
        Arrays.sort(newGroups);
        for (int i = 0; i < newGroups.length; i++) {
            if (oldGroups[i] != newGroups[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts or updates one LDAP user together with its group relationships.
     *
     * @param thisConfig
     * @param oneUser          (required)
     * @param groupKeys        (optional)
     * @param importedEntryies (optional)
     * @param userHelper
     * @param out
     * @throws PortalException
     * @throws NamingException
     */
    private void addUser(LdapServer thisConfig, LdapEntry oneUser,
                         Long groupKeys[],
                         HashMap importedEntryies,
                         HashMap importedUserNameEntries,
                         HashMap importedGroupDnEntries,
                         UserImportHelper userHelper,
                         PrintWriter out) throws PortalException, NamingException {
        // The user name comes from the server's configured user attribute and is trimmed. That
        // trimmed value is also the key for the name map.
        String userName = oneUser.getValue(thisConfig.getUserAttributeName());
        if (userName != null) {
            userName = userName.trim();
        }
        // Fixed group keys from the server configuration, added to every user this server imports.
        long[] groupAssignmentKeys = thisConfig.getGroupAssignmentKeys();
        String userDn = (oneUser != null) ? oneUser.getDn() : null;
        String lowercaseDn = (userDn != null) ? userDn.toLowerCase() : null;

        // The dn check comes first, then the name check. A hit on either returns before any
        // counter changes or database work.
        boolean thisUserHasBeenImported = false;
        if (importedEntryies != null) {
            thisUserHasBeenImported = importedEntryies.containsKey(lowercaseDn);
        }
        if (!thisUserHasBeenImported) {
            if (importedUserNameEntries != null) {
                thisUserHasBeenImported = importedUserNameEntries.containsKey(userName);
            }
        }
        if (thisUserHasBeenImported) {
            return;
        }

        // A missing or empty user name cannot be stored. It is logged with the lowercase dn and
        // counted as a failure.
        if (userName == null || userName.equals("")) {
            out.println(translator.translate("cannot determine a username, skipping...") + lowercaseDn);
            thisConfig.incrementUserFailCount();
            return;
        }
        // Names longer than 30 characters are counted as failures and skipped. For example, a
        // 31-character uid is never imported.
        final int MAX_USERNAME_LENGTH = 30;
        if (userName.length() > MAX_USERNAME_LENGTH) {
            out.println(translator.translate("username too long for user: {0}, skipping...", new String[]{userName}) + lowercaseDn);
            thisConfig.incrementUserFailCount();
            return;
        }

        User user = null;

        List oldUserGroupRelationshipRec = null;
        if (userHelper != null) {
            // A known user name is matched to its stored object key. The user object is a freshly
            // defaulted one carrying only that key and name, not the stored record.
            long objectkey = userHelper.getUserObjectKey(userName);
            if (objectkey != -1) {
                user = UserDbAdapter.getNewDefaultedUser();
                user.setObjectKey(objectkey);
                user.setObjectName(userName);
                // load the user's existing group relationships
                oldUserGroupRelationshipRec = RelationshipRecDbAdapter.loadManyParents(objectkey, 0);
            }
        }
        if (user == null) {
            user = UserDbAdapter.getNewDefaultedUser();
            // name
            user.setObjectName(userName);
        }

        // the profile counts as changed unless isProfileChanged
        // finds every LDAP field equal to the stored value
        boolean isUserProfileChanged = true;
        try {
            // Copies every mapped LDAP attribute into the user's records. Because the user starts
            // from a defaulted record, stored profile values are replaced by what the directory
            // holds. A failure is logged and the import of this user continues.
            isUserProfileChanged = isProfileChanged(user, oneUser, thisConfig.getLdapServerNumber());
        } catch (Exception e) {
            Log.log(e);
        }

        // The three global flags add up to the validation code; for example, with only
        // new.full.lib and new.full.chan set the code is VAL_LIBRARY plus VAL_CHANNEL. For a new
        // user it is replaced further down. The password then stores the "?LDAP" marker plus the
        // server number, the value authenticate parses.
        ObjectRec objectRec = user.getObjectRec();
        // notification defaults from the global properties
        objectRec.setValidationCode((MiscUtils.propertySetTrue(Global.getInstance().get("new.full.lib")) ? ObjectRec.VAL_LIBRARY : 0)
                + (MiscUtils.propertySetTrue(Global.getInstance().get("new.full.chan")) ? ObjectRec.VAL_CHANNEL : 0)
                + (MiscUtils.propertySetTrue(Global.getInstance().get("new.full.mess")) ? ObjectRec.VAL_MESSENGER : 0));

        // marks the user as authenticated against this LDAP server
        objectRec.setPassword(LDAP + thisConfig.getLdapServerNumber());
        // needed to authenticate
        user.setDistinguishedName(oneUser.getDn());

        // Starts from the user's links to non-LDAP groups only. Every LDAP link therefore reflects
        // this import, and links to groups this run did not resolve are dropped.
        List newUserGroupRelationshipRec = getNonLdapGroupRelationshipRec(oldUserGroupRelationshipRec, userHelper);
        if (newUserGroupRelationshipRec == null) {
            newUserGroupRelationshipRec = new LinkedList();
        }

        // Comma-separated parent keys for the log line, for example "5,40,41,". A key is appended
        // even when addNonDuplicate already had it, so the log can repeat a key.
        StringBuffer belongToGroups = new StringBuffer();
        Iterator iter = newUserGroupRelationshipRec.iterator();
        if (iter != null) {
            while (iter.hasNext()) {
                RelationshipRec parentgroup = (RelationshipRec) iter.next();
                belongToGroups.append(parentgroup.getParentKey()).append(",");
            }
        }

        if (groupKeys != null) {
            for (int i = 0; i < groupKeys.length; i++) {
                // Membership keys come first, so the first of them becomes the default group when
                // none is set. Assignment keys and memberOf keys only fill the default if it is
                // still -1.
                if (user.getUserRec().getDefaultGroup() == -1) {
                    user.getUserRec().setDefaultGroup(groupKeys[i]);
                }
                RelationshipRec rel = new RelationshipRec();
                rel.setChildKey(user.getObjectKey());
                rel.setParentKey(groupKeys[i]);
                rel.setSortOrder(0);
                rel.setRelationshipType(0);
                addNonDuplicate(newUserGroupRelationshipRec, rel);
                belongToGroups.append(groupKeys[i]).append(",");
            }
        }

        // Group Assignment
        // It is not base on Group IDs in the Ldap Server
        // but on group keys where the user will be assigned
        if (groupAssignmentKeys != null) {
            // Assignment keys are group object keys, not LDAP dns, and are added to every user
            // from this server.
            for (int i = 0; i < groupAssignmentKeys.length; i++) {
                if (user.getUserRec().getDefaultGroup() == -1) {
                    user.getUserRec().setDefaultGroup(groupAssignmentKeys[i]);
                }
                RelationshipRec rel = new RelationshipRec();
                rel.setChildKey(user.getObjectKey());
                rel.setParentKey(groupAssignmentKeys[i]);
                rel.setSortOrder(0);
                rel.setRelationshipType(0);
                addNonDuplicate(newUserGroupRelationshipRec, rel);
                belongToGroups.append(groupAssignmentKeys[i]).append(",");
            }
        }

        // query user / group memberof relationship instead
        boolean importQueryGroup = "memberOf".equalsIgnoreCase(getInstance().get(IMPORT_GROUP_QUERY_TYPE));
        /** get the memberof attribute name */
        String memberOfName = thisConfig.getGroupMemberOfName();
        // When import.group.query.type is "memberOf", the user's own memberOf values are resolved
        // against the groups imported in this run and added as further links.
        if (importQueryGroup) {
            /** finds out the groups keys this user maps to */
            Long[] memberOfGroupKeys = LdapImporter.getGroupKeysImport(oneUser.getMembersOf(memberOfName), importedGroupDnEntries);
            if (memberOfGroupKeys != null) {
                for (int i = 0; i < memberOfGroupKeys.length; i++) {
                    if (user.getUserRec().getDefaultGroup() == -1) {
                        user.getUserRec().setDefaultGroup(memberOfGroupKeys[i]);
                    }
                    RelationshipRec rel = new RelationshipRec();
                    rel.setChildKey(user.getObjectKey());
                    rel.setParentKey(memberOfGroupKeys[i]);
                    rel.setSortOrder(0);
                    rel.setRelationshipType(0);
                    addNonDuplicate(newUserGroupRelationshipRec, rel);
                    belongToGroups.append(memberOfGroupKeys[i]).append(",");
                }
            }
        }

        // Links are replaced only when the set of parent keys differs. For example, old {5, 40}
        // and new {40, 5} count as unchanged, and updateLdapUser is told nothing changed.
        boolean relationshipsChanged = !same(oldUserGroupRelationshipRec, newUserGroupRelationshipRec);
        if (relationshipsChanged) {
            // set any newly added relationships
            user.setGroups(newUserGroupRelationshipRec);
        }

        // A validation message causes the user to be skipped and counted as a failure, before
        // anything is written.
        String msg = user.validate();
        if (msg != null) {
            out.println(translator.translate("  {0}, skipping...", new String[]{msg}));

            thisConfig.incrementUserFailCount();
            return;
        }

        // An object key of -1 means no stored user matched the name, so this is an insert.
        boolean inserting = (user.getObjectKey() == -1);
        if (inserting) {
            // create a new one
            // so add the default template if it is specified.
            if (thisConfig.getTemplateDefaultKey() != -1) {
                // A default template key of -1 means none is configured, and the user keeps the
                // defaulted template.
                user.getUserRec().setTemplateKey(thisConfig.getTemplateDefaultKey());
            }
            boolean knowledgeGranted = thisConfig.isKnowledgeGranted();
            // The insert's validation code is built from the server's guest setting, with the
            // knowledge permission flag passed for all three remaining permissions.
            int validationcode = UserManager.figureOutValidationCode(thisConfig.isGuest(), knowledgeGranted,
                    knowledgeGranted, knowledgeGranted);
            user.getObjectRec().setValidationCode(validationcode);
            // forcibly inserting the new user into db
            UserDbAdapter.saveUser(user, true);
            // added new user content table.
            folderKeysList.add(new Long(user.getUserRec().getHomeFolderKey()));
            // New home folder keys are batched. When more than batchNotifySize are pending, one
            // bulk event is broadcast and the list is emptied; with 500, for example, that happens
            // on the 501st new user.
            if (folderKeysList.size() > batchNotifySize) {
                // too many, should make call
                sendCacheNotify();
            }
        } else {
            // Updates go through updateLdapUser with the batch flag and the changed-links flag.
            UserDbAdapter.updateLdapUser(user, batchUpdateDn, relationshipsChanged);
            if (batchUpdateDn) {
                // The queue is flushed when it already holds 100 pairs, before this pair is added,
                // so each batch carries at most 100. The pairs left at the end are flushed after
                // the import loop.
                if (userObjectKeyDnList.size() == 100) {
                    // 100 at a time for batch update
                    batchUpdateLdapUserDn();
                    userObjectKeyDnList.clear();
                }
                userObjectKeyDnList.add(new KeyValuePair(user.getObjectKey(), oneUser.getDn()));
            }

        }

        // done add or update, report status and store result
        // add into imported collection
        if (importedEntryies != null) {
            if (!thisUserHasBeenImported) {
                // Records the user under both lowercase dn and name. Later entries from any server
                // with the same dn or the same name are then skipped.
                importedEntryies.put(lowercaseDn, new Long(user.getObjectKey()));
            }
        }
        if (importedUserNameEntries != null) {
            if (!thisUserHasBeenImported) {
                importedUserNameEntries.put(userName, new Long(user.getObjectKey()));
            }
        }

        // The log line's last placeholder receives the dn and the keys fill the remaining slot.
        // The order of the array decides which value lands in each placeholder.
        String result = (inserting) ? translator.translate("inserted") : translator.translate("updated");
        out.println(translator.translate("  {0}, dn: {1}, objectkey: {2}, a member of groups: {3}",
                new String[]{result, userName, userDn, belongToGroups.toString()}));

        if (inserting) {
            thisConfig.incrementUserInsertCount();
        } else {
            thisConfig.incrementUserUpdateCount();
        }

    }

    /**
     * Builds a new array with the group name appended and leaves the caller's path untouched, so
     * sibling branches do not see each other's groups. For example, [A] plus B gives [A, B], and
     * null plus A gives [A].
     */
    private static String[] buildNewPath(String[] pathSofar, String groupName) {
        String[] newPathSofar = null;
        if (pathSofar != null) {
            newPathSofar = new String[pathSofar.length + 1];
            for (int j = 0; j < pathSofar.length; j++) {
                newPathSofar[j] = pathSofar[j];
            }
            newPathSofar[newPathSofar.length - 1] = groupName;
        } else {
            newPathSofar = new String[]{groupName};
        }
        return newPathSofar;
    }

    /**
     * Copies the LDAP attributes of the entry into the user's records
     * and tells whether any of them changed.
     *
     * @param user     user
     * @param oneUser  LDAP user
     * @param ldapNumber LDAP server number
     * @return boolean true if user profile changed
     * @throws Exception on error
     */
    private static boolean isProfileChanged(User user, LdapEntry oneUser, int ldapNumber) throws Exception {
        // each field uses the attribute configured as USER.<Field>.<ldapNumber>
        // or falls back to the default attribute names
        boolean isChanged = false;
        ObjectRec objectRec = user.getObjectRec();
        UserRec userRec = user.getUserRec();
        String oldDn = user.getDistinguishedName();
        String newDn = oneUser.getDn();
        // The dn counts as changed when exactly one side is null or the two differ ignoring case.
        // For example, "CN=U1,OU=People" and "cn=u1,ou=people" match.
        if ((oldDn == null && newDn != null)
                || ((oldDn != null && newDn == null))
                || !oldDn.equalsIgnoreCase(newDn)) {
            isChanged = true;
        }

        String oldLastname = userRec.getLastName();
        String newLastname = null;
        String lastnameConfigName = "";
        // Every field below follows this pattern. A non-blank USER.<Field>.<n> value, trimmed,
        // names the attribute to read; otherwise the default attribute is used. For example
        // "USER.LastName.0=surname" reads "surname" for server 0.
        lastnameConfigName = getInstance().get(USER_LASTNAME + "." + ldapNumber);
        if (lastnameConfigName != null && lastnameConfigName.trim().length() > 0) {
            newLastname = oneUser.getValue(lastnameConfigName.trim());
        } else {
            newLastname = oneUser.getValue(DEFAULT_LDAP_LASTNAME, null);
        }
        // A null new value always counts as a change and is stored as null. Otherwise only the new
        // value is trimmed before comparing, and the value is stored as read.
        if (newLastname == null || !newLastname.trim().equals(oldLastname)) {
            isChanged = true;
            userRec.setLastName(newLastname);
        }

        String oldFirstname = userRec.getFirstName();
        String newFirstname = null;
        String firstnameConfigName = "";
        firstnameConfigName = getInstance().get(USER_FIRSTNAME + "." + ldapNumber);
        if (firstnameConfigName != null && firstnameConfigName.trim().length() > 0) {
            newFirstname = oneUser.getValue(firstnameConfigName.trim());
        } else {
            newFirstname = oneUser.getValue(DEFAULT_LDAP_FIRSTNAME, null);
        }
        if (newFirstname == null || !newFirstname.trim().equals(oldFirstname)) {
            isChanged = true;
            userRec.setFirstName(newFirstname);
        }

        String oldEmail = userRec.getEmail();
        String newEmail = null;
        String emailConfigName = "";
        emailConfigName = getInstance().get(USER_EMAIL + "." + ldapNumber);
        if (emailConfigName != null && emailConfigName.trim().length() > 0) {
            newEmail = oneUser.getValue(emailConfigName.trim());
        } else {
            // With no mapping, email is read through the default name together with a second name
            // passed to getValue.
            newEmail = oneUser.getValue(DEFAULT_LDAP_EMAIL, "mail");
        }
        if (newEmail == null || !newEmail.trim().equals(oldEmail)) {
            isChanged = true;
            userRec.setEmail(newEmail);
        }

        String oldTitle = userRec.getTitle();
        String newTitle = null;
        String titleConfigName = "";
        titleConfigName = getInstance().get(USER_TITLE + "." + ldapNumber);
        if (titleConfigName != null && titleConfigName.trim().length() > 0) {
            newTitle = oneUser.getValue(titleConfigName.trim());
        } else {
            // With no mapping, title passes an empty string as getValue's second argument, where
            // other fields pass a second attribute name or nothing.
            newTitle = oneUser.getValue(DEFAULT_LDAP_TITLE, "");
        }
        if (newTitle == null || !newTitle.trim().equals(oldTitle)) {
            isChanged = true;
            userRec.setTitle(newTitle);
        }

        String oldDepartment = userRec.getDepartment();
        String newDepartment = null;
        String departmentConfigName = "";
        departmentConfigName = getInstance().get(USER_DEPARTMENT + "." + ldapNumber);
        if (departmentConfigName != null && departmentConfigName.trim().length() > 0) {
            newDepartment = oneUser.getValue(departmentConfigName.trim());
        } else {
            // With no mapping, department reads the literal "info" and "department" names, not
            // DEFAULT_LDAP_DEPARTMENT.
            newDepartment = oneUser.getValue("info", "department");
        }
        if (newDepartment == null || !newDepartment.trim().equals(oldDepartment)) {
            isChanged = true;
            userRec.setDepartment(newDepartment);
        }

        String oldAddress1 = userRec.getAddress1();
        String newAddress1 = null;
        String address1ConfigName = "";
        address1ConfigName = getInstance().get(USER_ADDRESS1 + "." + ldapNumber);
        if (address1ConfigName != null && address1ConfigName.trim().length() > 0) {
            newAddress1 = oneUser.getValue(address1ConfigName.trim());
        } else {
            newAddress1 = oneUser.getValue(DEFAULT_LDAP_ADDRESS1, "postalAddress");
        }
        if (newAddress1 == null || !newAddress1.trim().equals(oldAddress1)) {
            isChanged = true;
            userRec.setAddress1(newAddress1);
        }

        String oldAddress2 = userRec.getAddress2();
        String newAddress2 = null;
        String address2ConfigName = "";
        address2ConfigName = getInstance().get(USER_ADDRESS2 + "." + ldapNumber);
        if (address2ConfigName != null && address2ConfigName.trim().length() > 0) {
            newAddress2 = oneUser.getValue(address2ConfigName.trim());
        } else {
            newAddress2 = DEFAULT_LDAP_ADDRESS2;
        }
        if (newAddress2 == null || !newAddress2.trim().equals(oldAddress2)) {
            isChanged = true;
            userRec.setAddress2(newAddress2);
        }

        String oldCity = userRec.getCity();
        String newCity = null;
        String cityConfigName = "";
        cityConfigName = getInstance().get(USER_CITY + "." + ldapNumber);
        if (cityConfigName != null && cityConfigName.trim().length() > 0) {
            newCity = oneUser.getValue(cityConfigName.trim());
        } else {
            newCity = oneUser.getValue(DEFAULT_LDAP_CITY);
        }
        if (newCity == null || !newCity.trim().equals(oldCity)) {
            isChanged = true;
            userRec.setCity(newCity);
        }

        String oldState = userRec.getState();
        String newState = null;
        String stateConfigName = "";
        stateConfigName = getInstance().get(USER_STATE + "." + ldapNumber);
        if (stateConfigName != null && stateConfigName.trim().length() > 0) {
            newState = oneUser.getValue(stateConfigName.trim());
        } else {
            newState = oneUser.getValue(DEFAULT_LDAP_STATE);
        }
        if (newState == null || !newState.trim().equals(oldState)) {
            isChanged = true;
            userRec.setState(newState);
        }

        String oldZip = userRec.getZip();
        String newZip = null;
        String zipConfigName = "";
        zipConfigName = getInstance().get(USER_ZIP + "." + ldapNumber);
        if (zipConfigName != null && zipConfigName.trim().length() > 0) {
            newZip = oneUser.getValue(zipConfigName.trim());
        } else {
            newZip = oneUser.getValue(DEFAULT_LDAP_ZIP);
        }
        if (newZip == null || !newZip.trim().equals(oldZip)) {
            isChanged = true;
            userRec.setZip(newZip);
        }

        String oldCountry = userRec.getCountry();
        String newCountry = null;
        String countryConfigName = "";
        countryConfigName = getInstance().get(USER_COUNTRY + "." + ldapNumber);
        if (countryConfigName != null && countryConfigName.trim().length() > 0) {
            newCountry = oneUser.getValue(countryConfigName.trim());
        } else {
            // With no mapping, country is read through the default name together with a second
            // name passed to getValue.
            newCountry = oneUser.getValue(DEFAULT_LDAP_COUNTRY, "co");
        }
        if (newCountry == null || !newCountry.trim().equals(oldCountry)) {
            isChanged = true;
            userRec.setCountry(newCountry);
        }

        String oldCompany = userRec.getCompany();
        String newCompany = null;
        String companyConfigName = "";
        companyConfigName = getInstance().get(USER_COMPANY + "." + ldapNumber);
        if (companyConfigName != null && companyConfigName.trim().length() > 0) {
            newCompany = oneUser.getValue(companyConfigName.trim());
        } else {
            // With no mapping, company reads the literal "Company" and "o" names, not
            // DEFAULT_LDAP_COMPANY.
            newCompany = oneUser.getValue("Company", "o");
        }
        if (newCompany == null || !newCompany.trim().equals(oldCompany)) {
            isChanged = true;
            userRec.setCompany(newCompany);
        }

        String oldBusphone = userRec.getBusinessPhone();
        String newBusphone = null;
        String busphoneConfigName = "";
        busphoneConfigName = getInstance().get(USER_BUSPHONE + "." + ldapNumber);
        if (busphoneConfigName != null && busphoneConfigName.trim().length() > 0) {
            newBusphone = oneUser.getValue(busphoneConfigName.trim());
        } else {
            newBusphone = oneUser.getValue(DEFAULT_LDAP_BUSPHONE);
        }
        if (newBusphone == null || !newBusphone.trim().equals(oldBusphone)) {
            isChanged = true;
            userRec.setBusinessPhone(newBusphone);
        }

        String oldFax = userRec.getFax();
        String newFax = null;
        String faxConfigName = "";
        faxConfigName = getInstance().get(USER_FAX + "." + ldapNumber);
        if (faxConfigName != null && faxConfigName.trim().length() > 0) {
            newFax = oneUser.getValue(faxConfigName.trim());
        } else {
            newFax = oneUser.getValue(DEFAULT_LDAP_FAX);
        }
        if (newFax == null || !newFax.trim().equals(oldFax)) {
            isChanged = true;
            userRec.setFax(newFax);
        }

        String oldHomephone = userRec.getHomePhone();
        String newHomephone = null;
        String homephoneConfigName = "";
        homephoneConfigName = getInstance().get(USER_HOMEPHONE + "." + ldapNumber);
        if (homephoneConfigName != null && homephoneConfigName.trim().length() > 0) {
            newHomephone = oneUser.getValue(homephoneConfigName.trim());
        } else {
            // Home phone, cell phone and pager take their empty defaults directly when unmapped,
            // so they are cleared rather than read from the directory.
            newHomephone = DEFAULT_LDAP_HOMEPHONE;
        }
        if (newHomephone == null || !newHomephone.trim().equals(oldHomephone)) {
            isChanged = true;
            userRec.setHomePhone(newHomephone);
        }

        String oldCellphone = userRec.getCellPhone();
        String newCellphone = null;
        String cellphoneConfigName = "";
        cellphoneConfigName = getInstance().get(USER_CELLPHONE + "." + ldapNumber);
        if (cellphoneConfigName != null && cellphoneConfigName.trim().length() > 0) {
            newCellphone = oneUser.getValue(cellphoneConfigName.trim());
        } else {
            newCellphone = DEFAULT_LDAP_CELLPHONE;
        }
        if (newCellphone == null || !newCellphone.trim().equals(oldCellphone)) {
            isChanged = true;
            userRec.setCellPhone(newCellphone);
        }

        String oldPager = userRec.getPager();
        String newPager = null;
        String pagerConfigName = "";
        pagerConfigName = getInstance().get(USER_PAGER + "." + ldapNumber);
        if (pagerConfigName != null && pagerConfigName.trim().length() > 0) {
            newPager = oneUser.getValue(pagerConfigName.trim());
        } else {
            newPager = DEFAULT_LDAP_PAGER;
        }
        if (newPager == null || !newPager.trim().equals(oldPager)) {
            isChanged = true;
            userRec.setPager(newPager);
        }

        // The description lives on the object record, not the user record. It is the same field
        // authenticate places into the dn template.
        String oldDescription = objectRec.getDescription();
        String newDescription = null;
        String descriptionConfigName = "";
        descriptionConfigName = getInstance().get(USER_DESCRIPTION + "." + ldapNumber);
        if (descriptionConfigName != null && descriptionConfigName.trim().length() > 0) {
            newDescription = oneUser.getValue(descriptionConfigName.trim());
        } else {
            newDescription = oneUser.getValue(DEFAULT_LDAP_DESCRIPTION);
        }
        if (newDescription == null || !newDescription.trim().equals(oldDescription)) {
            isChanged = true;
            objectRec.setDescription(newDescription);
        }

        // True when the dn or any single field differed. The new values have already been written
        // into the records either way.
        return isChanged;
    }

    /**
     * @param thisConfig
     * @param parentGroupKey the parent's object key
     * @param groupEntry     (required)
     * @param importedEntryies
     * @param userHelper
     * @param out
     * @param indent
     * @return key of the group inserted or if it is an existing group, return the group key
     * @throws PortalException
     * @throws NamingException
     */
    private long addGroup(LdapServer thisConfig, long parentGroupKey,
                          LdapEntry groupEntry, HashMap importedEntryies, HashMap importedNameEntryies, UserImportHelper userHelper, PrintWriter out, String indent) throws PortalException, NamingException {
        long groupKeyOfgroupEntry = -1;
        String distinguishedName = groupEntry.getDn();
        String groupName = null;
        try {
            // The group name comes from the server's configured group attribute and is trimmed. A
            // read failure is logged and leaves it null.
            groupName = groupEntry.getValue(thisConfig.getGroupAttributeName());
            if (groupName != null) {
                groupName = groupName.trim();
            }
        } catch (Exception e) {
            Log.log(e);
        }
        boolean thisGroupHasBeenImported = false;
        // A group seen earlier in this run is found by lowercase dn first, then by name. Its
        // stored key is returned without database work or counter changes.
        String lowercaseDn = (distinguishedName != null) ? distinguishedName.toLowerCase() : null;

        if (importedEntryies != null) {
            thisGroupHasBeenImported = importedEntryies.containsKey(lowercaseDn);
            if (thisGroupHasBeenImported) {
                groupKeyOfgroupEntry = ((Long) importedEntryies.get(lowercaseDn)).longValue();
            }
        }
        if (!thisGroupHasBeenImported) {
            if (importedNameEntryies != null) {
                thisGroupHasBeenImported = importedNameEntryies.containsKey(groupName);
                if (thisGroupHasBeenImported) {
                    groupKeyOfgroupEntry = ((Long) importedNameEntryies.get(groupName)).longValue();
                }
            }
        }
        if (thisGroupHasBeenImported) {
            return groupKeyOfgroupEntry;
        }

        // A group without a name is logged with its lowercase dn, counted as a failure and returns
        // -1. importOneGroup then skips its members.
        if (groupName == null || groupName.equals("")) {
            out.println(indent + translator.translate("cannot determine a group name, skipping...") + lowercaseDn);
            thisConfig.incrementGroupFailCount();
            return -1;
        }
        boolean inserted = false;

        // look up an existing group with this name
        groupKeyOfgroupEntry = userHelper.getGroupKey(groupName);
        // An existing group with the same name is updated in place: its description, its "?LDAP"
        // marker and its parent. That marks it as coming from this server even if it was created
        // another way. The description is passed as read, possibly null.
        if (groupKeyOfgroupEntry != -1) {
            // existed group - updating with importing "description" and "parent group"
            String password = LDAP + thisConfig.getLdapServerNumber();
            // set the password
            String newDesc = groupEntry.getValue(thisConfig.getGroupDescriptionName());
            try {
                ObjectRecDbAdapter.updateDescAndPasswordOnly(groupKeyOfgroupEntry, newDesc, password);
            } catch (Exception e) {
                Log.log(e);
            }
            // The parent becomes the group that reached it in this walk, or 0 when it was imported
            // as a root.
            GroupDbAdapter.updateParentKey(groupKeyOfgroupEntry, parentGroupKey);
        } else {
            // A new group gets the defaulted record, the name and a description. A missing
            // description becomes "".
            Group group = GroupDbAdapter.getNewDefaultedGroup();
            // name
            group.setObjectName(groupName);
            String newDesc = groupEntry.getValue(thisConfig.getGroupDescriptionName());
            String oldDesc = group.getObjectRec().getDescription();
            // set the group description
            if (newDesc == null) {
                newDesc = "";
            }
            if (!newDesc.equals(oldDesc)) {
                group.getObjectRec().setDescription(newDesc);
            }

            String msg = group.validate();
            if (msg != null) {
                out.println(indent + translator.translate("  {0}, skipping...", new String[]{msg}));
                thisConfig.incrementGroupFailCount();
                return -1;
            }
            // Decided before setGroup, while the key is still -1, because setGroup assigns the
            // real key.
            inserted = (group.getObjectKey() == -1);
            // marks the group as coming from this LDAP server
            group.getObjectRec().setPassword(LDAP + thisConfig.getLdapServerNumber());
            // now does the insert - pass it to "setGroup" and get the object key
            GroupDbAdapter.setGroup(group, parentGroupKey);

            // The key assigned by setGroup is returned and recorded in both maps, so members and
            // users can link to it.
            groupKeyOfgroupEntry = group.getObjectKey();
        }
        // Refreshes the group tree every batchNotifySize groups; with 500, for example, after the
        // 500th, 1000th and so on. The full import refreshes it once more after all groups.
        groupCounter++;
        if (groupCounter % batchNotifySize == 0) {
            // update the group tree as we go
            groupCounter = 0;
            updateGroupTree();
        }

        // add into imported collection
        if (importedEntryies != null) {
            if (!thisGroupHasBeenImported) {
                // Both maps get the key. A later entry with the same dn or the same name then
                // reuses this group instead of creating another.
                importedEntryies.put(lowercaseDn, new Long(groupKeyOfgroupEntry));
            }
        }
        if (importedNameEntryies != null) {
            if (!thisGroupHasBeenImported) {
                importedNameEntryies.put(groupName, new Long(groupKeyOfgroupEntry));
            }
        }

        String result = (inserted) ? translator.translate("inserted") : translator.translate("updated");
        out.println(indent + translator.translate("{0} groupname {1} dn:{2}, objectkey:{3}",
                new String[]{result, groupName, distinguishedName, Long.toString(groupKeyOfgroupEntry)}));

        // A group found by name counts as an update, a newly created one as an insert.
        if (inserted) {
            thisConfig.incrementGroupInsertCount();
        } else {
            thisConfig.incrementGroupUpdateCount();
        }

        return groupKeyOfgroupEntry;
    }

    /**
     * Describes the scheduled event for the schedule type.
     *
     * @param locale the locale to use for translation
     * @return description of what will be done when this event runs.
     */
    public String describeScheduledEvent(Locale locale) {
        // Uses the translator for the requested locale rather than the default one used for the
        // report.
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);
        return translator.translate("Imports user information from an LDAP server on the network");
    }

    /**
     * The busy flag
     */
    private static boolean busy = false;

    /**
     * Sets the busy flag.
     *
     * @param busy a boolean set to true when work begins and false when it stops.
     */
    public void setBusy(boolean busy) {
        // busy is static, so assigning it through this sets the one class-wide flag.
        this.busy = busy;
    }

    /**
     * Look to see if we are still processing
     *
     * @return the current state
     */
    public boolean getBusy() {
        return this.busy;
    }

    /**
     * Open the log file given in the ldap.properties and return a
     * PrintWriter for writing into
     *
     * @return a Printwriter for the selected log file or a NullOutputStream
     */
    private static PrintWriter getPrintWriterForLogFile() {
        PrintWriter out = null;
        if (getInstance().get(LOG_FILE) != null
                && getInstance().get(LOG_FILE).trim().length() > 0) {
            try {
                // install.directory is joined to "logs" with no separator, so it must end with
                // one. mkdir returning false, for example because the directory exists, is
                // ignored.
                File f = new File(Local.getInstance().get("install.directory") + "logs");
                f.mkdir();
                f = new File(f, getInstance().get(LOG_FILE));
                // Opened in append mode, so each run adds to the same file. The writer is
                // buffered, so output appears only when it is flushed or closed.
                out = new PrintWriter(new BufferedWriter(new FileWriter(f.getAbsolutePath(), true)));
            } catch (Exception e) {
                Log.log(e);
            }
        }
        if (out == null) {
            // When no file is configured or opening it failed, output goes to a NullOutputStream
            // and is discarded, so callers never get null.
            out = new PrintWriter(new NullOutputStream());
        }
        return out;
    }

    /**
     * Batch size for home folder notifications and group tree refreshes. The static block below
     * replaces the default from batch.object.notify.size.
     */
    private static int batchNotifySize = 500;
    /**
     * Pairs of user object key and dn waiting for batchUpdateLdapUserDn, and home folder keys of
     * inserted users waiting for sendCacheNotify. Both persist on the singleton between calls
     * until flushed.
     */
    private List userObjectKeyDnList = new ArrayList();
    private ArrayList folderKeysList = new ArrayList();
    static {
        String size = Local.getInstance().get("batch.object.notify.size");
        if (size == null || size.length() == 0) {
            // default is 500
            batchNotifySize = 500;
        } else {
            // A non-numeric value throws NumberFormatException during class initialisation. The
            // value must be positive, because addGroup takes the group count modulo it.
            batchNotifySize = Integer.parseInt(size);
        }
    }

    /**
     * Asks both the proxy command layer and the local RPC command server to refresh the group
     * tree. Each call has its own handler, so one failure does not stop the other.
     */
    private void updateGroupTree() {
        try {
            com.ca.portal.base.distrib.ProxyCommand.updateGroupTree();
        } catch (Exception e) {
            Log.log(e);
        }
        try {
            Local.getServer().getRpcCommandServer().updateGroupTree();
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Passed to updateLdapUser. While it is true, addUser queues dn pairs for
     * batchUpdateLdapUserDn, and the import flushes the rest at the end.
     */
    boolean batchUpdateDn = true;

    /**
     * Broadcasts a user cache update for the collected home folder keys.
     */
    private void sendCacheNotify() {
        // With no pending keys nothing is broadcast. After a broadcast the list is cleared, so no
        // key is sent twice.
        if (folderKeysList.size() > 0) {
            Long folderKeys[] = new Long[folderKeysList.size()];
            folderKeysList.toArray(folderKeys);
            updateUserCache(folderKeys);
            folderKeysList.clear();
        }
    }

    private void updateUserCache(Long[] keys) {
        // One bulk home-folder-insert event carries all pending keys. It is sent through the proxy
        // layer and the RPC command server, each failure logged on its own.
        PortalEvent ev = new PortalEvent(PortalEvent.TYPE_HOME_FOLDER_BULK_INSERT, keys);
        try {
            com.ca.portal.base.distrib.ProxyCommand.broadcastEvent(ev);
        } catch (Exception e) {
            Log.log(e);
        }
        try {
            Local.getServer().getRpcCommandServer().broadcastEvent(ev);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    private void batchUpdateLdapUserDn() {
        // Copies the queued pairs into an array for one batch database call. The method does not
        // clear the list; both callers clear it right after.
        KeyValuePair[] array = new KeyValuePair[userObjectKeyDnList.size()];
        userObjectKeyDnList.toArray(array);
        try {
            PreferencesRecDbAdapter.batchUpdateLdapDn(array);
        } catch (Exception e) {
            Log.log(e);
        }
    }
}
