package com.ca.portal.base.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the user preferences configured for one group (-1 for the
 * public entry), as stored in POR_PREFSCONFIG.
 */
public class PreferencesConfig {

    private long groupObjectKey;
    private List names = new ArrayList();

    /**
     * Creates an empty configuration for a group.
     * @param groupObjectKey the key of the group, -1 for public
     */
    public PreferencesConfig(long groupObjectKey) {
        // The group key is fixed for the life of the object.
        this.groupObjectKey = groupObjectKey;
    }

    /**
     * @return the key of the group, -1 for public
     */
    public long getGroupObjectKey() {
        return groupObjectKey;
    }

    /**
     * Adds a preference name.
     * @param name the name
     */
    public void addName(String name) {
        // Duplicates and null are kept; a null name shows as "null" in the joined string.
        names.add(name);
    }

    /**
     * @return the preference names in the order they were added
     */
    public String[] getNames() {
        // A new array is made on each call, so changing it does not change the configuration.
        String[] result = new String[names.size()];
        names.toArray(result);
        return result;
    }

    /**
     * Returns the names joined by commas, such as "color,size"; empty when
     * there are none.
     * @return String
     */
    public String getNamesAsDemilitedString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                buf.append(",");
            }
            buf.append(names.get(i));
        }
        return buf.toString();
    }
}
