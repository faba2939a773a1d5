package com.ca.portal.base.object;

/**
 * defines if an object can be compared by name<br>
 * 
 * Derived mutable objects which can be compared by name must 
 * implement the <code>NameComparableObject</code> interface. 
 * They take the object, convert it the object's full name 
 * into all lower case letters so that they can be compared 
 * in search and sort utilities.
 */
public interface NameComparableObject {
	/**
	 * returns the object name in a copy which can be compared
	 */
	public String getComparableName();
}
