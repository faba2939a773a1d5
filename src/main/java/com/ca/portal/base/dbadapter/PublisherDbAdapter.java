package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.Publisher;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.record.RelationshipRec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * Purpose:
 *     	This static class provides necessary methods to perform CRUD 
 * 		operations 
 */

public class PublisherDbAdapter
{
	
	/**
	 * Retruns new instance of Publisher
	 * 
	 * @return	Publisher
	 * @throws PortalException
	 */
	public static Publisher getNew() throws PortalException
	{
		return new Publisher();
	}
	
	
	/**
	 * @return The list of <code>Publisher</code>
	 * @throws PortalException
	 */
	public static List getPublishers() throws PortalException
	{
		List pubList = new LinkedList();

		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		String SQL = null;
		// Read once per call, so a change to the setting takes effect on the next listing, not
		// partway through one.
		String discussionBoardEnabled = Global.getInstance().get( "enable.messages" );	
		try
		{
			conn = pool.borrowPreparedConnection();

			// set the statement				
			stmt = conn.getConnection().createStatement();
			
			// The column order here fixes the read order below, since each value is fetched by an
			// incremented position; reordering the select list without the reads shifts every
			// field.
			SQL = "SELECT OBJECTKEY, OBJECTNAME, EXTENSION, CONTENTTYPE, ENTERPRISE" +
			      " FROM POR_PUBLISHER ORDER BY OBJECTNAME";

			// execute the statement
			rs = stmt.executeQuery( SQL );
			Publisher pub;

			while( rs.next() )
			{
				int pos = 0;
				pub = new Publisher();
				pub.setObjectKey( JdbcUtility.getLong( rs, ++pos ) );
				pub.setObjectName( LocalizationUtility.getLocalizedString( rs.getString( ++pos ) ) );
				String extension =LocalizationUtility.getLocalizedString( rs.getString( ++pos ) );
				pub.getPublisherRec().setExtension( extension );
				pub.getPublisherRec().setContentType( LocalizationUtility.getLocalizedString( rs.getString( ++pos ) ) );
				pub.getPublisherRec().setEnterpriseRead( ( rs.getInt( ++pos ) == 1 ) );
				// Clearing the change flag after filling the record keeps a later save from
				// rewriting rows that were only read.
				pub.getPublisherRec().clearChanged();
				// Publishers with the "disc" extension are listed only when "enable.messages" is
				// exactly "1"; any other value, or none, hides them.
				if ( "disc".equals(extension) )
				{
					if ( "1".equals( discussionBoardEnabled ) )
						pubList.add( pub );
				}
				else
					pubList.add( pub );
			}
		}
		catch (SQLException e)
		{
			// The error counter is bumped before rethrowing; only the message text travels on, not
			// the SQLException itself.
			PreparedConnectionPool.incrementDatabaseErrorCount();
			throw new PortalException( e.getMessage() );
		}
		finally
		{
			// The nested finally returns the connection to the pool even if closing the result set
			// or statement throws.
			try
			{
				DbAdapterUtility.closeResultSet( rs );
				DbAdapterUtility.closeStatement( stmt );
			}
			finally
			{				
				pool.checkIn( conn );
			}
		}
		return pubList;
	}
	
	/**
	 * Returns the Publisher object for the given publisher id
	 * 
	 * @param objectKey	Publisher Id
	 * @return			Returns the Publisher object for the given publisher id
	 * @throws PortalException
	 */
	public static Publisher get(long objectKey) throws PortalException
	{
		// get the database connection
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
	
		try
		{
			conn = pool.borrowPreparedConnection();
			
			// Create a result object
			Publisher result = new Publisher();
			// set the property necessary for load
			result.setObjectKey(objectKey);
			// load then return
			if ( !load(conn, result) )
				result = null;
			// A key with no row yields null rather than an exception, so callers must check for
			// null.
			return result;	
		}
		catch (Exception e)
		{
			throw new PortalException(e);
		}
		finally
		{
			// return the connection to pool
			pool.checkIn(conn);	
		}
	}
	
	/**
	 * Save the Publisher 
	 * 
	 * @param publisher	Publisher that needed to be saved
	 * @throws PortalException
	 */
	public static void set(Publisher publisher) throws PortalException
	{
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
		try
		{
			conn = pool.borrowPreparedConnection();
			conn.startTransaction();
			save(conn, publisher);
			conn.commitTransaction();
		}
		catch (Exception e)
		{
			// With a connection, the failure is passed to rollbackTransaction and nothing is
			// thrown here; only a failure to borrow a connection reaches the caller as a
			// PortalException.
			if ( conn != null )
			{
				conn.rollbackTransaction(e);
			}
			else
			{
				throw new PortalException(e); 
			}
		}
		finally
		{			
			pool.checkIn(conn);
		}
	}

	/**
	 * Loads the <code>Publisher</code> and its properties
	 * 
	 * @param conn			The connection object
	 * @param publisher		The <code>Publisher</code> object
	 * @return true if publisher loaded sucessfully
	 * @throws SQLException
	 * @throws PortalException
	 */
	public static boolean load(PreparedConnection conn, Publisher publisher) throws SQLException, PortalException
	{
		// Load the PublisherRec
		//-----------------------
		if ( !PublisherRecDbAdapter.load(conn, publisher.getPublisherRec()) )
			return false;
		// Clear the Changed flag
		publisher.clearChanged();
		// Returns false when no row matches, leaving the publisher's change flag untouched.
		return true;
	}

	/**
	 * Inserts or update the Publisher
	 * 
	 * @param conn			Connecion Object
	 * @param publisher		the <code>Publisher</code> object
	 * @throws SQLException
	 * @throws PortalException
	 */
	public static void save(PreparedConnection conn, Publisher publisher) throws SQLException, PortalException
	{
		// Save the PublisherRec
		//-----------------------
		PublisherRecDbAdapter.save(conn, publisher.getPublisherRec());
		// Clear the Dirty flag
		publisher.clearChanged();
		// Clearing runs after the record save, so a failed save leaves the publisher marked as
		// changed.
		return;
	}

	/**
	 * Deletes Publisher record
	 * 
	 * @param conn			Connection Object
	 * @param objectKey		The key of the object to be deleted
	 * @throws SQLException
	 * @throws PortalException
	 */
	public static void delete(PreparedConnection conn, long objectKey) throws SQLException, PortalException
	{
		// Delete the PublisherRec
		//---------------------
		PublisherRecDbAdapter.delete(conn, objectKey);
		// Delete the child rel record
		//-----------------------------
		RelationshipRecDbAdapter.deleteChildRel(conn, objectKey, RelationshipRec.TYPE_USERGROUP_PUBLISHER);	
	}
	/**
	 * Deletes the publisher
	 * @param pubKey		The key of the publisher object to be deleted
	 * @throws PortalException
	 */
	public static void delete(long pubKey) throws PortalException
	{
		// get the database connection
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;		
	
		try
		{
			conn = pool.borrowPreparedConnection();
			conn.startTransaction();
			delete(conn, pubKey);
			conn.commitTransaction();
		}
		catch (Exception e)
		{			
			// As in set, a failure after borrowing is handed to rollbackTransaction instead of
			// being thrown from here.
			if ( conn != null )
			{
				conn.rollbackTransaction( e );
			}
			else
				throw new PortalException( e );
		}
		finally
		{		
			pool.checkIn(conn);	
		}
	}


}
