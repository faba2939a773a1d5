package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.record.PublisherRec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This Class Use Database SQL to get result
 */

public class PublisherRecDbAdapter
{

	/**
	 * This method does initialization for PublisherRecDbAdapter object.
	 */
	private PublisherRecDbAdapter()
	{
		// This empty constructor should never be called.
	}

	//SQL statement string
	private static final String sqlInsert = "INSERT INTO POR_PUBLISHER (OBJECTKEY,OBJECTNAME,EXTENSION,CONTENTTYPE,ENTERPRISE) VALUES (?,?,?,?,?)";
	private static final String sqlUpdate = "UPDATE POR_PUBLISHER SET OBJECTNAME=?,EXTENSION=?,CONTENTTYPE=?,ENTERPRISE=? WHERE OBJECTKEY=?";
	private static final String sqlSelect = "SELECT OBJECTNAME,EXTENSION,CONTENTTYPE,ENTERPRISE FROM POR_PUBLISHER WHERE OBJECTKEY=?";

	/**
	 * These names key the prepared statements registered on each connection; load and save look
	 * them up by these names, so both sides must agree.
	 */
	public static final String PUBLISHER_INSERT_STATEMENT = "PUBLISHER_INSERT_STATEMENT";
	public static final String PUBLISHER_UPDATE_STATEMENT = "PUBLISHER_UPDATE_STATEMENT";
	public static final String PUBLISHER_SELECT_STATEMENT = "PUBLISHER_SELECT_STATEMENT";

	public static ConnectionPreparer getConnectionPreparer()
	{
		return new ConnectionPreparer()
		{
			public void prepareConnection(PreparedConnection iaConn) throws SQLException
			{
				iaConn.addPreparedStatement(PUBLISHER_INSERT_STATEMENT, sqlInsert);
				iaConn.addPreparedStatement(PUBLISHER_UPDATE_STATEMENT, sqlUpdate);
				iaConn.addPreparedStatement(PUBLISHER_SELECT_STATEMENT, sqlSelect);
			}
		};
	}

	//retriev publisher attributes object from ResultSet
	public static boolean load(PreparedConnection conn, PublisherRec obj) throws SQLException, PortalException
	{
		// get the prepared statement
		ResultSet rs = null;

		try
		{
			PreparedStatement ps = conn.getPreparedStatement(PUBLISHER_SELECT_STATEMENT);

			// add parameters to the prepared statement			
			JdbcUtility.setLong(ps, 1, obj.getObjectKey());

			// execute the statement and get the result
			rs = ps.executeQuery();

			// Only the first matching row is read; a missing row returns false with the record
			// unchanged.
			if(rs.next())
			{
				obj.setObjectName(LocalizationUtility.getLocalizedString(rs.getString(1)));
				obj.setExtension(LocalizationUtility.getLocalizedString(rs.getString(2)));
				obj.setContentType(LocalizationUtility.getLocalizedString(rs.getString(3)));
				// The ENTERPRISE column maps to true only when it holds exactly 1.
				obj.setEnterpriseRead((rs.getInt(4) == 1));
				obj.clearChanged();
				return true;
			}
			else
			{
				return false;
			}
		}
		finally
		{
			DbAdapterUtility.closeResultSet(rs);
		}
	}

	//Saves the publisher attributes to portal database
	public static void save(PreparedConnection conn, PublisherRec obj) throws SQLException,
		PortalException
	{
		// Unchanged records skip the database entirely, including key assignment.
		if(!obj.isChanged())
		{
			return;
		}

		String type;
		boolean isUpdate = false;
		int pos = 1;

		// A negative key marks a new record: a key is drawn from counter 4 and the row is always
		// inserted.
		if(obj.getObjectKey() < 0)
		{
			// Get the next key
			long key = CounterRecDbAdapter.getNextKey(conn, CounterRecDbAdapter.PUBLISHERCOUNTER);
			// set the key
			obj.setObjectKey(key);
		}
		else
		{
			// check the database to see if this is a update or not
			PublisherRec testObj = new PublisherRec();
			testObj.setObjectKey(obj.getObjectKey());
			// A non-negative key is an update only if a row already exists; otherwise it is
			// inserted with the caller's key.
			isUpdate = load(conn, testObj);
		}

		// choose the proper prepared statement type
		if(isUpdate)
		{
			type = PUBLISHER_UPDATE_STATEMENT;
		}
		else
		{
			type = PUBLISHER_INSERT_STATEMENT;
		}

		// get the prepared statement
		PreparedStatement ps = conn.getPreparedStatement(type);

		// add parameters to the prepared statement
		if(!isUpdate)
		{
			// Insert takes the key first and update takes it last, so pos shifts the shared middle
			// parameters to match each statement.
			JdbcUtility.setLong(ps, pos++, obj.getObjectKey());
		}
		ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getObjectName()));
		ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getExtension()));
		ps.setString(pos++, LocalizationUtility.getASCIIString(obj.getContentType()));
		ps.setInt(pos++, obj.getEnterpriseRead()?1:0);

		if(isUpdate)
		{
			JdbcUtility.setLong(ps, pos++, obj.getObjectKey());
		}

		// execute the statement
		ps.executeUpdate();
		obj.clearChanged();
	}

	/**
	 * The key is a long, so building it into the SQL text can only ever yield a number.
	 */
	public static void delete(PreparedConnection conn, long objectKey) throws SQLException
	{
		Statement stmt = null;

		try
		{
			stmt = conn.getConnection().createStatement();
			// execute the statement
			stmt.executeUpdate("DELETE FROM POR_PUBLISHER WHERE OBJECTKEY=" + objectKey);
		}
		finally		
		{
			if(stmt != null)
				stmt.close();				
		}
	}
}
