/*
 * Stores user portal pages ("workplaces") in the POR_PAGES, POR_PAGECOLS and POR_PAGECOMPS tables,
 * and rebuilds them with document data joined in when reading. Each database method borrows a
 * PreparedConnection from the PortalDatabase pool, fetches its SQL by the string keys that
 * getConnectionPreparer registers, and checks the connection back in inside a finally block. The
 * writes (save, delete, sortPages) wrap a private worker in a transaction, so the workers can also
 * run inside a caller's transaction. The reads turn flat join rows, one per placed component, back
 * into a Workplace of columns of WorkplaceElements. They may then add required documents the user
 * can read to the first column.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.WorkplaceIDAndTitle;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;
import com.ca.portal.workplace.Workplace;
import com.ca.portal.workplace.WorkplaceElement;
import com.ca.portal.workplace.WorkplaceElementColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkplaceDbAdapter
{
   private static final boolean DEBUG = false;

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private WorkplaceDbAdapter() { }

    /**
     * Returns a preparer that registers each of the fourteen SQL texts below under its public key
     * on a PreparedConnection. A connection must have been prepared this way before
     * getPreparedStatement is called with one of these keys, because every method here fetches its
     * statements by key and never builds SQL itself.
     */
    public static ConnectionPreparer getConnectionPreparer()
    {
        return new ConnectionPreparer()
        {
            public void prepareConnection( PreparedConnection prepConn )
                throws SQLException
            {
                prepConn.addPreparedStatement (PAGE_INSERT_STATEMENT,       sqlPorpagesInsert );
                prepConn.addPreparedStatement (PAGECOL_INSERT_STATEMENT,    sqlWorkplaceElementColumnsInsert );
                prepConn.addPreparedStatement (PAGECOMP_INSERT_STATEMENT,   sqlPorComponentsInsert );
                prepConn.addPreparedStatement (PAGE_UPDATE_STATEMENT_SORT,  sqlPorpagesUpdateSort );
                prepConn.addPreparedStatement (PAGE_DELETE_STATEMENT,       sqlPorpagesDelete );
                prepConn.addPreparedStatement (PAGECOL_DELETE_STATEMENT,    sqlWorkplaceElementColumnsDelete );
                prepConn.addPreparedStatement (PAGECOMP_DELETE_STATEMENT,   sqlPorComponentsDelete );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT,       sqlPorPagesSelect );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT_CHECK_OWNER,       sqlPorPagesCheckOwner );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT_GET_DEFAULT_PAGE_ID,       sqlPorPagesFindDefaultPageID );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT_GET_SUMMARY,       sqlPorPagesGetSummary );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT_CHECK_PAGE_INDEX,       sqlPorPagesGetPageIndex );
                prepConn.addPreparedStatement (PAGE_SELECT_STATEMENT_GET_OWNER,       sqlPorPagesGetOwner );
                prepConn.addPreparedStatement (PAGE_SELECT_ALL_STATEMENT,       sqlPorPagesSelectAll );
            }
        };
    }


    /**
     * Public keys for the prepared statements. Each value is its own name, and the same constant
     * is used both to register and to fetch the statement.
     */
    public static final String  PAGE_INSERT_STATEMENT   = "PAGE_INSERT_STATEMENT";
    public static final String  PAGECOL_INSERT_STATEMENT   = "PAGECOL_INSERT_STATEMENT";
    public static final String  PAGECOMP_INSERT_STATEMENT   = "PAGECOMP_INSERT_STATEMENT";
    public static final String  PAGE_UPDATE_STATEMENT_SORT   = "PAGE_UPDATE_STATEMENT_SORT";
    public static final String  PAGE_DELETE_STATEMENT   = "PAGE_DELETE_STATEMENT";
    public static final String  PAGECOL_DELETE_STATEMENT   = "PAGECOL_DELETE_STATEMENT";
    public static final String  PAGECOMP_DELETE_STATEMENT   = "PAGECOMP_DELETE_STATEMENT";
    public static final String  PAGE_SELECT_STATEMENT   = "PAGE_SELECT_STATEMENT";
    public static final String  PAGE_SELECT_STATEMENT_CHECK_OWNER   = "PAGE_SELECT_STATEMENT_CHECK_OWNER";
    public static final String  PAGE_SELECT_STATEMENT_GET_DEFAULT_PAGE_ID   = "PAGE_SELECT_STATEMENT_GET_DEFAULT_PAGE_ID";
    public static final String  PAGE_SELECT_STATEMENT_GET_SUMMARY   = "PAGE_SELECT_STATEMENT_GET_SUMMARY";
    public static final String  PAGE_SELECT_STATEMENT_CHECK_PAGE_INDEX   = "PAGE_SELECT_STATEMENT_CHECK_PAGE_INDEX";

    public static final String  PAGE_SELECT_STATEMENT_GET_OWNER   = "PAGE_SELECT_STATEMENT_GET_OWNER";
    public static final String  PAGE_SELECT_ALL_STATEMENT   = "PAGE_SELECT_ALL_STATEMENT";
    /**
     * The parameter order is id, owner key, title, page index, required flag. save binds them in
     * this order, and getSummary reads SELECT * by position, expecting columns in this same order.
     */
    private static final String sqlPorpagesInsert = "INSERT INTO POR_PAGES "
                + "(PORTALPAGE_ID, USER_OBJECTKEY_FK, PORTALPAGE_TITLE,"
                + " PAGE_INDEX, ISREQUIRED) VALUES (?,?,?,?,?)";
    /**
     * COMPONENT_COLUMN is the column's own key, which POR_PAGECOMPS.COMPCOLUMNID points at.
     * COL_INDEX is the left-to-right position that save takes from the array index.
     */
    private static final String sqlWorkplaceElementColumnsInsert = "INSERT INTO POR_PAGECOLS "
        + "( COMPONENT_COLUMN, PORTALPAGE_ID_FK, COL_WIDTH, COL_INDEX )"
        + " VALUES (?,?,?,?)";
    /**
     * ROW_INDEX is the position within the column. A component is tied to its page only through
     * COMPCOLUMNID.
     */
    private static final String sqlPorComponentsInsert = "INSERT INTO POR_PAGECOMPS "
        + "( COMPONENT_TITLE, COMPCOLUMNID, DOCUMENT_ID_FK, IS_MINIMIZED, HEIGHT, ROW_INDEX )"
        + " VALUES (?,?,?,?,?,?)";
    /**
     * The owner key in the WHERE clause means a page ID belonging to another user updates no row.
     */
    private static final String sqlPorpagesUpdateSort = "UPDATE POR_PAGES "
        + "SET PAGE_INDEX = ? "
        + "WHERE PORTALPAGE_ID = ? AND USER_OBJECTKEY_FK = ? ";
    private static final String sqlPorpagesDelete = "DELETE FROM POR_PAGES "
        + "WHERE PORTALPAGE_ID = ?";
    private static final String sqlWorkplaceElementColumnsDelete = "DELETE FROM POR_PAGECOLS "
        + "WHERE PORTALPAGE_ID_FK = ?";
    /**
     * Components carry no page key of their own, so they are found through the page's column rows.
     * This statement must run before the column delete, or the subquery would match nothing and
     * leave the component rows behind.
     */
    private static final String sqlPorComponentsDelete = "DELETE FROM POR_PAGECOMPS "
        + "WHERE COMPCOLUMNID IN ("
        + " SELECT COMPONENT_COLUMN   FROM POR_PAGECOLS"
        + "   WHERE PORTALPAGE_ID_FK = ?"
        + " )";
    /**
     * Returns one row per component placed on the page. Pages with no columns, and columns with no
     * components, produce no rows, because all the joins are inner joins. Column 8 (OBJECTNAME
     * from the object repository) becomes the component title, while 14 and 22 repeat earlier
     * values and are not used. Ordering by column index and then row index lets load close a
     * column whenever COL_INDEX changes.
     */
    private static final String sqlPorPagesSelect = "SELECT "
        + "T0.PORTALPAGE_ID, "      // 1
        + "T0.USER_OBJECTKEY_FK, "  // 2
        + "T0.PORTALPAGE_TITLE, "   // 3
        + "T0.ISREQUIRED, "   // 4
        + "T1.COL_INDEX, "          // 5
        + "T1.COMPONENT_COLUMN, "   // 6
        + "T1.COL_WIDTH, "          // 7
                        + "T4.OBJECTNAME, "          // 8
        + "T2.DOCUMENT_ID_FK, "     // 9
        + "T2.IS_MINIMIZED, "       // 10
        + "T2.HEIGHT, "             // 11
        + "T2.ROW_INDEX, "          // 12
        + "T3.RELATIVEURI, "        // 13
        + "T4.OBJECTNAME, "         // 14
        + "T3.DOCTYPE, "      // 15
        + "T3.SCHEDULE, "      // 16
        + "T3.ISREQUIRED, "      // 17
        + "T3.ISCONFIGURABLE, "      // 18
        + "T3.ISMINIMIZABLE, "      // 19
        + "T3.FILENAME, "      // 20
        + "T3.PROXY, "      // 21
        + "T0.ISREQUIRED "  // 22
        + "FROM POR_PAGES T0, POR_PAGECOLS T1, "
        + "POR_PAGECOMPS T2, POR_DOCUMENT T3, POR_OBJECTREPOS T4 "
        + "WHERE "
        + "T0.PORTALPAGE_ID = T1.PORTALPAGE_ID_FK AND "
        + "T1.COMPONENT_COLUMN = T2.COMPCOLUMNID AND "
        + "T2.DOCUMENT_ID_FK = T3.OBJECTKEY AND "
        + "T2.DOCUMENT_ID_FK = T4.OBJECTKEY AND "
        + "T0.PORTALPAGE_ID = ? "
        + "ORDER BY T1.COL_INDEX, T2.ROW_INDEX";

    /**
     * Any returned row means the page exists with that owner; isOwnerOfPage only tests for a first
     * row.
     */
    private static final String sqlPorPagesCheckOwner = "SELECT * "
        + "FROM POR_PAGES "
        + "WHERE PORTALPAGE_ID = ? AND USER_OBJECTKEY_FK = ?";

    /**
     * Returns at most the owner key of one page; getOwnerOfPage reads only the first row.
     */
    private static final String sqlPorPagesGetOwner = "SELECT USER_OBJECTKEY_FK "
        + "FROM POR_PAGES "
        + "WHERE PORTALPAGE_ID = ?";

    /**
     * The same text as the summary query. getDefaultPageID takes the first row, so the default
     * page is the one with the lowest PAGE_INDEX.
     */
    private static final String sqlPorPagesFindDefaultPageID = "SELECT * "
        + "FROM POR_PAGES "
        + "WHERE USER_OBJECTKEY_FK = ? "
        + "ORDER BY PAGE_INDEX";

    /**
     * SELECT * is read by position in getSummary and load, and by the column name PAGE_INDEX in
     * save.
     */
    private static final String sqlPorPagesGetSummary = "SELECT * "
        + "FROM POR_PAGES "
        + "WHERE USER_OBJECTKEY_FK = ? "
        + "ORDER BY PAGE_INDEX";

    /**
     * Used by save to keep an existing page's position when it is rewritten.
     */
    private static final String sqlPorPagesGetPageIndex = "SELECT PAGE_INDEX "
        + "FROM POR_PAGES "
        + "WHERE PORTALPAGE_ID = ? ";
        
    /**
     * Returns the same columns as the single-page query plus PAGE_INDEX, for every page of one
     * owner, limited to repository objects with OBJECTTYPEKEY above 1. Rows are ordered by page ID
     * first so that all rows of one page are contiguous, which loadMany needs in order to detect a
     * page change. As a result, pages come back in ID order, not in PAGE_INDEX order.
     */
    private static final String sqlPorPagesSelectAll = "SELECT "
        + "T0.PORTALPAGE_ID, "      // 1
        + "T0.USER_OBJECTKEY_FK, "  // 2
        + "T0.PORTALPAGE_TITLE, "   // 3
        + "T0.ISREQUIRED, "   // 4
        + "T1.COL_INDEX, "          // 5
        + "T1.COMPONENT_COLUMN, "   // 6
        + "T1.COL_WIDTH, "          // 7
        + "T4.OBJECTNAME, "         // 8
        + "T2.DOCUMENT_ID_FK, "     // 9
        + "T2.IS_MINIMIZED, "       // 10
        + "T2.HEIGHT, "             // 11
        + "T2.ROW_INDEX, "          // 12
        + "T3.RELATIVEURI, "        // 13
        + "T4.OBJECTNAME, "         // 14
        + "T3.DOCTYPE, "            // 15
        + "T3.SCHEDULE, "           // 16
        + "T3.ISREQUIRED, "         // 17
        + "T3.ISCONFIGURABLE, "     // 18
        + "T3.ISMINIMIZABLE, "      // 19
        + "T3.FILENAME, "           // 20
        + "T3.PROXY, "              // 21
        + "T0.ISREQUIRED, "         // 22
        + "T0.PAGE_INDEX "          // 23
        + "FROM POR_PAGES T0, POR_PAGECOLS T1, "
        + "POR_PAGECOMPS T2, POR_DOCUMENT T3, POR_OBJECTREPOS T4 "
        + "WHERE "
        + "T0.PORTALPAGE_ID = T1.PORTALPAGE_ID_FK AND "
        + "T1.COMPONENT_COLUMN = T2.COMPCOLUMNID AND "
        + "T2.DOCUMENT_ID_FK = T3.OBJECTKEY AND "
        + "T2.DOCUMENT_ID_FK = T4.OBJECTKEY AND "
        + "T4.OBJECTTYPEKEY>1 AND "
        + "T0.USER_OBJECTKEY_FK=? "
        + "ORDER BY T0.PORTALPAGE_ID, T0.PAGE_INDEX, T1.COL_INDEX, T2.ROW_INDEX";

    /**
     * Loads without a session, so internal component URIs get no SESSION parameter.
     */
    public static Workplace load(User user, long workplaceID) throws SQLException, PortalException {
        return load( user, workplaceID, null);
    }

    /**
     * Rebuilds one page from the join query, falls back to the summary query when the join yields
     * nothing, and then adds required documents unless that is disabled. Any exception inside the
     * first try, including SQL errors and DocumentDbAdapter failures, is replaced by a
     * PortalException with the message "Workplace not found.". With a null user the owner key
     * becomes -1 and the read-permission filter inside the loop is skipped.
     */
    public static Workplace load( User user, long workplaceID, PortalSession session ) throws SQLException, PortalException {
        // -1 is the owner key the summary fallback uses when no user is given.
        long userObjectKey = -1;
        if (user != null) {
            userObjectKey = user.getObjectKey();
        }
        boolean   found  = false;
        Workplace aWorkplace = new Workplace();

        // Its result is unused; the pool comes from the static getPool call below.
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = pool.borrowPreparedConnection();

            // Parameter 1 is the page ID.
            ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT);
            JdbcUtility.setLong (ps, 1, workplaceID);
            rs = ps.executeQuery();

            // Create an Array List to hold the WorkplaceElements
            ArrayList compArrayList = new ArrayList();
            // col collects the current column, and compArrayList holds that column's components
            // until the column is closed.
            WorkplaceElementColumn col = new WorkplaceElementColumn();
            // Starts at 0 because save writes COL_INDEX from 0, so rows of the first column match
            // and do not close the empty starting column. Example: rows with COL_INDEX 0, 0, 1 put
            // the first two components into col; the third row closes col with two components and
            // starts a new one.
            long previousWorkplaceElementColumnIndex = 0;

            // SQL Result set flattens out to a single row for each WorkplaceElement
            // in the Workplace. Need to recreate proper structure from this.

            while (rs.next()) {
                // Records that the join returned something. This chooses the finishing step after
                // the loop instead of the summary fallback.
                found = true;

                int pos = 1;

                WorkplaceElement comp = new WorkplaceElement();

                String mimeType = "";

                // Recreate the entire Workplace bottom up
                aWorkplace.setWorkplaceID(JdbcUtility.getLong (rs, pos++));
                // The page fields are overwritten from every row, since every row of this query
                // carries the same page values.
                aWorkplace.setUserObjectkey(JdbcUtility.getLong(rs, pos++));
                aWorkplace.setTitle(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                // Only the exact text "true" after localization marks the page required.
                aWorkplace.setRequired("true".equals(LocalizationUtility.getLocalizedString(rs.getString(pos++))));

                // A change in COL_INDEX from one row to the next marks the start of a new column.
                long thisWorkplaceElementColumnIndex = JdbcUtility.getLong (rs, pos++);

                // The finished column is closed before the new row's column fields are read, since
                // those fields belong to the new column. Its component list is turned into an
                // array and cleared for reuse.
                if (thisWorkplaceElementColumnIndex != previousWorkplaceElementColumnIndex) {
                    // this is a new column
                    WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
                    compArrayList.toArray(pcArray);
                    col.setComponents(pcArray);
                    compArrayList.clear();
                    aWorkplace.addColumn(col);
                    col = new WorkplaceElementColumn();
                    previousWorkplaceElementColumnIndex = thisWorkplaceElementColumnIndex;
                }

                // Column ID and width are rewritten on every row of the same column; rows later
                // dropped by the permission check still set them.
                col.setWorkplaceElementColumnID(JdbcUtility.getLong (rs, pos++));
                col.setWidth(rs.getInt(pos++));

                // WorkplaceElement record
                comp.setTitle(LocalizationUtility.getLocalizedString (rs.getString(pos++)));
                comp.setDocumentID(JdbcUtility.getLong (rs, pos++));
                // this gets stored in the db as "true" / "false" instead of 0 / 1
                comp.setMinimized("true".equals(LocalizationUtility.getLocalizedString (rs.getString(pos++))));
                comp.setHeight(rs.getInt(pos++));
                // ROW_INDEX is not stored; the order within a column comes from the ORDER BY.
                pos++; // increment position past the ROW_INDEX column
                comp.setRelativeURI(LocalizationUtility.getLocalizedString(rs.getString(pos++))); // RELATIVEURI column

                // Position 14 repeats the OBJECTNAME already used as the title.
                pos++; // skip OBJECTNAME column
                mimeType = LocalizationUtility.getLocalizedString (rs.getString(pos++)); // DOCTYPE column

                pos++; // skip SCHEDULE column
                // Positions 17 to 21 come from POR_DOCUMENT, so the component's required flag is
                // the document's flag, not the page's.
                String isRequired = LocalizationUtility.getLocalizedString (rs.getString (pos++)); // ISREQUIRED column
                comp.setRequired("true".equals( isRequired ) );

                String isConfigurable = LocalizationUtility.getLocalizedString (rs.getString(pos++)); // ISCONFIGURABLE column
                comp.setConfigurable("true".equals( isConfigurable ) );

                String isMinimizable = LocalizationUtility.getLocalizedString (rs.getString(pos++)); // ISMINIMIZABLE column
                // A null value is treated as empty so the string tests below do not fail. An empty
                // value counts as both minimizable and detachable.
                if (isMinimizable == null)
                    isMinimizable = "";
                // An element is minimizable unless the value starts with "f", and detachable
                // unless it contains "-d". Example: "true-d" gives minimizable true and detachable
                // false, while "False" gives minimizable false and detachable true.
                comp.setMinimizable( ! isMinimizable.toLowerCase().startsWith("f") );
                comp.setDetachable( isMinimizable.toLowerCase().indexOf("-d") == -1 );

                // A null filename or proxy becomes "" so the prefix tests below can call methods
                // on it.
                String filename = LocalizationUtility.getLocalizedString (rs.getString(pos++)); // FILENAME column
                filename = filename == null ? "" : filename;
                String proxy = LocalizationUtility.getLocalizedString (rs.getString(pos++)); // PROXY column
                proxy = proxy == null ? "" : proxy;
                comp.setFilename(filename);

                // set up whether URL is external or not, and whether it is an external file, host, or source.
                boolean isLink= false;
                // A text/html document whose filename starts with http, file, ftp or telnet (in
                // any case) counts as a link; documents of other types never do.
                boolean isHTML = ( mimeType != null && mimeType.toLowerCase().startsWith( "text/html" ) );
                if( isHTML ) {
                    if( filename.toLowerCase().startsWith( "http" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "file" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "ftp" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "telnet" ) )
                        isLink = true;

                }

                // Only a link whose proxy is "0" or "1" is flagged external, and both values give
                // the same result. Any other proxy value leaves the flag as it was.
                if( isLink && proxy != null ) {
                    if( "0".equals( proxy ) ) {
                        comp.setExternalURL( true );
                    } else if( "1".equals( proxy ) ) {
                        comp.setExternalURL( true );
                    }
                }

                boolean isFolder = false;
                boolean isChannel = false;
                String encodedDocRelativeURI = null;
                String sessionstr  = null;

                // Folders and channels get a URI built from the document ID in place of the stored
                // RELATIVEURI; document 42 gives "explorer/simplefolder/42".
                if( "portal/folder".equalsIgnoreCase( mimeType ) ) {
                    isFolder = true;
                    comp.setFolder( true  );
                    comp.setRelativeURI( "explorer/simplefolder/" + comp.getDocumentID() );
                }

                if( "portal/channel".equalsIgnoreCase( mimeType ) ) {
                    isChannel = true;
                    comp.setChannel( true );
                    comp.setRelativeURI( "explorer/simplefolder/" + comp.getDocumentID() );
                }

                // With a session, internal documents (not a folder, channel, link or external URL)
                // get the session ID appended to their URI. Example with ID abc: "doc/view"
                // becomes "doc/view?SESSION=abc", and "doc/view?id=3" becomes
                // "doc/view?id=3&SESSION=abc".
                if( session != null ) {
                    if( !isFolder && !isChannel && !isLink && !comp.isExternalURL() ) {
                        /*this statement will put in session id to internal documents*/
                        encodedDocRelativeURI = comp.getRelativeURI();
                        sessionstr  = session.getId();
                        if( encodedDocRelativeURI.indexOf( '?' ) == -1 ) {
                            encodedDocRelativeURI = encodedDocRelativeURI + "?SESSION=" + sessionstr;
                        } else {
                            encodedDocRelativeURI = encodedDocRelativeURI + "&SESSION=" + sessionstr;
                        }
                        comp.setRelativeURI( encodedDocRelativeURI );
                    }
                }

                // skip elements marked required and user does not have read permissions
                if( comp.isRequired() ) { 
                  // A required document is fetched only to check read permission. If the user
                  // can't read it, the row is dropped and never added to its column.
                  Document d =
                  DocumentDbAdapter.getDocument(comp.getDocumentID());
                  if (user != null && ! user.canRead(d) ) { 
                    continue; 
                  } 
                }

                compArrayList.add(comp);
            }

            // Closed here because the fallback below reuses rs.
            DbAdapterUtility.closeResultSet (rs);

            // Closes the last column, since the loop only closes a column when the next one
            // starts.
            if (found) {
                // Finish creating all structures for the data we found
                // Close the Arraylist containing the colArrayList by
                // converting to an array and adding that array to Workplace
                WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
                compArrayList.toArray(pcArray);
                col.setComponents(pcArray);
                aWorkplace.addColumn(col);
            } else {
                // Always need to have a PortalPage
                // If there are no Columns to process, then return the Title field
                // This allows a user to have a page with no columns on it
                ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_GET_SUMMARY);
                // This fallback runs when the join returned nothing, for example for a page with
                // no columns or only empty columns. It scans every page of the owner key and keeps
                // the one whose ID matches, so the page still gets its ID, owner, title and
                // required flag. If no row matches, those fields stay as the new Workplace left
                // them.
                JdbcUtility.setLong (ps, 1, userObjectKey);
                rs = ps.executeQuery();
                while (rs.next()) {
                    int pos = 1;
                    // Summary columns by position: 1 ID, 2 owner, 3 title, 4 PAGE_INDEX, 5
                    // ISREQUIRED.
                    long thisWorkplaceElementID = JdbcUtility.getLong(rs, pos++);
                    if (workplaceID != thisWorkplaceElementID)
                        continue;

                    aWorkplace.setWorkplaceID( workplaceID );
                    aWorkplace.setUserObjectkey(JdbcUtility.getLong(rs, pos++));
                    aWorkplace.setTitle(LocalizationUtility.getLocalizedString(rs.getString(pos++)));
                    pos++; // disregard page index
                    // Boolean(String) is true for "true" in any case, so "TRUE" also counts here,
                    // unlike the join path, which needs the exact text "true".
                    aWorkplace.setRequired( new Boolean(LocalizationUtility.getLocalizedString(rs.getString(pos++))) );
                    break;
                } 
                DbAdapterUtility.closeResultSet (rs);
                rs = null;
                ps = null;
            }
        } catch (Exception e){
            // Whatever the cause, the caller sees only this message; the finally block still
            // returns the connection.
            throw new PortalException("Workplace not found.");
        } finally {
            // return the connection to the pool
            pool.checkIn(conn);
        }

        // We may have to add one or more required components to the portal
        // depending on the value of required, and the value of the required
        // components in the system.

        try {
            // Only the exact property value "true" disables adding required documents. This step
            // runs after the connection is returned, and the lookups it does go through
            // DocumentDbAdapter.
            boolean disabledRequired = "true".equals( Local.getInstance().get( "auto.required.portlets.disabled" ) );
            // Only pages flagged required receive the required documents.
            if (! disabledRequired && aWorkplace.isRequired()) {
            	aWorkplace = addRequiredComponents(user, aWorkplace);
            }
        } catch (Exception e) {
            throw new PortalException( e );
        }
        return aWorkplace;
    }

    /**
     * Deletes every page of one user on the caller's connection, without starting a transaction
     * itself. The page list comes from getSummary, which borrows a separate pooled connection.
     */
    static public void deleteUser( PreparedConnection conn, long objectKey ) throws SQLException, PortalException
    {
        WorkplaceIDAndTitle[] workplace = getSummary( objectKey );
        for( int i = 0 ; i < workplace.length ; i++ ) {
            delete(conn, workplace[i].getPageID());
        }
    }

    /**
     * Runs the three-step delete in one transaction on a borrowed connection. Once a connection
     * exists, failures are passed with their exception to rollbackTransaction; only a failed
     * borrow is wrapped as a PortalException here.
     */
    static public void delete(long workplaceID) throws SQLException, PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();

            delete(conn,workplaceID);

            conn.commitTransaction();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            // return the connection to the pool
            pool.checkIn(conn);
        }
    }

    static public void isRequired(long workplaceID) throws SQLException, PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {
            conn = pool.borrowPreparedConnection();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            // return the connection to the pool
            pool.checkIn(conn);
        }
    }

    /**
     * Deletes the components, then the columns, then the page row. The order matters because the
     * component delete finds its rows through POR_PAGECOLS. This runs inside whatever transaction
     * the caller holds, and a missing page simply deletes nothing.
     */
    private static void delete(PreparedConnection conn, long workplaceID )
                throws SQLException
    {


        PreparedStatement ps;

            ps = conn.getPreparedStatement (PAGECOMP_DELETE_STATEMENT);
            JdbcUtility.setLong (ps, 1, workplaceID);
            ps.executeUpdate();

            ps = conn.getPreparedStatement (PAGECOL_DELETE_STATEMENT);
            JdbcUtility.setLong (ps, 1, workplaceID);
            ps.executeUpdate();

            ps = conn.getPreparedStatement (PAGE_DELETE_STATEMENT);
            JdbcUtility.setLong (ps, 1, workplaceID);
            ps.executeUpdate();

            ps = null;
    }

    /**
     * Saves the page in one transaction and returns its ID, which is newly allocated when the page
     * had ID -1. If the private save fails, pageIDAfterSave stays 0, and what the caller then gets
     * depends on rollbackTransaction.
     */
    static public long save(Workplace workplace) throws SQLException, PortalException {

        long pageIDAfterSave = 0;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();

            pageIDAfterSave = save(conn,workplace);

            conn.commitTransaction();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            // return the connection to the pool
            pool.checkIn(conn);
        }
        return pageIDAfterSave;
    }

    /**
     * @throws SQLException If anything goes wrong
     */
    private static long save(PreparedConnection conn, Workplace workplace) throws SQLException, PortalException {

        // The PAGE_INDEX to write; it stays 0 when nothing below sets it.
        int pageIndex = 0;
        ResultSet rs = null;
        try {

            // 1. Set workplaceID if needed
            if( -1 == workplace.getWorkplaceID() ) {
                // A new page (ID -1) takes the next key from the page counter and is placed after
                // the user's existing pages. The ID is written into the caller's workplace object
                // before any insert runs.
                long  workplaceID   = CounterRecDbAdapter.getNextKey(conn, CounterRecDbAdapter.PORTALPAGECOUNTER);
                workplace.setWorkplaceID(workplaceID);

                PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_GET_SUMMARY);
                JdbcUtility.setLong (ps, 1, workplace.getUserObjectkey());
                rs = ps.executeQuery();
                // Rows come ordered by PAGE_INDEX, so the last row decides the value: existing
                // indices 0, 1, 4 give 5, and a user without pages gets 0.
                while (rs.next()) {
                    pageIndex = rs.getInt("PAGE_INDEX") + 1;
                }
                DbAdapterUtility.closeResultSet (rs);
                rs = null;

            }
            else {
                // An existing page keeps its stored PAGE_INDEX, or 0 if no row is found. All its
                // rows are then deleted so that the whole structure can be inserted again; nothing
                // is updated in place.
                PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_CHECK_PAGE_INDEX);
                JdbcUtility.setLong (ps, 1, workplace.getWorkplaceID());
                rs = ps.executeQuery();
                while (rs.next()) {
                    pageIndex = rs.getInt("PAGE_INDEX");
                }
                DbAdapterUtility.closeResultSet (rs);
                rs = null;
                // Delete this an all related recs with this ID
                delete(conn,workplace.getWorkplaceID());
            }

            // 2. Write the page record
            {
                PreparedStatement ps = conn.getPreparedStatement (PAGE_INSERT_STATEMENT);
                int pageRecPosition = 1;
                JdbcUtility.setLong (ps, pageRecPosition++, workplace.getWorkplaceID());
                JdbcUtility.setLong (ps, pageRecPosition++, workplace.getUserObjectkey());
                // The title and required flag pass through getASCIIString before storing; load
                // reads them back through getLocalizedString.
                ps.setString  (pageRecPosition++, LocalizationUtility.getASCIIString(workplace.getTitle()));
                ps.setInt(pageRecPosition++, pageIndex);
                // Stored as the text "true" or "false", which is what load compares against.
                ps.setString(pageRecPosition++, LocalizationUtility.getASCIIString(new Boolean(workplace.isRequired()).toString()));

                ps.executeUpdate();
                ps = null;
            }

            // 3. Cycle through the cols
            WorkplaceElementColumn[] columnArray = workplace.getColumns();
            int numColumns = columnArray.length;
            // A page without columns, or whose first column entry is null, stores only the page
            // row and returns.
            if ((numColumns == 0) || (columnArray[0]  == null)) { // No Columns --> Default Tab
                return workplace.getWorkplaceID();
            }
            else {
                for (int i=0; i < numColumns; i++) {
                    // New columns (ID -1) take keys from the same counter as pages, and the new ID
                    // is written back into the caller's column object.
                    if (columnArray[i].getWorkplaceElementColumnID() == -1) {
                        columnArray[i].setWorkplaceElementColumnID(CounterRecDbAdapter.getNextKey(conn, CounterRecDbAdapter.PORTALPAGECOUNTER));
                    }
                    // Create the INSERT statement
                    {
                        PreparedStatement ps;
                        int plainsRecPosition = 1;
                        ps = conn.getPreparedStatement (PAGECOL_INSERT_STATEMENT);
                        JdbcUtility.setLong (ps, plainsRecPosition++, columnArray[i].getWorkplaceElementColumnID());
                        JdbcUtility.setLong (ps, plainsRecPosition++, workplace.getWorkplaceID());
                        ps.setInt(plainsRecPosition++, columnArray[i].getWidth());
                        // COL_INDEX is the array position, so the first column gets 0, matching
                        // the starting value that load compares against.
                        ps.setInt(plainsRecPosition++, i);
                        ps.executeUpdate();
                        ps = null;
                    }
                    // Components are written after their column row; COMPCOLUMNID below points at
                    // that column's key.
                    WorkplaceElement[] portalComponentArray = columnArray[i].getComponents();
                    int numComponents = portalComponentArray.length;


                    // 4. Cycle through the Components
                    for (int j=0; j < numComponents; j++) {
                        PreparedStatement ps = conn.getPreparedStatement (PAGECOMP_INSERT_STATEMENT);
                        int plainsRecPosition = 1;
                         ps.setString(plainsRecPosition++, LocalizationUtility.getASCIIString (portalComponentArray[j].getTitle()));
                        JdbcUtility.setLong (ps, plainsRecPosition++, columnArray[i].getWorkplaceElementColumnID());
                        JdbcUtility.setLong (ps, plainsRecPosition++, portalComponentArray[j].getDocumentID());
                        // Minimized is stored as the text "true" or "false", and ROW_INDEX is the
                        // array position j.
                        ps.setString (plainsRecPosition++, LocalizationUtility.getASCIIString(portalComponentArray[j].isMinimized() ? "true" : "false"));
                        ps.setInt(plainsRecPosition++, portalComponentArray[j].getHeight());
                        ps.setInt(plainsRecPosition++, j);
                        ps.executeUpdate();
                        ps = null;
                    }
                }
            }
        } finally {
            // Runs on every exit, so a result set left open by an exception is closed too.
            DbAdapterUtility.closeResultSet (rs);
        }
        return workplace.getWorkplaceID();
    }

    /**
     * True when POR_PAGES has a row with this page ID and owner key. Errors are wrapped in
     * PortalException.
     */
    static public boolean isOwnerOfPage(long userObjectKey, long workplaceID) throws PortalException {

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;
        boolean ownerOfPage = false;

        try {
            conn = pool.borrowPreparedConnection();

            PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_CHECK_OWNER);
            JdbcUtility.setLong (ps, 1, workplaceID);
            JdbcUtility.setLong (ps, 2, userObjectKey);
            rs = ps.executeQuery();
            if (rs.next()) {
                ownerOfPage = true;
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            DbAdapterUtility.closeResultSet (rs);
            // return the connection to the pool
            pool.checkIn(conn);
        }
        return ownerOfPage;
    }

    /**
     * Returns the page's owner key. For a missing page, the PortalException thrown inside the try
     * is caught below, so the caller gets a PortalException that wraps the "Failed to get
     * workplace" one.
     */
    static public long getOwnerOfPage(long workplaceID) throws PortalException {

        boolean  found	 = false;
        long 	 ownerKey = -1;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try {

            conn = pool.borrowPreparedConnection();

            PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_GET_OWNER);
            JdbcUtility.setLong (ps, 1, workplaceID);
            rs = ps.executeQuery();
            if (rs.next()) {
                found = true;
                ownerKey   = JdbcUtility.getLong (rs, 1);
            }
            if( !found ) {
                throw new PortalException ("Failed to get workplace");
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            DbAdapterUtility.closeResultSet (rs);

            // return the connection to the pool
            pool.checkIn(conn);
        }
        return ownerKey;
    }

    /**
     * The user's page with the lowest PAGE_INDEX is the default. A user without pages gets a
     * PortalException wrapping "Failed to get user's DefaultPageID".
     */
    static public long getDefaultPageID(long userObjectKey) throws PortalException {
        boolean  found	 = false;
        long 	 defaultPageID = -1;
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try {

            conn = pool.borrowPreparedConnection();

            PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_GET_DEFAULT_PAGE_ID);
            JdbcUtility.setLong (ps, 1, userObjectKey);
            rs = ps.executeQuery();
            if (rs.next()) {
                found = true;
                defaultPageID   = JdbcUtility.getLong (rs, 1);
            }
            if( !found ) {
                throw new PortalException ("Failed to get user's DefaultPageID");
            }
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            DbAdapterUtility.closeResultSet (rs);

            // return the connection to the pool
            pool.checkIn(conn);
        }
        return defaultPageID;
    }

    /**
     * Lists every page of one owner in PAGE_INDEX order as ID, title and required flag. A user
     * with no pages gets an empty array.
     */
    static public WorkplaceIDAndTitle[] getSummary(long userObjectKey) throws PortalException {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        ResultSet rs = null;

        try {

            conn = pool.borrowPreparedConnection();

            PreparedStatement ps = conn.getPreparedStatement (PAGE_SELECT_STATEMENT_GET_SUMMARY);
            JdbcUtility.setLong (ps, 1, userObjectKey);
            rs = ps.executeQuery();
            ArrayList pageIDsAndTitles = new ArrayList();
            // A fresh holder is made after each add, so every array element is a distinct object.
            WorkplaceIDAndTitle ppt = new WorkplaceIDAndTitle();
            while (rs.next()) {
                int pos = 1;
                // Columns by position: 1 page ID, 2 owner (skipped), 3 title, 5 ISREQUIRED. Column
                // 4, PAGE_INDEX, is not read.
                ppt.setPageID (JdbcUtility.getLong(rs, pos++));

                pos++; // skip USER_OBJECTKEY_FK column
                ppt.setTitle (LocalizationUtility.getLocalizedString(rs.getString(pos++)));

                // Read by the absolute position 5 rather than by pos, which is 4 at this point.
                // Boolean(String) accepts "true" in any case.
                ppt.setRequired( new Boolean(LocalizationUtility.getLocalizedString(rs.getString(5))) );
                pageIDsAndTitles.add(ppt);

                ppt = new WorkplaceIDAndTitle();
            }
            WorkplaceIDAndTitle[] pptArray = new WorkplaceIDAndTitle[pageIDsAndTitles.size()];
            pptArray = (WorkplaceIDAndTitle[]) pageIDsAndTitles.toArray(pptArray);
            return pptArray;
        } catch (Exception e) {
            throw new PortalException(e);
        } finally {
            DbAdapterUtility.closeResultSet (rs);

            // return the connection to the pool
            pool.checkIn(conn);
        }
    }

    /**
     * Rewrites PAGE_INDEX for the listed pages in one transaction. Failures after the borrow are
     * passed to rollbackTransaction.
     */
    static public void sortPages(long userObjectKey, long[] arrayOfPageIDs) throws PortalException {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;

        try {
            conn = pool.borrowPreparedConnection();
            conn.startTransaction();

            sortPages( conn, userObjectKey, arrayOfPageIDs );

            conn.commitTransaction();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            } else {
                throw new PortalException(e);
            }
        } finally {
            // return the connection to the pool
            pool.checkIn(conn);
        }
    }

    /**
     * Puts required documents the user can read into the first column, leaving documents already
     * on the page where they are. It returns the same Workplace it was given, changed in place.
     * aUser must be non-null whenever a required document exists, since canRead is called on it. A
     * key DocumentDbAdapter can't resolve makes makeElementFromDocument throw.
     */
    private static Workplace addRequiredComponents(User aUser, Workplace aWorkplace) throws PortalException {
        // Add any required components to the Workplace. If the component already
        // exists, leave it alone. Otherwise, add it to WorkplaceElementColumn[0].

        List docList = DocumentDbAdapter.listRequiredDocuments();
        // With no required documents, the page is returned unchanged.
        if (docList == null || docList.size() == 0) { return aWorkplace; }

        WorkplaceElementColumn[] cols = aWorkplace.getColumns();

        WorkplaceElement[] elements = null;

        // A page without columns gets a new first column, which is attached only if at least one
        // element gets added.
        if (cols == null || cols.length < 1) {
            // This is a workplace with no columns.
            cols = new WorkplaceElementColumn[1];
            cols[0] = new WorkplaceElementColumn();
        } else {
            elements = cols[0].getComponents();
        }

        if (elements == null) { // no existing components in Column[0]
            ArrayList newListOfElements = new ArrayList();
            Iterator iter = docList.iterator();

            while (iter.hasNext()) {

                // The list holds Long document keys.
                long docKey = ((Long) iter.next()).longValue();

                Document doc = DocumentDbAdapter.getDocument(docKey);

                // skip this element if user does not have at least read permissions
                if ( ! aUser.canRead(doc) ) { continue; }

                // Returns an element or throws; a null result is only tested for here.
                WorkplaceElement elem = makeElementFromDocument(doc);
                if (elem != null) {
                    newListOfElements.add(elem);
                }
            }

            // If nothing readable was found, the page is left as it was.
            if (newListOfElements.size() > 0) {
                elements = new WorkplaceElement[newListOfElements.size()];
                elements = (WorkplaceElement[]) newListOfElements.toArray(elements);
                cols[0].setComponents(elements);
                aWorkplace.addColumn(cols[0]);

            }

            return aWorkplace;
        }


        // At this point we're not empty, so we need to go through the existing elements
        // to make sure we don't blat what we already have.
        ArrayList newListOfElements = new ArrayList();
        // Existing elements are kept first, in their order, and new required ones are appended
        // after them.
        for (int i = 0; i < elements.length; i++) {
            newListOfElements.add(elements[i]);
        }
        elements = null;

        Iterator iter = docList.iterator();
        while (iter.hasNext()) {

            long docKey = ( (Long) iter.next()).longValue();
            Document doc = DocumentDbAdapter.getDocument(docKey);

            // skip this element if user does not have at least read permissions
            if ( ! aUser.canRead(doc) ) { continue; }

            // does doc already exist in the workplace?
            if (aWorkplace.containsElement(docKey)) {
                // A document the page already contains is not added again.
                continue;
            }

            WorkplaceElement elem = makeElementFromDocument(doc);
            if (elem != null) {
                newListOfElements.add(elem);
            }
        }

        // Ok, we now have an ArrayList with all the new elements in them... so load it into the
        // first column.
        elements = new WorkplaceElement[newListOfElements.size()];
        elements = (WorkplaceElement[]) newListOfElements.toArray(elements);
        // Replaces the first column's components with the merged list.
        cols[0].setComponents(elements);

        return aWorkplace;
    }

    /**
     * Builds a visible element from a document record, applying the same link, external, folder
     * and channel rules that load applies to database rows. A null document throws a
     * PortalException with no message.
     */
    private static WorkplaceElement makeElementFromDocument(Document doc) throws
        PortalException {

        if (doc == null) {
            throw new PortalException();
        }

        String mimeType = doc.getMimeType();
        String filename = doc.getFileName();
        filename = filename == null ? "" : filename;
        // Integer.toString gives text such as "0" for 0, so the proxy test below compares digit
        // strings.
        String proxy = Integer.toString(doc.getDocumentRec().getProxy());
        proxy = proxy == null ? "" : proxy;

        WorkplaceElement comp = new WorkplaceElement();
        comp.setTitle(doc.getObjectName());
        comp.setDocumentID(doc.getObjectKey());
        comp.setMinimized(false); // make sure the portlet is visible
        // New elements start 300 high and not minimized.
        comp.setHeight(300);
        comp.setRequired(doc.isRequired());
        comp.setConfigurable(doc.isConfigurable());
        comp.setMinimizable(doc.isMinimizable());
        comp.setDetachable(doc.isDetachable());
        // Minimizable and detachable come from the document's own flags here, not from parsing the
        // ISMINIMIZABLE text as load does.
        comp.setRelativeURI(doc.getRelativeURI());

        // set up whether URL is external or not, and whether it is an external file, host, or source.
        boolean isLink = false;
        boolean isHTML = (mimeType != null && mimeType.toLowerCase().startsWith(
            "text/html"));
        if (isHTML) {
            if (filename.toLowerCase().startsWith("http")) {
                isLink = true;
            } else if (filename.toLowerCase().startsWith("file")) {
                isLink = true;
            } else if (filename.toLowerCase().startsWith("ftp")) {
                isLink = true;
            } else if (filename.toLowerCase().startsWith("telnet")) {
                isLink = true;
            }
        }

        if (isLink && proxy != null) {
            if ("0".equals(proxy)) {
                comp.setExternalURL(true);
            } else if ("1".equals(proxy)) {
                comp.setExternalURL(true);
            }
        }

        // The same rewrite as in load: a folder or channel with ID 42 gets
        // "explorer/simplefolder/42".
        if ("portal/folder".equalsIgnoreCase(mimeType)) {
            comp.setFolder(true);
            comp.setRelativeURI("explorer/simplefolder/" + comp.getDocumentID());
        }

        if ("portal/channel".equalsIgnoreCase(mimeType)) {
            comp.setChannel(true);
            comp.setRelativeURI("explorer/simplefolder/" + comp.getDocumentID());
        }

        return comp;

    }

    /**
     * The array position becomes PAGE_INDEX. An entry of -1 is skipped but still uses up its
     * position, so [7, -1, 9] sets page 7 to 0 and page 9 to 2. Pages missing from the array keep
     * their indices, and IDs owned by another user match no row.
     */
    private static void sortPages(PreparedConnection conn, long userObjectKey, long[] arrayOfPageIDs) throws PortalException {
        try {
            for (int i = 0; i < arrayOfPageIDs.length; i++) {
                long workplaceID = arrayOfPageIDs[i];
                int desiredPageIndex = i;

                if (-1 != workplaceID) {

                    // Parameter 1 is the new index, 2 the page and 3 the owner.
                    PreparedStatement ps = conn.getPreparedStatement (PAGE_UPDATE_STATEMENT_SORT);
                    ps.setInt( 1, desiredPageIndex );
                    JdbcUtility.setLong (ps, 2, workplaceID);
                    JdbcUtility.setLong (ps, 3, userObjectKey);
                    ps.executeUpdate();
                    ps = null;
                }
            }
        } catch (Exception e) {
            // Any failure, including a SQLException, reaches the caller wrapped in
            // PortalException.
            throw new PortalException(e);
        }
    }

    /**
     * Loads every page of a user with one join query and returns them in page ID order. user must
     * not be null, because its key is read first and canRead is called on it. Pages whose join
     * yields no rows (no components) are not returned, and URIs get no session parameter. A user
     * with no such pages gets an empty array.
     */
    public static Workplace[] loadMany( User user ) throws PortalException  {
        long userObjectKey = user.getObjectKey();
        boolean   found  = false;
        ArrayList workplaces = new ArrayList();
        // A placeholder that is not in the result list; the first page change closes it and
        // replaces it with the first real page.
        Workplace aWorkplace = new Workplace();

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Read once for all pages, with the same rule as in load.
        boolean disabledRequired = "true".equals( Local.getInstance().get( "auto.required.portlets.disabled" ) );

        try {
            conn = pool.borrowPreparedConnection();

            ps = conn.getPreparedStatement (PAGE_SELECT_ALL_STATEMENT);
            JdbcUtility.setLong (ps, 1, userObjectKey);
            rs = ps.executeQuery();

            // Create an Array List to hold the WorkplaceElements
            ArrayList compArrayList = new ArrayList();
            WorkplaceElementColumn col = new WorkplaceElementColumn();
            // Reset to 0 at each page change, because each page's columns start at COL_INDEX 0.
            long previousWorkplaceElementColumnIndex = 0;

            // SQL Result set flattens out to a single row for each WorkplaceElement
            // in the Workplace. Need to recreate proper structure from this.
            int index = 0;
            // Starts at -1, so a first row with any other page ID counts as a page change.
            long prevwpid = -1;

            long currentwpid = 0;
            while (rs.next()) {
                found = true;
                int pos = 1;

                WorkplaceElement comp = new WorkplaceElement();
                String mimeType = "";

                currentwpid =  JdbcUtility.getLong (rs, pos++);
                // On a new page ID, the pending column is closed into the previous Workplace,
                // required documents are added to it, and a new Workplace is started and appended
                // to the list. Example: rows for page 5 (two columns), then page 8 (one column).
                // The first row closes the empty placeholder. The first row of page 8 closes page
                // 5's second column. Page 8's last column is closed after the loop.
                if (currentwpid !=  prevwpid){
                    prevwpid= currentwpid;

                    WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
                    compArrayList.toArray( pcArray );
                    col.setComponents(pcArray);
                    
                    // close off the previous workplace before its required components are added
                    aWorkplace.addColumn(col);
                                            
                    // A failure while adding required documents at a page change is logged, and
                    // that page is kept without them. The same failure for the final page, below,
                    // throws instead.
                    try{
                          if (! disabledRequired  && aWorkplace.isRequired()) {
                          aWorkplace = addRequiredComponents(user, aWorkplace);
                          }
                    }   
                    catch (Exception ex){
                        Log.log( ex );
                    }
                    // Added to the list before it is filled; later rows set its fields through the
                    // same reference.
                    aWorkplace = new Workplace();
                    workplaces.add(aWorkplace);
                    col = new WorkplaceElementColumn();
                    compArrayList.clear();
                    previousWorkplaceElementColumnIndex = 0;
                    index++;
                }

                // Recreate the entire Workplace bottom up
                aWorkplace.setWorkplaceID( currentwpid );
                aWorkplace.setUserObjectkey(JdbcUtility.getLong (rs, pos++));
                aWorkplace.setTitle( LocalizationUtility.getLocalizedString ( rs.getString( pos++ )));
                aWorkplace.setRequired( "true".equals(LocalizationUtility.getLocalizedString ( rs.getString( pos++ ))));

                long thisWorkplaceElementColumnIndex = JdbcUtility.getLong (rs, pos++);

                // The same column-closing rule as in load.
                if ( thisWorkplaceElementColumnIndex != previousWorkplaceElementColumnIndex) {
                    // this is a new column
                    WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
                    compArrayList.toArray( pcArray );
                    col.setComponents(pcArray);
                    compArrayList.clear();
                    aWorkplace.addColumn(col);
                    col = new WorkplaceElementColumn();
                    previousWorkplaceElementColumnIndex = thisWorkplaceElementColumnIndex;
                }

                col.setWorkplaceElementColumnID(JdbcUtility.getLong (rs, pos++));
                col.setWidth(rs.getInt(pos++));

                // WorkplaceElement record
                comp.setTitle(LocalizationUtility.getLocalizedString ( rs.getString (pos++)));
                comp.setDocumentID(JdbcUtility.getLong (rs, pos++));
                // this gets stored in the db as "true" / "false" instead of 0 / 1
                comp.setMinimized("true".equals(LocalizationUtility.getLocalizedString (rs.getString(pos++))));
                comp.setHeight(rs.getInt(pos++));
                pos++; // increment position past the ROW_INDEX column
                comp.setRelativeURI( LocalizationUtility.getLocalizedString ( rs.getString(pos++) ) ); // RELATIVEURI column

                pos++; // skip OBJECTNAME column
                mimeType = LocalizationUtility.getLocalizedString ( rs.getString(pos++) ); // DOCTYPE column
                pos++; // skip SCHEDULE column
                String isRequired = LocalizationUtility.getLocalizedString ( rs.getString( pos++ ) ); // ISREQUIRED column
                comp.setRequired( "true".equals( isRequired ) );

                String isConfigurable = LocalizationUtility.getLocalizedString ( rs.getString(pos++) ); // ISCONFIGURABLE column
                comp.setConfigurable( "true".equals( isConfigurable ) );

                String isMinimizable = LocalizationUtility.getLocalizedString ( rs.getString(pos++) ); // ISMINIMIZABLE column
                // Only the exact text "false" makes an element not minimizable. Unlike load, there
                // is no "-d" rule here and the detachable flag is not set.
                comp.setMinimizable( ! "false".equals( isMinimizable ) );

                String filename =  LocalizationUtility.getLocalizedString ( rs.getString(pos++) ) ;// FILENAME column
                filename = filename == null ? "" : filename;
                String proxy = LocalizationUtility.getLocalizedString ( rs.getString(pos++) ); // PROXY column
                proxy = proxy == null ? "" : proxy;
                comp.setFilename(filename);

                // set up whether URL is external or not, and whether it is an external file, host, or source.
                boolean isLink= false;
                boolean isHTML = ( mimeType != null && mimeType.toLowerCase().startsWith( "text/html" ) );
                if( isHTML ) {
                    if( filename.toLowerCase().startsWith( "http" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "file" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "ftp" ) )
                        isLink = true;
                    else if( filename.toLowerCase().startsWith( "telnet" ) )
                        isLink = true;
                }

                if( isLink && proxy != null ) {
                    if( "0".equals( proxy ) ) {
                        comp.setExternalURL( true );
                    } else if( "1".equals( proxy )) {
                        comp.setExternalURL( true );
                    }
                }

                boolean isFolder = false;
                boolean isChannel = false;

                if( "portal/folder".equalsIgnoreCase( mimeType ) ) {
                    isFolder = true;
                    comp.setFolder( true  );
                    comp.setRelativeURI( "explorer/simplefolder/" + comp.getDocumentID() );
                }

                if( "portal/channel".equalsIgnoreCase( mimeType ) ) {
                    isChannel = true;
                    comp.setChannel( true  );
                    comp.setRelativeURI( "explorer/simplefolder/" + comp.getDocumentID());
                }

                // skip elements marked required and user does not have read permissions
                if( comp.isRequired() ) { 
                  // The same permission filter as in load.
                  Document d =
                  DocumentDbAdapter.getDocument(comp.getDocumentID());
                  if (! user.canRead(d) ) { 
                      continue; 
                  } 
                }
                compArrayList.add(comp);
            }
            DbAdapterUtility.closeResultSet (rs);

            // Closes the last column of the last page.
            if (found) {
                // Finish creating all structures for the data we found
                // Close the Arraylist containing the colArrayList by
                // converting to an array and adding that array to Workplace
                WorkplaceElement[] pcArray = new WorkplaceElement[compArrayList.size()];
                compArrayList.toArray( pcArray );
                col.setComponents(pcArray);
                aWorkplace.addColumn(col);
            }
        } catch (Exception e) {
            Log.log( e );
            // The exception is logged first, then replaced with a PortalException that carries
            // only a message.
            throw new PortalException("Workplace not found.");
        } finally {
            pool.checkIn( conn );
        }


        try {
          
            // The last page is never closed inside the loop, so its required documents are added
            // here. With no rows, this works on the placeholder, which is not returned.
            if (! disabledRequired && aWorkplace.isRequired()) {
            aWorkplace = addRequiredComponents(user, aWorkplace);
            }

        } catch (Exception e) {
            throw new PortalException( e );
        }


        Workplace[] workplacesArray = new Workplace[workplaces.size()];
        workplaces.toArray( workplacesArray );

        return workplacesArray;
    }

}
