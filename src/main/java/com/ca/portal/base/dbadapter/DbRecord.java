package com.ca.portal.base.dbadapter;

/**
 * A single record in the database. This interface defines the operations common
 * to database records.
 * 
 */
public interface DbRecord {

	/**
	 * Determines if this record has changed.
	 * 
	 * @return true if the record has changed; false otherwise.
	 */
	public boolean isChanged();

	/**
	 * Clears all changed flags.
	 */
	public void clearChanged();

	/**
	 * Performs validation on the input data. If the data is not valid, returns
	 * a message about why it is not valid
	 * 
	 * @return an error message; or null if no validation errors occur.
	 */
	public String validate();
}
