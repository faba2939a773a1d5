/*
 * Eagerly created singleton PropFile for license.properties, located by appending the file name
 * directly to the portal.prop.dir system property.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

public class LicenseProp extends PropFile {

	private static LicenseProp instance = new LicenseProp();
	/**
	 * Property key names, passed to the inherited PropFile lookups to read license terms and
	 * limits.
	 */
	public static final String ORGANIZATION="organization";
	public static final String TERMS="terms";
	public static final String CONTACT="contact";
	public static final String SIGNATURE="signature";
	public static final String MAX_CONCUR_USERS_PER_SERVER="maximum.concurrent.users.per.server";
	public static final String MAX_USERS="maximum.users";
	public static final String EXPIRATION="expiration";
	public static final String MAX_SERVERS="maximum.servers";
	public static final String LICENSE_TYPE="license.type";
	private boolean licenseValidationRequired = true;
	
	private LicenseProp() {
		super(System.getProperty("portal.prop.dir")+"license.properties");
	}

	public static LicenseProp getInstance() {
		return instance;
	}
}
