/*
 * Stores and reads threaded discussion entries in POR_DISCUSSION and email subscriptions in
 * POR_DISCUSSION_NFY. Each entry is keyed by a discussion object key plus a path string, and
 * replies are found by prefix-matching on that path. The SQL is registered on pooled connections
 * through getConnectionPreparer. Most database methods then borrow a PreparedConnection from the
 * PortalDatabase pool, fetch a statement by its id constant, bind parameters and check the
 * connection back in inside a finally block. Reads go through resultSetToDiscussionEntries, which
 * throws ENTRY_NOT_FOUND on an empty result; callers compare that message to create the root entry
 * on demand or to choose insert over update. Inserts and deletes also adjust the owning document's
 * message count and create or delete search stubs through ProxyCommand.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.DiscussionModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.DiscussionEntry;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.record.UserRec;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles discussion entries and related functionality, such as modifying
 * the message count on the associated document.
 */
public class DiscussionDbAdapter {
    
    public static final boolean DEBUG = false;
    
    /**
     * Besides the static SQL strings, the private delete method concatenates this name directly
     * into the count and delete statements it builds at call time.
     */
    public static final String TABLE_NAME = "POR_DISCUSSION";
    
    /**
     * Action codes for sendEntryToSearchEngine, which generates a new-entry stub for IDX_INSERT,
     * an update stub for IDX_UPDATE, and does nothing for any other value.
     */
    private static final int IDX_INSERT = 1;
    private static final int IDX_UPDATE = 2;
    private static final int IDX_REMOVE = 3;
    
    /**
     * Passed as the length argument with the subject to LocalizationUtility.getASCIIString in
     * saveEntry; path and content are converted without a length argument.
     */
    private static final int SUBJECT_DB_LENGTH = 100;
    
    /**
     * Exact lookup of one entry by discussion key and path. The nine columns are in the order
     * resultSetToDiscussionEntries reads by position, so a column change here must be mirrored
     * there.
     */
    private static final String selectById = new StringBuffer()
            .append("SELECT D.OBJECTKEY,PATHID,CHILDCOUNTER,D.OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
            .append(DiscussionDbAdapter.TABLE_NAME).append(" D ")
            .append("WHERE D.OBJECTKEY = ? ")
            .append("AND PATHID = ? ")
            .toString();
    
    /**
     * The path parameter is given with a trailing % by the caller, so it matches the entry and
     * every row whose path starts with it, and DEPTH < ? caps how deep the rows go. Ordering by
     * depth puts the shallowest match first, and getDiscussionEntryTreeView drops that first row,
     * expecting it to be the entry whose path was given.
     */
    private static final String selectEntryWithDirectReplies = new StringBuffer()
            .append("SELECT D.OBJECTKEY,PATHID,CHILDCOUNTER,D.OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
            .append(DiscussionDbAdapter.TABLE_NAME).append(" D ")
            .append("WHERE D.OBJECTKEY = ? ")
            .append("AND PATHID LIKE ? ")
            .append("AND DEPTH>=0 ")
            .append("AND DEPTH < ? ")
            .append("ORDER BY DEPTH, DATEMODIFIED")
            .toString();
    
    /**
     * Every entry of one discussion except rows at depth 0; createNewBaseEntry writes the root at
     * depth 0, so the root is left out. There is no ORDER BY, so row order is whatever the
     * database returns.
     */
    private static final String selectDiscussion=new StringBuffer()
    .append("SELECT D.OBJECTKEY,PATHID,CHILDCOUNTER,D.OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" D ")
    .append("WHERE DEPTH > 0 ")
    .append("AND D.OBJECTKEY = ? ")
    .toString();
    /**
     * Rows flagged CHANGED=1 across all discussions, oldest DATEMODIFIED first. It has no
     * placeholders, which matters because getEntries(String, long, boolean, String) binds none.
     */
    private static final String selectChangedEntries=new StringBuffer()
    .append("SELECT D.OBJECTKEY,PATHID,CHILDCOUNTER,D.OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" D ")
    .append(" WHERE ")
    .append("CHANGED=1 ")
    .append("ORDER BY DATEMODIFIED")
    .toString();
    
    /**
     * Parameters 1 to 9 follow the column list and the same order as updateEntry's SET clause, so
     * saveEntry binds both statements with one sequence of calls.
     */
    private static final String addEntry=new StringBuffer()
    .append("INSERT INTO ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" ")
    .append("(OBJECTKEY,PATHID,CHILDCOUNTER,OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED) ")
    .append("VALUES (?,?,?,?,?,?,?,?,?)")
    .toString();
    
    /**
     * All nine columns are rewritten, the key columns included, and the row is located by
     * parameters 10 and 11. saveEntry fills those from the same entry, so the key columns are
     * written back with the values they already hold.
     */
    private static final String updateEntry=new StringBuffer()
    .append("UPDATE ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" ")
    .append("SET OBJECTKEY=?,PATHID=?,CHILDCOUNTER=?,OWNERID=?,SUBJECT=?,CONTENT=?,DATEMODIFIED=?,DEPTH=?,CHANGED=? ")
    .append("WHERE OBJECTKEY=? AND PATHID=?")
    .toString();
    
    /**
     * The increment is done in SQL, so it adds one to whatever the row holds when the statement
     * runs, not to the value read earlier by getNextChildCounter.
     */
    private static final String incrementChildCounter=new StringBuffer()
    .append("UPDATE ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" ")
    .append("SET CHILDCOUNTER=CHILDCOUNTER+1 ")
    .append("WHERE OBJECTKEY=? AND PATHID=?")
    .toString();
    /**
     * Read by getNextChildCounter just before incrementChildCounter runs on the same key and path.
     */
    private static final String selectChildCounter=new StringBuffer()
    .append("SELECT CHILDCOUNTER FROM ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" ")
    .append("WHERE OBJECTKEY=? AND PATHID=?")
    .toString();
    
    /**
     * Exact path match, so a subscriber of a parent entry is not returned when asking for a
     * reply's path.
     */
    private static final String selectUsersToNotify=new StringBuffer()
    .append("SELECT USERID FROM ")
    .append("POR_DISCUSSION_NFY ")
    .append("WHERE OBJECTKEY=? AND PATHID=?")
    .toString();
    
    /**
     * The statement itself does not check for an existing row, so repeated registration relies on
     * whatever constraints the table has.
     */
    private static final String insertUserToNotify=new StringBuffer()
    .append("INSERT INTO ")
    .append("POR_DISCUSSION_NFY ")
    .append("(OBJECTKEY,PATHID,USERID) ")
    .append("VALUES (?,?,?)")
    .toString();
    
    /**
     * Removes one subscription, matching key, path and user exactly.
     */
    private static final String removeUserToNotify=new StringBuffer()
    .append("DELETE FROM POR_DISCUSSION_NFY WHERE ")
    .append("OBJECTKEY=? ")
    .append("AND PATHID=? ")
    .append("AND USERID=?")
    .toString();
    
    /**
     * Prefix match on path, removing subscriptions for the entry and for every path that begins
     * with the bound pattern.
     */
    private static final String removeUsersToNotify=new StringBuffer()
    .append("DELETE FROM POR_DISCUSSION_NFY WHERE ")
    .append("OBJECTKEY=? ")
    .append("AND PATHID LIKE ?")
    .toString();
    
    /**
     * Removes every subscription of the discussion, whatever the path or user.
     */
    private static final String removeAllNotifications=new StringBuffer()
    .append("DELETE FROM POR_DISCUSSION_NFY WHERE ")
    .append("OBJECTKEY=?")
    .toString();
    
    /**
     * Only whether a row exists is used by isUserSubscribed, so the selected columns do not
     * matter.
     */
    private static final String selectIsUserSubscribed=new StringBuffer()
    .append("SELECT * FROM ")
    .append("POR_DISCUSSION_NFY ")
    .append("WHERE OBJECTKEY=? AND PATHID=? AND USERID=?")
    .toString();
    
    /**
     * Same prefix match as selectEntryWithDirectReplies but with no depth cap and no ordering.
     * removeFromSearchEngine uses it to collect every entry under a path before deleting their
     * search stubs.
     */
    private static final String selectEntryWithReplies = new StringBuffer()
    .append("SELECT D.OBJECTKEY,PATHID,CHILDCOUNTER,D.OWNERID,SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
    .append(DiscussionDbAdapter.TABLE_NAME).append(" D ")
    .append("WHERE D.OBJECTKEY = ? ")
    .append("AND PATHID LIKE ? ")
    .toString();
    /**
     * No depth filter, so the root row is included. copyAllPosts reads these columns by position,
     * skipping OBJECTKEY and DATEMODIFIED.
     */
    private static final String selectAllPostsByDiscussionId = new StringBuffer()
    .append("SELECT OBJECTKEY, PATHID, CHILDCOUNTER, OWNERID, SUBJECT, CONTENT, DATEMODIFIED, DEPTH, CHANGED FROM ")
    .append(DiscussionDbAdapter.TABLE_NAME)
    .append(" WHERE OBJECTKEY=? ")
    .toString();
    
    /**
     * Keys under which getConnectionPreparer registers each SQL string. Every id later passed to
     * getPreparedStatement must be one of those registered there.
     */
    public static final String INSERT_DISCUSSIONENTRY = "INSERT_DISCUSSIONENTRY";
    public static final String UPDATE_DISCUSSIONENTRY = "UPDATE_DISCUSSIONENTRY";
    public static final String SELECT_CHILD_COUNTER = "SELECT_CHILD_COUNTER";
    public static final String INCREMENT_CHILD_COUNTER = "INCREMENT_CHILD_COUNTER";
    public static final String SELECT_ENTRY_WITH_DIRECT_REPLIES = "SELECT_ENTRY_WITH_DIRECT_REPLIES";
    public static final String SELECT_DISCUSSIONENTRY = "SELECT_DISCUSSIONENTRY";
    public static final String SELECT_DISCUSSION="SELECT_DISCUSSION";
    public static final String SELECT_CHANGED_DISCUSSIONENTRIES="SELECT_CHANGED_DISCUSSIONENTRIES";
    public static final String SELECT_USERS_TO_NOTIFY="SELECT_USERS_TO_NOTIFY";
    public static final String INSERT_USER_TO_NOTIFY="INSERT_USER_TO_NOTIFY";
    public static final String REMOVE_USER_TO_NOTIFY = "REMOVE_USER_TO_NOTIFY";
    public static final String REMOVE_USERS_TO_NOTIFY="REMOVE_USERS_TO_NOTIFY";
    public static final String REMOVE_ALL_NOTIFICATIONS="REMOVE_ALL_NOTIFICATIONS";
    public static final String SELECT_IS_USER_SUBSCRIBED="SELECT_IS_USER_SUBSCRIBED";
    public static final String SELECT_ENTRY_WITH_REPLIES = "SELECT_ENTRY_WITH_REPLIES";
    public static final String SELECT_ALL_POSTS_BY_DISCUSSION_ID = "SELECT_ALL_POSTS_BY_DISCUSSION_ID";

    /**
     * Thrown by resultSetToDiscussionEntries on an empty result. getDiscussionEntryTreeView,
     * saveDiscussionEntry and delete(long) compare the message text exactly, so rewording it
     * changes their control flow.
     */
    public static final String ENTRY_NOT_FOUND = "No discussion entries were found.";
    
    /**
     * Returned by parseForDiscussionId when the text before the slash is not a number.
     * getChangedEntries also passes it, but its query binds no id.
     */
    private static final long NO_ID = -1;
    private static final int NO_DEPTH = -1;
    
    /**
     * Generic constructor, not used because this is a static class
     */
    private DiscussionDbAdapter() {
    }
    
    /**
     * Registers the prepared statements used by this adapter on a connection
     */
    public static ConnectionPreparer getConnectionPreparer() {
        // The anonymous preparer registers all sixteen statements on the given connection. It must
        // have run on a pooled connection before any method here asks that connection for a
        // statement by id.
        return new ConnectionPreparer() {
            public void prepareConnection(PreparedConnection connection) throws SQLException {
                // add statement to add an entry to the database
                connection.addPreparedStatement(INSERT_DISCUSSIONENTRY, addEntry);
                
                // add statement to update an entry in the database
                connection.addPreparedStatement(UPDATE_DISCUSSIONENTRY, updateEntry);
                connection.addPreparedStatement(INCREMENT_CHILD_COUNTER, incrementChildCounter);
                connection.addPreparedStatement(SELECT_CHILD_COUNTER, selectChildCounter);
                // The id SELECT_DISCUSSIONENTRY is mapped to the selectById string; the two names
                // differ but refer to the same query.
                connection.addPreparedStatement(SELECT_DISCUSSIONENTRY, selectById);
                connection.addPreparedStatement(SELECT_ENTRY_WITH_DIRECT_REPLIES, selectEntryWithDirectReplies);
                connection.addPreparedStatement(SELECT_DISCUSSION,selectDiscussion);
                connection.addPreparedStatement(SELECT_CHANGED_DISCUSSIONENTRIES,selectChangedEntries);
                connection.addPreparedStatement(SELECT_USERS_TO_NOTIFY, selectUsersToNotify);
                connection.addPreparedStatement(INSERT_USER_TO_NOTIFY, insertUserToNotify);
                connection.addPreparedStatement(REMOVE_USER_TO_NOTIFY, removeUserToNotify);
                connection.addPreparedStatement(REMOVE_USERS_TO_NOTIFY, removeUsersToNotify);
                connection.addPreparedStatement(REMOVE_ALL_NOTIFICATIONS, removeAllNotifications);
                connection.addPreparedStatement(SELECT_IS_USER_SUBSCRIBED, selectIsUserSubscribed);
                connection.addPreparedStatement(SELECT_ENTRY_WITH_REPLIES, selectEntryWithReplies);
                connection.addPreparedStatement(SELECT_ALL_POSTS_BY_DISCUSSION_ID, selectAllPostsByDiscussionId);
            }
        };
    }
    
    
    /**
     * Returns all discussion entries that have been created/updated since last indexing
     * @return DiscussionEntry[]
     * @throws PortalException
     */
    public static DiscussionEntry[] getChangedEntries() throws PortalException{
        
        // The changed-entries statement has no placeholders, so the empty path and NO_ID passed
        // below are never bound.
        String sqlId = SELECT_CHANGED_DISCUSSIONENTRIES;
        
        // multipleEntries is true, so every flagged row is returned. An empty result comes back as
        // a new PortalException wrapping the not-found exception, because getEntries wraps every
        // failure.
        return getEntries("", NO_ID, true, sqlId);
    }
    
    /**
     * Returns a noninclusive collection of discussion entries based on discussionId
     * @param discussionId
     * @return DiscussionEntry[]
     * @throws PortalException
     */
    public static DiscussionEntry[] getDiscussion(long discussionId) throws PortalException {
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List result = null;
        
        try {
            
            conn = pool.borrowPreparedConnection();
            
            ps = conn.getPreparedStatement(SELECT_DISCUSSION);
            
            JdbcUtility.setLong(ps, 1, discussionId);
            
            rs = ps.executeQuery();
            
            // When the discussion has no reply rows this throws ENTRY_NOT_FOUND. The catch below
            // turns any PortalException from this block into an empty list, so a discussion
            // holding only its root yields an empty array.
            result = resultSetToDiscussionEntries(rs, true);
        
        }
        catch (SQLException e) {
            // SQL failures are wrapped and rethrown; the finally block still closes the result set
            // and returns the connection first.
            throw new PortalException(e);
        }
        catch (PortalException e) {
            
            result=new LinkedList();
        }
        
        finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
        
        if (result == null) {
            return null;
        }
        
        DiscussionEntry[] entries = new DiscussionEntry[result.size()];
        result.toArray(entries);
        
        return entries;
    }
    
    /**
     * Returns the entries along the given paths together with their direct replies
     * @param entryDepth
     * @param entryPaths
     * @param discussionId
     * @return
     */
    public static DiscussionEntry[] getDiscussionEntryTreeView(int entryDepth, String[] entryPaths, long discussionId) throws PortalException {

        // A LinkedList lets each level's batch be spliced in at a computed index instead of
        // appended.
        LinkedList allEntries=new LinkedList();

        String sqlId = SELECT_ENTRY_WITH_DIRECT_REPLIES;

        try {
        	// entryPaths must hold, from index 0 upward, the path of each level from the root
        	// down. An entryDepth larger than entryPaths.length throws
        	// ArrayIndexOutOfBoundsException inside the loop.
        	for(int currentDepth=0; currentDepth<entryDepth; currentDepth++){
            
	            // The depth cap is currentDepth+2, so at level 0 with the root path only depths 0
	            // and 1 come back: the root and its direct replies. At level 1 the cap is 3,
	            // returning rows under entryPaths[1] with depth 0 to 2. getEntries throws
	            // ENTRY_NOT_FOUND when nothing matches.
	            List moreEntries = getEntries((currentDepth+2), new StringBuffer()
	                    .append(entryPaths[currentDepth]).append("%").toString(), discussionId, sqlId);
	
	            // Finds where this level's parent already sits in the accumulated list, so its
	            // replies land right after it. On the first pass the list is empty and the point
	            // is 0.
	            int insertPoint=calculateInsertPoint(entryPaths[currentDepth], allEntries);
	
	            // The condition always holds because currentDepth starts at 0. The first,
	            // shallowest row is dropped because it is the entry at entryPaths[currentDepth]:
	            // at level 0 that is the root, which is therefore never returned, and deeper
	            // levels drop the entry an earlier pass already added.
	            if(currentDepth>=0)
	                moreEntries.remove(0);
	            
	            allEntries.addAll(insertPoint, moreEntries);
	        }
        }
        catch (SQLException sqlException) {
            throw new PortalException(sqlException);
        }
        catch(PortalException pe){
            // Only a not-found result for a single-path request is treated as a missing root. The
            // root is created and the array built so far is returned; any other PortalException,
            // including not-found at a deeper level of a multi-level request, is rethrown.
            if(pe.getMessage().equals(ENTRY_NOT_FOUND) && entryPaths.length==1){
                
                //base entry must be missing, create a base entry do not create a reply
                createNewBaseEntry(discussionId);
            }
            else{
                throw pe;
            }
        }
        
        DiscussionEntry[] result = new DiscussionEntry[allEntries.size()];
        allEntries.toArray(result);
        
        return result;
    }
    
    /**
     * The entries are stored flat, but always ordered correctly by datecreated and depth and association with parent
     * Calculates an insertion point (by index) based on a path. This is necessary when adding new entries to a 
     * larger set of entries
     * @param thePath
     * @param entries
     * @return
     */
    private static int calculateInsertPoint(String thePath,List entries){
        // An empty path or an empty list means insertion at the head.
        if(thePath.length()==0 || entries.size()==0)
            return 0;
        
        int result=0;
        
        // Linear scan for the first entry whose path equals thePath. For [A, B, C] where C has
        // that path, i is 2 and the method returns 3, the end of the list. If nothing matches,
        // result stays 0 and the method returns 1, just after the first element.
        for(int i=0; i<entries.size(); i++){
            if(((DiscussionEntry)entries.get(i)).getPathId().equals(thePath)){
                result=i;
                break;
            }
        }
        
        // The increment places new entries directly after the matching parent, not in front of it.
        result++;
        
        return result;
        
    }
    
    /**
     * Entry points to getting a discussion entry
     * @param uid
     * @return
     * @throws PortalException
     */
    public static DiscussionEntry getDiscussionEntry(String uid) throws PortalException{
        
        // The uid is split at its first slash into a numeric discussion id and a trimmed path; for
        // example "42/xyz" gives id 42 and path "xyz". A uid without a slash makes
        // parseForDiscussionId throw StringIndexOutOfBoundsException.
        long discussionId=parseForDiscussionId(uid);
        String entryPath=parseForEntryPath(uid);
        
        return getDiscussionEntry(entryPath,discussionId);
    }
    
    /**
     * Returns the entry at the given path; the root entry is created if it is missing
     * @param entryPath
     * @param discussionId
     * @return
     */
    public static DiscussionEntry getDiscussionEntry(String entryPath, long discussionId) throws PortalException {

        DiscussionEntry result = null;
        String sqlId = SELECT_DISCUSSIONENTRY;
        List entry=null;

        try {
            
                try{
                    // getEntry either returns an entry or throws, because an empty result raises
                    // ENTRY_NOT_FOUND inside it.
                    result = getEntry(entryPath,discussionId, sqlId);
                }
                catch(PortalException pe){
                    // Only the root path is recovered. Any PortalException while reading the root,
                    // not only not-found, leads to inserting a root built from the discussion's
                    // object record and reading it again. For any other path the exception goes to
                    // the caller.
                    if(DiscussionEntry.DISCUSSION_ROOT.equals(entryPath)){
                        
                        createNewBaseEntry(discussionId);
                       
                        // This second read is not guarded, so if the root row still cannot be
                        // read, its exception propagates.
                        result = getEntry(entryPath,discussionId, sqlId);
                    }
                    else{
                        throw pe;
                    }
                }
        }
        catch (SQLException e) {
            // SQL errors from either read are wrapped into PortalException.
            throw new PortalException(e);
        }
        
        return result;
        
    }
    
    /**
     * Duplicates every row of oldDiscussionId, root included, under newDiscussionId, then renames
     * the new root after the new document. Path, child counter, owner, subject, content, depth and
     * changed flag are copied; the date becomes the current time in seconds. Each row goes through
     * setDiscussionEntry, so it is inserted or updated depending on whether its path already
     * exists under the new key, and each insert with a non-blank path bumps the new document's
     * message count.
     */
    public static void copyAllPosts(long oldDiscussionId, long newDiscussionId) throws PortalException {
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement psSelectOld = null;
        ResultSet rs = null;
        
        String selectOldPosts = SELECT_ALL_POSTS_BY_DISCUSSION_ID;
        
        DiscussionEntry newEntry;
        Document newDoc;
        DiscussionEntry newRootEntry;
        int rowIndex = 1;
        
        try {
            conn = pool.borrowPreparedConnection();
            psSelectOld = conn.getPreparedStatement(selectOldPosts);
            
            JdbcUtility.setLong(psSelectOld, 1, oldDiscussionId);
            
            rs = psSelectOld.executeQuery();
            
            while (rs.next()) {
                // rowIndex is reset for each row and advanced past column 1, because the old
                // OBJECTKEY is replaced by newDiscussionId.
                rowIndex = 1;
                
                newEntry = new DiscussionEntry();
                newEntry.setObjectKey(newDiscussionId);
                rowIndex++;
                // Unlike resultSetToDiscussionEntries, the string columns are not passed through
                // preventNull or trimmed before localization.
                newEntry.setPathId(LocalizationUtility.getLocalizedString(rs.getString(rowIndex)));
                rowIndex++;
                newEntry.setChildCounter(rs.getInt(rowIndex));
                rowIndex++;
                newEntry.setOwnerKey(JdbcUtility.getLong(rs, rowIndex));
                rowIndex++;
                newEntry.setSubject(LocalizationUtility.getLocalizedString(rs.getString(rowIndex)));
                rowIndex++;
                newEntry.setContent(LocalizationUtility.getLocalizedString(rs.getString(rowIndex)));
                // Column 7, the stored date, is skipped by the double increment that follows, so
                // depth is read from column 8 and the changed flag from column 9.
                newEntry.setDate(System.currentTimeMillis() / 1000);
                rowIndex++;
                rowIndex++;
                newEntry.setDepth(rs.getInt(rowIndex));
                rowIndex++;
                newEntry.setChanged(rs.getInt(rowIndex) == 1);
                
                // Each save borrows its own pooled connection while this method still holds conn
                // for the open result set, so the loop uses at least two pool connections at once.
                setDiscussionEntry(newEntry);
            }
            
            // These run after all rows are copied. If the old discussion had no root,
            // getDiscussionEntry creates one for the new key from its object record.
            newDoc = DocumentDbAdapter.getDocument(newDiscussionId);
            newRootEntry = getDiscussionEntry(DiscussionEntry.DISCUSSION_ROOT, newDiscussionId);
            // The copied root keeps the old subject until here; it is replaced with the new
            // document's name and saved again as an update.
            newRootEntry.setSubject(newDoc.getObjectName());
            setDiscussionEntry(newRootEntry);
        }
        catch (Exception e) {
            // Every failure, PortalException included, is wrapped in a new PortalException. Rows
            // saved before the failure remain, because each save runs on its own connection and
            // commits separately.
            e.printStackTrace();
            throw new PortalException(e);
        }
        finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
    }

    /**
     * 
     * @param entryPath
     * @param discussionId
     * @param sqlId
     * @return
     */
    private static DiscussionEntry getEntry(String entryPath, long discussionId,
            String sqlId) throws SQLException, PortalException{
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List tmpresult = null;
        
        DiscussionEntry result = null;
        
        try {
            
            conn = pool.borrowPreparedConnection();
            
            ps = conn.getPreparedStatement(sqlId);
            
            // Parameter 2 is the path after preventNull, so a null or empty path is looked up as a
            // single space.
            JdbcUtility.setLong(ps, 1, discussionId);
            
            // EVERY DATABASE WRITE AND READ MUST BE PASSED THROUGH THE LOCALIZATION UTILITY
            ps.setString(2, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            
            rs = ps.executeQuery();
            
            // All matching rows are converted, each with a user lookup, but only the first is
            // kept. An empty result throws ENTRY_NOT_FOUND here, so result is never null when the
            // method returns normally.
            tmpresult=resultSetToDiscussionEntries(rs,true);
            
            if(!tmpresult.isEmpty())
                result = (DiscussionEntry)tmpresult.get(0);
        }
        
        finally {
            // Failures reach the caller unwrapped; the finally block only closes the result set
            // and returns the connection.
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
        
        return result;
    }
    
    /**
     * 
     * @param depth
     * @param entryPath
     * @param discussionId
     * @param sqlId
     * @return
     */
    private static List getEntries(int depth, String entryPath, long discussionId,
            String sqlId) throws SQLException, PortalException{
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        List result=null;
        
        try {
            
            conn = pool.borrowPreparedConnection();
            
            ps = conn.getPreparedStatement(sqlId);
            
            // Parameters 1 to 3 are the discussion id, the path pattern and the depth cap, in the
            // order selectEntryWithDirectReplies expects. The caller supplies the % wildcard, and
            // a null or empty pattern becomes a single space.
            JdbcUtility.setLong(ps, 1, discussionId);
            
            // EVERY DATABASE WRITE AND READ MUST BE PASSED THROUGH THE LOCALIZATION UTILITY
            ps.setString(2, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            
            ps.setInt(3, depth);

            rs = ps.executeQuery();
            
            // An empty result throws ENTRY_NOT_FOUND, which getDiscussionEntryTreeView checks by
            // message.
            result=resultSetToDiscussionEntries(rs, true);

        }
        
        finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }

        return result;
    }

    /**
     * Converts a resultset into a list of discussion entries or the first entry in a result set
     * @param rs
     * @param multipleEntries
     * @return
     * @throws PortalException
     * @throws SQLException
     */
    private static List resultSetToDiscussionEntries(ResultSet rs, boolean multipleEntries)  throws PortalException, SQLException{
        
        ArrayList deList=new ArrayList();
        
        // Columns are read by position 1 to 9, so any query passed here must select OBJECTKEY,
        // PATHID, CHILDCOUNTER, OWNERID, SUBJECT, CONTENT, DATEMODIFIED, DEPTH and CHANGED in that
        // order.
        while (rs.next()) {
            
            DiscussionEntry de = new DiscussionEntry();
            // The string columns below are null-guarded and trimmed before localization. A null,
            // empty or single-space value therefore all arrive as an empty string, undoing the
            // placeholder space saveEntry writes.
            de.setObjectKey(JdbcUtility.getLong(rs, 1));
            
            // EVERY DATABASE WRITE AND READ MUST BE PASSED THROUGH THE LOCALIZATION UTILITY
            de.setPathId(LocalizationUtility.getLocalizedString(DiscussionDbAdapter.preventNull(rs.getString(2)).trim()));
            
            de.setChildCounter(rs.getInt(3));
            de.setOwnerKey(JdbcUtility.getLong(rs, 4));
            
            // EVERY DATABASE WRITE AND READ MUST BE PASSED THROUGH THE LOCALIZATION UTILITY
            de.setSubject(LocalizationUtility.getLocalizedString(DiscussionDbAdapter.preventNull(rs.getString(5)).trim()));
            
            // EVERY DATABASE WRITE AND READ MUST BE PASSED THROUGH THE LOCALIZATION UTILITY
            de.setContent(LocalizationUtility.getLocalizedString(DiscussionDbAdapter.preventNull(rs.getString(6)).trim()));
            de.setDate(JdbcUtility.getLong(rs, 7));
            de.setDepth(rs.getInt(8));
            // CHANGED is written as 1 or 0 by saveEntry; any value other than 1 reads as false.
            de.setChanged(rs.getInt(9) == 1);
            // The name format is looked up again for every row. When it is missing or blank, the
            // author is the user's plain object name.
            String discussionNameFormat=Local.getInstance().get("discussion.board.display.name.format");
            // One user lookup per row. When it returns null, author and email are left unset on
            // the entry.
            User currentUser=UserDbAdapter.getUser(de.getOwnerKey());
            
            if(currentUser != null) {
	            if(discussionNameFormat!=null && discussionNameFormat.trim().length()!=0) {
	                de.setAuthor(DiscussionModule.formatName(discussionNameFormat, currentUser));
	            }
	            else {
	                de.setAuthor(currentUser.getObjectName());
	            }
	            de.setEmail(currentUser.getUserRec().getEmail());
            }
            
            deList.add(de);
            
            // With multipleEntries false the loop stops after converting the first row.
            if(!multipleEntries){
                break;
            }
        }
        
        // if nothing was found, then throw a new portal exception
        if (!(deList.size()>0)) {
            throw new PortalException(ENTRY_NOT_FOUND);
        }
        
        return deList;
    }
    
    /**
     * 
     * @param pathId
     * @param discussionId
     * @param multipleEntries
     * @param sqlId
     * @return
     * @throws PortalException
     */
    private static DiscussionEntry[] getEntries(String pathId, long discussionId,
            boolean multipleEntries, String sqlId) throws PortalException {
        
        String parentsPath = null;
        
        int depth = -1;
    
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
    
        try {
            conn = pool.borrowPreparedConnection();
            
            DiscussionEntry[] result = null;
            ResultSet rs = null;
        
            // No parameters are bound, so sqlId must name a statement without placeholders, such
            // as the changed-entries query.
            PreparedStatement ps = conn.getPreparedStatement(sqlId);
        
            rs = ps.executeQuery();
        
            List entries = DiscussionDbAdapter.resultSetToDiscussionEntries(rs,multipleEntries);
            result = new DiscussionEntry[entries.size()];
            entries.toArray(result);
            
            return result;
        }
        
        catch (Exception e) {
            // Every failure, including ENTRY_NOT_FOUND for an empty result, is wrapped in a new
            // PortalException.
            throw new PortalException(e);
        }
        
        finally {
            pool.checkIn(conn);
        }
    }
    
    /**
     * Creates the root entry of a discussion
     *
     */
    private static void createNewBaseEntry(long discussionKey) throws PortalException {
        try {
            DiscussionEntry baseEntry=new DiscussionEntry();
            // The root is built from the discussion's object record: its name becomes the subject,
            // its description the content, and its owner the entry owner.
            ObjectRec baseObject=ObjectRecDbAdapter.getObject(discussionKey);
            
            baseEntry.setObjectKey(discussionKey);
            baseEntry.setPathId(DiscussionEntry.DISCUSSION_ROOT);
            // The counter starts at 1, so the first getNextChildCounter call for the root returns
            // 1 and leaves 2 stored.
            baseEntry.setChildCounter(1);
            baseEntry.setContent(baseObject.getDescription());
            baseEntry.setOwnerKey(baseObject.getOwnerKey());
            baseEntry.setSubject(baseObject.getObjectName());
            // Flagged as changed so getChangedEntries picks it up; depth 0 keeps it out of
            // getDiscussion's DEPTH > 0 query.
            baseEntry.setChanged(true);
            baseEntry.setDepth(0);
            // Dates are kept in epoch seconds, the same unit copyAllPosts uses.
            baseEntry.setDate(System.currentTimeMillis() / 1000);
            
            // force the base entry to insert
            saveDiscussionEntry(baseEntry, true);
        }
        catch (Exception e) {
            // Any failure, including a missing object record, is printed and wrapped in a new
            // PortalException.
            e.printStackTrace();
            throw new PortalException(e);
        }
    }
    
    /**
     * Saves without forcing an insert, so saveDiscussionEntry first probes for an existing row and
     * then picks update or insert.
     */
    public static void setDiscussionEntry(DiscussionEntry discussionEntry) throws PortalException {
        saveDiscussionEntry(discussionEntry, false);
    }
    
    private static void saveDiscussionEntry(DiscussionEntry discussionEntry, boolean isnew) throws PortalException {
        
        String sqlId = null;
        
        // The forced insert skips the existence probe; createNewBaseEntry relies on this.
        if (isnew) {
            sqlId = INSERT_DISCUSSIONENTRY;
        }
        else {
            try {
                // A successful probe selects update. For the root path, getDiscussionEntry first
                // creates a missing root, so saving a root entry always ends as an update of that
                // freshly created row.
                getDiscussionEntry(discussionEntry.getPathId(),discussionEntry.getObjectKey());
                sqlId = UPDATE_DISCUSSIONENTRY;
            }
            catch(PortalException pe){
                // Only the exact not-found message selects insert; any other probe failure is
                // wrapped and rethrown before a connection is borrowed.
                if(pe.getMessage().equals(ENTRY_NOT_FOUND))
                    sqlId = INSERT_DISCUSSIONENTRY;
                else
                    throw new PortalException(pe);
            }
        }
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        
        try {
            conn = pool.borrowPreparedConnection();
            // The row write and the message count update both run before the commit. The
            // search-stub update runs after the commit.
            conn.startTransaction();

            saveEntry(conn, discussionEntry, sqlId);
            // The count grows by 1 only for inserts whose path is not blank after trimming, and
            // updates never change it. The entry's date becomes the document's last-modified time.
            if(sqlId.equals(INSERT_DISCUSSIONENTRY) && discussionEntry.getPathId().trim().length()>0){
                DiscussionDbAdapter.updateMessageCount(discussionEntry.getObjectKey(), discussionEntry
                        .getDate(), discussionEntry.getOwnerKey(), 1);
            }
            conn.commitTransaction();

            
            // The search action follows the statement actually used: an update sends IDX_UPDATE,
            // an insert sends IDX_INSERT.
            int indexAction = DiscussionDbAdapter.IDX_INSERT;
            
            if (sqlId.equals(DiscussionDbAdapter.UPDATE_DISCUSSIONENTRY)) {
                indexAction = DiscussionDbAdapter.IDX_UPDATE;
            }
            
            DiscussionDbAdapter.sendEntryToSearchEngine(discussionEntry, indexAction);
        }
        
        catch (Exception e) {
            // When a connection was borrowed, the failure is handed to rollbackTransaction and not
            // rethrown from this block; only a failure to borrow is wrapped and thrown. A
            // search-stub failure after the commit also lands here.
            if (conn != null) {
                conn.rollbackTransaction(e);
            }
            else {
                throw new PortalException(e);
            }
        }

        finally {
            pool.checkIn(conn);
        }
    }
    
    /**
     * Convenience for sending email out when a message is added or posted
     * @param discussionId
     * @param entryPath
     * @return
     * @throws PortalException
     */
    public static UserRec[] getUsersToNotify(long discussionId, String entryPath) throws PortalException {
        
        String sqlId = SELECT_USERS_TO_NOTIFY;
        
        PortalDatabase.getInstance();
        
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        ArrayList tmpUserList=new ArrayList();
        UserRec[] users=null;
        
        try {
            conn = pool.borrowPreparedConnection();
            ps = conn.getPreparedStatement(sqlId);
            JdbcUtility.setLong(ps,1, discussionId);
            // The path must match exactly; a null or empty path is looked up as a single space.
            ps.setString(2, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            rs = ps.executeQuery();
            while(rs.next()){
                long userId=JdbcUtility.getLong(rs,1);
                // One user-record lookup per subscription row. The array keeps query order and
                // holds whatever getUser returns for each id.
                UserRec user=UserRecDbAdapter.getUser(userId);
                tmpUserList.add(user);
            }
            
            // With no subscribers the result is a zero-length array, not null.
            int numUsers=tmpUserList.size();
            users=new UserRec[numUsers];
            
            for(int i=0; i<numUsers; i++){
                users[i]=(UserRec)tmpUserList.get(i);
            }
            
            
        }
        
        catch (Exception e) {
            // Any failure, including a failing user lookup, is printed and wrapped in a new
            // PortalException.
            e.printStackTrace();
            throw new PortalException(e);
        }
        
        finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
        
        return users;
    }

    /**
     * Determines is a user is subscribed to the entry or not
     * @param discussionId
     * @param entryPath
     * @param userId
     * @return
     * @throws PortalException
     */
    public static boolean isUserSubscribed(long discussionId, String entryPath, long userId)
            throws PortalException {

        boolean isRegistered=false;
        
        String sqlId = SELECT_IS_USER_SUBSCRIBED;
        
        PortalDatabase.getInstance();
        
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            
            // The column counter advances after each bind, keeping parameters 1 to 3 in the order
            // of selectIsUserSubscribed.
            int column = 1;
            
            conn = pool.borrowPreparedConnection();
            ps = conn.getPreparedStatement(sqlId);
            JdbcUtility.setLong(ps,column++, discussionId);
            ps.setString(column++, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            JdbcUtility.setLong(ps,column++, userId);
            rs = ps.executeQuery();
            
            // One matching row is enough; further rows are not read.
            if(rs.next()){
                isRegistered=true;
            }
        
        }catch (Exception e) {
            e.printStackTrace();
            throw new PortalException(e);
        }
       
        finally {
            DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
        }
        
        return isRegistered;
    }
    /**
     * Registers a user for email notification
     * @param discussionKey
     * @param entryPath
     * @param userId
     * @throws PortalException
     */
    public static void registerEmailNotification( long discussionKey, String entryPath, long userId)
            throws PortalException {
        
        String sqlId = INSERT_USER_TO_NOTIFY;
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        
        try {
            
            int column = 1;
            
            conn = pool.borrowPreparedConnection();
            
            ps = conn.getPreparedStatement(sqlId);
            
            JdbcUtility.setLong(ps, column++, discussionKey);
            // The path is null-guarded like the other exact-match methods, so the subscription is
            // stored under the same value a later exact lookup binds.
            ps.setString(column++, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            JdbcUtility.setLong(ps, column++, userId);
            // The insert is committed on this connection before it goes back to the pool.
            ps.executeUpdate();
            conn.commitTransaction();
        }
        catch (Exception e) {
            // The same pattern as the other writes: with a borrowed connection the failure goes to
            // rollbackTransaction; without one it is wrapped and thrown.
            if (conn != null) {
                conn.rollbackTransaction(e);
            }
            else {
                throw new PortalException(e);
            }
        }
        finally {
            pool.checkIn(conn);
        }
        
    }
    
    /**
     * Unregisters a user for email notification
     * @param discussionKey
     * @param entryPath
     * @param userId
     * @throws PortalException
     */
    public static void unRegisterEmailNotification( long discussionKey, String entryPath, long userId)
            throws PortalException {
        
        String sqlId = REMOVE_USER_TO_NOTIFY;
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        
        try {
            
            int column = 1;
            
            conn = pool.borrowPreparedConnection();
            
            ps = conn.getPreparedStatement(sqlId);
            
            JdbcUtility.setLong(ps, column++, discussionKey);
            // Only the exact key, path and user row is removed; subscriptions on replies under
            // this path remain.
            ps.setString(column++, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(entryPath)));
            JdbcUtility.setLong(ps, column++, userId);
            ps.executeUpdate();
            conn.commitTransaction();
        }
        catch (Exception e) {
            if (conn != null) {
                conn.rollbackTransaction(e);
            }
            else {
                throw new PortalException(e);
            }
        }
        finally {
            pool.checkIn(conn);
        }
        
    }
    
    /**
     * Removes all email notifications for the entry at the given path and its replies
     *
     */
    public static void unRegisterEmailNotificationIncludeReplies( long discussionKey, String entryPath)
    		throws PortalException {
    	
    	String sqlId = REMOVE_USERS_TO_NOTIFY;
    	
    	PortalDatabase.getInstance();
    	PreparedConnectionPool pool = PortalDatabase.getPool();
    	PreparedConnection conn = null;
    	PreparedStatement ps = null;
    	
    	try {
    		
    		int column = 1;
    		
    		conn = pool.borrowPreparedConnection();
    		
    		ps = conn.getPreparedStatement(sqlId);
    		
    		JdbcUtility.setLong(ps, column++, discussionKey);
    		// The % is appended before localization and without preventNull, so path "p" removes
    		// subscriptions for "p" and for every path starting with "p", and a null path becomes
    		// the literal pattern "null%".
    		ps.setString(column++, LocalizationUtility.getASCIIString(entryPath+"%"));
    		ps.executeUpdate();
    		conn.commitTransaction();
    	}
    	catch (Exception e) {
    		if (conn != null) {
    			conn.rollbackTransaction(e);
    		}
    		else {
    			throw new PortalException(e);
    		}
    	}
    	finally {
    		pool.checkIn(conn);
    	}
    	
    }
    
    /**
     * Removes all email notifications of the discussion.
     * @param discussionKey
     * @param entryPath
     * @param userId
     * @throws PortalException
     */
    public static void unRegisterAllEmailNotifications(long discussionKey, String entryPath, long userId)
    		throws PortalException {
    	
    	String sqlId = REMOVE_ALL_NOTIFICATIONS;
    	
    	PortalDatabase.getInstance();
    	PreparedConnectionPool pool = PortalDatabase.getPool();
    	PreparedConnection conn = null;
    	PreparedStatement ps = null;
    	
    	try {
    		
    		int column = 1;
    		
    		conn = pool.borrowPreparedConnection();
    		
    		ps = conn.getPreparedStatement(sqlId);
    		
    		// Only the discussion key is bound, so every subscription of the discussion is removed
    		// whatever entryPath and userId hold.
    		JdbcUtility.setLong(ps, column++, discussionKey);
    		ps.executeUpdate();
    		conn.commitTransaction();
    	}
    	catch (Exception e) {
    		if (conn != null) {
    			conn.rollbackTransaction(e);
    		}
    		else {
    			throw new PortalException(e);
    		}
    	}
    	finally {
    		pool.checkIn(conn);
    	}
    	
    }
    
    /**
     * This registers with the discussion object the number of messages posted to this
     * discussion board
     *
     */
    private static void updateMessageCount(long discussionKey, long modificationTime, long userId, int delta) throws PortalException {
        
        try{
            Document doc=DocumentDbAdapter.getDocument(discussionKey);
            
            // Adds delta to the stored count and clamps at zero; for example a count of 3 with
            // delta -5 stores 0.
            int newCount=doc.getObjectRec().getMessageCount()+delta;
            
            if(newCount<0){
                newCount=0;
            }
            
            doc.getObjectRec().setMessageCount(newCount);
            // The document's last-modified time is also set: to the entry's date on insert, and to
            // the deleted entry's date on delete.
            doc.getObjectRec().setLastModifiedDateTime(modificationTime);
            // The document is saved on behalf of userId, the owner of the inserted or deleted
            // entry.
            DocumentDbAdapter.saveDocument(doc,userId);
            
        }
        catch(PortalException pe){
            // a document that no longer exists is ignored
            if(!pe.getMessage().startsWith("Repository file not found")){
                throw pe;
            }
        }
    }
    
    /**
     * Generates a search stub for the entry, as new or updated entry depending on the index action
     * @param discussionEntry
     * @param indexAction
     * @throws PortalException
     */
    private static void sendEntryToSearchEngine(DiscussionEntry discussionEntry, int indexAction) throws PortalException {
            
            // Both parses run before the try, so a uid without a slash throws
            // StringIndexOutOfBoundsException here without being wrapped.
            long discussionKey=parseForDiscussionId(discussionEntry.getUID());
            String entryPath=parseForEntryPath(discussionEntry.getUID());
        
        try{
            // IDX_INSERT asks for a new stub and IDX_UPDATE for a replacement; any other code
            // generates nothing.
            if(IDX_INSERT==indexAction){
                ProxyCommand.generateSearchStub(discussionEntry,true);
            }
            else if(IDX_UPDATE==indexAction){
                ProxyCommand.generateSearchStub(discussionEntry,false);
            }
        }catch(Exception e){
            throw new PortalException(e);
        }
    }
    
    /**
     * Removes an entry or its corresponding threads (including subthreads) from search engine
     * @param discussionEntry
     * @throws PortalException
     */
    private static void removeFromSearchEngine(DiscussionEntry discussionEntry) throws PortalException{

        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        List result = null;
        
        try{
            conn = pool.borrowPreparedConnection();
            ps = conn.getPreparedStatement(SELECT_ENTRY_WITH_REPLIES);
            
            JdbcUtility.setLong(ps, 1, discussionEntry.getObjectKey());
            // The entry's own path plus % collects the entry and every entry whose path starts
            // with it. No preventNull is applied here.
            ps.setString(2, LocalizationUtility.getASCIIString(discussionEntry.getPathId()+"%"));
            rs = ps.executeQuery();
            
            // If nothing matches, the resulting ENTRY_NOT_FOUND is wrapped like any other failure,
            // so removing stubs for an entry with no stored row fails.
            result=resultSetToDiscussionEntries(rs, true);
            
            String[] paths = getUniquePathsFromList(result);
            
            for(int i=0; i<paths.length; i++){
            	// One delete call per entry, using each entry's uid.
            	ProxyCommand.deleteSearchStub(paths[i]);
            }
        }
        catch(Exception e){
        	e.printStackTrace();
            throw new PortalException(e);
        }
    	finally {
    		DbAdapterUtility.closeResultSet(rs);
            pool.checkIn(conn);
    	}
    }
    
    /**
     * Gets unique paths from list of discussionentry objects
     * @param entries
     * @return String[]
     */
    private static String[] getUniquePathsFromList(List entries) {
    	// Returns one uid per entry in list order; duplicate uids are kept.
    	String[] paths = new String[entries.size()];
    	
    	for(int i=0; i<entries.size(); i++){
    		DiscussionEntry de=(DiscussionEntry) entries.get(i);
    		paths[i]=de.getUID();
    	}
    	
    	return paths;
    }
    
    
    /**
     * Parses for discussion identifier
     * @param uid
     * @return long discussionId
     */
    private static long parseForDiscussionId(String uid){
        
        // The text before the first slash is the id, trimmed before parsing; " 42 /xyz" gives 42.
        // With no slash, indexOf returns -1 and substring throws.
        int end=uid.indexOf("/");
        
        String key=uid.substring(0, end);
        
        long objectKey=NO_ID;
        
        try {
            objectKey=Long.parseLong(key.trim());
            
        }
        catch (Exception e) {
            Log.log(e);
        }
        
        return objectKey;
    }
    
    /**
     * Parses for entryPath
     * @param uid
     * @return
     */
    private static String parseForEntryPath(String uid){
        
        // Everything after the first slash, trimmed; "42/xyz" gives "xyz". With no slash, start+1
        // is 0 and the whole trimmed uid is returned.
        int start=uid.indexOf("/");
        
        String entryPath=uid.substring((start+1));
        
        return entryPath.trim();
        
    }

    /**
     * Deletes all dependencies and supportive info relative to the DiscussionEntry, including subthreads
     * @param discussionEntry
     */
    public static int delete(DiscussionEntry discussionEntry) throws PortalException {
        
        int result=0;
        
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        
        try{
            conn = pool.borrowPreparedConnection();
            // The count, the row deletion and the message count update run inside this
            // transaction. Search stubs are removed before any row is touched.
            conn.startTransaction();
            
            result=delete(conn, discussionEntry);
            
            conn.commitTransaction();
        }
        catch (Exception e) {
            // With a borrowed connection the failure goes to rollbackTransaction. result stays 0
            // if the failure came before delete(conn, ...) returned.
            if (conn != null) {
                conn.rollbackTransaction(e);
            }
            else {
                throw new PortalException(e);
            }
        }
        finally {
            pool.checkIn(conn);
        }
        
        return result;
    }
    
    /**
     * Returns the current child counter of the entry and increments it in the database
     * @param discussionKey
     * @param pathId
     * @return
     */
    public static int getNextChildCounter(long discussionKey, String pathId) throws PortalException {
        PortalDatabase.getInstance();
        PreparedConnectionPool pool = PortalDatabase.getPool();
        PreparedConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // The default of 1 is returned when no row matches the key and path; the increment then
        // updates no rows.
        int result = 1;
        boolean incrementing=false;
        
        try {
            int prelimResult=1;
            
            conn = pool.borrowPreparedConnection();
            ps = conn.getPreparedStatement(SELECT_CHILD_COUNTER);
            
            JdbcUtility.setLong(ps, 1, discussionKey);
            ps.setString(2, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(pathId)));
            
            rs = ps.executeQuery();
            
            // Read first, then incremented, so the caller receives the value before the increment:
            // stored 3 returns 3 and leaves 4.
            if(rs.next()){
                 prelimResult = rs.getInt(1);
            }
            
            // From here on a failure is passed to rollbackTransaction. Earlier failures, such as a
            // failed borrow or select, are wrapped and thrown.
            incrementing=true;
            
            conn.startTransaction();
            
            ps = conn.getPreparedStatement(INCREMENT_CHILD_COUNTER);
            
            JdbcUtility.setLong(ps, 1, discussionKey);
            ps.setString(2, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(pathId)));
            
            ps.executeUpdate();
            conn.commitTransaction();
            // result takes the read value only after the commit succeeds.
            result=prelimResult;
            
        }
        catch (Exception e) {
            if (conn != null && incrementing) {
                conn.rollbackTransaction(e);
            }
            else {
                throw new PortalException(e);
            }
        }
        finally {
            pool.checkIn(conn);
        }
        return result;
    }
    /**
     * Saves an entry
     * @param conn
     * @param discussionEntry
     * @param sqlId
     * @throws SQLException
     * @throws PortalException
     */
    private static void saveEntry(PreparedConnection conn, DiscussionEntry discussionEntry, String sqlId) throws SQLException, PortalException {
        
        ResultSet rs = null;
        long discussionKey = discussionEntry.getObjectKey();
        
        try {
            PreparedStatement ps = conn.getPreparedStatement(sqlId);
            
            // Parameters 1 to 9 are bound the same way for insert and update. Text fields go
            // through preventNull, so null or empty values are stored as a single space, which
            // resultSetToDiscussionEntries trims back to empty.
            JdbcUtility.setLong(ps, 1, discussionKey);
            ps.setString(2,LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(discussionEntry.getPathId())));
            ps.setInt(3,discussionEntry.getChildCounter());
            JdbcUtility.setLong(ps, 4, discussionEntry.getOwnerKey());
            ps.setString(5, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(discussionEntry.getSubject()), SUBJECT_DB_LENGTH));
            ps.setString(6, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(discussionEntry.getContent())));
            JdbcUtility.setLong(ps, 7, discussionEntry.getDate());
            ps.setInt(8, discussionEntry.getDepth());
            ps.setInt(9, (discussionEntry.getChanged() ? 1 : 0 ));
            
            // An update also needs the WHERE key in parameters 10 and 11, taken from the same
            // entry, so it always targets the row with the entry's current key and path.
            if(sqlId.equals(DiscussionDbAdapter.UPDATE_DISCUSSIONENTRY)){
                JdbcUtility.setLong(ps, 10, discussionEntry.getObjectKey());
                ps.setString(11, LocalizationUtility.getASCIIString(DiscussionDbAdapter.preventNull(discussionEntry.getPathId())));
            }
                     
            ps.executeUpdate();
            
        }
        
        catch (Exception e) {
            // Any failure, SQL ones included, is printed and wrapped in PortalException; the
            // caller's transaction handling takes it from there.
            e.printStackTrace();
            throw new PortalException(e);
        }
    }
    
    /**
     * Main deletion option, deletes remaining entries from search engine, associated notifications, the
     * discussion entry, all descendants/subthreads and updates the message count of the replies
     * on the parent document after removal
     * @param discussionKey
     * @throws PortalException
     */
    public static void delete(long discussionKey) throws PortalException {

    	DiscussionEntry de = null;
        try {
			// For a missing root, getDiscussionEntry first creates one from the object record and
			// reads it again. The early return below happens only if that read still finds
			// nothing, so a discussion without a root may get one inserted just before it is
			// deleted.
			de = DiscussionDbAdapter.getDiscussionEntry(DiscussionEntry.DISCUSSION_ROOT, discussionKey);
		} catch(PortalException pe) {
			if (pe.getMessage().equals(DiscussionDbAdapter.ENTRY_NOT_FOUND)) {
				return;
			} else {
				// Any other failure is wrapped and rethrown.
				throw new PortalException(pe);
			}
		}
        
		if (de != null) {
			// Subscriptions under the root path are removed and committed first, on their own
			// connection, so they stay removed even if the following delete fails.
			DiscussionDbAdapter.unRegisterEmailNotificationIncludeReplies(
					discussionKey, de.getPathId());
			DiscussionDbAdapter.delete(de);
		}
    }
    
    /**
     * Replaces a null or empty string with a single space
     * @param s
     * @return
     */
    private static String preventNull(String s){
        
        // Null and "" both become " ", so a placeholder space is bound instead of an empty value;
        // a string of spaces such as "  " is returned unchanged.
        if(s==null || s.length()==0){
            return " ";
        }
        
        return s;
        
    }
    /**
     * Deletes the entry and all its replies, removes them from the search engine
     * and updates the message count of the discussion
     * @param conn
     * @param discussionEntry
     */
    private static int delete(PreparedConnection conn, DiscussionEntry discussionEntry) throws PortalException, SQLException {
        
        PreparedStatement stmt = null;
        ResultSet rs=null;
        long objectKey=discussionEntry.getObjectKey();
        String pathId=discussionEntry.getPathId();
        
        // This runs outside the try below, so a failure here propagates to delete(DiscussionEntry)
        // and no rows are deleted.
        removeFromSearchEngine(discussionEntry);
        
        int result=0;
                
        try{
            // When the discussionEntry is the actual discussion root, then
            // rowcount will be one less than the actual readcount
            stmt = conn.getConnection().prepareStatement("SELECT COUNT(*) FROM "+TABLE_NAME+" WHERE OBJECTKEY ="+objectKey+" AND PATHID LIKE ? AND DEPTH<>0" );
            // The pattern is the path plus %, the same prefix the delete below uses, but the count
            // skips depth 0. The key is concatenated into the SQL while the pattern is bound.
            stmt.setString(1, pathId+"%");
            rs=stmt.executeQuery();
            if(rs.next()){
                result=rs.getInt(1);
            }
            else{
                // COUNT normally returns exactly one row; this exception is caught by the block
                // below.
                throw new PortalException();
            }
            stmt.close();
            
            // Removes every row under the prefix, including the depth 0 root when pathId is the
            // root path, although the count above left the root out.
            stmt = conn.getConnection().prepareStatement("DELETE FROM "+TABLE_NAME+" WHERE OBJECTKEY="+objectKey+" AND PATHID LIKE ?" );
            stmt.setString(1, pathId+"%");
            stmt.executeUpdate();
            
            // The count drops by the number of rows counted; an entry with two nested replies
            // gives result 3 and delta -3. The deleted entry's date is stamped as the document's
            // last-modified time.
            DiscussionDbAdapter.updateMessageCount(objectKey, discussionEntry
                    .getDate(), discussionEntry.getOwnerKey(), (result*-1));
            
        }
        catch(Exception e){
            // Failures in this block are printed and not rethrown, so the caller goes on to commit
            // and receives the count read so far.
            e.printStackTrace();
        }
        finally{
            if(stmt!=null){
                stmt.close();
            }
        }
        
        // The number of non-root rows counted under the prefix; 0 if the count failed.
        return result;
    }

}
