package com.ca.portal.util.sort;

//---------------------------------------------------------------------------------------

/**
 * List data objects which need a named based sort should implement this interface.
 */
public interface NameComparable {
//---------------------------------------------------------------------------------------

	/**
	 *  Get the comparable name.
	 *  @return The comparable name.
	 */
	public String getComparableName ();
}
