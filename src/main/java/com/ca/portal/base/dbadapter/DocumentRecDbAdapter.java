/*
 * Maps document records to rows of the POR_DOCUMENT table: a record is loaded by relative URI or
 * by object key, inserted or updated on save, and deleted by key. getConnectionPreparer registers
 * the SQL texts on a PreparedConnection under string keys, and load, save and
 * listRequiredDocuments later fetch the statements by those keys, so a connection must be prepared
 * before those methods run on it. getDocument and getNonPortalDocumentKeys borrow their own
 * connection from the shared PortalDatabase pool and check it back in. Booleans are stored as
 * strings, and the minimizable and detachable flags are packed together into the ISMINIMIZABLE
 * column.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.record.DocumentRec;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members. Callers either pass in a prepared connection they own or use the
 * methods that borrow from the pool themselves.
 */
public class DocumentRecDbAdapter {
    /**
     * Has 19 placeholders, bound by the insert branch of save in this exact column order, with
     * OBJECTKEY first and the packed options string last.
     */
    private static final String INSERT_STATEMENT            = "INSERT INTO POR_DOCUMENT "            +
                "(OBJECTKEY,LOCALE,FILENAME,LOCATION,DOCTYPE,MOUNTPTR,VERSION,HEADLINE,"              +
                "EXPIRES,DOCSIZE,SERVERKEY,PROXY,TARGET,SHORTCUT,RELATIVEURI,SCHEDULE, ISREQUIRED,ISCONFIGURABLE,ISMINIMIZABLE) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * The 18 SET placeholders come first and OBJECTKEY in the WHERE clause is the 19th, so the
     * update branch of save binds the key last.
     */
    private static final String UPDATE_STATEMENT            = "UPDATE POR_DOCUMENT SET LOCALE=?,FILENAME=?,LOCATION=?,DOCTYPE=?,MOUNTPTR=?,"   +
                "VERSION=?,HEADLINE=?,EXPIRES=?,DOCSIZE=?,SERVERKEY=?,PROXY=?,TARGET=?,SHORTCUT=?,RELATIVEURI=?, SCHEDULE=?, ISREQUIRED=?, ISCONFIGURABLE=?, ISMINIMIZABLE=? "  +
                "WHERE OBJECTKEY=?";
    /**
     * Column order must match the positional reads in load; SELECT_BY_URI_STATEMENT has to keep
     * the same list, followed by OBJECTKEY.
     */
    private static final String SELECT_STATEMENT            = "SELECT LOCALE,FILENAME,LOCATION,"      +
                "DOCTYPE,MOUNTPTR,VERSION,HEADLINE,EXPIRES,DOCSIZE,SERVERKEY,PROXY,TARGET,"           +
                "SHORTCUT,RELATIVEURI,SCHEDULE, ISREQUIRED,ISCONFIGURABLE,ISMINIMIZABLE FROM POR_DOCUMENT WHERE OBJECTKEY=?";
    /**
     * Adds OBJECTKEY as column 19 because the caller knows only the URI; load reads it only on
     * this path.
     */
    private static final String SELECT_BY_URI_STATEMENT     = "SELECT LOCALE,FILENAME,LOCATION,"      +
                "DOCTYPE,MOUNTPTR,VERSION,HEADLINE,EXPIRES,DOCSIZE,SERVERKEY,PROXY,TARGET,"           +
                "SHORTCUT,RELATIVEURI,SCHEDULE, ISREQUIRED,ISCONFIGURABLE,ISMINIMIZABLE,OBJECTKEY FROM POR_DOCUMENT WHERE RELATIVEURI=?";

    /**
     * Joins each document to its repository entry and its owner user, filtered by document type
     * and object type and sorted by object name.
     */
    public static final String DOCUMENT_LIST_STATEMENT      = "SELECT OBJECTNAME,U.OBJECTKEY,"         +
                "O.GROUPOWNER,LOCATION,D.OBJECTKEY,OWNERREADPRIV,OWNERWRITEPRIV,OWNEREXECUTEPRIV"    +
                ",GROUPREADPRIV,GROUPWRITEPRIV,GROUPEXECUTEPRIV,ENTREADPRIV,ENTWRITEPRIV,ENTEXECUTEPRIV"    +
                " FROM POR_USER U, POR_OBJECTREPOS O,POR_DOCUMENT D WHERE "                          +
                "D.OBJECTKEY=O.OBJECTKEY AND D.DOCTYPE=? AND O.OWNERID=U.OBJECTKEY AND O.OBJECTTYPEKEY=? AND O.OWNERID=U.OBJECTKEY " +
                "ORDER BY OBJECTNAME";

    /**
     * Finds the parents of a child key through relationships of type 1, joined to the repository
     * to get the parent's name.
     */
    public static final String PARENT_FOLDER_STATEMENT      = "SELECT PARENTKEY, OBJECTNAME FROM POR_RELATIONSHIPS,POR_OBJECTREPOS "          +
                "WHERE CHILDKEY=? AND RELATIONSHIPTYPE=1 AND PARENTKEY=OBJECTKEY";

    /**
     * Compares against the literal lowercase 'true', which is the Boolean.toString form that save
     * writes into ISREQUIRED.
     */
    public static final String DOCUMENT_LIST_REQUIRED_DOCS_SQL = "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE ISREQUIRED = 'true'";

    /**
     * Not registered by the preparer; getNonPortalDocumentKeys runs it through a plain Statement.
     */
    public static final String DOCUMENT_LIST_DOCUMENTS_TYPE_NOT_PORTAL_STATEMENT =
        "SELECT OBJECTKEY FROM POR_DOCUMENT WHERE DOCTYPE NOT IN ( 'portal/folder','portal/channel' )";

    /**
     * Each value equals its constant's name and serves as the lookup key between
     * addPreparedStatement and getPreparedStatement.
     */
    public static final String DOCUMENT_INSERT_STATEMENT = "DOCUMENT_INSERT_STATEMENT" ;
    public static final String DOCUMENT_UPDATE_STATEMENT = "DOCUMENT_UPDATE_STATEMENT" ;
    public static final String DOCUMENT_SELECT_STATEMENT = "DOCUMENT_SELECT_STATEMENT" ;
    public static final String DOCUMENT_SELECT_BY_URI_STATEMENT = "DOCUMENT_SELECT_BY_URI_STATEMENT" ;
    public static final String DOCUMENT_SELECT_LIST = "DOCUMENT_SELECT_LIST";
    public static final String DOCUMENT_PARENT_FOLDER =  "DOCUMENT_PARENT_FOLDER";
    public static final String DOCUMENT_LIST_REQUIRED_DOCS = "DOCUMENT_LIST_REQUIRED_DOCS";

    /**
     * Private so the class cannot be instantiated.
     */
    private DocumentRecDbAdapter(){
    }

    /**
     * Returns a new preparer on each call; it registers the seven statements that the key
     * constants name on whatever connection it is given.
     */
    public static ConnectionPreparer getConnectionPreparer(){
        return new ConnectionPreparer(){
            public void prepareConnection ( PreparedConnection iaConn ) throws SQLException {
                iaConn.addPreparedStatement(DOCUMENT_INSERT_STATEMENT, INSERT_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_UPDATE_STATEMENT, UPDATE_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_STATEMENT, SELECT_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_BY_URI_STATEMENT, SELECT_BY_URI_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_SELECT_LIST, DOCUMENT_LIST_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_PARENT_FOLDER, PARENT_FOLDER_STATEMENT);
                iaConn.addPreparedStatement(DOCUMENT_LIST_REQUIRED_DOCS, DOCUMENT_LIST_REQUIRED_DOCS_SQL);
            }
        };
    }

    /**
     * Fills the record in place from the first matching row and returns true; returns false and
     * leaves the record untouched when nothing matches. The result set is closed in all cases, but
     * the statement stays open because the connection owns it.
     */
    public static boolean load ( PreparedConnection iaConn, DocumentRec iaRecord )
    throws SQLException, PortalException {
        ResultSet aResults = null;
        try {
            PreparedStatement aStmt = null ;
            // A non-null relative URI wins over the object key; for example, a record holding key
            // 42 and URI "a/b" is looked up by "a/b" and then takes the key stored on that row.
            boolean aByUri = iaRecord.getRelativeURI() != null;
            if (aByUri) {
                aStmt = iaConn.getPreparedStatement(DOCUMENT_SELECT_BY_URI_STATEMENT);
                aStmt.setString(1, LocalizationUtility.getASCIIString(iaRecord.getRelativeURI()));
            } else {
                aStmt = iaConn.getPreparedStatement(DOCUMENT_SELECT_STATEMENT);
                JdbcUtility.setLong(aStmt, 1, iaRecord.getObjectKey());
            }
            aResults = aStmt.executeQuery();
            if ( aResults.next())
            {
                int aPosition = 1 ;
                iaRecord.setLocale(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setFileName(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setLocation(JdbcUtility.getLong(aResults, aPosition++));
                iaRecord.setMimeType(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setMountPointer(aResults.getInt(aPosition++));
                // The VERSION column is read to move past it, and its value is discarded.
                aResults.getInt(aPosition++) ;
                iaRecord.setHeadline(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setExpires(JdbcUtility.getLong(aResults, aPosition++));
                iaRecord.setDocSize(JdbcUtility.getLong(aResults, aPosition++));
                iaRecord.setServerKey(aResults.getInt(aPosition++));
                iaRecord.setProxy(aResults.getInt(aPosition++));
                iaRecord.setTarget(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setShortcut(JdbcUtility.getLong(aResults, aPosition++));
                iaRecord.setRelativeURI(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++)));
                iaRecord.setSchedule(aResults.getInt(aPosition++));
                
                // new Boolean(String) yields true only for "true" in any letter case, so null or
                // any other text gives false.
                iaRecord.setRequired(new Boolean(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++))).booleanValue());
                iaRecord.setConfigurable(new Boolean(LocalizationUtility.getLocalizedString(aResults.getString(aPosition++))).booleanValue());
                
                //-d indicates not detachable
                //default should be set as minimizable if field is blank
                String aOptions = LocalizationUtility.getLocalizedString(aResults.getString(aPosition++));
                // Column 19 exists only in the by-URI query, so it must be read only when aByUri
                // is set.
                if ( aByUri ) iaRecord.setObjectKey(JdbcUtility.getLong(aResults, aPosition++));
                // A null column becomes "" so that the blank default gives minimizable and
                // detachable both true.
                if ( aOptions == null ) aOptions = "";
                // The check ignores case and looks only at the first letter: "f-d" gives false,
                // and "t+d", "" or any value not starting with f gives true.
                iaRecord.setMinimizable( !aOptions.toLowerCase().startsWith( "f" ) );
                
                //-d indicates not detachable
                iaRecord.setDetachable( aOptions.toLowerCase().indexOf( "-d" ) == -1 );
                // Marks the freshly loaded values as unchanged, so a save right after the load
                // writes nothing.
                iaRecord.clearChanged();
                return true;
            }
            return false;
        } finally {
            DbAdapterUtility.closeResultSet(aResults);
        }
    }

    /**
     * Writes the record only when it has changed, inserting it when marked new and updating it by
     * object key otherwise.
     */
    public static void save ( PreparedConnection iaConn, DocumentRec iaRecord )
    throws SQLException, PortalException {
        PreparedStatement aStmt = null ;

        // An unchanged record is skipped without touching the database.
        if ( !iaRecord.isChanged())
            return;

        // A negative key is rejected before any SQL is run, with a translated message carrying
        // code 10039.
        if ( iaRecord.getObjectKey() < 0 )
            throw new PortalException(TranslatorController.getInstance().getDefaultTranslator().translate("Internal error {0}", new String[] {"10039"}));
        if ( iaRecord.isNew())
        {
            int aPosition = 1 ;
            // On insert.
            // Use the insert statement.
            aStmt = iaConn.getPreparedStatement(DOCUMENT_INSERT_STATEMENT);
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getObjectKey());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getLocale()));
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getFileName()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getLocation());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getMimeType()));
            aStmt.setInt( aPosition++, iaRecord.getMountPointer());
            // VERSION is always written as 0; load ignores this column.
            aStmt.setInt( aPosition++, 0);
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getHeadline()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getExpires());
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getDocSize());
            aStmt.setInt( aPosition++, iaRecord.getServerKey());
            aStmt.setInt( aPosition++, iaRecord.getProxy());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getTarget()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getShortcut());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getRelativeURI()));
            aStmt.setInt(aPosition++, iaRecord.getSchedule());
            
            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(new Boolean(iaRecord.isRequired()).toString()));
            
            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(new Boolean(iaRecord.isConfigurable()).toString()));
            
            // Packs the two flags into one value of the form "t" or "f" followed by "+d" or "-d";
            // for example, minimizable and not detachable gives "t-d".
            String aDetachable;            
            if ( iaRecord.isDetachable() ) {
                aDetachable = "+d";
            } else {
                aDetachable = "-d";
            }

            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(
                iaRecord.isMinimizable() ? "t" + aDetachable : "f" + aDetachable
            ));
            
            aStmt.executeUpdate();
            // Cleared only after executeUpdate returns, so a failed insert leaves the record
            // marked new and changed for a retry.
            iaRecord.setIsNew ( false );
        }
        else
        {
            int aPosition = 1 ;
            // On update.
            // Use the update statement.
            aStmt = iaConn.getPreparedStatement(DOCUMENT_UPDATE_STATEMENT);
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getLocale()));
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getFileName()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getLocation());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getMimeType()));
            aStmt.setInt( aPosition++, iaRecord.getMountPointer());
            // Same zero VERSION as on insert.
            aStmt.setInt( aPosition++, 0);
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getHeadline()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getExpires());
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getDocSize());
            aStmt.setInt( aPosition++, iaRecord.getServerKey());
            aStmt.setInt( aPosition++, iaRecord.getProxy());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getTarget()));
            JdbcUtility.setLong( aStmt, aPosition++, iaRecord.getShortcut());
            aStmt.setString( aPosition++, LocalizationUtility.getASCIIString(iaRecord.getRelativeURI()));
            aStmt.setInt(aPosition++, iaRecord.getSchedule());
            
            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(new Boolean(iaRecord.isRequired()).toString()));
            
            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(new Boolean(iaRecord.isConfigurable()).toString()));
                        
            String aDetachable;            
            if ( iaRecord.isDetachable() ) {
                aDetachable = "+d";
            } else {
                aDetachable = "-d";
            }                     
            
            aStmt.setString(aPosition++, LocalizationUtility.getASCIIString(
                iaRecord.isMinimizable() ? "t" + aDetachable : "f" + aDetachable
            ));
            
            // The key binds the WHERE clause as placeholder 19, after all the SET values.
            JdbcUtility.setLong(aStmt, aPosition++, iaRecord.getObjectKey());
            aStmt.executeUpdate();
        }

        // Reached only when the insert or update did not throw, so a failure keeps the changed
        // state.
        iaRecord.clearChanged();
    }

    /**
     * Runs a one-off Statement on the caller's connection with the key inlined into the SQL;
     * deleting a key with no row has no effect. Only the statement is closed here, not the
     * connection.
     */
    public static void delete ( PreparedConnection iaConn, long iaObjectKey )
    throws SQLException {
        Statement aStmt = null ;
        try {
            aStmt = iaConn.getConnection().createStatement();
            aStmt.executeUpdate("DELETE FROM POR_DOCUMENT WHERE OBJECTKEY="+iaObjectKey);
        } finally {
            if ( aStmt != null )
                aStmt.close();
        }
    }

    /**
     * Returns null when no row has the key. Any failure, including a PortalException from load, is
     * wrapped in a new PortalException, and the connection goes back to the pool in every case.
     */
    public static DocumentRec getDocument ( long iaObjectKey ) throws PortalException {

        DocumentRec  aRec = new DocumentRec();
        // With no relative URI set, load takes the lookup-by-key path.
        aRec.setObjectKey ( iaObjectKey );

        PortalDatabase.getInstance();
        PreparedConnectionPool aPool = PortalDatabase.getPool();
        PreparedConnection aConn = null;

        try {
            aConn = aPool.borrowPreparedConnection();
            if ( load ( aConn, aRec ) )
                return aRec;
            else
                return null;
        } catch ( Exception e ) {
            throw new PortalException(e);
        } finally {
            aPool.checkIn ( aConn );
        }

    }

    /**
     * Collects the keys of all documents whose type is neither 'portal/folder' nor
     * 'portal/channel'. Errors are logged rather than thrown, so the caller gets whatever keys
     * were read before the failure, possibly none.
     */
    public static long[] getNonPortalDocumentKeys(){

        long result[] = null;
        ArrayList l = new ArrayList();
        PreparedConnection pCon = null;
        Statement stmt = null;
        ResultSet rTemp = null;
        try {
            PortalDatabase.getInstance();
            PreparedConnectionPool aPool = PortalDatabase.getPool();
            pCon = aPool.borrowPreparedConnection();

            stmt = pCon.getConnection().createStatement();
            rTemp = stmt.executeQuery ( DOCUMENT_LIST_DOCUMENTS_TYPE_NOT_PORTAL_STATEMENT );
            while (rTemp.next()){
                long docKey = JdbcUtility.getLong(rTemp, 1);
                l.add(new Long(docKey));
            }
            // The statement is closed in the finally block.
            DbAdapterUtility.closeResultSet(rTemp);
        } catch ( Exception e) {
            Log.log(e);
        }
        finally {
            DbAdapterUtility.closeResultSet(rTemp);
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
                Log.log(e);
            }
            // The connection is checked in only when the borrow succeeded.
            if (pCon != null){
                PortalDatabase.getInstance();
                PreparedConnectionPool aPool = PortalDatabase.getPool();
                aPool.checkIn(pCon);
            }
        }

        // Unboxes the collected Long values into a primitive array; an empty list gives an empty
        // array, never null.
        result = new long[l.size()];
        for (int i =0;i< l.size();i++){
            result[i] = ((Long)l.get(i)).longValue();
        }
        return result;
    }

    /**
     * Returns the object keys, as Long values, of the documents whose ISREQUIRED column holds
     * 'true', or an empty list when there are none. Uses the caller's prepared connection, so the
     * preparer must have registered DOCUMENT_LIST_REQUIRED_DOCS on it.
     */
    public static List listRequiredDocuments ( PreparedConnection iaConn ) throws SQLException, PortalException
    {
        List aDocList = new ArrayList();
        ResultSet aResultSet = null ;
        try {
            PreparedStatement aStmt = null ;
            aStmt = iaConn.getPreparedStatement(DOCUMENT_LIST_REQUIRED_DOCS);
            aResultSet = aStmt.executeQuery();
            while ( aResultSet.next() ) {
                Long docKey = new Long(JdbcUtility.getLong(aResultSet, 1));
                aDocList.add(docKey);
            }
        }
        finally {
            DbAdapterUtility.closeResultSet(aResultSet);
        }

        return aDocList;
    }
}
