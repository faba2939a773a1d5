package com.ca.portal.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A HashMap for caches that holds its values through soft references, so the garbage collector
 * may drop them when memory runs short. A dropped value reads as null; its key stays in the map
 * until it is removed or put again.
 */
public class SoftHashMap extends HashMap {

    /**
     * Returns the value for the key, or null when there is none or it has been dropped.
     */
    public Object get(Object key) {
        return unwrap(super.get(key));
    }

    /**
     * Stores the value under the key through a soft reference.
     *
     * @return the previous value, or null
     */
    public Object put(Object key, Object value) {
        // A null value is stored unwrapped, so it reads back as null, just like a value the
        // collector has dropped.
        return unwrap(super.put(key, value == null ? null : new SoftReference(value)));
    }

    /**
     * Removes the key.
     *
     * @return the value it had, or null
     */
    public Object remove(Object key) {
        return unwrap(super.remove(key));
    }

    /**
     * Every non-null value put here is a SoftReference, and its get() returns null once the
     * collector has cleared it.
     */
    private static Object unwrap(Object stored) {
        return stored == null ? null : ((SoftReference) stored).get();
    }
}
