/*
 * Loads, caches, saves, moves and deletes portal Document objects stored across POR_OBJECTREPOS,
 * POR_DOCUMENT and POR_RELATIONSHIPS. Queries are registered by name on each pooled connection
 * through the preparer from getConnectionPreparer, and that must happen before any method here
 * looks up a named statement on that connection. Reads go through a static cache keyed by the
 * decimal object key and, for ordinary documents, by relative URI; getFromCache hands out clones.
 * Writes run in a transaction on a borrowed connection, then evict cache entries and send
 * PortalEvents, which ListeningHelper uses to evict entries when they arrive through EventBroker.
 * Child listings can be paged, sorted, screened by user permission and filtered by content type.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.event.EventBroker;
import com.ca.portal.base.event.PortalEvent;
import com.ca.portal.base.event.PortalEventListener;
import com.ca.portal.base.explorer.ExplorerFolderList;
import com.ca.portal.base.messaging.MessageService;
import com.ca.portal.base.newspage.DynamicContentScheduleAdapter;
import com.ca.portal.base.newspage.ElementManager;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.LinkData;
import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.base.record.TransLogRec;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.base.schedule.Scheduler;
import com.ca.portal.base.struct.NameValuePair;
import com.ca.portal.base.util.MiscUtils;
import com.ca.portal.util.ForgetfulHashMap;
import com.ca.portal.util.Log;
import com.ca.portal.util.SoftHashMap;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 *
 * Description:
 *
 * This class handles all interactions with Portal JDBC "por_document" and "por_relationship" tables
 *
 */
public class DocumentDbAdapter {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_CACHE = false;

    /**
     * Shared document cache, built once by the static initializer. Its keys are either the decimal
     * object key or a relative URI, and both can map to the same Document instance. addToCache,
     * removeFromCache, getFromCache and invalidateDocsWithURIPattern lock on the map itself.
     */
    private static java.util.HashMap cache = null;

    private final static String ASC = "ASC";
    private final static String DESC = "DESC";
    
    /**
     * Built during class initialization. Its constructor registers it with EventBroker, so
     * event-driven cache eviction starts as soon as this class is loaded; the field keeps a
     * reference to the instance.
     */
    private static ListeningHelper listener = new ListeningHelper();

    static {
        // The system property portal.action picks the map type: -cachehard gives a plain HashMap,
        // -cachenone a ForgetfulHashMap, and any other value or no value a SoftHashMap.
        String action = System.getProperty("portal.action");
        if (action != null && action.length() > 0) {
            // The value is trimmed before the comparison, so " -cachehard " still matches. A value
            // made only of spaces passes the length check and ends in the SoftHashMap branch.
            action = action.trim();
            if ("-cachehard".equalsIgnoreCase(action)) {
                Log.log("startup action: cachehard");
                cache = new java.util.HashMap();
            } else if ("-cachenone".equalsIgnoreCase(action)) {
                Log.log("startup action: cachenone");
                cache = new ForgetfulHashMap();
            } else {
                cache = new SoftHashMap();
            }
        } else {
            cache = new SoftHashMap();
        }
    }

    /**
     * Every member is static, so no instance is ever needed.
     */
    private DocumentDbAdapter() {
    }

    /**
     * Unlike the other queries, this one is not registered with the preparer. getList runs it as a
     * plain Statement to list text/html rows whose FILENAME begins with http.
     */
    private static final String SQL_SELECT_LINKS =
            "SELECT OBJECTKEY, FILENAME FROM POR_DOCUMENT"
            + " WHERE (DOCTYPE = 'text/html') AND (FILENAME LIKE 'http%') ";
    
    /**
     * Used by getDocument(String) to turn a relative URI into an object key; only the first
     * matching row is used.
     */
    private static final String SELECT_DOCUMENT_ID_FROM_URI = "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE RELATIVEURI=?";
    private static final String SELECT_SHORTCUTS_FOR_DOCUMENT = "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE SHORTCUT=?";
    /**
     * updateMetadataLocation binds the old folder URI followed by %, so this matches every
     * document whose URI starts with that folder path.
     */
    private static final String SELECT_DOCUMENTS_FOR_FOLDER_CHANGE = "SELECT OBJECTKEY, RELATIVEURI FROM POR_DOCUMENT WHERE RELATIVEURI LIKE ? ";
    private final static String UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE
            = "UPDATE POR_DOCUMENT SET RELATIVEURI = ? WHERE OBJECTKEY = ? ";
    /**
     * Gives every shortcut row that points at a document the same relative URI as the target;
     * updateShortcutsRelativeURI runs it after a non-folder move.
     */
    private final static String UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE
            = "UPDATE POR_DOCUMENT SET RELATIVEURI = ? WHERE SHORTCUT = ? ";
    private static final String SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE = "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE DOCTYPE = ? ";
    /**
     * Counts documents in one location that have exactly the given object name. isObjectnameUnique
     * treats any count above zero as taken.
     */
    private static final String SELECT_EXACT_CHILD_OBJECT_NAME
            = "SELECT COUNT(*) FROM POR_DOCUMENT D, POR_OBJECTREPOS O"
            + " WHERE O.OBJECTKEY=D.OBJECTKEY  AND D.LOCATION=?"
            + "  AND O.OBJECTNAME = ?";
    /**
     * Lists children of one parent whose names start with a prefix, leaving out one key and
     * sorting by name. getChildObjectNames reads only the name column.
     */
    private static final String SELECT_MANY_CHILD_OBJECT_NAMES
            = "SELECT O.OBJECTKEY,O.OBJECTNAME,R.PARENTKEY,R.CHILDKEY,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O"
            + " WHERE R.PARENTKEY=?  AND R.RELATIONSHIPTYPE=1"
            + " AND O.OBJECTKEY=R.CHILDKEY AND O.OBJECTKEY <> ?"
            + " AND O.OBJECTNAME LIKE ?"
            + " ORDER BY O.OBJECTNAME";

    /**
     * The subquery finds OBJECTTYPEKEY 2 names used more than once anywhere, and the outer query
     * keeps only rows in the given location. The ordering by name and then key lets
     * getDuplicatedObjectnameDocs spot repeats by comparing adjacent rows. A name used once in
     * this location and again elsewhere comes back as a single row, so no row is flagged for it.
     */
    private static final String SELECT_DUPLICATE_OBJECT_NAMES =
            "SELECT O.OBJECTNAME, O.OBJECTKEY"
            + " FROM POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE O.OBJECTKEY = D.OBJECTKEY "
            + " AND O.OBJECTTYPEKEY = 2 AND D.LOCATION = ? "
            + " AND OBJECTNAME IN "
            + "  (SELECT OBJECTNAME"
            + "       FROM POR_OBJECTREPOS"
            + "       WHERE OBJECTTYPEKEY = 2"
            + "      GROUP BY OBJECTNAME"
            + "       HAVING COUNT(OBJECTNAME) > 1) "
            + " ORDER BY O.OBJECTNAME, O.OBJECTKEY ";

    /**
     * The four sorted child queries share this 45-column list, which getDocFromResultSet reads
     * strictly by position, so any column added or reordered here must be matched there. They
     * differ only in ORDER BY, and each sorts by OBJECTTYPEKEY first. This one is sort code 0 and
     * also the fallback.
     */
    private static final String SELECT_MANY_CHILD_DOCUMENTS_NAME_ASC
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE R.PARENTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY"
            + " ORDER BY O.OBJECTTYPEKEY, O.OBJECTNAME ";

    /**
     * Sort code 1: object type, then name descending.
     */
    private static final String SELECT_MANY_CHILD_DOCUMENTS_NAME_DESC
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE R.PARENTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY"
            + " ORDER BY O.OBJECTTYPEKEY, O.OBJECTNAME DESC ";

    /**
     * Sort code 2: object type, then last-modified time ascending.
     */
    private static final String SELECT_MANY_CHILD_DOCUMENTS_DATE_ASC
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE R.PARENTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY"
            + " ORDER BY O.OBJECTTYPEKEY, O.LASTMODDATETIME ";

    /**
     * Sort code 3: object type, then last-modified time descending.
     */
    private static final String SELECT_MANY_CHILD_DOCUMENTS_DATE_DESC
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE R.PARENTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY"
            + " ORDER BY O.OBJECTTYPEKEY, O.LASTMODDATETIME DESC ";

    //no paging specified.
    private static final String SELECT_MANY_CHILD_DOCUMENTS
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE R.PARENTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY";

    /**
     * getExpiredDocuments reads these nine columns in this order. The cutoff is inclusive, and
     * rows whose EXPIRES is -1 or lower are excluded whatever the cutoff. A document yields one
     * row for each type-1 relationship in which it is the child.
     */
    private static final String SELECT_EXPIRED_STATEMENT =
            "SELECT D.OBJECTKEY,D.FILENAME,D.LOCATION,D.MOUNTPTR,D.SERVERKEY,D.DOCTYPE,D.SHORTCUT,O.CREATEDATE, R.PARENTKEY"
            + " FROM POR_RELATIONSHIPS R, POR_DOCUMENT D, POR_OBJECTREPOS O"
            + " WHERE D.OBJECTKEY=O.OBJECTKEY AND D.EXPIRES <= ? AND D.EXPIRES > -1"
            + " AND R.RELATIONSHIPTYPE=1"
            + " AND O.OBJECTKEY=R.CHILDKEY";

    /**
     * Uses the same column list as the child queries, filtered by object key. Because it joins the
     * type-1 relationship where the object is the child, a document without such a row returns
     * nothing and load yields null. When there are several such rows, load keeps the last.
     */
    private static final String SELECT_DOCUMENT_GIVEN_ID
            = "SELECT O.OBJECTKEY,O.OBJECTTYPEKEY,O.OBJECTNAME,O.OWNERID,O.GROUPOWNER,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV,GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV,O.CREATOR,O.CREATEDATE,O.LASTMODIFIEDBY,O.VALIDATIONCODE,O.VALIDATIONDATETIME,O.VALIDATEDBY,O.LASTMODDATETIME,O.MESSAGECOUNT,O.PASSWORD,O.DESCRIPTION,D.FILENAME,D.LOCATION,D.DOCTYPE,D.MOUNTPTR,D.HEADLINE,D.SERVERKEY,D.PROXY,D.TARGET,D.SHORTCUT,D.RELATIVEURI,D.LOCALE,D.EXPIRES,D.DOCSIZE,D.SCHEDULE,D.ISREQUIRED,D.ISCONFIGURABLE,D.ISMINIMIZABLE,R.PARENTKEY,R.CHILDKEY,R.SORTORDER,R.RELATIONSHIPTYPE"
            + " FROM POR_RELATIONSHIPS R, POR_OBJECTREPOS O, POR_DOCUMENT D"
            + " WHERE O.OBJECTKEY=? AND R.RELATIONSHIPTYPE=1 AND O.OBJECTKEY=R.CHILDKEY"
            + " AND D.OBJECTKEY=R.CHILDKEY";

    /**
     * Looks up a portal/channel document by exact object name inside one location; getChannelKey
     * binds the name first and the location second.
     */
    private static final String SELECT_CHANNEL = "SELECT O.OBJECTKEY FROM POR_OBJECTREPOS O, POR_DOCUMENT D WHERE"
            + " O.OBJECTKEY=D.OBJECTKEY AND D.DOCTYPE='portal/channel' AND O.OBJECTNAME=? AND D.LOCATION=?";

    /**
     * Finds the document in a given location whose SHORTCUT points at a given key; getShortcutKey
     * returns -1 when none exists.
     */
    private static final String SELECT_SHORTCUT = "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE LOCATION=? AND SHORTCUT=?";
    //////////////////end ofqueries

    // names of the prepared statements
    private static final String DOCUMENT_SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE = "DOCUMENT_SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE";
    /**
     * These names are the keys under which getConnectionPreparer registers each query. Calling
     * getPreparedStatement with one of them on a connection prepared that way returns the matching
     * statement.
     */
    public static final String DOCUMENT_SELECT_DOCUMENTS_FOR_FOLDER_CHANGE = "DOCUMENT_SELECT_DOCUMENTS_FOR_FOLDER_CHANGE";
    public static final String DOCUMENT_UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE = "DOCUMENT_UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE";
    public static final String DOCUMENT_SELECT_ID_FROM_URI_STATEMENT = "DOCUMENT_SELECT_ID_FROM_URI_STATEMENT";
    public static final String DOCUMENT_SELECT_DOCUMENT_SHORTCUTS = "DOCUMENT_SELECT_DOCUMENT_SHORTCUTS";
    public static final String DOCUMENT_UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE = "DOCUMENT_UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT = "RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_ASC = "RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_ASC";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_DESC = "RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_DESC";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_ASC = "RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_ASC";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_DESC = "RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_DESC";
    public static final String RELATIONSHIP_SELECT_MANY_CHILD_OBJECT_NAMES_STATEMENT = "RELATIONSHIP_SELECT_MANY_CHILD_OBJECT_NAMES_STATEMENT";
    public static final String DOCUMENT_SELECT_DOCUMENT_GIVEN_ID = "DOCUMENT_SELECT_DOCUMENT_GIVEN_ID";
    public static final String DOCUMENT_SELECT_EXACT_CHILD_OBJECT_NAME = "DOCUMENT_SELECT_EXACT_CHILD_OBJECT_NAME";
    public static final String DOCUMENT_SELECT_DUPLICATE_OBJECT_NAMES = "DOCUMENT_SELECT_DUPLICATE_OBJECT_NAMES";
    public static final String DOCUMENT_SELECT_CHANNEL = "DOCUMENT_SELECT_CHANNEL";
    public static final String DOCUMENT_SELECT_SHORTCUT = "DOCUMENT_SELECT_SHORTCUT";
    public static final String DOCUMENT_SELECT_EXPIRED_STATEMENT_LW = "DOCUMENT_SELECT_EXPIRED_STATEMENT_LW";

    /*
     * Get the connection preparer
     */
    public static com.ca.portal.base.database.ConnectionPreparer getConnectionPreparer() {
        // Each call returns a new anonymous preparer. It registers every query declared above
        // except SQL_SELECT_LINKS.
        return new com.ca.portal.base.database.ConnectionPreparer() {

            // Must run on a connection before any method here asks that connection for one of
            // these statement names.
            public void prepareConnection(PreparedConnection iaConn)
                    throws SQLException {

                //prepare queries
                iaConn.addPreparedStatement(DOCUMENT_SELECT_ID_FROM_URI_STATEMENT,
                        SELECT_DOCUMENT_ID_FROM_URI);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_DOCUMENT_SHORTCUTS,
                        SELECT_SHORTCUTS_FOR_DOCUMENT);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_DOCUMENTS_FOR_FOLDER_CHANGE,
                        SELECT_DOCUMENTS_FOR_FOLDER_CHANGE);
                iaConn.addPreparedStatement(DOCUMENT_UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE,
                        UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE,
                        SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE);
                iaConn.addPreparedStatement(DOCUMENT_UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE,
                        UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT,
                        SELECT_MANY_CHILD_DOCUMENTS);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_ASC,
                        SELECT_MANY_CHILD_DOCUMENTS_NAME_ASC);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_DESC,
                        SELECT_MANY_CHILD_DOCUMENTS_NAME_DESC);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_ASC,
                        SELECT_MANY_CHILD_DOCUMENTS_DATE_ASC);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_DESC,
                        SELECT_MANY_CHILD_DOCUMENTS_DATE_DESC);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_DOCUMENT_GIVEN_ID,
                        SELECT_DOCUMENT_GIVEN_ID);
                iaConn.addPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_OBJECT_NAMES_STATEMENT,
                        SELECT_MANY_CHILD_OBJECT_NAMES);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_EXACT_CHILD_OBJECT_NAME,
                        SELECT_EXACT_CHILD_OBJECT_NAME);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_DUPLICATE_OBJECT_NAMES,
                        SELECT_DUPLICATE_OBJECT_NAMES);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_CHANNEL,
                        SELECT_CHANNEL);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_SHORTCUT,
                        SELECT_SHORTCUT);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_EXPIRED_STATEMENT_LW,
                        SELECT_EXPIRED_STATEMENT);
            }
        };
    }

    /*
     * Get a new defaulted Document
     */
    public static Document getNewDefaultedDocument()
            throws PortalException {
        // Permissions use the nine-bit layout that getDocFromResultSet builds: owner, group and
        // enterprise, each with read, write and execute from high bit to low. So 0755 gives the
        // owner all three rights and gives group and enterprise read and execute. The create date
        // is in seconds, matching the /1000 used elsewhere, and both new flags are set so that
        // saveDocument inserts rather than updates.
        Document document = new Document();
        document.getObjectRec().setPermissions(0755);
        document.getObjectRec().setCreateDate(System.currentTimeMillis() / 1000);
        document.getDocumentRec().setIsNew(true);
        document.getObjectRec().setNew(true);
        return document;
    }

    /**
     * Returns the document with the specified key
     */
    public static Document getDocument(long objectKey)
            throws PortalException {

        // get from cache
        Document doc = getFromCache(Long.toString(objectKey));

        //drop a cached copy that was changed or belongs to another key
        if (doc != null && (doc.isChanged() || doc.getObjectKey() != objectKey)) {
            // The same map also holds URI keys, so an entry under this string whose object key
            // differs is discarded. A document that reports isChanged is reloaded from the
            // database. The instance returned after a load is the one placed in the cache, so if a
            // caller's edits mark it changed, the next lookup goes back to the database.
            removeFromCache(Long.toString(objectKey));
            doc = null;
        }
        if (doc == null) {
            // The private getDocument checks this connection back in itself, so it is not checked
            // in here.
            doc = getDocument(PreparedConnectionPool.getInstance().borrowPreparedConnection(), objectKey);
            // addToCache ignores null, so a key with no row returns null and leaves the cache
            // untouched.
            addToCache(doc);
        }
        return doc;
    }

    /**
     * Returns the document with the specified uri.
     * The cache is checked first, then the URI is looked up in the database.
     */
    public static Document getDocument(String docURI)
            throws PortalException {

        //first check cache for relative uri
        Document doc = getFromCache(docURI);

        // unless it was changed
        if (doc != null && doc.isChanged()) {
            doc = null;
            removeFromCache(docURI);
        }

        // return if you got the doc from cache
        if (doc != null) {
            return doc;
        }

        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_ID_FROM_URI_STATEMENT);
            // String parameters are converted with LocalizationUtility.getASCIIString before
            // binding, and values read back are converted with getLocalizedString. The same
            // convention is used throughout this class.
            ps.setString(1, LocalizationUtility.getASCIIString(docURI));
            rs = ps.executeQuery();
            if (rs.next()) {
                long objectKey = JdbcUtility.getLong(rs, 1);
                // The document is loaded on this connection, which the finally block below checks
                // in once.
                doc = load(conn, objectKey);
                addToCache(doc);
                return doc;
            }
            // null means no document has this relative URI.
            return null;
        } catch (Exception e) {
            // Any failure, including SQLException, reaches callers as a PortalException.
            throw new PortalException(e);
        } finally {
            // The nested finally checks the connection back in even if closing the result set
            // throws.
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
    }

    /*
     * Update Shortcuts relative URI
     */
    public static void updateShortcutsRelativeURI(Document original)
            throws PortalException {
        PreparedConnection conn = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = null;
            ps = conn.getPreparedStatement(DOCUMENT_UPDATE_SHORTCUTS_FOR_DOCUMENTMOVE);
            // The document's current URI is copied to all of its shortcuts; moveDocument calls
            // this once the document has its new URI.
            ps.setString(1, original.getRelativeURI());
            JdbcUtility.setLong(ps, 2, original.getObjectKey());
            ps.executeUpdate();
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            PreparedConnectionPool.getInstance().checkIn(conn);
        }
    }

    /*
     * Get Document Shortcuts
     */
    public static Document[] getDocumentShortcuts(long objectKey)
            throws PortalException {
        Vector vDocs = new Vector();
        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_DOCUMENT_SHORTCUTS);
            JdbcUtility.setLong(ps, 1, objectKey);
            rs = ps.executeQuery();
            while (rs.next()) {
                long shorcutKey = JdbcUtility.getLong(rs, 1);
                // Each shortcut is loaded through getDocument(long), which borrows a second pooled
                // connection while this one is still held, so this call needs two connections at
                // once.
                Document document = getDocument(shorcutKey);
                vDocs.add(document);
            }

            // Returns an empty array, not null, when the document has no shortcuts.
            Document[] docArray = new Document[vDocs.size()];
            vDocs.toArray(docArray);
            return docArray;
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
    }

    /*
     * Get Assigned Channels
     */
    public static Document[] getAssignedChannels(long objectKey)
            throws PortalException {
        Document[] allShortcuts = getDocumentShortcuts(objectKey);
        Vector vChannels = new Vector();

        for (int i = 0; i < allShortcuts.length; i++) {
            try {
                // A shortcut's LOCATION is the key of the document that contains it, so this loads
                // the containing document, using the cache when possible.
                Document parent = getDocument(allShortcuts[i].getDocumentRec().getLocation());
                // Only containers that report isChannel are kept; shortcuts that sit in plain
                // folders are skipped.
                if (parent.isChannel()) {
                    vChannels.add(parent);
                }
            } catch (PortalException e) {
                throw new PortalException(e);
            }
        }
        Document[] channelArray = new Document[vChannels.size()];
        vChannels.toArray(channelArray);
        // The channels are sorted with ExplorerFolderList.sortDocs in mode 0 before being
        // returned.
        channelArray = ExplorerFolderList.sortDocs(channelArray, 0);
        return channelArray;
    }

    /**
     * Returns false when any document whose LOCATION is parent already has exactly this object
     * name; the database does the comparison.
     */
    public static boolean isObjectnameUnique(long parent, String nameToMatch)
            throws PortalException {
        boolean isUnique = true;

        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_EXACT_CHILD_OBJECT_NAME);
            JdbcUtility.setLong(ps, 1, parent);
            ps.setString(2, LocalizationUtility.getASCIIString(nameToMatch));
            rs = ps.executeQuery();
            // COUNT(*) returns one row even when nothing matches, and a count of 0 leaves the
            // result true.
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    isUnique = false;
                }
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
        return isUnique;
    }

    /**
     * Returns the document with the specified key
     */
    private static Document getDocument(PreparedConnection conn, long objectKey)
    throws PortalException {
        // load it from the database
        Document document = null;
        try {
            document = load(conn, objectKey);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            // This method checks the connection in whatever happens, so callers pass a freshly
            // borrowed connection and must not use it afterwards.
            PreparedConnectionPool.getInstance().checkIn(conn);
        }
        return document;
    }

    /**
     * Returns a key and file name pair for every text/html document whose file name starts with
     * http.
     */
    public static LinkData[] getList() throws SQLException, PortalException {

        PreparedConnectionPool pool =
                PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;

        ArrayList theList = new ArrayList();
        ResultSet rs = null;

        Statement stmt = null;
        int pos = 0;

        try {
            conn = pool.borrowPreparedConnection(true);
            Connection connection = conn.getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(SQL_SELECT_LINKS);

            while (rs.next()) {
                pos = 0;
                // pos is reset for each row, so every LinkData gets column 1 as its key and column
                // 2 as its file name.
                LinkData linkData = new LinkData(JdbcUtility.getLong(rs, ++pos), rs.getString(++pos));
                theList.add(linkData);
            }
        } catch (SQLException e) {
            // The pool's error counter is bumped, and only the message text is carried into the
            // PortalException.
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            pool.checkIn(conn);
            DbAdapterUtility.closeResultSet(rs);
            DbAdapterUtility.closeStatement(stmt);
        }
        // An empty result gives a zero-length array.
        LinkData[] links = new LinkData[theList.size()];
        theList.toArray(links);
        return links;
    }

    /* ************************************************************* */
    /*                 SCANNER SHUNT METHODS                         */
    /* ************************************************************* */
    /**
     *
     * Return a list of documents that have expired
     */
    public static List getExpiredDocuments(long expiredTime)
    throws PortalException {
        // Builds lightweight documents directly from the rows, bypassing the cache. Only key, file
        // name, location, mount pointer, server key, mime type, shortcut, create date and parent
        // key are set, so other fields keep their Document defaults.
        List docList = null;
        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;
        try {
            conn = pool.borrowPreparedConnection();
            docList = new java.util.LinkedList();
            ResultSet rs = null;
            try {
                PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_EXPIRED_STATEMENT_LW);
                // Every row whose EXPIRES is at most this value and above -1 is returned; a cutoff
                // of 1000 matches EXPIRES values 0 through 1000.
                JdbcUtility.setLong(ps, 1, expiredTime);
                rs = ps.executeQuery();
                while (rs.next()) {
                    Document doc = new Document();
                    DocumentRec docRec = doc.getDocumentRec();
                    ObjectRec obRec = doc.getObjectRec();
                    RelationshipRec relRec = doc.getRelationshipRec();
                    int pos = 1;
                    // The reads follow the column order of SELECT_EXPIRED_STATEMENT exactly;
                    // changing either one means changing the other.
                    doc.setObjectKey(JdbcUtility.getLong(rs, pos++));
                    docRec.setFileName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                    docRec.setLocation(JdbcUtility.getLong(rs, pos++));
                    docRec.setMountPointer(rs.getInt(pos++));
                    docRec.setServerKey(rs.getInt(pos++));
                    docRec.setMimeType(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                    docRec.setShortcut(JdbcUtility.getLong(rs, pos++));
                    obRec.setCreateDate(JdbcUtility.getLong(rs, pos++));
                    relRec.setParentKey(JdbcUtility.getLong(rs, pos++));
                    docList.add(doc);
                }
            } finally {
                // The inner finally closes the result set before the outer finally returns the
                // connection.
                DbAdapterUtility.closeResultSet(rs);
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
        return docList;
    }

    /**
     *
     * Return a list of documents that are required
     */
    public static List listRequiredDocuments()
    throws PortalException {
        List docList = null;
        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;
        try {
            conn = pool.borrowPreparedConnection();
            // The query work is done by DocumentRecDbAdapter on this connection; this method only
            // borrows, returns and wraps failures.
            docList = DocumentRecDbAdapter.listRequiredDocuments(conn);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
        return docList;
    }

    /* ************************************************************* */
    /*                 RELATIONSHIP SHUNT METHODS                    */
    /* ************************************************************* */
    /**
     * Return the names of the child objects whose name starts with the given object name
     */
    public static String[] getChildObjectNames(long locationKey,
            long omitDocumentKey,
            String objectName)
            throws PortalException {
        String[] names = null;
        ArrayList list = new ArrayList();
        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        // The borrow happens outside the try, so a failure here reaches the caller unwrapped, and
        // no check-in is attempted.
        PreparedConnection conn = pool.borrowPreparedConnection(true);
        ResultSet rs = null;
        try {
            PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_OBJECT_NAMES_STATEMENT);
            JdbcUtility.setLong(ps, 1, locationKey);
            JdbcUtility.setLong(ps, 2, omitDocumentKey);
            // A % is appended so the query matches names that start with objectName. For example,
            // "Report" matches "Report", "Report (2)" and "Reports". Any % or _ already in
            // objectName also acts as a LIKE wildcard.
            ps.setString(3, LocalizationUtility.getASCIIString(new StringBuffer().append(objectName).append("%").toString()));
            rs = ps.executeQuery();
            while (rs.next()) {
                // Only the name column is used, in the query's name order.
                list.add(LocalizationUtility.getLocalizedString(rs.getString(2)));
            }

        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
        names = new String[list.size()];
        list.toArray(names);
        return names;
    }

    public static long getChannelKey(long parentKey, String channelName) throws PortalException {
        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_CHANNEL);
            // The channel name is bound first and the location second, matching the order of the
            // placeholders in SELECT_CHANNEL.
            ps.setString(1, LocalizationUtility.getASCIIString(channelName));
            JdbcUtility.setLong(ps, 2, parentKey);
            rs = ps.executeQuery();

            if (rs.next()) {
                // Returns the first matching channel key, or -1 when no channel of that name sits
                // in the location.
                long channelKey = rs.getLong(1);
                return channelKey;
            } else {
                return -1;
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
    }

    public static long getShortcutKey(long channelKey, long documentKey) throws PortalException {
        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_SHORTCUT);
            // The channel key is bound as LOCATION and the document key as SHORTCUT; the result is
            // -1 when no shortcut to that document lives in the channel.
            JdbcUtility.setLong(ps, 1, channelKey);
            JdbcUtility.setLong(ps, 2, documentKey);
            rs = ps.executeQuery();

            if (rs.next()) {
                long shortcutKey = rs.getLong(1);
                return shortcutKey;
            } else {
                return -1;
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
    }

    /**
     * Return all the child document objects associated to the
     * specified object key. This function does not do
     * any security screening
     */
    public static Document[] getChildDocuments(long objectKey)
            throws PortalException {
        Document[] docs = null;
        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;
        try {
            // No permission check is made. loadManyDocuments also loads each child's group
            // assignments and caches it.
            conn = pool.borrowPreparedConnection(true);
            docs = loadManyDocuments(conn, objectKey);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }
        return docs;
    }

    /**
     * Return all the child document objects associated to the
     * specified object key. This function will do
     * security screening on any document if read == true on privilege;
     * otherwise any item the user can get to will be included.
     */
    public static Document[] getChildDocuments(long objectKey, int pagesize, int page, User user, boolean readOnly, int sort, String contentFilter)
            throws PortalException {
        Document[] docs = null;

        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;

        try {
            // Reads page number page of pagesize entries, counting only children the user may
            // access.
            conn = pool.borrowPreparedConnection(true);
            docs = loadManyDocuments(conn, objectKey, pagesize, page, user, readOnly, sort, contentFilter);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }

        return docs;
    }

    /**
     * The two paged overloads differ only in the type of the third argument. An int picks
     * page-number paging, and a long picks reading past an opened folder, so a folder key held in
     * an int variable would select the page version.
     */
    public static Document[] getChildDocuments(long objectKey, int pagesize, long openedFolder, User user, boolean readOnly, int sort, String contentFilter)
            throws PortalException {
        Document[] docs = null;

        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;

        try {
            conn = pool.borrowPreparedConnection(true);
            docs = loadManyDocuments(conn, objectKey, pagesize, openedFolder, user, readOnly, sort, contentFilter);
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            pool.checkIn(conn);
        }

        return docs;
    }

    /**
     * Return all the document objects associated to the
     * specified object key. This function does not do
     * any security screening
     */
    private static Document[] loadManyDocuments(PreparedConnection conn, long key)
            throws SQLException, PortalException {
        java.util.List docs = new java.util.LinkedList();
        ResultSet rs = null;

        // Discussions are included only when enable.messages is exactly "1"; any other value,
        // including null, drops them.
        String discussionBoardEnabled = Global.getInstance().get("enable.messages");

        try {
            PreparedStatement ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT);
            int ipos = 1;
            JdbcUtility.setLong(ps, (ipos++), key);
            rs = ps.executeQuery();

            while (rs.next()) {
                // When this key is already cached, getDocFromResultSet returns a clone of the
                // cached copy instead of reading the rest of the row.
                Document document = getDocFromResultSet(rs);

                if (document.isDiscussion()) {
                    if ("1".equals(discussionBoardEnabled)) {
                        docs.add(document);
                    }
                } else {
                    docs.add(document);
                }
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }

        // build group assignments for the documents
        java.util.Iterator iter = docs.iterator();
        while (iter.hasNext()) {
            Document d = (Document) iter.next();
            // Group assignments are loaded on the same connection after the result set is closed;
            // the document is then re-added to the cache under its key and, when eligible, its
            // URI.
            DocumentGroupsRecDbAdapter.load(conn, d.getGroupAssignments());
            addToCache(d);
        }

        // convert to array
        Document[] docsArray = new Document[docs.size()];
        return (Document[]) docs.toArray(docsArray);
    }

    /**
     * Return document objects associated to the
     * specified object key. Paging done according to cursor
     * position page to page+pagesize.
     * This function will do
     * security screening on the documents and
     * filters discussions when they are not enabled.
     */
    private static Document[] loadManyDocuments(PreparedConnection conn, long key, int pageSize, int page, User user, boolean readOnly, int sort, String contentFilter)
            throws SQLException, PortalException {
        // The start index is computed from the requested size before the increment, so up to one
        // more document than requested is returned. Example: pageSize 10 and page 2 start at
        // permitted child 20 and return at most 11 documents.
        int pageStartsAt = pageSize * page;
        ++pageSize;
        java.util.List docs = new java.util.LinkedList();
        ResultSet rs = null;

        String discussionBoardEnabled = Global.getInstance().get("enable.messages");

        boolean continuePaging = true;
        int docCount = 0; //track position in doc list

        // A negative page is treated as the first page.
        if (pageStartsAt < 0) {
            pageStartsAt = 0;
        }

        try {
            PreparedStatement ps = getPagedStatement(conn, sort);
            int ipos = 1;
            JdbcUtility.setLong(ps, (ipos++), key);
            rs = ps.executeQuery();

            // docCount counts only children the user may access, including those documentWanted
            // later rejects, so the content filter applies within the window rather than before
            // it. For example, with filter "folders" and page 1 of size 10, the first ten
            // permitted children of any type are skipped, and up to eleven folders are then
            // collected from the rest.
            while (rs.next() && continuePaging) {
                Document document = getDocFromResultSet(rs);
                // readOnly true screens with canRead, and false screens with canWrite; children
                // failing the check neither count toward position nor appear.
                if (readOnly) {
                    if (user.canRead(document)) {
                        if (docCount >= pageStartsAt && docs.size() < pageSize) {
                            if (documentWanted(document, discussionBoardEnabled, contentFilter)) {
                                docs.add(document);
                            }
                            // The loop ends as soon as the enlarged page is full.
                            if (docs.size() == pageSize) {
                                continuePaging = false;
                            }
                        }
                        ++docCount;
                    }
                } else {
                    if (user.canWrite(document)) {
                        if (docCount >= pageStartsAt && docs.size() < pageSize) {
                            if (documentWanted(document, discussionBoardEnabled, contentFilter)) {
                                docs.add(document);
                            }
                            if (docs.size() == pageSize) {
                                continuePaging = false;
                            }
                        }
                        ++docCount;
                    }
                }
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }

        // build group assignments for the documents
        java.util.Iterator iter = docs.iterator();
        while (iter.hasNext()) {
            Document d = (Document) iter.next();
            DocumentGroupsRecDbAdapter.load(conn, d.getGroupAssignments());
            addToCache(d);
        }

        // convert to array
        Document[] docsArray = new Document[docs.size()];
        return (Document[]) docs.toArray(docsArray);
    }

    /**
     * Return document objects associated to the
     * specified object key: every document up to the opened folder,
     * then up to pageSize + 2 documents counted from the opened folder on.
     * This function will do
     * security screening on the documents and
     * filters discussions when they are not enabled.
     */
    private static Document[] loadManyDocuments(PreparedConnection conn, long key,
            int pageSize, long folderToReadPast, User
            user, boolean readOnly, int sort,
            String contentFilter)
            throws SQLException, PortalException {
        // Every permitted and wanted child before the opened folder is returned. Counting starts
        // at the opened folder itself, and reading stops after pageSize + 2 permitted children
        // from there. Example: pageSize 5 returns everything up to the folder, then the folder and
        // the next 6 permitted children. Rejected children still count. If the folder key never
        // appears, every permitted and wanted child is returned.
        pageSize = pageSize + 2;
        java.util.List docs = new java.util.LinkedList();
        ResultSet rs = null;

        String discussionBoardEnabled = Global.getInstance().get("enable.messages");

        boolean continuePaging = true;
        int docCount = 0; //track position in doc list
        boolean matchedOpenFolderKey = false; // have you seen the opened folder key yet?

        try {
            PreparedStatement ps = getPagedStatement(conn, sort);
            int ipos = 1;
            JdbcUtility.setLong(ps, (ipos++), key);
            rs = ps.executeQuery();

            while (rs.next() && continuePaging) {
                Document document = getDocFromResultSet(rs);
                if (readOnly) {
                    if (user.canRead(document)) {
                        // Once the opened folder has been seen the flag stays true, and the &&
                        // short-circuit means docCount only grows from that row on.
                        if (!matchedOpenFolderKey) {
                            matchedOpenFolderKey = (document.getObjectKey() == folderToReadPast);
                        }
                        if (documentWanted(document, discussionBoardEnabled, contentFilter)) {
                            docs.add(document);
                        }
                        if (matchedOpenFolderKey && ++docCount == pageSize) {
                            continuePaging = false;
                        }
                    }
                } else {
                    if (user.canWrite(document)) {
                        if (!matchedOpenFolderKey) {
                            matchedOpenFolderKey = (document.getObjectKey() == folderToReadPast);
                        }
                        if (documentWanted(document, discussionBoardEnabled, contentFilter)) {
                            docs.add(document);
                        }
                        if (matchedOpenFolderKey && ++docCount == pageSize) {
                            continuePaging = false;
                        }
                    }
                }
            }
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }

        // build group assignments for the documents
        java.util.Iterator iter = docs.iterator();
        while (iter.hasNext()) {
            Document d = (Document) iter.next();
            DocumentGroupsRecDbAdapter.load(conn, d.getGroupAssignments());
            addToCache(d);
        }

        // convert to array
        Document[] docsArray = new Document[docs.size()];
        return (Document[]) docs.toArray(docsArray);
    }

    /**
     * With "channels" only channels pass, and with "folders" only folders pass, whatever the
     * discussion setting. "all" or null accepts everything except discussions when enable.messages
     * is not "1". Any other filter string accepts nothing. Comparisons ignore case.
     */
    private static boolean documentWanted(Document document,
            String discussionBoardEnabled, String contentFilter) {
        // first to channel, folder, all, null

        if ("channels".equalsIgnoreCase(contentFilter) && document.isChannel()) {
            return true;
        }

        if ("folders".equalsIgnoreCase(contentFilter) && document.isFolder()) {
            return true;
        }

        if (("all".equalsIgnoreCase(contentFilter) || contentFilter == null)) {
            if (!document.isDiscussion()) {
                return true;
            } else if ("1".equals(discussionBoardEnabled)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sort codes: 0 name ascending, 1 name descending, 2 date ascending, 3 date descending; any
     * other value falls back to name ascending. Every variant groups by object type first.
     */
    private static PreparedStatement getPagedStatement(PreparedConnection conn, int sort) {
        PreparedStatement ps;
        switch (sort) {
            case 0:
                ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_ASC);
                break;
            case 1:
                ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_DESC);
                break;
            case 2:
                ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_ASC);
                break;
            case 3:
                ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_DATE_DESC);
                break;
            default:
                ps = conn.getPreparedStatement(RELATIONSHIP_SELECT_MANY_CHILD_DOCUMENTS_STATEMENT_NAME_ASC);
                break;
        }
        return ps;
    }

    /**
     *
     * @param docKey
     * @param userKey
     */
    public static void updateDocumentRelatives(long docKey, long userKey) {
        // Gathers the document's parent, each of its shortcuts and each shortcut's parent, then
        // stamps each with this user and the current time in seconds and saves it. Failures are
        // logged and skipped, except failure to load the document itself, which ends the call. The
        // document itself is not re-saved.
        Vector docsToUpdate = new Vector();
        Document originalDoc = null;
        Document parent = null;
        Document shortcutParent = null;
        Document[] shortcutDocs = null;

        try {
            originalDoc = getDocument(docKey);
        } catch (Exception e) {
            Log.log(e);
            return;
        }

        try {
            parent = getDocument(originalDoc.getRelationshipRec().getParentKey());
            docsToUpdate.add(parent);
        } catch (Exception e) {
            Log.log(e);
        }

        try {
            shortcutDocs = getDocumentShortcuts(docKey);
        } catch (Exception e) {
            Log.log(e);
        }


        for (int i = 0; i < shortcutDocs.length; i++) {
            docsToUpdate.add(shortcutDocs[i]);
            try {
                shortcutParent = getDocument(shortcutDocs[i].getRelationshipRec().getParentKey());
                docsToUpdate.add(shortcutParent);
            } catch (Exception e) {
                Log.log(e);
            }
        }

        Document updateDoc = null;
        for (int j = 0; j < docsToUpdate.size(); j++) {
            try {
                updateDoc = (Document) docsToUpdate.get(j);
                updateDoc.getObjectRec().setLastModifiedBy(userKey);
                updateDoc.getObjectRec().setLastModifiedDateTime(System.currentTimeMillis() / 1000);
                // Passing false skips the home-folder notification that the public saveDocument
                // may send.
                saveDocument(updateDoc, userKey, false);

            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    /**
     * Columns are read in the exact order of the shared 45-column select list. When the key is
     * already cached, a clone of the cached document is returned without reading the other
     * columns, so newer values in the row are ignored until that entry is evicted.
     */
    private static Document getDocFromResultSet(ResultSet rs) throws java.sql.SQLException {
        int pos = 1;
        long id = JdbcUtility.getLong(rs, pos++);
        Document document = getFromCache(Long.toString(id));

        if (document != null) {
            return document;
        } else {
            document = new Document();
        }

        ObjectRec objectRec = document.getObjectRec();
        DocumentRec documentRec = document.getDocumentRec();
        RelationshipRec relRec = document.getRelationshipRec();

        document.setObjectKey(id);
        objectRec.setObjectTypeKey(rs.getInt(pos++));
        document.setObjectName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        objectRec.setOwnerKey(JdbcUtility.getLong(rs, pos++));
        objectRec.setGroupOwner(JdbcUtility.getLong(rs, pos++));
        //set permissions
        int memPriv = 0;
        // The nine privilege columns, OWNERREADPRIV through ENTEXECUTEPRIV, map to the masks 0400
        // down to 01, and a nonzero column sets its bit. Example: owner read, owner write and
        // group read set with the rest zero gives 0400 | 0200 | 0040 = 0640.
        for (int mask = 0400; mask != 0; mask >>= 1) {
            memPriv |= ((rs.getInt(pos++) != 0) ? mask : 0);
        }
        objectRec.setPermissions(memPriv);
        objectRec.setCreator(JdbcUtility.getLong(rs, pos++));
        objectRec.setCreateDate(JdbcUtility.getLong(rs, pos++));
        objectRec.setLastModifiedBy(JdbcUtility.getLong(rs, pos++));
        objectRec.setValidationCode(JdbcUtility.getLong(rs, pos++));
        objectRec.setValidationDateTime(JdbcUtility.getLong(rs, pos++));
        objectRec.setValidatedBy(JdbcUtility.getLong(rs, pos++));
        objectRec.setLastModifiedDateTime(JdbcUtility.getLong(rs, pos++));
        objectRec.setMessageCount(rs.getInt(pos++));
        objectRec.setPassword(MiscUtils.decode(LocalizationUtility.getLocalizedString(rs.getString(pos++))));
        objectRec.setDescription(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setFileName(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setLocation(JdbcUtility.getLong(rs, pos++));
        documentRec.setMimeType(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setMountPointer(rs.getInt(pos++));
        documentRec.setHeadline(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setServerKey(rs.getInt(pos++));
        documentRec.setProxy(rs.getInt(pos++));
        documentRec.setTarget(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setShortcut(JdbcUtility.getLong(rs, pos++));
        documentRec.setRelativeURI(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setLocale(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
        documentRec.setExpires(JdbcUtility.getLong(rs, pos++));
        documentRec.setDocSize(JdbcUtility.getLong(rs, pos++));
        documentRec.setSchedule(rs.getInt(pos++));
        // new Boolean(String) is true only for "true" in any letter case; null or any other text
        // gives false.
        documentRec.setRequired(new Boolean(rs.getString(pos++)).booleanValue());
        documentRec.setConfigurable(new Boolean(rs.getString(pos++)).booleanValue());
        // minimized property is stored in the database with Detacable property
        String temp = rs.getString(pos++);// as a comma delimited string
        // Treating null as empty makes such a row both minimizable and detachable.
        if (temp == null) {
            temp = "";
        }
        // Minimizable unless the value starts with f, and detachable unless it contains -d, both
        // ignoring case. "false-d" gives neither, "true" gives both, and "True,-d" is minimizable
        // but not detachable.
        documentRec.setMinimizable(!temp.toLowerCase().startsWith("f"));
        documentRec.setDetachable(temp.toLowerCase().indexOf("-d") == -1);

        relRec.setParentKey(JdbcUtility.getLong(rs, pos++));
        relRec.setChildKey(JdbcUtility.getLong(rs, pos++));
        relRec.setSortOrder(rs.getInt(pos++));
        relRec.setRelationshipType(rs.getInt(pos++));

        // The changed flag is cleared so that later edits can be detected by the isChanged checks
        // in getDocument.
        document.clearChanged(); // We just loaded this doc from DB, with no changes
        return document;
    }


    /**
     * This method receives a docKey, with which it will retrieve
     * a document object, from which it will get its parent folder
     * and the parents of its shortcuts.
     */
    public static Document[] getDocumentParentAndChannels(long docKey, long userKey) {
        // Returns the document's parent followed by the parent of each of its shortcuts, whatever
        // their type. The result is an empty array when loading the document throws and null when
        // no such document exists; other lookup failures are logged and skipped.
        Vector docs = new Vector();
        Document originalDoc = null;
        Document parent = null;
        Document shortcutParent = null;
        Document[] shortcutDocs = null;

        try {
            originalDoc = getDocument(docKey);
        } catch (Exception e) {
            Log.log(e);
            return new Document[0];
        }

        if (originalDoc == null) {
            return null;
        }

        try {
            parent = getDocument(originalDoc.getRelationshipRec().getParentKey());
            docs.add(parent);
        } catch (Exception e) {
            Log.log(e);
        }


        try {
            shortcutDocs = getDocumentShortcuts(docKey);
        } catch (Exception e) {
            Log.log(e);
        }


        for (int i = 0; i < shortcutDocs.length; i++) {
            try {
                shortcutParent = getDocument(shortcutDocs[i].getRelationshipRec().getParentKey());
                docs.add(shortcutParent);
            } catch (Exception e) {
                Log.log(e);
            }
        }

        Document[] docArray = new Document[docs.size()];
        docs.toArray(docArray);
        return docArray;
    }

    /**
     * This method receives a docKey, with which it will retrieve
     * a folder object, set its lastmodifiedby attribute and
     * save it into the datastore.
     */
    public static void updateFolderModified(long docKey, long userKey) {
        // Like updateDocumentRelatives, but it starts from the document itself rather than its
        // parent. It saves through the public saveDocument, so a home-folder update may be sent
        // for any saved document whose parent is the users folder.
        Vector docsToUpdate = new Vector();
        Document folderDoc = null;
        Document shortcutParent = null;
        Document[] shortcutDocs = null;

        try {
            folderDoc = getDocument(docKey);
            docsToUpdate.add(folderDoc);
        } catch (Exception e) {
            Log.log(e);
            return;
        }

        try {
            shortcutDocs = getDocumentShortcuts(docKey);
        } catch (Exception e) {
            Log.log(e);
        }


        for (int i = 0; i < shortcutDocs.length; i++) {
            docsToUpdate.add(shortcutDocs[i]);
            try {
                shortcutParent = getDocument(shortcutDocs[i].getRelationshipRec().getParentKey());
                docsToUpdate.add(shortcutParent);
            } catch (Exception e) {
                Log.log(e);
            }
        }

        Document updateDoc = null;
        for (int j = 0; j < docsToUpdate.size(); j++) {
            try {
                updateDoc = (Document) docsToUpdate.get(j);
                updateDoc.getObjectRec().setLastModifiedBy(userKey);
                updateDoc.getObjectRec().setLastModifiedDateTime(System.currentTimeMillis() / 1000);
                saveDocument(updateDoc, userKey);

            } catch (Exception e) {
                Log.log(e);
            }
        }
    }

    /**
     * The public entry passes true, so saving a document whose parent is the users folder also
     * sends a home-folder update event.
     */
    public static void saveDocument(Document document, long userId) throws PortalException {
        saveDocument(document, userId, true);
    }

    /**
     * Save a new or updated document, its parent relationship
     * and its group assignments to the database.
     */
    private static void saveDocument(Document document,
            long userId,
            boolean mayBeUserFolder
            ) throws PortalException {
        PreparedConnectionPool pool =
                PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;

        // A negative object key marks the document as new and sets the record's new flag. isNew is
        // then re-read from the record, so a document already flagged new with a non-negative key
        // is also treated as new.
        boolean isNew = (document.getObjectKey() < 0);
        //in case the shunt methods want to know...
        if (isNew) {
            document.getDocumentRec().setIsNew(true);
        }
        // Strip the "#..." portion from link names and URIs
        ObjectRec rec = document.getObjectRec();
        // When a link's object name contains #, the name, file name and relative URI are each cut
        // before their first #; "Guide#intro" becomes "Guide". If the name has no #, the file name
        // and URI are left unchanged.
        if (document.isLink()) {
            if (rec.getObjectName().indexOf("#") != -1) {
                rec.setObjectName(rec.getObjectName().substring(0, rec.getObjectName().indexOf("#")));
                DocumentRec dr = document.getDocumentRec();
                if (dr.getFileName().indexOf("#") != -1) {
                    dr.setFileName(dr.getFileName().substring(0, dr.getFileName().indexOf("#")));
                }
                if (dr.getRelativeURI().indexOf("#") != -1) {
                    dr.setRelativeURI(dr.getRelativeURI().substring(0, dr.getRelativeURI().indexOf("#")));
                }
            }
        }
        isNew = document.getDocumentRec().isNew();
        try {
            // The object, document and relationship records are written in one transaction on this
            // connection; the object save supplies the key the later records use.
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();
            //save the object
            ObjectRecDbAdapter.save(conn, document.getObjectRec());
            //set the key used to identify this object is the object key
            document.setObjectKey(document.getObjectRec().getObjectKey());
            //do a save of document
            DocumentRecDbAdapter.save(conn, document.getDocumentRec());
            // Every save forces the parent relationship to the folder-document type, whatever
            // value it held before.
            document.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
            //save the relationship to its parent
            RelationshipRecDbAdapter.save(conn, document.getRelationshipRec(), isNew);
            //save group assignments
            //must be done each time to handle case where users are removed
            OneToMany assignments = document.getGroupAssignments();
            // An empty or missing group list is replaced by a single -1 key before saving.
            // DocumentGroupsRecDbAdapter.save is not given this connection.
            if (assignments != null) {
                long[] groups = assignments.getRelationshipKeys();

                if (groups == null || groups.length == 0) {
                    long[] noGroups = new long[1];
                    noGroups[0] = -1;
                    assignments.setRelationshipKeys(noGroups);
                }
                DocumentGroupsRecDbAdapter.save(assignments);
            }
            // The changed flag is cleared before the commit, so it stays cleared even if the
            // commit throws.
            document.clearChanged(); // We just saved, with no changes
            conn.commitTransaction();
            // After the commit, the transaction log on the same connection records a channel
            // creation or a document publish for new documents.
            if (isNew) { //put an entry in the translog
                int type = (document.isChannel()) ? TransLogRec.CHANNEL_CREATE_ACTION : TransLogRec.DOCUMENT_PUBLISH_ACTION;
                TransLogRecDbAdapter.insert(conn, System.currentTimeMillis() / 1000L, type,
                        document.getObjectName(), userId, document.getObjectKey(),
                        document.getObjectRec().getDescription());
            }
        } catch (Exception e) {

            // Without a connection the error is wrapped and thrown; otherwise it is handed to
            // rollbackTransaction.
            if (conn == null) {
                throw new PortalException(e);
            } else {
                conn.rollbackTransaction(e);
            }
        } finally {
            pool.checkIn(conn);
        }
        // If it's a document with a changed InputStream, save to repository
        try {

            // Repository content is written after the database work, outside the transaction, and
            // failures are only logged.
            if (document.isInputStreamChanged()) {

                InputStream data = document.getInputStream();

                RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").saveRepositoryEntry(document, data);
            }
        } catch (Exception e) {
            Log.log(e);
        }

        // Shortcuts get no search stub; every other document's stub is generated with the new or
        // update flag.
        if (!document.isShortcut()) {
            ProxyCommand.generateSearchStub(document, isNew);
        }

        /// clear cache memory
        try {
            long objectKey = document.getObjectKey();
            String uri = null;
            // Folders are never cached under a URI, so for them uri stays null and only the key
            // entry is removed locally. The DOCUMENT_CHANGED event then asks remote nodes to evict
            // both.
            if (!document.isFolder()) {
                uri = document.getRelativeURI();
            }
            removeFromCache(Long.toString(objectKey));
            removeFromCache(uri);
            NameValuePair t = new NameValuePair(Long.toString(objectKey), uri);
            PortalEvent ev = new PortalEvent(PortalEvent.TYPE_DOCUMENT_CHANGED, t);

            MessageService.getMessageService().sendMessageForRemote(ev);
        } catch (Exception e) {
            Log.log(e);
        }

        // cluster-wide event notification
        long parentKey = document.getRelationshipRec().getParentKey();
        int type = document.getObjectRec().getObjectTypeKey();

        // The home-folder update goes to remote nodes and to the local EventBroker.
        if (mayBeUserFolder && parentKey == ObjectRec.USERS_FOLDER_KEY) {
            Long docKey = new Long(document.getObjectKey());
            PortalEvent ev = new PortalEvent(PortalEvent.TYPE_HOME_FOLDER_UPDATE, docKey);
            MessageService.getMessageService().sendMessageForRemote(ev);
            EventBroker.getInstance().handleEvent(ev);
        }
    }

    /**
     * Move a document object to a new location in the file system
     */
    public static void moveDocument(Document document, long parentKey, boolean overwrite)
    throws PortalException {
        // Moving a document to the parent it already has does nothing.
        if (document.getRelationshipRec().getParentKey() == parentKey) {
            return;
        }

        // The old parent is kept so that leaving the users folder can be detected after the move.
        long beforeMoveParentKey = document.getRelationshipRec().getParentKey();
        // store the old portal path value for the metadata update
        boolean amMovingAFolder = (document.getObjectType() == ObjectRec.TYPE_FOLDER);
        Document parentDocument = getDocument(parentKey);

        PreparedConnection conn = null;
        StringBuffer moveInfo = new StringBuffer();
        // The old portal path is captured before the move, because updateMetadataLocation needs it
        // as the prefix to replace.
        String oldPortalPathAsURI = document.getPortalPathAsURI();
        String newPortalPathAsURI = null; //will hold value of new portal path
        // content id: mount point followed by the relative URI
        String oldContentID = new StringBuffer().append(document.getMountPoint()).append(document.getRelativeURI()).toString();
        String newContentID = null; //will hold value of new content url
        if (!overwrite) {
            String docname = document.getFileName();
            if (document.isFolder()) {
                docname = document.getObjectName();
            }
        }

        // Clear cache memory
        String key = Long.toString(document.getObjectKey());
        // Cache entries are evicted and remote nodes notified before any database work. For a
        // folder, every cached document under its old path is also evicted and a FOLDER_CHANGED
        // event is sent.
        String uri = (document.isFolder()) ? null : document.getRelativeURI();
        String pattern = document.getPortalPathAsURI();
        removeFromCache(key);
        removeFromCache(uri);
        NameValuePair tss = new NameValuePair(key, uri);
        PortalEvent ev = new PortalEvent(PortalEvent.TYPE_DOCUMENT_CHANGED, tss);
        MessageService.getMessageService().sendMessageForRemote(ev);
        if (document.isFolder()) {
            invalidateDocsWithURIPattern(pattern);
            ev = new PortalEvent(PortalEvent.TYPE_FOLDER_CHANGED, pattern);
            MessageService.getMessageService().sendMessageForRemote(ev);
        }

        // Each shortcut to the moved document is evicted locally and remotely, since its relative
        // URI is about to change.
        Document[] itsShortcuts = DocumentDbAdapter.getDocumentShortcuts(document.getObjectKey());
        if (itsShortcuts != null && itsShortcuts.length > 0) {
            for (int i = 0; i < itsShortcuts.length; i++) {
                key = Long.toString(itsShortcuts[i].getObjectKey());
                uri = itsShortcuts[i].isFolder() ? null : itsShortcuts[i].getRelativeURI();
                // remove doc from Cache
                removeFromCache(key);
                removeFromCache(uri);
                tss = new NameValuePair(key, uri);
                ev = new PortalEvent(PortalEvent.TYPE_DOCUMENT_CHANGED, tss);
                MessageService.getMessageService().sendMessageForRemote(ev);
            }
        }


        try {
            // When move logging is on, the old parent's name is read before the move and the new
            // parent's name after, giving "old --> new".
            boolean log = TransLogRecDbAdapter.isLogging(TransLogRec.DOCUMENT_MOVE_ACTION);
            if (log) {
                moveInfo.append(getDocument(document.getRelationshipRec().getParentKey()).getObjectRec().getObjectName());
                moveInfo.append(" --> ");
            }

            // The transaction covers only the record changes in move. URI rewrites below a folder,
            // or of shortcuts, run afterwards on their own connections.
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            conn.startTransaction();
            //do move and set parent
            move(conn, document, parentKey);

            conn.commitTransaction();

            // the new parent is known only after the move
            if (log) {
                moveInfo.append(getDocument(document.getRelationshipRec().getParentKey()).getObjectRec().getObjectName());
                TransLogRecDbAdapter.insert(conn, System.currentTimeMillis() / 1000L, TransLogRec.DOCUMENT_MOVE_ACTION,
                        document.getObjectName(), document.getObjectRec().getLastModifiedBy(),
                        document.getObjectKey(), moveInfo.toString());
            }


            // For a folder, every document whose URI starts with the old path has that prefix
            // replaced by the folder's new relative URI; for anything else, its shortcuts take the
            // document's new URI.
            if (amMovingAFolder) {
                newPortalPathAsURI = document.getRelativeURI();
                newContentID = new StringBuffer().append(document.getMountPoint()).append(document.getRelativeURI()).toString();
                // update the relative URIs of the documents below the moved folder
                updateMetadataLocation(oldPortalPathAsURI, newPortalPathAsURI);
            } else {
                updateShortcutsRelativeURI(document);
            }

            if (!document.isLink()) {
            }
        } catch (Exception e) {
            if (conn == null) {
                throw new PortalException(e);
            } else {
                conn.rollbackTransaction(e);
            }
        } finally {
            PreparedConnectionPool.getInstance().checkIn(conn);
        }

        // Leaving the users folder sends a home-folder delete. Otherwise, entering it sends a
        // home-folder update; at most one of the two is sent.
        if (beforeMoveParentKey == ObjectRec.USERS_FOLDER_KEY) {
            Long docKey = new Long(document.getObjectKey());
            PortalEvent event = new PortalEvent(PortalEvent.TYPE_HOME_FOLDER_DELETE, docKey);
            MessageService.getMessageService().sendMessageForRemote(event);
            EventBroker.getInstance().handleEvent(event);
        } else if (parentKey == ObjectRec.USERS_FOLDER_KEY) {
            Long docKey = new Long(document.getObjectKey());
            PortalEvent event = new PortalEvent(PortalEvent.TYPE_HOME_FOLDER_UPDATE, docKey);
            MessageService.getMessageService().sendMessageForRemote(event);
            EventBroker.getInstance().handleEvent(event);

        }
    }

    /**
     * Load a document from the database
     */
    private static Document load(PreparedConnection conn, long documentKey)
            throws SQLException, PortalException {
        // Each row overwrites the previous one, so the last matching row wins. A
        // NullPointerException becomes a PortalException without its cause, and SQLException
        // reaches the caller.
        Document document = null;
        ResultSet rs = null;
        try {
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_DOCUMENT_GIVEN_ID);
            JdbcUtility.setLong(ps, 1, documentKey);
            rs = ps.executeQuery();
            while (rs.next()) {
                document = getDocFromResultSet(rs);
            }
        } catch (NullPointerException e) {
            throw new PortalException();
        } finally {
            DbAdapterUtility.closeResultSet(rs);
        }
        // null means the key has no document with a type-1 parent relationship; nothing is cached
        // then.
        if (document == null) {
            return null;
        }
        // build group assignments for the document
        DocumentGroupsRecDbAdapter.load(conn, document.getGroupAssignments());
        addToCache(document);
        return document;
    }

    /*
     * Rewrite the relative URIs of all documents below a moved folder
     */
    public static void updateMetadataLocation(String oldFolderURI, String newFolderURI)
    throws SQLException, PortalException {
        // Rewrites, in one transaction, the relative URI of every document under a moved folder.
        if (oldFolderURI == null || newFolderURI == null) {
            throw new PortalException("Path cannot be null");
        }

        PreparedConnection conn = null;
        ResultSet rs = null;
        try {
            conn = PreparedConnectionPool.getInstance().borrowPreparedConnection();
            conn.startTransaction();

            PreparedStatement psGetDocs = conn.getPreparedStatement(DOCUMENT_SELECT_DOCUMENTS_FOR_FOLDER_CHANGE);
            PreparedStatement psUpdateDocs = conn.getPreparedStatement(DOCUMENT_UPDATE_DOCUMENTS_FOR_FOLDER_CHANGE);
            // The old folder URI followed by % selects every row whose URI starts with it.
            psGetDocs.setString(1, LocalizationUtility.getASCIIString(new StringBuffer().append(oldFolderURI).append("%").toString()));
            rs = psGetDocs.executeQuery();

            long objectKey;
            String oldFileURI, newFileURI;
            while (rs.next()) {
                objectKey = JdbcUtility.getLong(rs, 1);
                oldFileURI = LocalizationUtility.getLocalizedString(rs.getString(2));

                // sanity check
                if (oldFileURI == null) {
                    // Rows with a null URI are left unchanged.
                    continue;
                }

                // The old prefix is replaced by the new one: with old "/a/b/" and new "/c/b/",
                // "/a/b/x.html" becomes "/c/b/x.html".
                newFileURI = new StringBuffer().append(newFolderURI).append(oldFileURI.substring(oldFolderURI.length())).toString();
                psUpdateDocs.setString(1, LocalizationUtility.getASCIIString(newFileURI));
                JdbcUtility.setLong(psUpdateDocs, 2, objectKey);
                psUpdateDocs.executeUpdate();
            }

            conn.commitTransaction();
        } catch (Exception e) {
            // Rolls back whatever was updated, then rethrows as a PortalException.
            if (conn != null) {
                conn.rollbackTransaction(e);
            }
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                PreparedConnectionPool.getInstance().checkIn(conn);
            }
        }
    }

    /**
     * Save the document under its new parent, using the given connection.
     */
    private static void move(PreparedConnection conn, Document document, long parentKey)
    throws SQLException, PortalException {

        //do a save of document
        ObjectRecDbAdapter.save(conn, document.getObjectRec());
        //set the key used to identify this object is the object key
        document.setObjectKey(document.getObjectRec().getObjectKey());
        DocumentRec docRec = document.getDocumentRec();

        // Newly formed RelativeURI
        String newRelativeURI = "";
        // The new URI is the new parent's portal path followed by the file name, or by the object
        // name for portal/dynamic-content. Example: parent path "/news/" and file "a.html" give
        // "/news/a.html". Loading the parent may borrow another pooled connection while this
        // transaction is open.
        if (!"portal/dynamic-content".equals(document.getMimeType())) {
            // Prefix the file name with the new parent's portal path.
            newRelativeURI = new StringBuffer().append(getDocument(parentKey).getPortalPathAsURI()).append(document.getFileName()).toString();
        } else {
            // Dynamic content uses its object name instead of a file name.
            newRelativeURI = new StringBuffer().append(getDocument(parentKey).getPortalPathAsURI()).append(document.getObjectName()).toString();
        }
        docRec.setRelativeURI(newRelativeURI);
        //change the parent of the doc
        docRec.setLocation(parentKey);

        DocumentRecDbAdapter.save(conn, docRec);

        // The old parent link is deleted before the new one is saved, so the document keeps a
        // single folder-document relationship.
        RelationshipRecDbAdapter.deleteChildRel(conn, document.getObjectKey(), RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);

        document.getRelationshipRec().setRelationshipType(RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        document.getRelationshipRec().setParentKey(parentKey);
        RelationshipRecDbAdapter.save(conn, document.getRelationshipRec());
        document.clearChanged(); // We just saved, with no changes
    }


    /**
     * <p>Delete a document given a document object; note that deletion will
     * occur regardless if the document is a link or a shortcut.
     */
    private static void delete(PreparedConnection conn, Document doc, long userId)
    throws SQLException, PortalException {
        //remove the object
        ObjectRecDbAdapter.delete(conn, doc.getObjectKey());
        //delete the document
        DocumentRecDbAdapter.delete(conn, doc.getObjectKey());
        //delete all references in docgroups
        DocumentGroupsRecDbAdapter.delete(conn, doc.getObjectKey());
        //delete the relationship to the parent
        RelationshipRecDbAdapter.deleteChildRel(conn, doc.getObjectKey(), RelationshipRec.TYPE_FOLDER_DOCUMENTFOLDER);
        //delete any preferences
        PreferencesRecDbAdapter.delete(conn, doc.getObjectKey());
        //insert a record into the transaction log
        int type = (doc.isChannel()) ? TransLogRec.CHANNEL_DELETE_ACTION : TransLogRec.CONTENT_DELETE_ACTION;
        // Records a channel or content deletion with the document's name and the acting user.
        TransLogRecDbAdapter.insert(conn, System.currentTimeMillis() / 1000l, type, doc.getObjectName(), userId, -1);
    }

    /**
     * <p>Delete a document given a document object; note that deletion will
     * occur regardless if the document is a link or a shortcut.
     * Also note that this delete method does NOT delete the actual file on the
     * file system.</p>
     */
    public static void delete(Document doc, long userId)
    throws PortalException {
        // reserved folders are never deleted
        if (doc.getObjectKey() == ObjectRec.ROOT_CHANNEL_KEY) {
            return;
        }
        if (doc.getObjectKey() == ObjectRec.ROOT_FOLDER_KEY) {
            return;
        }

        // Clear the local cache
        String docKey = Long.toString(doc.getObjectKey());
        String uri = (!doc.isFolder()) ? doc.getRelativeURI() : null;
        NameValuePair tss = new NameValuePair(docKey, uri);
        PortalEvent ev = new PortalEvent(PortalEvent.TYPE_DOCUMENT_DELETED, tss);
        // The delete event goes to remote nodes and to the local EventBroker, where
        // ListeningHelper evicts the key and URI before the rows are removed.
        MessageService.getMessageService().sendMessageForRemote(ev);
        EventBroker.getInstance().handleEvent(ev);

        // cluster-wide event notification
        long parentKey = doc.getRelationshipRec().getParentKey();
        int type = doc.getObjectType();

        // Removing a direct child of the users folder also sends a home-folder delete.
        if (parentKey == ObjectRec.USERS_FOLDER_KEY) {
            Long folderKey = new Long(doc.getObjectKey());
            ev = new PortalEvent(PortalEvent.TYPE_HOME_FOLDER_DELETE, folderKey);
            MessageService.getMessageService().sendMessageForRemote(ev);
            EventBroker.getInstance().handleEvent(ev);
        }

        ProxyCommand.deleteSearchStub(doc.getObjectKey());

        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;

        // For dynamic content, any schedule listener for the element is removed, with errors
        // ignored, and the element is dropped from ElementManager before the database delete.
        if (doc.getMimeType().equals("portal/dynamic-content")) {
            String className = doc.getDocumentRec().getFileName();
            try {
                // if there was previously a schedule on this item remove it
                DynamicContentScheduleAdapter theElement = ElementManager.getInstance().getElement(doc.getObjectKey(), className);
                if (theElement != null) {
                    Scheduler.getInstance().removeScheduleEventListener(theElement);
                }
            } catch (Exception e) { /* do nothing */

            }
            ElementManager.getInstance().removeElement(doc.getObjectKey());
        }

        // All rows are removed in one transaction. When borrowing fails, the error is wrapped and
        // thrown; otherwise it is handed to rollbackTransaction.
        try {
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();
            delete(conn, doc, userId);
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

    /**
     * Retrieve a document's ancestry as pairs of folder objectKey and
     * objectName, from the parent upwards.
     */
    public static String[] getPortalPath(Document doc)
    throws PortalException {

        // Walks upward by repeatedly running the connection's "DOCUMENT_PARENT_FOLDER" statement
        // with the current key. Each row appends its key and name and becomes the next key, and
        // the walk stops when a query returns no row. The result alternates key and name, e.g.
        // [keyB, "B", keyA, "A"]. Only SQLException is caught and wrapped.
        String[] stringArray = null;
        long obKey = doc.getObjectKey();
        Vector folder = new Vector();
        ResultSet rs = null;
        boolean done = false;

        // get parent

        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = null;
        try {
            conn = pool.borrowPreparedConnection();
            while (!done) {
                PreparedStatement ps = conn.getPreparedStatement("DOCUMENT_PARENT_FOLDER");
                JdbcUtility.setLong(ps, 1, obKey);
                rs = ps.executeQuery();
                done = true;
                while (rs.next()) {
                    obKey = JdbcUtility.getLong(rs, 1);
                    folder.addElement(Long.toString(obKey));
                    folder.addElement(LocalizationUtility.getLocalizedString(rs.getString(2)));
                    done = false;
                }

                DbAdapterUtility.closeResultSet(rs);
            }
        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            pool.checkIn(conn);
        }
        stringArray = new String[folder.size()];
        folder.copyInto(stringArray);
        return stringArray;
    }

    /**
     * This method returns an array of Document objects based
     * on mime type. Get a single desired mime type only.
     * @param mimeType a MIME type String.
     */
    public static com.ca.portal.base.object.Document[] getDocuments(String mimeType)
    throws PortalException {
        // The borrow and statement lookup happen before the try. Each matching key is loaded
        // through getDocument(long), which borrows another connection while this one is held.
        ArrayList arrayListOfDocuments = new ArrayList();
        ResultSet rs = null;
        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = pool.borrowPreparedConnection();
        PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_DOCUMENT_IDS_GIVEN_DOCTYPE);

        try {
            ps.setString(1, LocalizationUtility.getASCIIString(mimeType));
            rs = ps.executeQuery();
            while (rs.next()) {
                long objectKey = JdbcUtility.getLong(rs, 1);
                Document aDoc = getDocument(objectKey);
                arrayListOfDocuments.add(aDoc);
            }

            Document[] documentArray = new Document[arrayListOfDocuments.size()];
            arrayListOfDocuments.toArray(documentArray);
            return documentArray;

        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                pool.checkIn(conn);
            }
        }
    }

    /**
     * Delete a folder or channel and associated containing children, including shortcuts.
     */
    public static void deleteFolder(Document iaDoc, long userKey, boolean deleteMain) throws PortalException {
        // Deletes a folder's children, recursing into writable subfolders, then deletes the folder
        // itself. Every child is attempted before any error is reported.
        StringBuffer errorMessages = new StringBuffer();
        Vector docsIcanDelete = new Vector();
        boolean error = false;
        // A null document and the root channel, root folder and users folder are quietly ignored.
        if (iaDoc == null) {
            return;
        }
        // reserved folders are never deleted
        if (iaDoc.getObjectKey() == ObjectRec.ROOT_CHANNEL_KEY) {
            return;
        }
        if (iaDoc.getObjectKey() == ObjectRec.ROOT_FOLDER_KEY) {
            return;
        }
        if (iaDoc.getObjectKey() == ObjectRec.USERS_FOLDER_KEY) {
            return;
        }

        // Anything other than a folder or channel is rejected.
        if (!iaDoc.isFolder() && !iaDoc.isChannel()) {
            throw new PortalException();
        }

        // A user key of -1 stands for the admin user.
        if (userKey == -1) {
            userKey = ObjectRec.ADMIN_USER_KEY;
        }

        Document[] docs = getChildDocuments(iaDoc.getObjectKey());

        // delete orphaned shortcuts which refer to the physical document to be deleted.
        if (MiscUtils.propertySetTrue(Local.getInstance().get("delete.orphaned.shortcuts"))) {
            Document shortCutDocs[] = DocumentDbAdapter.getDocumentShortcuts(iaDoc.getObjectKey());
            Document tmpdocs[] = new Document[docs.length + shortCutDocs.length];
            System.arraycopy(docs, 0, tmpdocs, 0, docs.length);
            System.arraycopy(shortCutDocs, 0, tmpdocs, docs.length, shortCutDocs.length);
            docs = tmpdocs;
        }

        User user = UserDbAdapter.getUser(userKey);
        Document doc = null;
        if (docs != null) {
            for (int i = 0; i < docs.length; i++) {

                doc = docs[i];
                // A writable child folder is deleted recursively, including itself, and its
                // failure message is collected. A child folder that is not writable falls to the
                // denied branch below.
                if (doc.getObjectType() == ObjectRec.TYPE_FOLDER && user.canWrite(doc)) {
                    try {
                        deleteFolder(doc, userKey, true);
                    } catch (Exception e) {
                        error = true;
                        errorMessages.append(e.getMessage());
                    }
                } else {
                    if (user.canWrite(doc)) {
                        // Queue up documents for delete when we're ready
                        docsIcanDelete.add(doc);
                    } else {
                        error = true;
                        String msg = "";
                        // The denial message shows the child's URI only when the user can read it,
                        // and otherwise shows an empty name.
                        if (user.canRead(doc)) {
                            msg = doc.getRelativeURI();
                        }
                        errorMessages.append(TranslatorController.getInstance().getDefaultTranslator().translate("Unable to delete file {0}: permission denied.", new String[]{msg}));
                        errorMessages.append("\n");
                        // Any denied child keeps this folder, so its remaining content is not
                        // orphaned.
                        deleteMain = false;
                    }
                }
            }

            // Now go ahead and do the queued deletions.
            for (int i = 0; i < docsIcanDelete.size(); i++) {
                Document document = (Document) docsIcanDelete.get(i);
                // Queued children are deleted only after every child has been checked.
                deleteFile(document, userKey);
            }
            docsIcanDelete = null;
        }

        // Collected errors are thrown after the permitted deletions are done, and the folder
        // itself is then kept.
        if (error) {
            throw new PortalException(errorMessages.toString());
        }

        if (deleteMain) {
            delete(iaDoc, userKey);
        }
    }

    /**
     * Update the permissions and owner of the documents in a folder, recursively.
     * Errors from child folders are collected and thrown at the end.
     */
    public static void updateFolderChildrenPerms(Document iaDoc, com.ca.portal.base.object.User user,
            boolean updateOwner, boolean updatePerms,
            int privs,
            long owner,
            long[] groups)
            throws PortalException {
        // Applies the new permissions, groups and owner to every writable child and recurses into
        // every child folder, even ones the user cannot write. Errors from subfolders are
        // collected and thrown at the end, and save errors propagate at once.
        StringBuffer errorMessages = new StringBuffer();
        Vector docsIcanUpdate = new Vector();
        boolean error = false;
        if (iaDoc == null || user == null) {
            return;
        }


        Document[] docs = DocumentDbAdapter.getChildDocuments(iaDoc.getObjectKey());
        Document child = null;
        if (docs != null) {
            for (int i = 0; i < docs.length; i++) {
                child = docs[i];
                if (user.canWrite(child)) {
                    // Queue up documents for update
                    docsIcanUpdate.add(child);
                }
                if (child.getObjectType() == ObjectRec.TYPE_FOLDER) {
                    try {
                        updateFolderChildrenPerms(child, user, updateOwner, updatePerms, privs, owner, groups);
                    } catch (Exception e) {
                        error = true;
                        errorMessages.append(e.getMessage());
                    }
                }
            }
            long userKey = user.getObjectKey();
            // Now go ahead and do update.
            for (int i = 0; i < docsIcanUpdate.size(); i++) {
                Document document = (Document) docsIcanUpdate.get(i);
                // Permissions and group assignments change together; owner changes are controlled
                // separately by updateOwner.
                if (updatePerms) {
                    document.getObjectRec().setPermissions(privs);
                    document.getGroupAssignments().setRelationshipKeys(groups);
                }
                if (updateOwner) {
                    document.getObjectRec().setOwnerKey(owner);
                }
                // save the user document
                DocumentDbAdapter.saveDocument(document, userKey);
            }
            docsIcanUpdate = null;
        }

        if (error) {
            throw new PortalException(errorMessages.toString());
        }
    }

    /**
     * Delete a document given a document object;
     * Delete shortcuts too!
     *
     * @param userKey
     */
    public static void deleteFile(Document doc, long userKey) throws PortalException {
        // reserved folders are never deleted
        if (doc.getObjectKey() == ObjectRec.ROOT_CHANNEL_KEY) {
            return;
        }
        if (doc.getObjectKey() == ObjectRec.ROOT_FOLDER_KEY) {
            return;
        }
        // Folders and channels are rejected here; deleteFolder handles them.
        if (!doc.isFolder() && !doc.isChannel()) {
        } else {
            throw new PortalException();
        }

        ProxyCommand.deleteSearchStub(doc.getObjectKey());
        DocumentRec docRec = doc.getDocumentRec();
        ObjectRec objectRec = doc.getObjectRec();

        if (userKey == -1) {
            userKey = ObjectRec.ADMIN_USER_KEY;
        }

        // With delete.orphaned.shortcuts true, each shortcut is reloaded and deleted before the
        // document itself.
        if (MiscUtils.propertySetTrue(Local.getInstance().get("delete.orphaned.shortcuts"))) {
            Document shortCutDocs[] = DocumentDbAdapter.getDocumentShortcuts(doc.getObjectKey());
            for (int i = 0; i < shortCutDocs.length; i++) {
                delete(getDocument(shortCutDocs[i].getObjectKey()), userKey);
            }
        }

        delete(doc, userKey);
        // Repository content is removed only for documents that are not folders, links,
        // discussions or search criteria and whose SHORTCUT value is -1; failures are ignored.
        if (doc.getObjectType() != ObjectRec.TYPE_FOLDER && docRec.getShortcut() == -1 &&
                !doc.isLink() && !doc.isDiscussion() && !doc.isSearchCriteria()) {
            try {
                RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY").deleteRepositoryEntry(doc);
            } catch (Exception e) {
            }
        }
    }

    /**
     * This method will remove cached documents whose relative URI starts with pattern.
     *
     * @param pattern
     */
    public static void invalidateDocsWithURIPattern(String pattern) {
        // A null pattern leaves the cache alone.
        if (pattern == null) {
            return;
        }

        // getFromCache locks the same monitor again, which Java allows. Removing through the
        // iterator drops both key and URI entries as each is visited. The match is a plain prefix,
        // so "/a/b" also evicts "/a/bc/x.html".
        synchronized (cache) {
            java.util.Iterator iter = cache.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Document doc = getFromCache(key);

                String docPath = (doc == null ? null : doc.getRelativeURI());
                if (docPath != null && docPath.startsWith(pattern)) {
                    iter.remove();
                }
            }
        }
    }


    // Given a doc key, set the description on all of its shortcuts.
    public static void updateShortcuts(long docKey, String description, long userKey) {
        // Shortcuts are saved one by one, and the first failure is logged and ends the loop.
        try {
            Document[] shortcuts = DocumentDbAdapter.getDocumentShortcuts(docKey);
            for (int i = 0; i < shortcuts.length; i++) {
                com.ca.portal.base.object.Document aShortcut = shortcuts[i];
                aShortcut.getObjectRec().setDescription(description);
                // save the shortcut document
                DocumentDbAdapter.saveDocument(aShortcut, userKey);
            }
        } catch (Exception e) { // log it and keep going
            Log.log(e);
        }
    }

    public static void fixDuplicateObjectNames(long parentFolderKey, long userID) throws PortalException {
        // In each group of repeated names, the first row keeps its name and every later one gets
        // the first name that MiscUtils reports as available in the folder, then is saved.
        long[] badDocKeys = getDuplicatedObjectnameDocs(parentFolderKey);
        // Make the names pretty again.
        for (int i = 0; i < badDocKeys.length; i++) {
            Document doc = getDocument(badDocKeys[i]);
            String goodName = com.ca.portal.base.util.MiscUtils.getFirstAvailableObjectname(doc.getObjectName(), doc.getObjectKey(), parentFolderKey);
            doc.setObjectName(goodName);
            saveDocument(doc, userID);
        }
    }

    private static long[] getDuplicatedObjectnameDocs(long parentLocation)
    throws PortalException {
        ResultSet rs = null;
        long[] badDocKeys = null;

        // Rows come sorted by name then key. A row is flagged when its name equals the previous
        // row's name. Example: (A,5),(A,9),(B,3),(B,7),(B,8) flags 9, 7 and 8.
        String previousObjectName = null;
        String objectName = null;
        long objectKey = -1;
        java.util.List list = new java.util.LinkedList();

        PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
        PreparedConnection conn = pool.borrowPreparedConnection();

        try {
            PreparedStatement ps = conn.getPreparedStatement(DOCUMENT_SELECT_DUPLICATE_OBJECT_NAMES);
            JdbcUtility.setLong(ps, 1, parentLocation);
            rs = ps.executeQuery();
            boolean readFirstObjNameInGroup = false;
            while (rs.next()) {
                objectKey = JdbcUtility.getLong(rs, 2);
                if (!readFirstObjNameInGroup) {
                    previousObjectName = LocalizationUtility.getLocalizedString(rs.getString(1));
                    readFirstObjNameInGroup = true;
                } else {
                    objectName = LocalizationUtility.getLocalizedString(rs.getString(1));
                    if (previousObjectName.equals(objectName)) {
                        // record document for later processing.
                        list.add(new Long(objectKey));
                    }
                    previousObjectName = objectName;
                }
            }

            // copy the recorded keys into the result array
            badDocKeys = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Long boxedKey = (Long) list.get(i);
                badDocKeys[i] = boxedKey.longValue();
            }
            return badDocKeys;
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            try {
                DbAdapterUtility.closeResultSet(rs);
            } finally {
                pool.checkIn(conn);
            }
        }
    }

    private static void addToCache(Document doc) {
        // Documents whose parent is the users folder are not cached, and null is ignored.
        if (doc == null || doc.getRelationshipRec().getParentKey() == ObjectRec.USERS_FOLDER_KEY) {
            return;
        }
        String docKey = Long.toString(doc.getObjectKey());
        synchronized (cache) {
            // The same instance is stored under its key and, below, under its URI, so one eviction
            // leaves the other entry in place.
            cache.put(docKey, doc);

            // only general documents can be retrieved by the URI
            if (!doc.isShortcut() && !doc.isFolder()) {
                String uri = doc.getRelativeURI();
                cache.put(uri, doc);
            }
        }
    }

    /**
     * Removing a null or absent key leaves the map unchanged.
     */
    private static void removeFromCache(String idOrURI) {
        synchronized (cache) {
            cache.remove(idOrURI);
        }
    }

    /**
     * The lookup is done under the lock and the clone outside it. If cloning throws, the error is
     * logged and the cached instance itself is returned.
     */
    private static Document getFromCache(String idOrURI) {
        Document cached = null;
        try {
            synchronized (cache) {
                cached = (Document) cache.get(idOrURI);
            }
            if (cached != null) {
                cached = (Document) cached.clone();
            }
        } catch (CloneNotSupportedException e) {
            Log.log(e);
        }

        return cached;
    }

    /**
     * Prints every cache key with the URI, mime type, shortcut, changed flag and key of its
     * document, or MISSING when getFromCache finds nothing, followed by the map size and the
     * reachable count.
     */
    private static class DocCacheDebugger extends Thread {

        public void run() {
            while (true) {
                try {
                    StringBuffer sb = new StringBuffer();
                    int stillExist = 0;
                    java.util.Iterator iter = cache.keySet().iterator();
                    while (iter.hasNext()) {
                        Object key = iter.next();
                        sb.append(new StringBuffer().append("    ").append(key.toString()).toString());
                        Document doc = getFromCache((String) key);
                        if (doc != null) {
                            stillExist++;
                            sb.append(new StringBuffer().append(" URI=").append((doc.isFolder()) ? "N/A" : doc.getRelativeURI()).toString());
                            sb.append(new StringBuffer().append(" IS OK. mime=").append(doc.getMimeType()).append(" SHORTCUT=").append(doc.getDocumentRec().getShortcut()).append(" CHANGED=").append(doc.isChanged()).append(" OBJKEY=").append(doc.getObjectKey()).append("\n").toString());
                        } else {
                            sb.append(" MISSING.\n");
                        }
                    }
                    System.out.println(new StringBuffer().append("DCDebugger size=").append(cache.size()).append(" reachable=").append(stillExist).toString());
                    System.out.println(sb.toString());
                    // Waits 15 seconds, 1000 times 15 milliseconds, between dumps; errors are
                    // logged and the loop continues.
                    Thread.sleep(1000 * 15);
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        }
    }

    /**
     * Turns broadcast events into local cache evictions.
     */
    private static class ListeningHelper
            implements PortalEventListener {

        ListeningHelper() {
            EventBroker.getInstance().addListener(this);
        }

        /**
         * DOCUMENT_CHANGED and DOCUMENT_DELETED carry a key and URI pair, FOLDER_CHANGED a URI
         * prefix, and GROUP_DELETED an array of cache keys. A payload of the wrong type is logged
         * and ignored.
         */
        public void notify(PortalEvent event) {
            if (event.getType() == PortalEvent.TYPE_DOCUMENT_CHANGED) {
                try {
                    NameValuePair t = (NameValuePair) event.getInfo();
                    String docKey = t.getName();
                    String uri = t.getValue();
                    removeFromCache(docKey);
                    removeFromCache(uri);
                } catch (Exception ex) {
                    Log.log(ex);
                }
            } else if (event.getType() == PortalEvent.TYPE_FOLDER_CHANGED) {
                try {
                    String pattern = (String) event.getInfo();
                    invalidateDocsWithURIPattern(pattern);
                } catch (Exception ex) {
                    Log.log(ex);
                }
            } else if (event.getType() == PortalEvent.TYPE_GROUP_DELETED) {
                try {
                    String[] keys = (String[]) event.getInfo();
                    for (int i = 0; i < keys.length; i++) {
                        removeFromCache(keys[i]);
                    }
                } catch (Exception ex) {
                    Log.log(ex);
                }
            } else if (event.getType() == PortalEvent.TYPE_DOCUMENT_DELETED) {
                try {
                    NameValuePair t = (NameValuePair) event.getInfo();
                    String docKey = t.getName();
                    String uri = t.getValue();
                    removeFromCache(docKey);
                    removeFromCache(uri);
                } catch (Exception ex) {
                    Log.log(ex);
                }
            }
        }
    }
}
