/*
 * Binds a lazily created single instance to database.properties in the portal.prop.dir directory
 * and names the keys read from it, such as driver, URL, credentials, pool sizes and SQL format
 * settings. On first creation it checks the configured database type, and oracle in any case turns
 * on the shared long-support flag. Callers can later read that flag or overwrite it through the
 * static accessors.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class Database extends PropFile {
	public static final String JDBC_DRIVER = "jdbc.driver";
	public static final String JDBC_URL = "jdbc.url";
	public static final String JDBC_URL_ENCODED = "jdbc.url.encoded";
	public static final String SUPPORTS_ROLLBACK = "database.supports.rollback";
	
	public static final String USERNAME = "database.username";
	public static final String PASSWORD = "database.password";
	public static final String PASSWORD_ENCODED = "database.password.encoded";
	public static final String TYPE = "database.type";
	public static final String INITIAL_POOL_SIZE = "connection.pool.initial.size";
	public static final String MAX_POOL_SIZE = "connection.pool.maximum.size";
	public static final String RESET_THRESHOLD = "error.threshold.until.reset";
	public static final String CONNECTION_RECYCLE_TIME = "connection.recycle.minutes";
	public static final String DATABASE_MAX_TEXT_LENGTH = "database.max.text.length";
	public static final String SUPPORT_OPEN_STATEMENTS_ACROSS_COMMITS =	"support.open.statements.across.commits";
	public static final String CONNECTION_DISABLE_AUTOCOMMIT = "connection.disable.autocommit";

	public static final String DATABASE_LONG_FORMAT =	"database.long.format";
	public static final String DATABASE_NOT_NULL_FORMAT = "database.not.null.format";
	public static final String DATABASE_IS_SQL92 = "database.is.sql92";
	public static final String DATABASE_CREATE_TABLE_START = "database.create.table.start";
	public static final String DATABASE_CREATE_TABLE_END = "database.create.table.end";
	
	public static final String SUPPORTS_JDBC_20 = "supports.jdbc.20";
	
	public static final String CONNECTION_RESET_DURATION = "connection.reset.duration";
	public static final String RECYCLE_DURATION = "recycle.duration";
	
	public static final String DATABASE_TRANSLITERATION = "database.transliteration";
	public static final String SNOOP = "snoop";
	public static boolean snoop = false;

	private static boolean longSupported = false;
	private String[] dbTypes = {"oracle", "db2", "mssql", "informix", "other"};

	private static Database instance = null;

	/**
	 * The directory property is joined with no separator added, so it must end in one; for example
	 * /opt/props/ gives /opt/props/database.properties.
	 */
	private Database() {
		super(System.getProperty("portal.prop.dir") + "database.properties");
	}

	public static Database getInstance() {
		// The instance is stored before the type check runs because that check calls getInstance
		// again; in the other order each call would find no instance, create one and check again
		// without end.
		if (instance == null) {
			instance = new Database();
			Database.determineIsLongSupported();
		}
		return instance;
	}

	private static void determineIsLongSupported() {
		if(Database.getInstance().get(Database.TYPE).equalsIgnoreCase("oracle"))
			longSupported = true;
	}

	public static boolean isLongSupported() {
		return longSupported;
	}

	/**
	 * Overrides the value derived from the database type, though a first call to getInstance made
	 * afterwards can still set it to true.
	 */
	public static void setLongSupported(boolean supported) {
		longSupported = supported;
	}

}
