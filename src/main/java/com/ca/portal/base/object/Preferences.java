/*
 * Holds named preference values for one object key and user key pair, as an untyped HashMap whose
 * keys are the preference names. The two-key constructor is the only way to build one, and
 * getNames returns the current keys as a sorted array.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.api.PortalException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * A special <code>Map</code> holding preferences for an object and a user.
 */
public class Preferences extends HashMap {

    /** Preference names */
    public static final String SEARCH = "SEARCH";
    public static final String EMAIL_TO = "EMAIL_TO";
    public static final String EMAIL_MSG = "EMAIL_MSG";
    public static final String EMAIL_SUBJECT = "EMAIL_SUBJECT";

    private long objectKey;
    private long userKey;

    public Preferences(long objectKey, long userKey) throws PortalException {
        // Construction fails only when both keys are negative; one negative key is accepted, e.g.
        // objectKey -1 with userKey 5 builds normally.
        if ((objectKey < 0) && (userKey < 0)) {
            throw new PortalException();
        }
        setObjectKey( objectKey );
        setUserKey( userKey );
    }

    /**
     * Private and always throwing, so code outside this class can't create a Preferences without
     * supplying both keys.
     */
    private Preferences() throws PortalException {
        throw new PortalException();
    }

    public void setObjectKey(long key) {
        objectKey = key;
    }

    public void setUserKey(long key) {
        userKey = key;
    }

    public String[] getNames() {
        // Sized to the current entry count so toArray fills this array in place rather than
        // allocating a new one.
        String[] result = new String[ size() ];
        Set nameSet = keySet();
        nameSet.toArray( result );
        // If sorting throws, e.g. because a key is null, the exception is swallowed and the names
        // keep the HashMap's iteration order.
        try { Arrays.sort(result); } catch( Exception ignore ) {}
        return result;
    }

    public long getObjectKey() {
        return objectKey;
    }

    public long getUserKey() {
        return userKey;
    }
}
