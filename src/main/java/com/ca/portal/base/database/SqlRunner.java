package com.ca.portal.base.database;

import com.ca.portal.base.dbadapter.DbAdapterUtility;
import com.ca.portal.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Uses an array of SQL statements and executes each one in order.
 * 
 */
public class SqlRunner {

	private String[] statements = null;

	public SqlRunner( String[] statements ) {

		this.statements = statements;
	}

	/**
	 * Executes each SQL statement independently. If an error occurs with one
	 * statement, it continues on to the next statement.
	 */
	public void run() throws SQLException {

		// Every statement runs on one borrowed connection, which is always checked back in.
		PreparedConnectionPool pool = PreparedConnectionPool.getInstance();
		PreparedConnection pconn = null;
		Connection conn = null;

		try {

			// obtain a connection
			pconn = pool.borrowPreparedConnection( true );
			conn = pconn.getConnection();

			for ( int i = 0; i < this.statements.length; i++ ) {

				Statement stmt = conn.createStatement();
				try {
					// A failing statement is only logged, so the later statements still run and
					// none of their errors reach the caller.
					stmt.executeUpdate( this.statements[ i ] );
				} catch ( Exception e ) {
					Log.log( e ); // otherwise do nothing
				} finally {
					DbAdapterUtility.closeStatement(stmt);
				}
			}
		} catch ( Exception e ) {
			// Failures outside the loop, such as borrowing the connection, are also only logged.
			Log.log( e );
		} finally {
			if ( pconn != null ) {
				pool.checkIn( pconn );
			}
		}
	}
}
