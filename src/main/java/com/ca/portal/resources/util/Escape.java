package com.ca.portal.resources.util;

/**
 * Escape.java defines the interface that must be implemented to both escape
 * and restore a string for use in a URL.
 */
  
public interface Escape {
	/**
	 * Escapes certain characters in a string for use in a URL.
	 *
	 * @param strIn The string to be changed
	 * @return The escaped string
	 */
	public String escape(String strIn); 

	/**
	 * Performs the inverse of escape. See above.
	 *
	 * @param in The string to be changed
	 * @return The unescaped string
	 */
	public String unescape(String in);
}
