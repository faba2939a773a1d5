/*
 * Loads defaultnewspage.properties from the portal.prop.dir directory into one eagerly created
 * instance shared through getInstance.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class DefaultNewspage extends PropFile {
	private static DefaultNewspage instance = new DefaultNewspage();

	private DefaultNewspage() {
		super(System.getProperty("portal.prop.dir") + "defaultnewspage.properties");
	}

	public static DefaultNewspage getInstance() {
		return instance;
	}
	
	
}
