package com.ca.portal.base.importer;

import java.util.HashMap;

/**
 * This is the interface that all IDbEntries classes must implement.
 *
 */
public interface IDbEntries {
	/**
	 * This function is used to return the Lookups object.
	 *
	 * @return The lookups object.
	 */
	public HashMap getLookups (); 

	/**
	 * This function is used to return the name.
	 *
	 * @return The name.
	 */
	public String getName ();

	/**
	 * This function is used to return the description.
	 *
	 * @return The description.
	 */
	public String getDescription ();

	/**
	 * This function is used to return the cache value.
	 *
	 * @return The cache value as a <code>int</code>.
	 */
	public int getCache ();

	/**
	 * This function is used to return the framed value.
	 *
	 * @return The framed value as a <code>int</code>.
	 */
	public int getFrames ();

	/**
	 * This function is used to return the locale.
	 *
	 * @return The locale.
	 */
	public String getLocale ();

}
