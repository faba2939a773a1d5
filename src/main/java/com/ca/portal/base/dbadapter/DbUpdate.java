package com.ca.portal.base.dbadapter;

/*
 * Callback for applying an update with the given object.
 */
public interface DbUpdate {
	/**
	 * Called with the object the update applies to.
	 */
	public void update (Object obj);
}
