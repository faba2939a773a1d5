package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ConveraDbAdapter  {

	private ConveraDbAdapter() {
		super();
	}
	
	/**
	 * Each row's OBJECTKEY is read as an int; the ids below name this query on a prepared
	 * connection.
	 */
	private static final String selectActions = "SELECT OBJECTKEY FROM rwu_POR_OBJECTREPOS";
	public static final String SELECT_ACTIONS = "SELECT_ACTIONS";
	


	/**
	 * Any connection that is later asked for SELECT_ACTIONS must have been prepared by this
	 * preparer.
	 */
	public static ConnectionPreparer getConnectionPreparer() {
		
    	return new ConnectionPreparer() {
    		
			public void prepareConnection(PreparedConnection iaConn) throws SQLException {
				
				iaConn.addPreparedStatement(SELECT_ACTIONS, selectActions );

			}
    	};
	}
	
	
	/**
	 * Returns an array of object keys from the object repository table.
	 * @return an array of object keys from the object repository table.
	 * @throws SQLException if a database exception occurs.
	 * 
	 */
	public static int[] loadFromActionTable() throws SQLException, PortalException {

		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
		Vector items = new Vector();
		ResultSet rs = null;

		try {

			 // get an available connection
			conn = pool.borrowPreparedConnection();

			// get the prepared statement
			PreparedStatement ps = conn.getPreparedStatement( SELECT_ACTIONS );
			rs = ps.executeQuery();
						
			while ( rs.next() ) {
				items.add(new Integer(rs.getInt(1)));
			}
		}

		catch ( SQLException e ) {
			Log.log( e );
			throw e;
		}

		finally {

			// The result set is closed only after the connection is checked in.
			pool.checkIn( conn );
			DbAdapterUtility.closeResultSet( rs );
		}

		// Copies the boxed values into a primitive array; an empty table gives a zero-length
		// array.
		int[] docs = new int[ items.size() ];

		for ( int i = 0; i < docs.length; i++ )  docs[ i ] =  ((Integer) items.get( i )).intValue();
		

		return docs;
	}
	
}
