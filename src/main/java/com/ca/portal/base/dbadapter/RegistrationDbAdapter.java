/*
 * Loads every row of POR_REGISTRATION into a Properties object and writes property values back by
 * name. getConnectionPreparer registers the SELECT and UPDATE statements on a pooled connection
 * under fixed names, and both the load and save methods fetch them by those names, so the preparer
 * must have been applied to the connection first. Saving only issues UPDATEs, so a name with no
 * existing row changes nothing, and all updates for one save run in a single transaction.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.LocalizationUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.properties.Registration;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Purpose: this static class provides methods to load and save properties in the
 *         the POR_REGISTRATION table 
*/

public class RegistrationDbAdapter
{

	private RegistrationDbAdapter()
	{
	}

	/**
	 * These names are the lookup keys shared between the preparer and the methods below, so they
	 * must match exactly in both places.
	 */
	private static final String SELECT_NAME = "POR_REGISTRATION_SELECT";
	private static final String UPDATE_NAME = "POR_REGISTRATION_UPDATE";

	/**
	 * getRegistrationProperties reads this result by column position (1 for the name, 2 for the
	 * value), so it depends on the table's column order.
	 */
	private static final String SELECT = "SELECT * FROM POR_REGISTRATION";
	private static final String UPDATE = "UPDATE POR_REGISTRATION SET PROPERTY_VALUE=? WHERE PROPERTY_NAME=?";

	public static ConnectionPreparer getConnectionPreparer()
	{
		return new ConnectionPreparer()
			{
				public void prepareConnection(PreparedConnection iaConn) throws SQLException
				{
					iaConn.addPreparedStatement(SELECT_NAME, SELECT);
					iaConn.addPreparedStatement(UPDATE_NAME, UPDATE);
				}
			};
	}

	/**
	 * Purpose: retrieve the system registration properties from the database
	 * Method: getRegistrationProperties
	 *      in: none
	 *     out: set of system properties
	 *  import: PortalDatabase
	 *          PortalException
	 *   usage: public Properties getRegistrationProperties()
	  */
	public static Properties getRegistrationProperties() throws PortalException
	{
		Properties prop = new Properties();
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;

		// Without a pool, the method returns an empty Properties and raises no error.
		if(pool != null)
		{
			try
			{
				conn = pool.borrowPreparedConnection();

				PreparedStatement ps = conn.getPreparedStatement(SELECT_NAME);
				ResultSet rs = ps.executeQuery();

				while(rs.next())
				{
					String name = rs.getString(1);
					String value = LocalizationUtility.getLocalizedString(rs.getString(2));
					// Both sides are trimmed, so if two names differ only by surrounding spaces,
					// the later row overwrites the earlier one.
					prop.setProperty(name.trim(), value.trim());
				}
			}
			catch(Exception e)
			{
				Log.log( e );
				throw new PortalException(e);
			}
			finally
			{
				pool.checkIn(conn);
			}
		}
		return prop;
	}

	/**
	 * Purpose: save the system registration properties to the database
	 * Method: save
	 *      in: Registration
	 *     out: none
	 *  import: PortalDatabase
	 *          PortalException
	 *          Registration
	 *   usage: public void save(Registration)
	  */
	public static void save(Registration registration) throws PortalException
	{
		PreparedConnectionPool pool = PortalDatabase.getInstance().getPool();
		PreparedConnection conn = null;
		String value;
		Enumeration keys = registration.getKeys();

		try
		{
			conn = pool.borrowPreparedConnection();
			conn.startTransaction();

			PreparedStatement ps = conn.getPreparedStatement(UPDATE_NAME);

			while(keys.hasMoreElements())
			{
				String name = (String)keys.nextElement();
				value = registration.get(name);			
				// A null value becomes empty and is converted to ASCII before being cut to at most
				// 254 characters; a 300-character value, for example, keeps only its first 254.
				if (value == null) value = "";
				value = LocalizationUtility.getASCIIString( value );
				if (value.length() > 254) value = value.substring( 0, 254 );
			

				// preventNull runs after truncation, so trimming can shorten the value further,
				// and a blank value is stored as a single space.
				ps.setString( 1, preventNull( value ) );
				ps.setString( 2, preventNull( name ) );
				ps.executeUpdate();
			}
			conn.commitTransaction();
		}
		catch(Exception e)
		{
			Log.log( e );
			// When a connection was obtained, the exception goes to rollbackTransaction; this
			// method throws directly only when borrowing failed.
			if(conn != null)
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
	 * Maps null, empty or whitespace-only input to a single space and trims anything else: " a "
	 * becomes "a" and "   " becomes " ".
	 */
	private static String preventNull(String s) {
		if (s == null || s.trim().length() == 0)
			s = " ";
		else
			s = s.trim();
		return s;
	}
	
	
}
