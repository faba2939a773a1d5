/*
 * Bootstraps the portal database and offers query helpers that share one static
 * PreparedConnectionPool. init must run first: it queries the repository over a direct connection,
 * runs each metadata migrator on its own direct connection, and only then creates the pool that
 * the later methods borrow from. If any of those steps fails it constructs DefaultDatabase and
 * calls itself again, with a bounded number of waits before the process exits. The query methods
 * borrow a connection, flatten result rows into string arrays or an XML response, and always check
 * the connection back in from a finally block. The two bulk methods read every key first and then
 * push each object to the search or categorization engine while holding a lock on the pool's
 * driver object at raised thread priority. The isUserAuthorized overloads look a user up, apply
 * the license check and then the configured authenticator.
 */
package com.ca.portal.base.database;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.SearchModule;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.categorization.CategorizationListener;
import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.base.dbadapter.DiscussionDbAdapter;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Database;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.base.search.SearchEngine;
import com.ca.portal.base.search.SearchObject;
import com.ca.portal.base.util.XMLResponse;
import com.ca.portal.resources.license.LicenseManager;
import com.ca.portal.resources.license.LicenseValidator;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Class PortalDatabase<br>
 * This class provides methods for doing main operations like instantiating, pinging and checking records and objects.
 * <br>
 * 
 */
public class PortalDatabase {

    public final static int MAX_FIELD_SIZE        = 254;
    
    /**
     * Every query method dereferences this field directly, so createPool or getPool must have
     * assigned it before any of them runs.
     */
    private static PreparedConnectionPool pool    = null;
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static PortalDatabase instance        = new PortalDatabase();
    /**
     * Counts failed schema-creation attempts across init's recursive retries. Once it reaches 5,
     * the next failure prints a timeout message and exits the process.
     */
    private static int retryCount                 = 0;
    /**
     * Set to true only inside init, when constructing DefaultDatabase completes without an
     * exception.
     */
    private static boolean tablesCreated          = false;
    /**
     * init writes its console messages through this stream, which starts as System.out.
     */
    private PrintStream systemout = System.out;

    // we will use these protected static members to determine the length
    // used for the TEXT datatype depending on the database being used.

    // this length represents both the maximum length of SQL_VARCHAR and SQL_LONGVARCHAR
    private static int dbMaxTextLength = 1024;
    
    // whether the JDBC driver supports more than one open cursor
    private static boolean supportOpenCursors = true;

    // create array of migrator classes - THIS ARRAY SHOULD ONLY LIST THE 
    // CLASSES THAT ARE IMPLEMENTING THE METADATAMIGRATION INTERFACE
    private static MetadataMigration discussionMigrator = null;
    static {
        // If the class cannot be found or instantiated, the exception is swallowed and
        // discussionMigrator stays null.
        try {
            // newInstance needs a public no-argument constructor. A class that does not implement
            // MetadataMigration fails the cast with ClassCastException, which the same catch
            // absorbs.
            discussionMigrator = (MetadataMigration) Class.forName("com.ca.portal.base.database.DiscussionMigrator").newInstance();    	
        } catch (Exception ex) {
            // do nothing, this just means we're not using the Discussion class
        }
    }
    
    /**
     * checkMetadataMigration runs these in array order. The discussion slot may be null; calling
     * migrate on it then throws a NullPointerException, which that loop catches and logs, so the
     * migrators after it still run.
     */
    private static MetadataMigration[] METADATA = new MetadataMigration[] { 
    	new InformixMigrator(), 
        new PorPagecolsMigration(), 
        discussionMigrator, // loaded by name, may be null
        new PublisherMigrator(),
        new RegistrationMigration(),
        new IndexMigrator()
    };
    
    /**
     * Creates a new PortalDataBase object
     * <br>
     * 
     */
    private PortalDatabase() {
    }

    /**
     * Gets the singleton instance of the PortalDatabase class.
     * <br>
     * 
     * @return com.ca.portal.base.database.PortalDatabase
     */
    public static PortalDatabase getInstance(){
        return instance;
    }

    /**
     * Method         : init
     * Return Type    : void
     * Comments       : Pings the database, migrates the metadata and creates the connection pool.
     * On failure it tries to create the schema and then retries.
     * <br>
     * 
     */
    public void init(Translator translator, int poolsize) {
        // The order matters: the ping and the migrations use direct connections, and the pool is
        // created only after both succeed. Any exception from the three calls sends control to the
        // schema-creation path below.
        try {
            // first, see if we can get metadata objects from db
            getInstance().pingDB();
            // now check metaproperties in database
            getInstance().checkMetadataMigration();
            // since we are able to do this, create the connection pool
            getInstance().createPool(poolsize);
            
            // Reached only when the ping, the migrations and pool creation have all succeeded.
            DefaultDatabase.deleteAdminPassword();
        } catch (Exception e) {
            // Two blank lines set the following retry messages apart on the console.
            systemout.println();
            systemout.println();
            // now try to create schema
            if (GlobalData.debugModLevel(2048, 1)) {
                // The stack trace and the "Trying to create schema" message appear only when the
                // debug check passes.
                Log.log(e);
                systemout.println(translator.translate("Trying to create schema as result of exception."));
            }
            // If DefaultDatabase constructs without an exception, tablesCreated is set and init is
            // re-entered at once, with no sleep and no retry counted.
            try {
                new DefaultDatabase();
                // tell the upgrade tool that we created all the tables
                tablesCreated = true;
            } catch (Exception e2) {
                if (GlobalData.debugModLevel(2048, 0)) {
                    Log.log(e2);
                }
                // Retry trace: failures seen with retryCount 0 through 4 print the retry message,
                // sleep and increment, so five waits happen. The sixth failure finds retryCount at
                // 5 and exits.
                if (retryCount < 5) {
                    systemout.println(translator.translate("Failed to establish successful connection to database.\nRetrying in 10 seconds ( Press Ctrl-C to quit )...\n"));
                    Misc.sleep(10);
                    retryCount++;
                } else {
                    systemout.println(translator.translate("Database connection attempts timed out"));
                    // Ends the whole JVM with exit status 0, so callers of init never see a return
                    // after this point.
                    System.exit(0);
                }
            }
            // init calls itself after either successful schema creation or a wait. Each attempt
            // adds a stack frame, and the recursion ends only when the first try block succeeds or
            // the process exits.
            getInstance().init(translator, poolsize);
        }
    }    
    
    /**
     * Method         : getDefaultTablesCreated
     * Return Type    : boolean
     * Comments       : Return whether out of the box tables were created.
     * <br>
     *
     * @return boolean
     */
     public static boolean getDefaultTablesCreated() {
        return tablesCreated;
    }

    /**
     * Method         : createPool
     * Parameters     : int poolSize
     * Return Type    : void
     * Comments       : Creates the pool of connections used by the portal.
     * <br>
     * 
     */
    public void createPool(int poolSize) throws Exception {
        //check if the connection pool has been initialized.
        getInstance();
        // Stores the pool returned by PreparedConnectionPool.getInstance in the shared static
        // field before sizing it, so later query methods use this pool.
        pool = PreparedConnectionPool.getInstance();
        getInstance();
        pool.setPoolSize(poolSize);
    }
    
    /**
     * Method         : getPool
     * Return Type    : PreparedConnectionPool
     * Comments       : Get the pool of connections used by the portal.
     * <br>
     * 
     * @return PreparedConnectionPool
     */
    public static PreparedConnectionPool getPool() {
        //check if the connection pool has been initialized.
        getInstance();
        // Re-reads PreparedConnectionPool.getInstance on every call and stores it in the shared
        // field before returning it.
        pool = PreparedConnectionPool.getInstance();
        getInstance();
        return pool;
    }    

    /**
     * Method         : checkMain
     * Return Type    : void
     * Throws         : PortalException
     * Comments       : Currently does nothing.
     * <br>
     * 
     */
    public void checkMain() throws PortalException {
    }

    /**
     * Method         : announce
     * Return Type    : void
     * Throws         : PortalException
     * Comments       : Currently does nothing.
     * <br>
     * 
     */
    public void announce() throws PortalException {
    }

    /**
     * Method         : insertSearchObjects
     * Parameters     : PrintWriter out, boolean distributed, boolean clean
     * Return Type    : void
     * Comments       : This method loads documents and discussions into the search engine,
     * or generates search stubs for them when distributed.
     * <br>
     *
     * @param out
     * @param distributed
     * @param clean
     */
    public void insertSearchObjects(PrintWriter out, boolean distributed, boolean clean) {
        ResultSet rs = null;
        ResultSet discusionsRs = null;
        // Integer.parseInt throws NumberFormatException if the property is missing or not numeric.
        // That happens before the priority change and the lock, and it propagates to the caller.
        int searchEngineCSKey = Integer.parseInt(Global.getInstance().get("search.engine.portal"));
        int thisServerKey = Local.getServer().getServerKey();
        // Selects object type keys 2, 3, 4 and 11; only the second column, OBJECTKEY, is read
        // below.
        String sqlStmt = "SELECT OBJECTTYPEKEY, OBJECTKEY FROM POR_OBJECTREPOS WHERE (OBJECTTYPEKEY > 1 AND OBJECTTYPEKEY < 5) OR OBJECTTYPEKEY = 11";
        String sqlStmtGetDisscussions = "SELECT OBJECTKEY, PATHID FROM POR_DISCUSSION";
        SearchEngine searchEngine = SearchModule.getSearchEngine();
        // The search engine is cleared only when clean is requested and this server's key matches
        // the configured search-engine server. The distributed flag does not affect this.
        if(clean && searchEngineCSKey == thisServerKey) {
            searchEngine.clear();   // erase search engine database
        }
        // invoke setPriority here to change thread priority for the current process.
        int priority = Thread.currentThread().getPriority();
        // The original priority is saved so it can be restored once the synchronized block ends.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // insertCategorizationObjects locks the same driver object, so the two bulk scans in this
        // class cannot run at the same time.
        synchronized (pool.getDriver()) {
            PreparedConnection conn = null;
            Statement stmt = null;
            Statement discussionsStmt = null;
            try {
                conn = pool.borrowPreparedConnection(true);
                stmt = conn.getConnection().createStatement();
                rs = stmt.executeQuery(sqlStmt);
                SearchObject searchobj = null;
                // collect all keys first, then process them in a second loop
                HashMap tempRs = new HashMap();
                // Keys are buffered in a map under "key0", "key1" and so on, used as an ordered
                // list. This fully reads the result set before any per-object loading starts.
                int count = 0;
                while (rs.next()) {
                    tempRs.put("key" + count, new Long(JdbcUtility.getLong(rs, 2)));
                    count++;
                }
                // Objects are processed in the order the query returned them.
                for(int i = 0; i < count; i++) {
                    Long value = (Long)tempRs.get("key" + i);
                    long objKey = value.longValue();
                    try {
                        // loadDocument turns any loading exception into null, so an unloadable key
                        // is skipped. Shortcut documents are skipped as well.
                        searchobj = loadDocument(objKey);
                        if (searchobj != null  && !(((Document)searchobj).isShortcut())) {
                            out.print("Creating search stub for objectKey "+searchobj.getUID());
                            // In distributed mode a search stub is generated through ProxyCommand
                            // instead of inserting locally. Otherwise the object is inserted only
                            // when a local search engine exists, and an insert exception is
                            // logged, after which " done." is still printed.
                            if (distributed) {
                                ProxyCommand.generateSearchStub(searchobj, true);
                            } else if ( searchEngine != null && searchobj != null ) {
                                try {
                                    searchEngine.insert(searchobj, true);
                                } catch (Exception e) {
                                    Log.log(e);
                                }
                            }
                            out.println(" done.");
                        }
                    } catch (PortalException e2) {
                        Log.log(e2);
                    }
                    searchobj = null;
                }
                // A second statement is opened on the same connection while the first statement
                // and its result set stay open until the finally block.
                discussionsStmt = conn.getConnection().createStatement();
                discusionsRs = discussionsStmt.executeQuery(sqlStmtGetDisscussions);
                
                searchobj = null;
                tempRs = new HashMap();
                count = 0;
                // Each discussion row is buffered as a two-element Vector: [Long objectKey, String
                // pathId].
                while (discusionsRs.next()){
                    Vector tmp = new Vector();
                    tmp.addElement(new Long(JdbcUtility.getLong(discusionsRs, 1)));
                    tmp.addElement(discusionsRs.getString(2));
                    tempRs.put("key" + count, tmp);
                    count++;
                }
                for(int i = 0; i < count; i++) {
                    Vector temp = (Vector)tempRs.get("key" + i);
                    Long value = (Long)temp.get(0);
                    long discussionId = value.longValue();
                    String entryPath = (String)temp.get(1);
                    try {
                        // The path comes first and the discussion key second in this call, the
                        // reverse of the column order buffered above.
                        searchobj = DiscussionDbAdapter.getDiscussionEntry(entryPath, discussionId);
                        if(searchobj != null){
                            out.print("Creating search stub for objectKey "+searchobj.getUID());
                            if (distributed) {
                                ProxyCommand.generateSearchStub(searchobj, true);
                            } else if ( searchEngine != null && searchobj != null ) {
                                try {
                                    searchEngine.insert(searchobj, true);
                                } catch (Exception e) {
                                    Log.log(e);
                                }
                            }
                            out.println(" done.");
                        }
                    } catch (PortalException e2) {
                        Log.log(e2);
                    }
                    searchobj = null; 
                }
            } catch (SQLException e) {
                Log.log(e);
            } finally {
                if (rs != null){
                    DbAdapterUtility.closeResultSet(rs);
                }
                if (stmt != null) {
                    DbAdapterUtility.closeStatement(stmt);
                }
                if (discusionsRs != null) {
                    DbAdapterUtility.closeResultSet(discusionsRs);
                }
                if (discussionsStmt != null) {
                    DbAdapterUtility.closeStatement(discussionsStmt);
                }
                // Check-in runs even when borrowing failed, in which case conn is still null.
                pool.checkIn(conn);
            }
        }
        // restore priority
        Thread.currentThread().setPriority(priority);
    }
    
    /**
     * Method         : insertCategorizationObjects
     * Return Type    : void
     * Comments       : This method sends all of the objects to the chosen categorization engine
     * <br>
     */
    public void insertCategorizationObjects() {
        ResultSet rs = null;        
        // Unlike the search scan, this query leaves out object type 11.
        String sqlStmt = "SELECT OBJECTTYPEKEY, OBJECTKEY FROM POR_OBJECTREPOS WHERE OBJECTTYPEKEY > 1 AND OBJECTTYPEKEY < 5 ";
        // invoke setPriority here to change thread priority for the current process.
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        synchronized (pool.getDriver()) {
            PreparedConnection conn = null;
            Statement stmt = null;
            try {
                // Uses the no-argument borrow, unlike insertSearchObjects.
                conn = pool.borrowPreparedConnection();
                stmt = conn.getConnection().createStatement();
                rs = stmt.executeQuery(sqlStmt);
                // collect all keys first, then process them in a second loop
                HashMap tempRs = new HashMap();
                int count = 0;                
                while (rs.next()) {
                    tempRs.put("key" + count, new Long(JdbcUtility.getLong(rs, 2)));
                    count++;
                }
                // The array is sized from the number of buffered keys. Each key is converted to
                // its decimal string and logged before the single dispatch below.
                String[] objKeys = new String[count];
                for(int i = 0; i < count; i++) {
                    Long value = (Long)tempRs.get("key" + i);
                    long objKey = value.longValue();
                    objKeys[i] = Long.toString(objKey);
                    Log.log("Categorizing " + objKey);
                }
                // The listener is invoked once with every key, and with an empty array when no
                // rows matched. Any exception from fetching or invoking it is logged and not
                // rethrown.
                try { 
                    CategorizationListener cl = GlobalData.getCategorizationListener();
                    cl.invokeTask(objKeys);
                } catch (Exception e) {
                   Log.log(e);
                }
            } catch (SQLException e) {
                Log.log(e);
            } finally {
                if (rs != null){
                    DbAdapterUtility.closeResultSet(rs);
                }
                if (stmt != null) {
                    DbAdapterUtility.closeStatement(stmt);
                }
                pool.checkIn(conn);
            }
        }
        // restore priority
        Thread.currentThread().setPriority(priority);
    }

    /**
     * Any Exception from the adapter becomes a null return, so callers treat failure the same as a
     * missing document.
     */
    private Document loadDocument(long objKey) throws PortalException {
        try{
            Document doc = DocumentDbAdapter.getDocument(objKey);
            return doc;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Method         : getParentFolder
     * Parameters     : long objectKey
     * Return Type    : long
     * Throws         : PortalException
     * Comments       : Returns the parentkey of the given document
     * <br>
     * 
     * @param  objectKey
     * @return long
     */
    public long getParentFolder(long objectKey) throws PortalException {
        // The method returns -1 when the query yields no row.
        ResultSet rs = null;
        long parentKey = -1;
        PreparedConnection conn = null;
        PreparedStatement ps = null;        
        try {
            conn = pool.borrowPreparedConnection();
            // Uses a named prepared statement from the borrowed connection, with the object key
            // bound as its only parameter.
            ps = conn.getPreparedStatement("DOCUMENT_PARENT_FOLDER");            
            JdbcUtility.setLong(ps, 1, objectKey);            
            
            rs = ps.executeQuery();                
            if (rs.next()) {
                parentKey = JdbcUtility.getLong(rs, 1);
            }
        } catch (SQLException e) {
            // Each SQL failure increments the pool's global error counter and is rethrown as a
            // PortalException that carries only the message.
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            if (rs != null) {
                DbAdapterUtility.closeResultSet(rs);
            }
            pool.checkIn(conn);
        }
        return parentKey;
    }
    /**
     * Method         : getDocList
     * Parameters     : String docType
     * Return Type    : String[]
     * Throws         : PortalException
     * Comments       : Selects all documents of the specified type from the
     * documents table.
     * <br>
     * 
     * @param  docType
     * @return String []
     */
    public String[] getDocList(String docType)
            throws PortalException {
        
        // select all documents of the specified type from the docs table
        Vector docList = new Vector();
        ResultSet rs = null;
        PreparedStatement ps = null;
        PreparedConnection conn = null;                
        // The folder type key is bound as a string to the prepared query's second parameter.
        String typeFolder = Integer.toString(ObjectRec.TYPE_FOLDER);
         
        try {
            conn = pool.borrowPreparedConnection();
            ps = conn.getPreparedStatement("DOCUMENT_SELECT_LIST");
            
        
            ps.setString(1, docType);
            ps.setString(2, typeFolder);        
            rs = ps.executeQuery();
            
            
            
            int memPriv=0;
            int mask=256;
            int pos=6;
            // Each row adds six strings: the title, the longs from columns 2 through 5, and the
            // computed privilege mask. The result length is therefore six times the row count.
            while (rs.next()) {

                String title = rs.getString(1);

                docList.addElement(title);
                docList.addElement(String.valueOf(JdbcUtility.getLong(rs, 2)));
                docList.addElement(String.valueOf(JdbcUtility.getLong(rs, 3)));
                docList.addElement(String.valueOf(JdbcUtility.getLong(rs, 4)));
                docList.addElement(String.valueOf(JdbcUtility.getLong(rs, 5)));
                // compute member privilege

                memPriv=0;
                pos=6;
                // The mask starts at 256 and halves each pass until it shifts to 0, giving nine
                // passes over columns 6 through 14. Column 6 maps to bit 256 and column 14 to bit
                // 1. For example, only columns 6 and 14 nonzero gives 256 | 1 = 257.
                for (mask = 256; mask != 0; mask = mask >> 1) {
                    if (rs.getInt(pos++) == 0) {
                    } else {
                        memPriv |= mask;
                    }
                }
                docList.addElement(String.valueOf(memPriv));
            }
        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            if (rs != null) {
                DbAdapterUtility.closeResultSet(rs);
            }
            pool.checkIn(conn);
        }

        // Vector.copyInto fills the array in insertion order, keeping the six-per-row layout.
        String[] stringArray = new String[docList.size()];

        docList.copyInto(stringArray);

        return stringArray;
    }

    /**
     * Method         : getUsersAndGroups
     * Parameters     : int filter
     * Return Type    : String[]
     * Throws         : PortalException
     * Comments       : Returns a list of either users and groups, users only, or groups only.
     * <br>
     *
     * @param  filter
     * @return String []
     */
    public String[] getUsersAndGroups(int filter) throws PortalException {
        Vector ug = new Vector();
        
        ResultSet rs = null;
        PreparedConnection conn=null;
        PreparedStatement ps = null;
        Statement sqlStatement = null;        
        
        try {
            conn = pool.borrowPreparedConnection();
        
            // the filter tells us:
            // 3 get users and groups
            // 1 get users
            // 2 get groups
            
            if ( filter == 3 ) {
                
                // Filter 3 uses a named prepared statement and emits four fields per row: two
                // strings, then two longs as strings.
                ps = conn.getPreparedStatement("USER_GROUP_LIST");
                rs = ps.executeQuery();
                
                while (rs.next()) {
                        ug.addElement(rs.getString(1));
                        ug.addElement(rs.getString(2));
                        ug.addElement(Long.toString(JdbcUtility.getLong(rs, 3)));
                        ug.addElement(Long.toString(JdbcUtility.getLong(rs, 4)));
                }

            } else if ( filter == 1 ) {
                // get all users
                  sqlStatement = conn.getConnection().createStatement();
                  // Filter 1 reads object type 1 and emits a name and a key per row, sorted by
                  // name.
                  rs = sqlStatement.executeQuery("SELECT OBJECTNAME,OBJECTKEY FROM POR_OBJECTREPOS WHERE OBJECTTYPEKEY=1 ORDER BY OBJECTNAME");
                  while (rs.next() ) {
                    ug.addElement(rs.getString(1));
                    ug.addElement(Long.toString(JdbcUtility.getLong(rs, 2)));                    
                  }
            } else if ( filter == 2 ) {
                // get all groups
                  sqlStatement = conn.getConnection().createStatement();
                  // Filter 2 reads object type 0 the same way. Any filter other than 1, 2 or 3
                  // runs no query and returns an empty array, though a connection is still
                  // borrowed and returned.
                  rs = sqlStatement.executeQuery("SELECT OBJECTNAME,OBJECTKEY FROM POR_OBJECTREPOS WHERE OBJECTTYPEKEY=0 ORDER BY OBJECTNAME");
                  while (rs.next() ) {
                    ug.addElement(rs.getString(1));
                    ug.addElement(Long.toString(JdbcUtility.getLong(rs, 2)));                    
                    
                  }
            }
        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            if (rs != null) {
                DbAdapterUtility.closeResultSet(rs);
            }
            // Only the plain Statement is closed here. The result set is closed in either branch.
            if (sqlStatement != null) {
                DbAdapterUtility.closeStatement(sqlStatement);
            }
            pool.checkIn(conn);
        }
        String[] stringArray = new String[ug.size()];
        ug.copyInto(stringArray);
        return stringArray;
    } // end getUsersAndGroups

    /**
     * Method         : printSql
     * Parameters     : String sql
     *                  XMLResponse response
     *                  String refId
     *                  boolean execute
     * Return Type    : void
     * Comments       : Runs the given sql and writes the result into the response.
     * <br>
     * @param  sql String
     * @param  response XMLResponse
     * @param  refId String
     * @param  execute boolean
     */

    public static void printSql(String sql, XMLResponse response, String refId, boolean execute) {
        ResultSet rs = null;
        PreparedConnection conn = null;
        Statement sqlStatement = null;
        
        try {
            // Being static, this method relies on the shared pool field having been set by
            // createPool or getPool.
            conn = pool.borrowPreparedConnection();
            sqlStatement = conn.getConnection().createStatement();
            // The SQLRESULT element tagged with refId opens before running the SQL. Its closing
            // tag is appended only on success, because the SQLException path instead adds a
            // status-2 message with the error text.
            response.appendU("<SQLRESULT RefId=\"").appendU(refId).appendU("\">\n");
            // When execute is true, the SQL runs as an update and a status-0 reference message is
            // written instead of rows.
            if (execute) {
                sqlStatement.executeUpdate(sql);
                response.addRefMessage(refId, 0, null);
            } else {
                rs = sqlStatement.executeQuery(sql);
                response.addQueryResult(refId, null, null);
                ResultSetMetaData rsmd = rs.getMetaData();
                int colCount = rsmd.getColumnCount();
                if (colCount > 0) {
                    // Column types are cached once so each data row can pick a getter without
                    // asking the metadata again.
                    int colType[] = new int[colCount];
                    response.appendU("<TUPLEDESC>\n");
                    for (int i = 0; i < colCount; i++) {
                        colType[i] = rsmd.getColumnType(i + 1);

                        response.appendU(" <TUPLE Name=\"").append(rsmd.getColumnLabel(i + 1)).appendU("\" Type=\"");

                        // Types not listed here, such as LONGVARCHAR or CLOB, leave the Type
                        // attribute empty, and their values are left empty in the data rows below.
                        switch (colType[i]) {
                        case java.sql.Types.CHAR :
                            response.append("CHAR");
                            break;
                        case java.sql.Types.INTEGER :
                            response.append("INT4");
                            break;
                        case java.sql.Types.REAL :
                            response.append("REAL4");
                            break;
                        case java.sql.Types.FLOAT :
                        case java.sql.Types.DOUBLE :
                            response.append("REAL8");
                            break;
                        case java.sql.Types.SMALLINT :
                            response.append("INT2");
                            break;
                        case java.sql.Types.DATE :
                            response.append("DATE");
                            break;
                        case java.sql.Types.TIME :
                            response.append("TIME");
                            break;
                        case java.sql.Types.TIMESTAMP :
                            response.append("TIMESTAMP");
                            break;
                        case java.sql.Types.BINARY :
                        case java.sql.Types.VARBINARY :
                            response.append("BINARY");
                            break;
                        case java.sql.Types.VARCHAR :
                            response.append("STRING");
                            break;
                        case java.sql.Types.BIT :
                            response.append("BOOL");
                            break;
                        case java.sql.Types.TINYINT :
                            response.append("INT1");
                            break;
                        case java.sql.Types.BIGINT :
                            response.append("INT8");
                            break;
                        case java.sql.Types.NUMERIC:
                        case java.sql.Types.DECIMAL:
                            response.append("BIGDECIMAL");
                            break; 
                        case java.sql.Types.NULL:
                            response.append("NULL");
                            break;                         
                        }
                        response.appendU("\"/>\n");
                    }
                    response.appendU("</TUPLEDESC>\n");
                    while (rs.next()) {
                        response.appendU("<TUPLEDATA>\n");
                        // The loop index is the 1-based JDBC column number, so the cached type is
                        // read at i - 1.
                        for (int i = 1; i < colCount + 1; i++) {
                            response.appendU("<DATA Value=\"");
                            switch (colType[i - 1]) {
                            case java.sql.Types.VARCHAR :
                                response.append(rs.getString(i));
                                break;
                            case java.sql.Types.CHAR :
                                response.append(rs.getString(i));
                                break;
                            case java.sql.Types.INTEGER :
                                // Standard JDBC getters for primitive types return 0 or false for
                                // SQL NULL, so a null value prints as zero here rather than as
                                // null.
                                response.append(rs.getInt(i));
                                break;
                            case java.sql.Types.REAL :
                                response.append(rs.getFloat(i));
                                break;
                            case java.sql.Types.FLOAT :
                                response.append(rs.getDouble(i));
                                break;
                            case java.sql.Types.DOUBLE :
                                response.append(rs.getDouble(i));
                                break;
                            case java.sql.Types.SMALLINT :
                                response.append(rs.getShort(i));
                                break;
                            case java.sql.Types.DATE :
                                response.append(rs.getDate(i));
                                break;
                            case java.sql.Types.TIME :
                                response.append(rs.getTime(i));
                                break;
                            case java.sql.Types.TIMESTAMP :
                                response.append(rs.getTimestamp(i));
                                break;
                            case java.sql.Types.BINARY :
                                response.append(rs.getBytes(i));
                                break;
                            case java.sql.Types.VARBINARY :
                                response.append(rs.getBytes(i));
                                break;
                            case java.sql.Types.BIT :
                                response.append(rs.getBoolean(i));
                                break;
                            case java.sql.Types.TINYINT :
                                response.append(rs.getByte(i));
                                break;
                            case java.sql.Types.BIGINT :
                                response.append(JdbcUtility.getLong(rs, i));
                                break;
                            case java.sql.Types.NUMERIC:
                            case java.sql.Types.DECIMAL:
                                response.append(rs.getBigDecimal(i));
                                break; 
                            case java.sql.Types.NULL:
                                response.append("null");
                                break;                                   
                            }
                            response.appendU("\"/>\n");
                        }
                        response.appendU("</TUPLEDATA>\n");
                        
                    }
                }
                // Closes the query-result block only in the query path, after every row has been
                // written.
                response.closeQueryResult();
            }
            response.appendU("</SQLRESULT>\n");
        } catch (SQLException e) {
            response.addRefMessage(refId, 2, e.getMessage());
            Log.log(e);
        } finally {
            if (rs != null) {
                DbAdapterUtility.closeResultSet(rs);
            }
            if (sqlStatement != null) {
                DbAdapterUtility.closeStatement(sqlStatement);
            }
            pool.checkIn(conn);
           
        }
    }
    
    /**
     * Method         : isUserAuthorized
     * Parameters     : long objectKey
     *                  String password
     *                  HttpServletResponse res
     * Return Type    : User
     * Comments       : This method checks a user's authorization given the userkey and password parameters.
     * <br>
     *
     * @param  objectKey
     * @param  password
     * @param  res
     * @return User
     */
    public static User isUserAuthorized(long objectKey, String password, HttpServletResponse res) {
        // Looks the user up by key and delegates to the User overload. A lookup PortalException is
        // logged and yields null.
        User user = null;
        try {
            user = UserDbAdapter.getUser(objectKey);
            return isUserAuthorized(user, password, res);
        } catch (PortalException e) {
            Log.log(e);
            user = null;
            return user;
        }
    }

    /**
     * When the user's password is disabled this overload returns the user without checking the
     * password, whereas the User overload returns null in that case.
     */
    public static User isUserAuthorized(String username, String password, HttpServletResponse res, boolean checkDisabed) {
        User user = null;
        try {
            user = UserDbAdapter.getUser(username);

            // return the user without validation in case of the disabled password
            if ( user != null && user.isPasswordDisabled() ) {
                return user;
            }
            
            return isUserAuthorized(user, password, res);
        } catch (PortalException e) {
            Log.log(e);
            user = null;
            return user;
        }
    }
    
    /**
     * Unlike the four-argument overload, a user with a disabled password reaches the User overload
     * and gets null.
     */
    public static User isUserAuthorized(String username, String password, HttpServletResponse res) {
        User user = null;
        try {
            user = UserDbAdapter.getUser(username);
            return isUserAuthorized(user, password, res);
        } catch (PortalException e) {
            Log.log(e);
            user = null;
            return user;
        }
    }
    /**
     * Checks run in this order: a null user, a disabled password, the license check, then the
     * authenticator. Any one failing returns null.
     */
    public static User isUserAuthorized(User user, String password, HttpServletResponse res) {
        boolean accept = false;
        if ( user == null  ) {
            return null;
        }
        
        if ( user.isPasswordDisabled() ) {
            return null; 
        }        

        String realPassword = user.getObjectRec().getPassword();

        LicenseValidator validator = LicenseManager.getInstance().getLicenseValidator();
        // Only status 3 rejects the login here; every other status continues to password
        // authentication.
        int status = validator.checkLogin(user);

        if ( status == 3 ) {
            // The error page is written only when a servlet response was given, so callers without
            // one just get null.
            if ( res != null ) {
                GlobalData.showError(res, validator.getMessage(
                                    TranslatorController.getInstance().getDefaultTranslator()), null);
            }

            return null;
        }
        
        // The authenticator receives the object name, the supplied password, the stored password
        // and the user key.
        accept = Local.getInstance().getAuthenticator().authenticate(user.getObjectName(), password, realPassword, user.getObjectKey());
        
        if(accept){
            long userKey = user.getObjectKey();
            // reload the user after successful authentication
            try{
                // The user is reloaded by key after success. If the reload throws, the stack trace
                // is printed and the user loaded before authentication is returned.
                user = UserDbAdapter.getUser(userKey);
            }
            catch(Exception e){
                e.printStackTrace();
            }
    
            return user;
        } else {
            return null;
        }
    }

    /**
     * Starts at 1024 and changes only through the setter below. It is static and shared without
     * synchronization.
     */
    public static int getDatabaseMaxTextLength() {
        return dbMaxTextLength;       
    }
    
    public static void setDatabaseMaxTextLength(int length) {
        dbMaxTextLength=length;
    }
   
    /**
     * Starts as true and is changed only through setSupportsOpenCursors.
     */
    public static boolean supportsOpenCursors() {
        return supportOpenCursors;
    }
    
    public static void setSupportsOpenCursors(boolean value) {
        supportOpenCursors=value;
    }
    
    /**
     * Each migrator gets its own direct connection built from the jdbc.url, username and password
     * properties, because init runs this before the pool exists. A failure in one migrator is
     * logged and does not stop the others or reach init.
     */
    private void checkMetadataMigration() { 
        Connection conn = null;
               
        // migrate with the translator of the portal's default locale
        Locale portalLocale = TranslatorController.getInstance().getDefaultTranslator().getLocale();
        Translator translator = TranslatorController.getInstance().getTranslatorForLocale(portalLocale);
        for (int i = 0; i < METADATA.length; i++) {
            try {
                conn = PreparedConnectionPool.getConnection(Database.getInstance().get("jdbc.url"), Database.getInstance().get("database.username"), Database.getInstance().get("database.password"));
                METADATA[i].migrate(conn, translator);
            } catch (Exception e) {
                Log.log(e);
            } finally {
                try {
                    // Close errors, including a NullPointerException when getConnection failed on
                    // the first pass, are swallowed.
                    conn.close();
                } catch (Exception e) {} // DO NOTHING
            }
        }
    }
 
    /**
     * Method         : pingDB
     * Return Type    : long
     * Throws         : PortalException
     * Comments       : This method selects the object key 0 from the database and returns it,
     * or -1 if it is not found.  It throws a portal exception if the database cannot be queried.
     * It is invoked by init to ensure the database is ready to be used.
     * <br>
     * 
     * @return long
     */
    public long pingDB() throws PortalException {
        // Uses a direct connection rather than the pool because init calls this before createPool.
        ResultSet rs = null;
        long rootKey = -1;        
        Connection conn = null;
        Statement statement = null;
        try {
            conn = PreparedConnectionPool.getConnection(Database.getInstance().get("jdbc.url"), Database.getInstance().get("database.username"), Database.getInstance().get("database.password"));
            statement = conn.createStatement();
            rs = statement.executeQuery("SELECT OBJECTKEY FROM POR_OBJECTREPOS WHERE OBJECTKEY=0");
            // Returns the key of the last row read, or -1 when no row with key 0 exists. init
            // ignores the value, so only a SQLException, not a missing row, triggers schema
            // creation.
            while (rs.next()) {
                    rootKey = JdbcUtility.getLong(rs, 1);
            }
        } catch (SQLException e) {
            PreparedConnectionPool.incrementDatabaseErrorCount();
            throw new PortalException(e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    DbAdapterUtility.closeResultSet(rs);
                    rs = null;
                }
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
                if (conn != null) {
                    conn.close();                            
                    conn = null;
                }          
            } catch (SQLException e) {
                // A close failure is also turned into a PortalException. If one occurs after a
                // query failure, it replaces the earlier exception.
                PreparedConnectionPool.incrementDatabaseErrorCount();
                throw new PortalException(e.getMessage());                
            } 
        }
        return rootKey;
    }

    

}
