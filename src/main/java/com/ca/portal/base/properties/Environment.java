/*
 * Reads environment.properties from the portal.prop.dir directory into one shared instance and,
 * when asked, copies its entries into the JVM system properties.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;

import java.util.Iterator;
import java.util.Set;

public class Environment extends PropFile {
	private static Environment instance = new Environment();

	private Environment() {
		super(System.getProperty("portal.prop.dir") + "environment.properties");
	}

	public static Environment getInstance() {
		return instance;
	}

	/**
	 * Does nothing when the file is absent; an entry that System.setProperty rejects is logged and
	 * the remaining entries are still copied.
	 */
	public static void initializeEnvironmentVariables() {
		if (Environment.getInstance().getFile() == null || !Environment.getInstance().getFile().exists())
			return;

		Set keys = Environment.getInstance().getProperties().keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = (String) Environment.getInstance().getProperties().get(key);
			try {
				System.setProperty(key, value);
				
			}
			catch (Exception e) {
				Log.log(e);
			}
		}
	}
}
