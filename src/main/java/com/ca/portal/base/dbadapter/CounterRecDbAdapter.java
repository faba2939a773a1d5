package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.properties.Local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Single-record database adapter for CounterRec.
 * 
 */
public class CounterRecDbAdapter  {

	/**
	 * These values index sqlSelectCounter and sqlUpdateCounter, so the order of both arrays must
	 * match them.
	 */
	public static final int OBJECTCOUNTER		= 0;
	public static final int TASKCOUNTER			= 1;
	public static final int TEMPLATECOUNTER		= 2;
	public static final int SERVERCOUNTER		= 3;
	public static final int PUBLISHERCOUNTER	= 4;
	public static final int QUERYCOUNTER		= 5;
	public static final int PORTALPAGECOUNTER	= 6;

	// Object Counter=POR_OBCOUNTER
	// Task Counter=POR_TASKCOUNTER
	// Template Counter=POR_TPLCOUNTER
	// Server Counter=POR_SVRCOUNTER
	// Publisher Counter=POR_PUBCOUNTER
	// Query Counter=POR_QRYCOUNTER
	// PageCounter=POR_PAGECOUNTER
	
	
	// Used for selecting a counter value
	// Identified by index
	static final String []sqlSelectCounter = 
		{
			"SELECT CNTER FROM POR_OBCOUNTER",
			"SELECT CNTER FROM POR_TASKCOUNTER",
			"SELECT CNTER FROM POR_TPLCOUNTER",
			"SELECT CNTER FROM POR_SVRCOUNTER",
			"SELECT CNTER FROM POR_PUBCOUNTER",
			"SELECT CNTER FROM POR_QRYCOUNTER",
			"SELECT PAGE_UID FROM POR_PAGECOUNTER"
		};

	// Used for updating a counter record
	// Identified by index
	static final String []sqlUpdateCounter = 
		{
			"UPDATE POR_OBCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_TASKCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_TPLCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_SVRCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_PUBCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_QRYCOUNTER SET CNTER=CNTER+1",
			"UPDATE POR_PAGECOUNTER SET PAGE_UID=PAGE_UID+1"
		};
	
	
	// SQL statements
	private static final String SELECT_OBJECT_COUNTER = "SELECT CNTER FROM POR_OBCOUNTER";
	/**
	 * Same SQL as the OBJECTCOUNTER entries in the arrays, but run through named prepared
	 * statements.
	 */
	private static final String UPDATE_OBJECT_COUNTER = "UPDATE POR_OBCOUNTER SET CNTER=CNTER+1";
	/**
	 * The increment is bound at run time, letting one update reserve many keys at once.
	 */
	private static final String UPDATE_OBJECT_COUNTER_MANY = "UPDATE POR_OBCOUNTER SET CNTER=CNTER+?";

	// Sql Ids
	public static final String OBCOUNTER_SELECT_OBJECT_COUNTER = "SELECT_OBJECT_COUNTER";
	public static final String OBCOUNTER_UPDATE_OBJECT_COUNTER = "UPDATE_OBJECT_COUNTER";
	public static final String OBCOUNTER_UPDATE_OBJECT_COUNTER_MANY = "UPDATE_OBJECT_COUNTER_MANY";
	
	/**
	 * Gets the connection preparer for this object.
	 * 
	 * @return the connection preparer that defines SQL statements for this
	 *         object.
	 */
	public static ConnectionPreparer getConnectionPreparer() {

		return new ConnectionPreparer() {

			public void prepareConnection(PreparedConnection iaConn)
					throws SQLException {
							
				iaConn.addPreparedStatement( OBCOUNTER_SELECT_OBJECT_COUNTER,
					SELECT_OBJECT_COUNTER );

				iaConn.addPreparedStatement( OBCOUNTER_UPDATE_OBJECT_COUNTER,
						UPDATE_OBJECT_COUNTER );
				
				iaConn.addPreparedStatement( OBCOUNTER_UPDATE_OBJECT_COUNTER_MANY,
						UPDATE_OBJECT_COUNTER_MANY );

			}
		};
	}
	
	// Construction
	private CounterRecDbAdapter() {
		super();
	}
	

	/**
	 * Gets the next available key from the database.
	 * 
	 * @param conn -
	 *            the database connection.
	 * @param counterType -
	 *            the type of counter to retrieve. The possible values are
	 *            declared in this class.
	 * @return the next key as a long value.
	 * @exception java.sql.SQLException
	 *                if a SQL exception occurs.
	 * @exception com.ca.portal.base.api.PortalException
	 *                if a portal exception occurs.
	 */
	static public long getNextKey(Connection conn, int counterType)
			throws SQLException, PortalException {
		ResultSet rs = null;
		long key = -1;
		Statement stmt = null;

		try {
			// Increment the counter, then read its new value
			stmt = conn.createStatement();
			stmt.executeUpdate( sqlUpdateCounter[counterType]); 

			rs = stmt.executeQuery( sqlSelectCounter[counterType]);
			if (rs.next()) {
				key = JdbcUtility.getLong(rs, 1);
			} else {
				throw new PortalException("No counter available");
			}

			return key;
		}

		// An index outside the counter arrays means an unknown counter type
		catch (ArrayIndexOutOfBoundsException e) {
			throw new PortalException("Unknown counter type: " + counterType);
		} finally {
			 DbAdapterUtility.closeResultSet( rs );
			DbAdapterUtility.closeStatement( stmt);
			 	
		}
	}

	/**
	 * Gets the next available key from the database.
	 * 
	 * @param conn -
	 *            the database connection.
	 * @param counterType -
	 *            the type of counter to retrieve. The possible values are
	 *            declared in this class.
	 * @return the next key as a long value.
	 * @exception java.sql.SQLException
	 *                if a SQL exception occurs.
	 * @exception com.ca.portal.base.api.PortalException
	 *                if a portal exception occurs.
	 */
	public static long getNextKey( PreparedConnection conn, int counterType) throws SQLException, PortalException {
		
		 Connection con = conn.getConnection ();
		// Reads the plain connection; the prepared statements on the PreparedConnection are not
		// used.
		return getNextKey( con, counterType);
	}
	
	// syncKeys = true obtains the counter correctly, whereas false may not atomically obtain new key.

	private static String lockString = new String ();
	
	// defaults to false
	private static boolean syncKeys = "true".equals ( Local.getInstance ().get ( "synchronize.key.retrieval" ) );

	/**
	 * With syncKeys set, callers in this JVM take turns on one lock, so no two share an update and
	 * select pair.
	 */
	public static long getNextObjectKey ( PreparedConnection conn ) throws PortalException {
		
		long nextKey = -1;
		
		if ( syncKeys ) {
			synchronized (lockString) {
			    nextKey = CounterRecDbAdapter.getNextObjectKeySafe ( conn );
			}
		} else {
		    nextKey = CounterRecDbAdapter.getNextObjectKeySafe ( conn );
		}
		
		return nextKey;
	}
	
	/**
	 * The prepared statements belong to the connection and are not closed here; any failure,
	 * including a missing count row, comes back as a PortalException.
	 */
	public static long getNextObjectKeySafe ( PreparedConnection conn ) throws PortalException {
		ResultSet rs = null;
		long key = -1;

		try {

			PreparedStatement ps = conn.getPreparedStatement( CounterRecDbAdapter.OBCOUNTER_UPDATE_OBJECT_COUNTER );
			ps.executeUpdate ();
			
			ps = conn.getPreparedStatement( CounterRecDbAdapter.OBCOUNTER_SELECT_OBJECT_COUNTER );
			rs = ps.executeQuery();
			if( rs.next() )  {
				key = JdbcUtility.getLong( rs, 1 );
			} else {
				throw new PortalException( "No object count available" );
			}
			

		} catch ( Exception e ) {
			throw new PortalException( e );
		} finally {
			DbAdapterUtility.closeResultSet( rs );
		}

		return key;	
	}
	
	
	/**
	 * Takes the same lock as getNextObjectKey so single and block reservations do not interleave.
	 */
	public static long getBlockOfObjectKeys ( PreparedConnection conn, int numberRequestedKeys ) throws PortalException {
			
		long nextKey = -1;

		if ( syncKeys ) {
			synchronized (lockString) {
			    nextKey = CounterRecDbAdapter.getBlockOfObjectKeysSafe ( conn, numberRequestedKeys );
			}
		} else {
		    nextKey = CounterRecDbAdapter.getBlockOfObjectKeysSafe ( conn, numberRequestedKeys );
		}

		return nextKey;	
	}


	/*
	 * Reserves a contiguous set of object keys (numberRequestedKeys) and
	 * returns the counter value after the reservation.
	 * 
	 */
	public static long getBlockOfObjectKeysSafe ( PreparedConnection conn, int numberRequestedKeys ) throws PortalException {
			
		ResultSet rs = null;
		long key = -1;
		int attempts = 10;
		
		try {
			// Get the next key
			PreparedStatement ps = conn.getPreparedStatement( CounterRecDbAdapter.OBCOUNTER_UPDATE_OBJECT_COUNTER_MANY );
			// With 5 requested and the counter at 100, the counter becomes 105 and 105 is
			// returned; the block is 101 to 105.
			ps.setInt( 1, numberRequestedKeys );
			
			// retry the update until exactly one row is affected
			int rowsAffected = -1;
			// Up to 10 tries are made; any count other than 1 after the last try is an error.
			for ( int i = 0; i < attempts; i++ ) {
				rowsAffected = ps.executeUpdate ();
				if ( rowsAffected == 1 ) break;
			}
			if ( rowsAffected != 1 ) throw new PortalException( "Update POR_COUNTER table failed." );
			
			ps = conn.getPreparedStatement( CounterRecDbAdapter.OBCOUNTER_SELECT_OBJECT_COUNTER );
			rs = ps.executeQuery();
			if( rs.next() )  {
				key = JdbcUtility.getLong( rs, 1 ); // the last key in the set
			} else {
				throw new PortalException( "No object count available" );
			}

 			return key;	
		} catch ( Exception e ) {
			throw new PortalException( e );
		} finally {
			DbAdapterUtility.closeResultSet( rs );
		}
	}
	
	

}
