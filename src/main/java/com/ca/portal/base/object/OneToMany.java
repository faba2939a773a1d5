package com.ca.portal.base.object;

import java.io.Serializable;

/**
 * links a given object to many others<br>
 * <br>
 * Used for linking one object to many others where 
 * the many is represented by a list of keys
 */
public class OneToMany implements Serializable, Cloneable {
	private long objectKey;

	private long[] manyRelationshipKeys;

	private boolean changed = false;

	/**
	 * indicates whether or not this object's information has been changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * changes the changed state of the object to false
	 */
	public void clearChanged() {
		changed = false;
	}

	/**
	 * stores the object's key
	 */
	public void setObjectKey(long key) {
		this.objectKey = key;
		changed = true;
	}

	/**
	 * returns the object's key which was stored
	 */
	public long getObjectKey() {
		return objectKey;
	}

	/**
	 * assigns the list of object keys to this many back to the many objects
	 */
	public void setRelationshipKeys(long[] keys) {

		if (keys != null) {
			// A null argument is ignored and leaves both the keys and the changed flag as they
			// were. The array is stored without copying it.
			manyRelationshipKeys = keys;
			changed = true;
		}
	}

	/**
	 * returns the list of many objects keys linked to this many object
	 */
	public long[] getRelationshipKeys() {
		if(manyRelationshipKeys != null)
			return manyRelationshipKeys;
		else
			return new long[0];
	}

	/** 
	 * signals the object to create a copy of itself
	 */
	public Object clone() throws CloneNotSupportedException {
		// This is a shallow copy, so the clone shares the same key array as the original.
		return super.clone();
	}
}
