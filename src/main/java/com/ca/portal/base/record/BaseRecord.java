package com.ca.portal.base.record;

/**
 * represents a record which has a name and an object key
 */
public interface BaseRecord extends Record {

	/**
	 * @return the name of the object
	 */
	public String getObjectName();

	/**
	 * @return the key of the object
	 */
	public long getObjectKey();
}
