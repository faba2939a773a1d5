/*
 * Eagerly created singleton PropFile for license_manager.properties; the file name is appended
 * directly to the portal.prop.dir system property.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class LicenseManagerProp extends PropFile {

	private static LicenseManagerProp instance = new LicenseManagerProp();
	public static final String LICENSE_IMPLEMENTATION="license.implementation";

	private LicenseManagerProp() {
		super(System.getProperty("portal.prop.dir")+"license_manager.properties");
	}

	public static LicenseManagerProp getInstance() {
		return instance;
	}
}
