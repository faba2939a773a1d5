package com.ca.portal.util.sort;

//---------------------------------------------------------------------------------------

/**
 * List data objects which need a date based sort should implement this interface.
 */
public interface DateComparable {
//---------------------------------------------------------------------------------------

	/**
	 *  Get the comparable date.
	 *  @return The comparable date as a long.
	 */
	public long getComparableDate ();
}
