package com.ca.portal.base.database;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.Portal;
import com.ca.portal.base.properties.Database;
import com.ca.portal.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A connection pool that hands out PreparedConnection instances.
 *  Every new connection is passed through the registered connection processors and preparers.
 *  Only a private no-arg constructor is provided - so that we make sure that we go through 
 *  the <code>init()</code> part without fail.
 */  
public class PreparedConnectionPool implements java.lang.Runnable {
	
	/// The DBPool instance. 
  private static PreparedConnectionPool instance;
 
 	// The connection Info object which holds all the DB, driver and configuration info
  private static ConnectionPoolConfiguration configuration=null;

  // The list of registered Connection Processors - which are triggered for every new JDBC connection
  private static ConnectionProcessor[] connectionProcessors=new ConnectionProcessor[0];
  // The list of registered Connection Preparer instances - which are triggered for every new prepared connection
  private static ConnectionPreparer[] connectionPreparers=new ConnectionPreparer[0];
  
  /// driver name
  private static String driverName; 
  // The URL
  private static String jdbcURL;  
  // The user name
  private static  String username;
  /// password for the DB
  private static  String password;
  // Number of database errors encountered since the last reset
  private static int dbError;
  
  // Information as to how many times we need to encounter a database error before we reset the pool.
  private static int dbResetThreshold=10;  
  //how frequently to recycle database connections
  private static long recycleDuration=3600000  ; // is 60*60*1000 = 1 hour
  //if a checked-out connection is not returned within 10 seconds, roll it back and check it in
  private static long connectionResetDuration=10000; 
  //Debug on off
  private static boolean debug=false;
  
  // Initialize the variables on static block.
  static {
  	// Any missing or unparsable property leaves this and every later setting at its default, since
  	// all three share one try block.
  	try {
  		dbResetThreshold=Integer.parseInt(Database.getInstance().get("error.threshold.until.reset"));
  		// Parsed as an int and widened into the long field.
  		connectionResetDuration=Integer.parseInt(Database.getInstance().get("connection.reset.duration"));  
  		recycleDuration=Long.parseLong(Database.getInstance().get("recycle.duration"));
  	} catch (Exception ignore) {		
  	}
  }
  //The pooled connections
  private PreparedConnection[] pooledConns=new PreparedConnection[0];  
  //If connections are to be expanded, by how many will they be expanded
  private int poolExpansionSize=5;    
  //Current number of connections in the pool
  private  int currConnections;
  //The last connection that was borrowed
  private int connLast; 
  //The min connections for the pool
  private  int minConnCount;
  // The max connections for the pool
  private  int maxConnCount;
  //The max age in milliseconds of a connection before it gets recycled
  private int maxConnMilliseconds;
  //If true, then the database supports rollback on connections
	private boolean databaseSupportsRollback;
	/// value of SQL warning
	private  SQLWarning currSQLWarning;
	// the actual driver for the database
	private Driver jdbcDriver=null;
	private  String currCatalog=null;
  private long age;
  /// log for the DB error
  private PrintStream log=null;   
  /** This is the class lock string. The pool operations are synchronized over it, for that 
   * 	we have an empty string that everybody has a handle on
   */
  private static String lockString=new String(); 
  
  	
  //Private constructor 
  private PreparedConnectionPool() throws Exception {
    // init() reads the static configuration, so setConnectionPoolConfiguration must be called
    // before the first getInstance(), or this throws and getInstance() returns null.
    init();
  }
  
  /**
   * Get the lone singleton instance of the pool
   */
  public static  PreparedConnectionPool getInstance()
  {
    // Double-checked creation: the unlocked test skips the lock once the instance exists, and the
    // locked test stops two threads from each building a pool.
    if (instance == null)
    {
      try
      {
      	synchronized (lockString) {
      		if (instance==null) instance= new PreparedConnectionPool();
      	}
      }
      catch (Exception e)
      {
        // A failed construction is only logged, so callers get null and the next call tries again.
        Log.log(e);
      }

    }

    // May be null when init() failed.
    return instance;
  }

  /**
   * Reinitialize the pool to connect to different database
   */
  public static void reinitialize() {
    if (instance != null) {
      // Closes the pooled connections before the driver is deregistered and the instance is
      // dropped, so the next getInstance() builds a fresh pool and loads the driver again.
      instance.destroy();
      try {
      	DriverManager.deregisterDriver(instance.jdbcDriver);
      } catch (Exception e) {
      	Log.log(e);
      }
      instance.jdbcDriver=null;      
      instance=null;
    }

    // Reload
    getInstance();
    
      
    // Run the GC
    Runtime.getRuntime().gc();   
  }
  
  /** Increments the database error count and resets the pool once the threshold is reached */
  public static  synchronized void incrementDatabaseErrorCount() {
  	// The method is synchronized on the class, not on lockString, so it does not block pool
  	// operations.
  	dbError++;  	
  	// If the Error amount is greater than user defined threshold, then reinitialize the Portal
  	if ((dbResetThreshold!=-1) && (dbError>=dbResetThreshold)) {
  		// At a threshold of 10, the tenth error triggers the reset, and dbReset sets the count
  		// back to 0.
  		dbReset();
  	}
  }
  
  /** When the database error threshold is reached, this is automatically called to reset the database */
  public static void dbReset() {
  	//Inform the portal that we are suspending...
  	Portal.suspend=true;
  	// Portal.suspend stays true for the whole rebuild, and a failure is logged so the flag is
  	// still cleared afterwards.
  	try {
    	reinitialize();    	
    } catch (Exception e) {
    	Log.log(e);    	
    }    
  	GlobalData.cpr++;
  	resetDatabaseErrorCount();
  	// Reinform the portal that we are not suspended anymore...
  	Portal.suspend=false;
  }
  
  /** reset the database error count */
  public static void resetDatabaseErrorCount() { dbError=0;}
  /** get the database error count */
  public static int getDatabaseErrorCount() { return dbError;}
  
  /**
   * Setup our connections from the configuration, opening as many as the initial pool size
   */
  private void init() throws Exception {  
  	SimpleDateFormat sdf=new SimpleDateFormat("MMM_d_yyyy");  
  	minConnCount=configuration.getInitialPoolSize(); 
  	maxConnCount=configuration.getMaximumPoolSize();   
  	// The configured interval is in minutes; for example 60 gives 60*1000*60 = 3,600,000 ms.
  	maxConnMilliseconds=configuration.getConnectionPoolRecycleInterval()*1000*60;
    driverName =configuration.getJdbcDriver();
    jdbcURL = configuration.getJdbcUrl();
    username = configuration.getUserName();
    password = configuration.getPassword();
    databaseSupportsRollback = configuration.getDatabaseSupportsRollback();
    // Pushed to PreparedConnection statically, so it applies to every connection, including those
    // from earlier pools.
    PreparedConnection.setDatabaseSupportsRollback(databaseSupportsRollback);
    currConnections=minConnCount;
    // The array is sized to the maximum up front, so growing the pool only fills slots and never
    // reallocates.
    pooledConns=new PreparedConnection[maxConnCount];    
    // One log file per day, for example DB_Jan_5_2024.log; repeated inits on the same day open the
    // same name again.
    String filename=  "DB_"+sdf.format(new Date())+".log";
		try {
			log=	new PrintStream(new FileOutputStream(System.getProperty("portal.dir")+"logs/"+filename));
		} catch (IOException e1) {
			  // Falls back to the working directory when the portal.dir path cannot be opened.
			  log=	new PrintStream(new FileOutputStream(filename));
		}

   	// Print our log
   	log.println("Driver name: "+driverName);
   	log.println("JDBC URL: "+jdbcURL);
    log.println("UserName: "+username);
    log.println("Log file: "+  filename);   
   	log.println("Minimum Connections: "+minConnCount);
   	log.println("Maximum Connections: "+maxConnCount);
   	log.println("-----------------------------------------");
   	
   	boolean connectionsSucceeded=false;
   	// Only the first minConnCount slots are filled; the rest stay null until
   	// borrowPreparedConnection grows the pool.
   	for (int j=0; j<currConnections; j++) {
      createConn(j);
      
   	}
   	// Set unconditionally after the loop, so the check below only trips if the loop itself throws.
   	connectionsSucceeded=true;
   	
   	
   	//start up our recycler process
    Thread t= new Thread(this);     
    // Daemon, so the recycler never keeps the JVM alive.
    t.setDaemon(true);    
    t.start();
    
    try {
    	// If threads can be set with priorities - set this one with a really low one.
    	t.setPriority(Thread.MIN_PRIORITY);
    } catch (Exception threadEx) {
    	
    }      
    
    //were we able to successfully instantiate the connections?
    if (!connectionsSucceeded) throw new RuntimeException("Unable to create initial connections.");    
  }
  
  /** Set the connection information configuration. This needs to be done before the getInstance is first 
   * 	called as it caches it
   */
  public static void setConnectionPoolConfiguration(ConnectionPoolConfiguration config) {
  	configuration=config;
  }
  
  /** Sets the pool's initial size.
   */
  public void setPoolSize(int size) {
  	currConnections=size;
  	minConnCount=size;
  }
  
  /** Returns the JDBC driver 	for this connection pool. */
  public Driver getDriver() { return jdbcDriver; }
  
  /**
   * Recycling thread - has certain properties 
   * -- resets hung connections to the pool
   * -- recycles all the connections
   * -- warning tells us about any warnings in the connection 
   */
  public void run() {
    long lastRecycle = System.currentTimeMillis();
    long now;
    PreparedConnection conn;
    
    // Let us do a basic recycle in the beginning
    recycle();
    for (;;) {
      try {
        Thread.sleep(5000);// Every 5 seconds we check
        
        // Get current time
        now = System.currentTimeMillis();

        // check for connections that are checked out
        // when checked out for > connectionResetDuration, we automatically check them in
        for (int i = 0; i < pooledConns.length; i++) {
          conn = pooledConns[i];

          // Connections borrowed as indefinite are exempt from forced check-in.
          if ( (conn != null) && !conn.isAvailable() && !conn.isIndefinite()) {
            // ok, we've got one checked out, check the duration
            if ( (now - conn.getCheckoutTime()) > connectionResetDuration) {
              try {

                // Rolls back whatever the overdue borrower left uncommitted before the connection
                // goes back to the pool.
                conn.rollback();
              } catch (Exception e) {
                Log.log(e);

              } finally {
                // become available for check-in
                checkIn(conn);
              }
            }
          }
        }

        Thread.yield();

        // check for connection recycle time
        if ( (now - lastRecycle) > recycleDuration) {
          // lastRecycle takes the time read before the check-in pass, so the next recycle is
          // measured from this pass.
          recycle();
          lastRecycle = now;

        }
        

      } catch (Exception whoops) {

      }

    }

  }
  
  
  /**
   *  Recycle all the available connections.
   */
  private void recycle() {
  	// This should ensure no threads are borrowing or checking in connections
  	synchronized (lockString) {
	    // lockString blocks borrow, check-in and destroy while connections are being replaced.
	    if (debug) Log.log("PreparedConnectionPool recycling");
	    if (pooledConns==null || pooledConns.length==0) return;
	    currCatalog=null;
	    age=0;
	    
	    // Get the warnings on all the connections
	    for (int i = 0; i < currConnections; i++) {
	      if (pooledConns[i] != null) {
	        try {
	          currSQLWarning = pooledConns[i].getConnection().
	              getWarnings();
	          if (currSQLWarning != null) {
	            if (debug)
	              log.println("Warnings on connection " +
	                                 String.valueOf(i) + " " +
	                                 currSQLWarning);
	            // clear the warnings
	            pooledConns[i].getConnection().clearWarnings();
	          }
	        }
	        catch (SQLException e) {
	          if (debug)
	            log.println("Cannot access Warnings: " + e);
	
	        }
	      }
	    }
	
	    // test each connection: if it's available then
	    // we must test the connection by reading its metadata URL
	    for (int i = 0; i < currConnections; i++) {
	      // Only available connections are tested; checked-out ones are left alone even when they
	      // are too old.
	      if (pooledConns[i] != null) {
	        age = System.currentTimeMillis() - pooledConns[i].getCreateDate();
	        if (pooledConns[i].isAvailable()) {
	          try {
	          	//if age is greater than max specified, then recycle the connection
	            if (age > maxConnMilliseconds) throw new SQLException();
	
	            // A cheap round-trip that proves the connection is still alive.
	            String url=pooledConns[i].getConnection().getMetaData().getURL();
	            if (url==null) throw new SQLException();
	          
	          } catch (SQLException e) {
	
	            try {
	              if (debug) {
	                log.println(String.valueOf(System.
	                    currentTimeMillis()) + " " +
	                                 "***** Recycling connection " +
	                                 String.valueOf(i) + ":");
	              }
	
	              // Closes both the wrapper and the underlying JDBC connection before a fresh one
	              // is created in the same slot.
	              pooledConns[i].close();
	              pooledConns[i].getConnection().close();
	              pooledConns[i] = null;
	
	              createConn(i);
	            }
	            catch (SQLException e1) {
	              if (debug) {
	                log.println("Failed: " + e1);
	              }
	            }
	          } finally {
	            // Runs for every available slot, including replaced ones, so the slot is never
	            // left unavailable by the test.
	            pooledConns[i].setAvailable(true);
	          }
	        }
	      }
	    } // for
    
    	// A successful recycle pass also clears the running database error count.
    	resetDatabaseErrorCount();
  	}
  }
  
  /**
   * Borrow a connection from the pool. Borrowed connections are marked as
   * unavailable.
   */
  public PreparedConnection borrowPreparedConnection() {
    return borrowPreparedConnection(false);
  }

  /**
   * Borrow a connection from the pool. Borrowed connections are marked as
   * unavailable.
   */
  public PreparedConnection borrowPreparedConnection(boolean indefinite) {
    int i;
    PreparedConnection conn = null;
    boolean gotOne = false;

    // loop until we get a connection; any connection
    while (true) {
      try {

        // Round-robin starts after the last borrowed slot, spreading load across connections.
        int roundRobin = connLast + 1;
        if (roundRobin >= currConnections) roundRobin = 0;
        
        // step through the pool looking for available connections
        int count = 0;

        // Checks at most currConnections slots in each pass before trying to grow the pool.
        while (!gotOne && count < currConnections) {
          // adjust the count for the next loop 
          // through the pool if necessary
          count++;

          // reserve a connection
          synchronized (lockString) {
	          // The availability check and the reservation in getConnFromPool share this lock, so
	          // two threads cannot take the same slot.
	          if (pooledConns[roundRobin].isAvailable()) {
	            conn = getConnFromPool(roundRobin);
	            if (conn != null) {
	              gotOne = true;
	              break;
	            }
	            else {
	              // Like the else branch, this increment wraps back to the start of the pool.
	              roundRobin++;
	              if (roundRobin >= currConnections) roundRobin = 0;
	            }
	          }
	          else {
	          	roundRobin++;
	            if (roundRobin >= currConnections) {
	              roundRobin = 0;
	            }
	          }
        	}
        } // end while loop

      } // end try block
      catch (SQLException e) {
      }

      if (gotOne) break;

      // If none available, grow the pool if possible
      // and get the first available from the new ones
      synchronized (lockString) {
        // For example, with 8 of 10 connections in use and an expansion size of 5, the limit is
        // capped at 10, so up to 2 connections are added.
        if (currConnections < maxConnCount) {
          int newConnLimit = currConnections + poolExpansionSize;

          // adjust limit if too many connections are requested
          if (newConnLimit > maxConnCount) {
            newConnLimit = maxConnCount;
          }
          // attempt to create new connections
          for (i = currConnections; i < newConnLimit; i++) {
            try {
              // Always uses the current end of the pool, and currConnections rises only when the
              // new connection can be borrowed.
              createConn(currConnections);
              if (!gotOne) conn = getConnFromPool(currConnections);

              // oops, didn't get one
              if (conn == null) {
                continue;
              }
              else {
                // got one, up the currConnections count
              	// And let this loop keep on going... may actually go through the whole lot like this.
                currConnections++;
                // The loop continues, so later new connections are also created and counted, but
                // only the first one is borrowed and returned; the others stay available.
                gotOne = true; // breaks out of outer loop.
              }
            }
            catch (SQLException e) {
              // Failed to create connection, try next.
              if (debug) log.println("Unable to create new connection: "+e);
            }
          }
          
        }
      }

      if (gotOne) break;

      // if we fell through to here then we could not
      // get a connection immediately, so we wait until
      // another thread returns one, or we can create one
      try {
        Thread.yield();
        // There is no cap on retries: the caller blocks until a connection frees up or can be
        // created.
        Thread.sleep(2000);
      }
      catch (InterruptedException ignore) {}

      if (debug)
        log.println("ERROR: Connections Exhausted. Will wait and try again in loop ");

    }

    if (conn == null) {

      Log.log("Not enough database connections.", this);
    }
    else {
      // The indefinite flag exempts this connection from the recycler's forced check-in.
      conn.setIndefinite(indefinite);
    }

    return conn;

  }

  /**
   * Check for the availability of a pooled connection. If a connection is
   * available then return the connection; otherwise return <code>null</code>.
   */
  private PreparedConnection getConnFromPool(int i) throws SQLException {

    PreparedConnection conn = null;
    // obtain a connection from the pool.
    if (!pooledConns[i].getConnection().isClosed()) {
      conn = pooledConns[i];
      pooledConns[i].setAvailable(false);
      connLast = i;
    
    } // end if pool conn available
    else {
      // A closed underlying connection is replaced in its slot, and null tells the caller to move
      // on.
      closeConn(pooledConns[i].toString());
    }
    
    return conn;
  }
  
  /**
   * Get all the connections.
   */
  public PreparedConnection[] getConnections() {
    // Returns the live array, not a copy; slots past currConnections are null.
    return pooledConns;
  }

  /**
   * Close specified connection .
   */
  public void closeConn(String id) {
    int i;

    for (i = 0; i < pooledConns.length; i++) {
      // The match uses the wrapper's toString(), and a null slot in the scanned range throws
      // NullPointerException.
      if (pooledConns[i].toString().equals(id)) {
        try {
          pooledConns[i].close();
          pooledConns[i].getConnection().close();
          pooledConns[i] = null;
        }
        catch (SQLException e) {
          Log.log(e);
        }
        // create a new connection
        try {
          createConn(i);
        }
        catch (SQLException e) {
          Log.log(e);
        }

        break;
      }
    }

  }

  /**
   * Return an open connection to the pool.
   */
  public void checkIn(PreparedConnection conn) {
    // The connection is returned to the same pool entry it was taken from.
    int thisConn = conn.getID();

    if (thisConn >= 0) {
    	synchronized (lockString) {
    		// The ID is the pool slot assigned in createConn.
    		pooledConns[thisConn].setAvailable(true);
    	}
    }
    else {

      if (debug)
        log.println("ERROR: Could not free connection.");

    }

  }
  
  /**
   * Create and test a JDBC connection
   */
  private void createConn(int i) throws SQLException {
    Connection c;
    
    try {
      // The driver is loaded once per pool and reused; reinitialize() clears it.
      if (jdbcDriver==null) { 
      	jdbcDriver = loadDriver(driverName);
      			
      } 
      if (debug) log.println("Driver loaded successfully: " + driverName);
            
    } catch (Exception e) {
      // Error loading driver
    	if (debug) {
    		log.println("ERROR: Unable to load driver: " + driverName);      	
    	}
    }
    try {
      // See if it will connect
      c = getConnection(jdbcURL, username, password);
    }
    catch (Exception e) {
      if (debug) {

        log.println("ERROR: Unable to connect to: " + jdbcURL);

      }

      // Couldn't connect
      c = null;
      // A failed connect is reported to the caller and no slot is filled.
      Log.log(e);
      throw new SQLException("Unable to connect: " + e);

    }
    PreparedConnection conn=new PreparedConnection(c,i);
    
    // Run the registered preparers on the new connection
    prepareConnection(conn);
    pooledConns[i] = conn;

    if (debug) {

      log.println(String.valueOf(System.currentTimeMillis()) +
                         "  Opening connection " +
                         String.valueOf(i) + " " + pooledConns[i].toString() +
                         ":");
    }
    // Lets get the ingres isolation level set to be Row-level
    // This gets set per connection, so this is why we are doing it here.
    String databaseType = Database.getInstance().get("database.type");
    if ("ingres".equalsIgnoreCase(databaseType)) {
	    Statement stmt = conn.getConnection().createStatement();
	    // Ingres lock mode is session-scoped, so it must be set on every new connection.
	    stmt.executeUpdate("SET LOCKMODE SESSION WHERE LEVEL = ROW");
    }        
  }
  
  private void prepareConnection(PreparedConnection conn) {
  	for (int i=0; i<connectionPreparers.length; i++) {
  		try {
  			// A failing preparer is logged and skipped so the remaining preparers still run.
  			connectionPreparers[i].prepareConnection(conn);
  		} catch (Exception e) {
  			Log.log(e);
  		}  		
  	}  	
  }
  
  /**
   * Destroy connections
   */
  public void destroy()
  {
  	synchronized (lockString) {
	    // destroy each connection in the pool
	    for (int i = 0; i < currConnections; i++) {
	      try {	
	        // Only the wrapper is closed here, not the underlying JDBC connection.
	        pooledConns[i].close();
	        pooledConns[i] = null;
	      }
	      catch (Exception e1) {
	        if (debug) log.println("Could not close connections on Destroy");
	      }
	    }
	    currConnections = 0;
    }
  }

  
  /** Register a ConnectionPreparer instance to be executed on connection
   * 	Preparers cannot be removed once they are here. When a new connection
   * is born, it gets sent to the preparers before it is put into the pool
   *
   * @param preparer an instance that can prepare every new connection that is created
   *
   */
  public static void registerConnectionPreparer(ConnectionPreparer preparer) {
  	// Copy-on-write: readers iterating the old array are not disturbed by a registration.
  	ConnectionPreparer[] newPreparers=new ConnectionPreparer[connectionPreparers.length+1];
  	for (int i=0; i<connectionPreparers.length; i++) {
  		newPreparers[i]=connectionPreparers[i];
  	}
  	newPreparers[newPreparers.length-1]=preparer;
  	connectionPreparers=newPreparers;  
  }
  

  /**
   * Register a new connection processor
   *
   * @param processor the processor to register
   */
  public static void registerConnectionProcessor(ConnectionProcessor processor) {
    ConnectionProcessor[] newprocessors = new ConnectionProcessor[
        connectionProcessors.length + 1];
    for (int i = 0; i < connectionProcessors.length; i++) {
      newprocessors[i] = connectionProcessors[i];
    }

    newprocessors[newprocessors.length - 1] = processor;
    connectionProcessors = newprocessors;
  }

  /**
   * Unregister a connection processor
   *
   * @param processor ConnectionProcessor
   */
  public static void unregisterConnectionProcessor(ConnectionProcessor
      processor) {
    int index = -1;

    for (int i = 0; i < connectionProcessors.length; i++) {
      // Matches by equals(); SequeLinkConnectionProcessor treats any instance as equal, so any
      // instance removes the registered one.
      if (processor.equals(connectionProcessors[i])) {
        index = i;
        break;
      }
    }

    // When the processor is not registered, nothing changes.
    if (index > -1) {
      ConnectionProcessor[] newprocessors = new ConnectionProcessor[
          connectionProcessors.length - 1];

      int j = -1;
      for (int i = 0; i < connectionProcessors.length; i++) {
        if (i != index) {
          j++;
          newprocessors[j] = connectionProcessors[i];
        }
      }

      connectionProcessors = newprocessors;
    }

  }

  /**
   * Load the jdbcDriver of the named class. If an error occurs, the error will
   * be logged and no exception will be raised. The loaded driver is
   * registered with the DriverManager.
   *
   * @param driverName class name of the driver to load
   * @return The instance of the driver or null if there was an error
   */
  public static Driver loadDriver(String driverName)
  {
    Driver driver;

    try {
      // Instantiating the class and registering it makes it available to
      // DriverManager.getConnection.
      driver = (Driver) Class.forName(driverName).newInstance();
      DriverManager.registerDriver(driver);
    } catch (Exception e)
    {
      driver = null;
      Log.log(e);
    }

    return driver;
  }

  /**
   * Opens a database connection and passes it through the registered connection processors
   *
   * @param jdbcURL connection URL
   * @param username database user
   * @param password user password
   * @return Connection
   * @throws SQLException if there's a database error
   */
  public static Connection getConnection( String jdbcURL,
                                         String username, String password) throws SQLException
  {
    Connection c = DriverManager.getConnection(jdbcURL, username, password);

    for (int i = 0; i < connectionProcessors.length; i++)
    {
      // Each processor receives the JDBC URL, not a driver name.
      connectionProcessors[i].processNewConnection(jdbcURL, c);
    }

    return c;
  }

 }
