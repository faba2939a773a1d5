/*
 * Holds the global portal settings in a single eagerly built instance, filled first from
 * GlobalDbAdapter and, when that yields nothing, from global.properties in the portal.prop.dir
 * directory. Callers read values through get and change the in-memory copy through set. reload
 * refreshes only from the database adapter and does not fall back to the file.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.dbadapter.GlobalDbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TimeZone;

public class Global {
	/**
	 * Standard common global property keys.
	 */
	public static final String SUPPORT_EMAIL = "support.email";
	public static final String ENABLE_MESSAGES = "enable.messages";
	public static final String USER_SET_PASSWORD = "user.set.password";
	public static final String USER_TIMEOUT = "user.timeout";
	public static final String POST_SESSION_KEY = "post.session.key";

	public static final String DEFAULT_LIB_PERMISSIONS_FULL = "new.full.lib";
	public static final String DEFAULT_CHAN_PERMISSIONS_FULL = "new.full.chan";
	public static final String DEFAULT_MESS_PERMISSIONS_FULL = "new.full.mess";

	public static final String PLUGIN_URL = "plugin.url";
	public static final String PLUGIN_CLASSID = "plugin.classid";
	public static final String PLUGIN_HTML_CODEBASE = "plugin.html.codebase";

	public static final String EXPIRE_CONTENT = "expire.content";
	public static final String ZIP_REMOTE = "zip.remote.files";
	
	// search engine specific key
    public static final String SEARCH_ENGINE = "search.engine";
    public static final String SEARCH_ENGINE_MAINTENANCE_INTERVAL = "search.engine.maintenance.interval";
    public static final String SEARCH_ENGINE_PORTAL = "search.engine.portal";
    public static final String SEARCH_ENGINE_TEMPLATE_DIR_NAME = "search.engine.template.dir.name";
    
    public static final String SESSION_COOKIE_NAME = "session.cookie.name";
    public static final String SESSION_COOKIE_DOMAIN = "session.cookie.domain";
    
    public static final String DEFAULT_SEARCH_IMPL = "default.search.impl";
    
    private static Global instance = new Global();
	private String[] seTypes = { "Autonomy", "Verity", "Convera", "Lite Search" };
	private Properties prop = null;

	private Global() {
		this.load();
	}

    public static Global getInstance() {
		return instance;
	}

	/**
	 * A failure from the adapter is ignored and leaves prop unchanged; the file is tried only when
	 * prop is then null or empty. A missing file leaves prop as it was, while a file that exists
	 * but fails to read leaves a new, empty set.
	 */
	public void load() {
		try {
			this.prop = GlobalDbAdapter.getGlobal();
		} catch (Exception ex) {}		    
	    if (this.prop == null || this.prop.size() == 0) {
	        try {
	        	File file = new File(System.getProperty("portal.prop.dir") + "global.properties");
	        	if (file.exists()) {
	        		this.prop = new Properties();
	        		this.prop.load(new FileInputStream(file));
	        	}
	        } catch (Exception ex) {}
	    }
	}
	/**
	 * Unlike load, a null or empty result from the adapter is kept as it is, and get then returns
	 * an empty string while prop is null.
	 */
	public void reload() {
		try {
			this.prop = GlobalDbAdapter.getGlobal();
		} catch (Exception ex) {}
	}

	/**
	 * Returns an empty string only when no properties were loaded at all; a key missing from a
	 * loaded set gives null from Properties.getProperty.
	 */
	public String get(String name) {
	    if (this.prop == null)
	        return "";
	    
		return this.prop.getProperty(name);
	}

	/**
	 * Changes only the in-memory copy, and nothing is written back to the database or the file
	 * here.
	 */
	public void set(String name, String value, boolean force) {
		this.prop.setProperty(name, value);
	}

	public long getLastModified() {
		return -1;
	}
	
	public static void setMainTimeZone(String ID) {
		TimeZone.setDefault(TimeZone.getTimeZone(ID));
	}
}
