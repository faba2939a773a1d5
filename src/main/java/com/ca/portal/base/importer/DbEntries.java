/*
 * Holds a name, description, locale, cache and frame counts and a lookup map, all set once by the
 * constructor and read back through the getters IDbEntries declares.
 */
package com.ca.portal.base.importer;

import java.io.Serializable;
import java.util.HashMap;

public class DbEntries implements IDbEntries, Serializable
{

	public DbEntries ( String _name, String _description, int _cache, int _frames, String _locale, HashMap _lookups )
	{
		name = _name;
		description = _description;
		cache = _cache;
   		frames = _frames;
		lookups = _lookups;
		locale = _locale;

	}

	public HashMap getLookups ()
	{

		// The map passed to the constructor is returned as is, not copied, so every caller shares
		// it and can change it.
		return lookups;
	}

	public String getName ()
	{
		return name;
	}

	public String getDescription ()
	{
		return description;
	}

	public int getCache ()
	{
		return cache;
	}

	public int getFrames ()
	{
		return frames;
	}

	public String getLocale ()
	{
		return locale;
	}

	private HashMap lookups;
	private String name;
	private String description;
	private String locale;
	private int cache;
	private int frames;
}
