/*
 * Loads and stores portal-wide settings in the POR_GLOBAL table through named prepared statements
 * on pooled connections. getConnectionPreparer registers the SELECT and UPDATE text under two
 * names, and getGlobal and save later look them up by those names, so a connection must have been
 * prepared first. getGlobal turns the first row into a Properties object with dotted keys and
 * passes the time zone to Global. save reads the same keys back from the Global singleton and
 * writes them in one transaction.
 */
package com.ca.portal.base.dbadapter;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.database.ConnectionPreparer;
import com.ca.portal.base.database.JdbcUtility;
import com.ca.portal.base.database.PortalDatabase;
import com.ca.portal.base.database.PreparedConnection;
import com.ca.portal.base.database.PreparedConnectionPool;
import com.ca.portal.base.properties.Global;
import com.ca.portal.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;

/**
 * An adapter to database interaction for the Global object
 */
public class GlobalDbAdapter {
	/**
	 * Lookup keys for the registered statements; the preparer and both data methods must use the
	 * same constants.
	 */
	private static final String SELECT_NAME = "POR_GLOBAL_SELECT_NAME";
	private static final String UPDATE_NAME = "POR_GLOBAL_UPDATE_NAME";
	
	/**
	 * getGlobal reads these columns by position 1 to 19, so adding or moving a column shifts every
	 * later index there.
	 */
	private static final String SELECT = 
		"SELECT ZIPREMOTE,MAINTIMEZONE,SUPPORTEMAIL,ENABLEMESSAGES,"+
		"USERSETPASSWORD,USERTIMEOUT,POSTSESSIONKEY,"+
		"NEWFULLLIB,NEWFULLCHAN,NEWFULLMESS,"+
 		"PLUGINURL,PLUGINCLASSID,PLUGINHTMLCODEBASE,"+
		 		"EXPIRECONTENT,SEARCHENGINECS,SEARCHENGINE,"+
		"SEARCHENGINEMAINT,SESSIONCOOKIENAME,SESSIONCOOKIEDOM"+
		" FROM POR_GLOBAL";

	/**
	 * The 19 placeholders follow the SELECT column order, and save binds them by position. With no
	 * WHERE clause the update applies to every row of the table.
	 */
	private static final String UPDATE = "UPDATE POR_GLOBAL SET "+
		"ZIPREMOTE=?,MAINTIMEZONE=?,SUPPORTEMAIL=?,ENABLEMESSAGES=?,"+
		"USERSETPASSWORD=?,USERTIMEOUT=?,POSTSESSIONKEY=?,"+
		"NEWFULLLIB=?,NEWFULLCHAN=?,NEWFULLMESS=?,"+
		"PLUGINURL=?,PLUGINCLASSID=?,PLUGINHTMLCODEBASE=?,"+
		"EXPIRECONTENT=?,SEARCHENGINECS=?,SEARCHENGINE=?,"+
		"SEARCHENGINEMAINT=?,SESSIONCOOKIENAME=?,SESSIONCOOKIEDOM=?";

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private GlobalDbAdapter() {
	}
	/**
	 * Returns the connection preparer for the class. This method must be
	 * kept up to date with the database calls in this class.
	 */
	public static ConnectionPreparer getConnectionPreparer() {
		// Each call returns a new preparer that registers both statements on the given connection;
		// any statement added to this class needs a matching line here.
		return new ConnectionPreparer() {
			public void prepareConnection(PreparedConnection iaConn)
					throws SQLException {

				iaConn.addPreparedStatement(SELECT_NAME, SELECT);
				iaConn.addPreparedStatement(UPDATE_NAME, UPDATE);
			}
		};
	}
	
	/**
	 * Returns null if there is no pool or the table has no rows; otherwise a Properties object
	 * with 18 keys. Any exception is logged and rethrown wrapped in PortalException.
	 */
	public static Properties getGlobal() throws PortalException {
		Properties prop = null;
		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
		PreparedConnection conn = null;
		if(pool!=null){
			try {
				conn = pool.borrowPreparedConnection();
	
				PreparedStatement ps;
				ps = conn.getPreparedStatement(SELECT_NAME);
				ResultSet rs;
				rs = ps.executeQuery();
				// pos goes up once per read, so the read order must match the SELECT list; for
				// example, MAINTIMEZONE is read at 2 and SUPPORTEMAIL at 3.
				int pos = 1;
				if (rs.next()) {					
					prop = new Properties();
					// getInt returns 0 for SQL NULL, so null numeric columns become "0". Null
					// strings are replaced with "" because Properties.setProperty rejects null
					// values.
					int zipRemote = rs.getInt(pos++);
					String timeZone = rs.getString(pos++);
					if(timeZone==null) timeZone ="";
					String email = rs.getString(pos++);
					if(email==null) email ="";
					int enableMessages = rs.getInt(pos++);
					int userSetPassword = rs.getInt(pos++);
					int userTimeOut = rs.getInt(pos++);
					int portalSession = rs.getInt(pos++);
					int libPermission = rs.getInt(pos++);
					int chanPermission = rs.getInt(pos++);
					int messengerPermission = rs.getInt(pos++);
					String pluginURL = rs.getString(pos++);
					if(pluginURL==null) pluginURL ="";
					String pluginClassId = rs.getString(pos++);
					if(pluginClassId==null) pluginClassId ="";
					String codebase = rs.getString(pos++);
					if(codebase==null) codebase ="";
					int expireContent = rs.getInt(pos++);
					int searchEnginePortal = rs.getInt(pos++);
					String searchEngineName = rs.getString(pos++);
					if(searchEngineName==null) searchEngineName ="";
					int interval = rs.getInt(pos++);
					String cookieName = rs.getString(pos++);
					if(cookieName==null) cookieName ="";
					String cookieDomain = rs.getString(pos++);
					if(cookieDomain==null) cookieDomain ="";

					prop.setProperty("zip.remote.files",Integer.toString(zipRemote));
					// The time zone goes to Global rather than into prop, so callers do not see it
					// in the returned Properties.
					Global.setMainTimeZone(timeZone);
					prop.setProperty("support.email",email);
					prop.setProperty("enable.messages",Integer.toString(enableMessages));
					prop.setProperty("user.set.password",Integer.toString(userSetPassword));
					prop.setProperty("user.timeout",Integer.toString(userTimeOut));
					prop.setProperty("post.session.key",Integer.toString(portalSession));
					prop.setProperty("new.full.lib",Integer.toString(libPermission));
					prop.setProperty("new.full.chan",Integer.toString(chanPermission));
					prop.setProperty("new.full.mess",Integer.toString(messengerPermission));
					prop.setProperty("plugin.url",pluginURL);
					prop.setProperty("plugin.classid",pluginClassId);
					prop.setProperty("plugin.html.codebase",codebase);
					prop.setProperty("expire.content",Integer.toString(expireContent));
					prop.setProperty("search.engine.portal",Integer.toString(searchEnginePortal));
					prop.setProperty("search.engine",searchEngineName);
					prop.setProperty("search.engine.maintenance.interval",Integer.toString(interval));
					prop.setProperty("session.cookie.name",cookieName);
					prop.setProperty("session.cookie.domain",cookieDomain);
				}
			} catch (Exception e) {
				Log.log(e);
				throw new PortalException(e);
			} finally {
				// Runs on success and on failure. conn is still null here if borrowing failed.
				pool.checkIn(conn);
	
			}
		}
		return prop;
	}
	
	/**
	 * Every value is read from Global.getInstance() by the same keys that getGlobal produces, then
	 * written with UPDATE.
	 */
	public static void save(Global global) throws PortalException {
		PortalDatabase.getInstance();
		PreparedConnectionPool pool = PortalDatabase.getPool();
		PreparedConnection conn = null;
		try {
			conn = pool.borrowPreparedConnection();
			// Changes become permanent only at commitTransaction, after executeUpdate succeeds.
			conn.startTransaction();
			PreparedStatement ps;

			ps = conn.getPreparedStatement(UPDATE_NAME);
			int pos = 1;
			// Long.parseLong throws NumberFormatException on a null or non-numeric value, for
			// example "abc". The catch below handles it, so "30" binds 30L, but a bad value stops
			// the save.
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("zip.remote.files")));
			// Writes the JVM default zone's ID, for example "UTC", not a value read from Global.
			ps.setString(pos++,TimeZone.getDefault().getID());
			ps.setString(pos++,Global.getInstance().get("support.email"));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("enable.messages")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("user.set.password")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("user.timeout")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("post.session.key")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("new.full.lib")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("new.full.chan")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("new.full.mess")));
			ps.setString(pos++,Global.getInstance().get("plugin.url"));
			ps.setString(pos++,Global.getInstance().get("plugin.classid"));
			ps.setString(pos++,Global.getInstance().get("plugin.html.codebase"));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("expire.content")));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("search.engine.portal")));
			ps.setString(pos++,Global.getInstance().get("search.engine"));
			JdbcUtility.setLong(ps, pos++, Long.parseLong(Global.getInstance().get("search.engine.maintenance.interval")));
			ps.setString(pos++,Global.getInstance().get("session.cookie.name"));
			ps.setString(pos++,Global.getInstance().get("session.cookie.domain"));

			ps.executeUpdate();

			conn.commitTransaction();
		} catch (Exception e) {
			Log.log(e);
			// Once a connection exists, the exception goes to rollbackTransaction and is not
			// wrapped here. PortalException is thrown directly only when borrowing failed.
			if (conn != null) {
				conn.rollbackTransaction(e);
			} else {
				throw new PortalException(e);
			}
		} finally {
			// Returns the borrowed connection on every path.
			pool.checkIn(conn);

		}
	}
}
