package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.object.Server;
import com.ca.portal.base.record.ServerRec;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Object adapter class for Server.
 */
public class ServerDbAdapter
{
	/**
	 * Constructs a object adapter.
	 * 
	 */
	private ServerDbAdapter()
	{
	}
/**
 * Returns new instance of a default 
 * Server object with default values.
 * 
 * @exception PortalException if the object cannot be created
 */
	public static Server getNewDefaultedServer() throws PortalException
	{
		// No fields are set here, so any defaults come from the Server constructor alone.
		Server server = new Server();
		return server;
	}
/**
 * Returns a list of all Server objects stored in the database.
 * 
 * @exception PortalException if the database access fails
 */
	public static List getServers() throws PortalException 
	{
		// The list is returned empty when POR_SERVER has no rows, never null.
		List serverList = new ArrayList();
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		ResultSet rs = null;
		try
		{
			// The connection is taken inside the try so the finally block can return it to the
			// pool even when borrowing or the query fails; checkIn then receives null if borrowing
			// failed.
			conn = pool.borrowPreparedConnection();
			PreparedStatement ps = conn.getPreparedStatement(
				ServerRecDbAdapter.SERVER_SELECT_MANY_STATEMENT);
			rs = ps.executeQuery();
			while (rs.next())
			{
				// Columns are read by position in the order SERVERKEY, NAME, SCHEME, PORT,
				// RPCPORT, TIMEZONE, PATH, matching sqlSelectMany; reordering that query requires
				// reordering these reads.
				int pos = 1;
				// Each row gets its own Server so the list entries do not share one record.
				Server server = getNewDefaultedServer();
				ServerRec serverRec = server.getServerRec();
				serverRec.setServerKey(rs.getInt(pos++));
				serverRec.setName(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				serverRec.setScheme(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				serverRec.setPort(rs.getInt(pos++));
				serverRec.setRpcPort(rs.getInt(pos++));
				serverRec.setTimeZone(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				serverRec.setPath(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				serverList.add(server);
			}
		}
		catch (Exception e)
		{
			throw new PortalException(e);
		}
		finally
		{
			// The nested finally makes sure the connection is checked back in even if closing the
			// result set throws.
			try
			{
				DbAdapterUtility.closeResultSet(rs);
			}
			finally
			{
				pool.checkIn(conn);
			}
		}
		return serverList;
	}
/**
 * Returns the Server for the specified server key or null if no row
 * with that key exists.
 * 
 * @exception PortalException if the database access fails
 */
	public static Server getServer(int serverKey) throws PortalException 
	{
		// Only the key is set before loading; if no row matches, this object is discarded and null
		// is returned.
		Server server = new Server();
		server.setServerKey(serverKey);
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			// load fills the record in place from the row whose key equals serverKey.
			if (load(conn, server))
				return(server);
			else
				return(null);
		}
		catch (Exception e)
		{
			// Any failure, including one from borrowing the connection, reaches the caller as a
			// PortalException.
			throw new PortalException(e);
		}
		finally
		{
			pool.checkIn(conn);
		}
	}
/**
 * Updates Server object.
 * 
 * @exception PortalException if no connection could be obtained
 */
	public static void setServer(Server server) throws PortalException 
	{
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			// Save runs inside one transaction, so the key counter update and the insert or update
			// are committed together.
			conn.startTransaction();
			save(conn, server);
			conn.commitTransaction();
		}
		catch (Exception e)
		{
			Log.log(e);
			// With a connection in hand, a failure is logged and rolled back and is not rethrown;
			// only a failure to obtain a connection reaches the caller.
			if (conn != null)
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
 * Returns true if the corresponding table has a row for the specified 
 * server.serverKey
 * and populates the object from the corresponding row, 
 * otherwise returns false.
 * 
 * @param server a object whose key has been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the record cannot be loaded
 */
        public static boolean load(PreparedConnection conn, Server server)
		throws SQLException, PortalException
	{
		// A Server is stored entirely in its ServerRec, so loading delegates to the record
		// adapter.
		return(ServerRecDbAdapter.load(conn, server.getServerRec()));
	}
/**
 * Inserts or updates rows in the corresponding table for the specified 
 * object.
 * 
 * @param server Insert or update its row
 * @exception SQLException throws SQLException if objects executeUpdate 
 *			method for the corresponding table throws SQLException
 * @exception PortalException if the record cannot be saved
 */
	private static void save(PreparedConnection conn, Server server) 
		throws SQLException, PortalException
	{
		// Whether this inserts or updates is decided by ServerRecDbAdapter.save from the key and
		// the existing rows.
		ServerRecDbAdapter.save(conn, server.getServerRec());
	}
/**
 * Deletes the rows from the 
 * corresponding tables for the specified server.serverKey.
 * 
 * @param serverKey
 * @exception SQLException throws SQLException if executeUpdate 
 *			for the corresponding table throws SQLException
 * 
 * @exception PortalException if the record cannot be deleted
 */
	public static void delete(PreparedConnection conn, int serverKey) 
		throws SQLException, PortalException
	{
		ServerRecDbAdapter.delete(conn, serverKey);
	}
/**
 * Deletes the rows from the 
 * corresponding tables for the specified server.serverKey. This method
 * commits connection.
 * 
 * @param serverKey
 * @exception PortalException if no connection could be obtained
 */
	public static void delete(int serverKey) throws PortalException 
	{
		PreparedConnection conn = null;
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		try
		{
			conn = pool.borrowPreparedConnection();
			// The delete is committed here; callers that need it inside a larger transaction use
			// delete(conn, serverKey) instead.
			conn.startTransaction();
			delete(conn, serverKey);
			conn.commitTransaction();
		}
		catch (Exception e)
		{
			// As in setServer, a failure after a connection was obtained is rolled back and not
			// rethrown.
			if (conn != null)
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
}
