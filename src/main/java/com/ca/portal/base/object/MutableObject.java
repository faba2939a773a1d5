package com.ca.portal.base.object;

/**
 * defines if an object is mutable<br>
 * 
 * Defines the things that the View (client-side)
 * object knows how to do, such as: which fields
 * does the object contain and can the values be 
 * changed without altering those settings on the
 * server.
 */
public interface MutableObject {
	/**
	 * indicates the object's changed state
	 */
	public boolean isChanged();
	/**
	 * sets the changed state of the object to false
	 */
	public void clearChanged();
	/**
	 * returns the error message if there is one
	 */
	public String validate();
}
