/*
 * Keeps an in-memory map from DN strings to UID strings; putting an existing DN replaces its UID,
 * and getUID gives null for a DN never put.
 */
package com.ca.portal.base.properties;

import java.util.HashMap;

public class DnUIDMaps {
	private HashMap mMap = null;

	public DnUIDMaps() {
		this.mMap = new HashMap();
	}

	public boolean containsDN(String dn) {
		return this.mMap.containsKey(dn);
	}

	public String getUID(String dn) {
		return (String) this.mMap.get(dn);
	}

	public void put(String dn, String uid) {
		this.mMap.put(dn, uid);
	}

	public int size() {
		return this.mMap.size();
	}
}
