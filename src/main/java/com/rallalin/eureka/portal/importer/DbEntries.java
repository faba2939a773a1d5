package com.rallalin.eureka.portal.importer;

import com.ca.portal.base.importer.IDbEntries;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The template settings under their old package name, kept so that the
 * dbEntries.ser files of older template zips can still be read; the Importer
 * converts them to com.ca.portal.base.importer.DbEntries, which has the same
 * fields and getters.
 */
public class DbEntries implements IDbEntries, Serializable {

    /**
     * Java serialization matches the fields stored in dbEntries.ser by name and type. No
     * serialVersionUID is declared, so it is computed from the class members, and changing them
     * can make old files unreadable.
     */
    private HashMap lookups;
    private String name;
    private String description;
    private String locale;
    private int cache;
    private int frames;

    /**
     * Creates the settings of a template, as the new-package class does.
     */
    public DbEntries(String _name, String _description, int _cache, int _frames, String _locale, HashMap _lookups) {
        name = _name;
        description = _description;
        cache = _cache;
        frames = _frames;
        lookups = _lookups;
        locale = _locale;
    }

    /**
     * @return the lookups map
     */
    public HashMap getLookups() {
        return lookups;
    }

    /**
     * @return the template name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the template description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the cache value
     */
    public int getCache() {
        return cache;
    }

    /**
     * @return the frames value (1 for framed)
     */
    public int getFrames() {
        return frames;
    }

    /**
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }
}
