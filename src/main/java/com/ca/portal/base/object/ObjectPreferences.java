package com.ca.portal.base.object;

import com.ca.portal.base.api.PortalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
* <p>The ObjectPreferences class is for use with objects that support user based preferences.  It
* contains all of the Preferences of all users for one portal object.</p>
* <p>Background: Portal supports user level preferences on many of its objects.  These preferences
* are stored in a PreferenceRec object.  All preferences for a single object are stored in this
* ObjectPreferences object.  Each Preferences object which is part of the ObjectPreferences
* object is associated with a specific user of the portal server.</p>
*
*/

public class ObjectPreferences {
	private long objectKey;
	private HashMap userPreferences = new HashMap();

    /**
	 * Constructs an ObjectPreferences object and assigns the objectKey key
	 */
	public ObjectPreferences (long objectKey) throws PortalException
	{
		this.objectKey = objectKey;
	}

	/**
	 * Constructs a new ObjectPreferences objecct - not usable
	 */
	private ObjectPreferences () throws PortalException
	{
		// The no-argument constructor always throws, so every instance must be given an object
		// key.
		throw new PortalException();
	}

	/**
	 * Adds a Preferences object to the ObjectPreferences collection
	 *
	 * @param p the Preferences object to add
	 */
	public void add (Preferences p)
	{
	    Long userKey = new Long(p.getUserKey());
	    // Each user keeps at most one Preferences entry; adding a second one for the same user
	    // replaces the first.
	    userPreferences.put(userKey, p);
	}

	/**
	 * Returns all Preference objects
	 *
	 * @return The array of all Preferences objects
	 */
	public Preferences[] get ()
	{
		Collection v = userPreferences.values();
		Preferences prefs[] = new Preferences[v.size()];
		v.toArray(prefs);
		return prefs;
	}

	/**
	 * Returns the Preference object for a particular user
	 *
	 * @param userKey The userKey of the user you want to retrieve preferences for
	 * @return The Preferences object for the user specified
	 */
	public Preferences get (int userKey)
	{
		// keys are stored as Long, so the lookup must use a Long as well
		return (Preferences)userPreferences.get(new Long(userKey));
	}

	/**
	 * Returns the userKeys for all of the Preferences objects in this ObjectPreferences object
	 *
	 * @return The array of all userKeys
	 */
	public long[] getKeys ()
	{
		Set keys = userPreferences.keySet();
	    long result[] = new long[keys.size()];

		int idex = 0;
		for (Iterator it = keys.iterator(); it.hasNext(); ) {
    		// intValue truncates the key, so a user key beyond the int range comes back changed.
    		result[idex++] = ((Long) it.next()).intValue();
		}
	    return result;
	}

}
