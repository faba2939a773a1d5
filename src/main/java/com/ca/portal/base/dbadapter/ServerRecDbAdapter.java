package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.record.ServerRec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Record adapter class for ServerRec.
 */
public class ServerRecDbAdapter
{
	/**
	 * Constructs a record adapter.
	 * 
	 */
	private ServerRecDbAdapter()
	{
	}

	/**
	 * Insert places SERVERKEY first, so save binds the key before the other columns when
	 * inserting.
	 */
	private static final String sqlInsert = 
	"INSERT INTO POR_SERVER (" +
	"SERVERKEY,NAME,SCHEME,PORT,RPCPORT,TIMEZONE,PATH) " +
	"VALUES (" +
	"?,?,?,?,?,?,?)";

	/**
	 * The key is bound as the only parameter and not selected, so load reads NAME as column 1.
	 */
	private static final String sqlSelect = 
	"SELECT NAME,SCHEME,PORT,RPCPORT,TIMEZONE,PATH FROM POR_SERVER " +
	"WHERE SERVERKEY=?";
	
	private static final String sqlSelectServerKeyByHostAndPort = 
	"SELECT SERVERKEY FROM POR_SERVER " +
	"WHERE NAME=? AND PORT=?";  
	
	private static final String sqlSelectServerKeyByHost = 
	"SELECT SERVERKEY FROM POR_SERVER " +
	"WHERE NAME=?";


	
	private static final String sqlSelectMany = 
	"SELECT SERVERKEY,NAME,SCHEME,PORT,RPCPORT,TIMEZONE,PATH FROM POR_SERVER";

	/**
	 * Update places SERVERKEY last, after the six data columns, so save binds it at position 7
	 * when updating.
	 */
	private static final String sqlUpdate = 
	"UPDATE POR_SERVER SET " +
	"NAME=?,SCHEME=?,PORT=?,RPCPORT=?,TIMEZONE=?,PATH=? " +
	"WHERE SERVERKEY=?";

	/**
	 * These names are lookup keys for statements registered on each connection, not SQL text.
	 */
	public static final String SERVER_INSERT_STATEMENT = 
		"SERVER_INSERT_STATEMENT";

	public static final String SERVER_SELECT_STATEMENT = 
		"SERVER_SELECT_STATEMENT";
		
	public static final String SERVER_SELECT_SERVERKEYBYHOSTANDPORT_STATEMENT = 
	"SERVER_SELECT_SERVERKEYBYHOSTANDPORT_STATEMENT";	

	public static final String SERVER_SELECT_SERVERKEYBYHOST_STATEMENT = 
	"SERVER_SELECT_SERVERKEYBYHOST_STATEMENT";	

	public static final String SERVER_SELECT_MANY_STATEMENT = 
		"SERVER_SELECT_MANY_STATEMENT";

	public static final String SERVER_UPDATE_STATEMENT = 
		"SERVER_UPDATE_STATEMENT";
	/**
	 * Returns preparer that can be used to create the corresponding 
	 * PreparedStatements for this record adapter.
	 * 
  * @see ConnectionPreparer
  */
	public static ConnectionPreparer getConnectionPreparer() 
	{
		// Every statement used by this adapter must be registered here, or getPreparedStatement
		// cannot find it on connections prepared with this preparer.
		return(new ConnectionPreparer()
		{
			public void prepareConnection(PreparedConnection connection)
				throws SQLException
			{
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_INSERT_STATEMENT, 
					sqlInsert);
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_SELECT_STATEMENT, 
					sqlSelect);
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_SELECT_SERVERKEYBYHOSTANDPORT_STATEMENT,
					sqlSelectServerKeyByHostAndPort);
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_SELECT_SERVERKEYBYHOST_STATEMENT,
					sqlSelectServerKeyByHost);
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_SELECT_MANY_STATEMENT, 
					sqlSelectMany);
				connection.addPreparedStatement(
					ServerRecDbAdapter.SERVER_UPDATE_STATEMENT, 
					sqlUpdate);
			}
		});
	}
/**
 * Returns true if the corresponding table has a row for the specified 
 * server.serverKey
 * and populates the object from the corresponding row, 
 * otherwise returns false.
 * 
 * @param record a object whose key has been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the record cannot be loaded
 */
	public static boolean load(PreparedConnection conn, ServerRec record)
		throws SQLException, PortalException
	{
		ResultSet rs = null;
		try
		{
			PreparedStatement ps = conn.getPreparedStatement(
				ServerRecDbAdapter.SERVER_SELECT_STATEMENT);
			ps.setInt(1, record.getServerKey());
			rs = ps.executeQuery();
			// The key is not read back, since the record already holds it; only the first matching
			// row is used.
			if (rs.next())
			{
				int pos = 1;
				record.setName(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				record.setScheme(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				record.setPort(rs.getInt(pos++));
				record.setRpcPort(rs.getInt(pos++));
				record.setTimeZone(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				record.setPath(LocalizationUtility.getLocalizedString(
					rs.getString(pos++)));
				return(true);  // result set found
			}
		}
		finally
		{
			DbAdapterUtility.closeResultSet(rs);
		}
		return(false);  // result set not found
	}
	
/**
 * Returns true if the corresponding table has a row for the specified 
 * record.serverKey, otherwise returns false.
 * 
 * @param record a object whose key has been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the lookup fails
 */
	private static boolean checkServerByKey(PreparedConnection conn, ServerRec record)
		throws SQLException, PortalException
	{
		// Reuses the full select only to test whether a row exists; the record is not changed.
		ResultSet rs = null;
		try
		{
			PreparedStatement ps = conn.getPreparedStatement(
				ServerRecDbAdapter.SERVER_SELECT_STATEMENT);
			ps.setInt(1, record.getServerKey());
			rs = ps.executeQuery();
			if (rs.next())
			{
				return(true);  // result set found
			}
		}
		finally
		{
			DbAdapterUtility.closeResultSet(rs);
		}
		return(false);  // result set not found
	}

/**
 * Returns true if the corresponding table has a row with the name of the 
 * specified record and sets the record's server key from that row, 
 * otherwise returns false.
 * 
 * @param record a object whose name has been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the lookup fails
 */
	private static boolean checkServerByHost(PreparedConnection conn, ServerRec record)
		throws SQLException,PortalException
	{
		ResultSet rs = null;
		try
		{	
			PreparedStatement ps = conn.getPreparedStatement(
				ServerRecDbAdapter.SERVER_SELECT_SERVERKEYBYHOST_STATEMENT);
			ps.setString(1,record.getName());	
			rs = ps.executeQuery();
			if (rs.next())
			{
				int pos = 1; 
				// Overwrites the record's key with the key of the first row having this name, so a
				// later update targets that row.
				record.setServerKey(rs.getInt(pos++));
				return(true);  // result set found
			}
		}
		finally
		{
			DbAdapterUtility.closeResultSet(rs);
		}
		return(false);  // result set not found
	}
	
/**
 * Returns true if the corresponding table has a row with the name and port
 * of the specified record and sets the record's server key from that row, 
 * otherwise returns false.
 * 
 * @param record a object whose name and port have been populated
 * @exception SQLException throws SQLException if the executeQuery 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the lookup fails
 */
	private static boolean checkServerByHostAndPort(PreparedConnection conn, ServerRec record)
		throws SQLException,PortalException
	{
		ResultSet rs = null;
		try
		{	
			PreparedStatement ps = conn.getPreparedStatement(
				ServerRecDbAdapter.SERVER_SELECT_SERVERKEYBYHOSTANDPORT_STATEMENT);
			ps.setString(1,record.getName());	
			ps.setInt(2, record.getPort());
			rs = ps.executeQuery();
			if (rs.next())
			{
				int pos = 1;
				// Overwrites the record's key with the key of the row having this name and port,
				// so a later update targets that row.
				record.setServerKey(rs.getInt(pos++));
				return(true);  // result set found
			}
		}
		finally
		{
			DbAdapterUtility.closeResultSet(rs);
		}
		return(false);  // result set not found
	}

	/**
 * Inserts or updates rows in the corresponding table for the specified 
 * record.
 * 
 * @param record Insert or update its row
 * @exception SQLException throws SQLException if executeUpdate method 
 *			for the corresponding table throws SQLException
 * @exception PortalException if the record cannot be saved
 */
	public static void save(PreparedConnection conn, ServerRec record)
		throws SQLException, PortalException
	{
		boolean isUpdate;
	
		// A key of -1 always means insert; any other key is checked against existing rows by key,
		// then by name and port, then by name alone.
		if(record.getServerKey() == -1)
		{
			// no key yet, insert as a new server
			isUpdate=false;
		}
		else if(checkServerByKey(conn, record) || checkServerByHostAndPort(conn, record)
			|| checkServerByHost(conn, record))
		{	
			isUpdate=true;
		}
		else
		{
			isUpdate=false;
		}
				
		int pos = 1;
		
		// Both statements take seven parameters; only the position of SERVERKEY differs, first for
		// insert and last for update.
		String type = isUpdate ? SERVER_UPDATE_STATEMENT :
			SERVER_INSERT_STATEMENT;
		PreparedStatement ps = conn.getPreparedStatement(type);
		// On insert the record is given a fresh key from the counter, replacing whatever key it
		// held before.
		if (!isUpdate)
		{
			// counter 3 supplies server keys
			record.setServerKey((int)CounterRecDbAdapter.getNextKey(
				conn, CounterRecDbAdapter.SERVERCOUNTER));
			ps.setInt(pos++, record.getServerKey());
		}
		ps.setString(pos++, 
			LocalizationUtility.getASCIIString(record.getName()));
		ps.setString(pos++, 
			LocalizationUtility.getASCIIString(record.getScheme()));
		ps.setInt(pos++, record.getPort());
		ps.setInt(pos++, record.getRpcPort());
		ps.setString(pos++, 
			LocalizationUtility.getASCIIString(record.getTimeZone()));
		ps.setString(pos++, 
			LocalizationUtility.getASCIIString(record.getPath()));
		// Binding the key last matches the WHERE clause of sqlUpdate.
		if (isUpdate)
		{
			ps.setInt(pos++, record.getServerKey());
		}
		try
		{
			// The local server.key setting is written before the row is changed, so it is stored
			// even if executeUpdate then fails or the transaction is rolled back.
			Local.getInstance().set("server.key", Integer.toString(record.getServerKey()), true);
			Local.getInstance().save();
		}
		catch(Exception e)
		{
			// failing to store the local server key does not stop the save
		}
		ps.executeUpdate();
	}
/**
 * Deletes the rows from the corresponding table
 * for the specified server.serverKey.
 * 
 * @param serverKey
 * @exception SQLException throws SQLException if executeUpdate 
 *			for the corresponding table throws SQLException
 */
	public static void delete(PreparedConnection conn, int serverKey)
		throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.getConnection().createStatement();
			// The key is an int, so it is concatenated straight into the SQL text.
			stmt.executeUpdate("DELETE FROM POR_SERVER WHERE SERVERKEY=" + serverKey);
		}
		finally
		{
			// The statement is created per call rather than prepared on the connection, so it must
			// be closed here.
			if (stmt != null) stmt.close();
		}
	}
}
