package com.ca.portal.base.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Utility functions for user information.
 */
public class UserInformationUtility {

    private UserInformationUtility() {
    }

    /**
     * Removes the entries from the map whose keys are filtered by the header properties.
     * Keys set to "false" are removed, keys set to "true" are kept, and all other keys
     * are kept only if "show.custom.attributes" is "true".
     *
     * @param incoming - the map to filter items from; it is modified in place.
     * @param headerProps - the filtered header properties.
     *
     * @return the filtered map.
     */
    public static Map filterItemsFromMap(Map incoming, Map headerProps) {
        // A key whose trimmed value is "false" is removed, and one whose value is "true" is kept.
        // Any other key is kept only when show.custom.attributes is exactly "true". For example,
        // with {email=true, dept=false} and no show flag, only email survives.
        try {
            boolean showCustomHeaders = "true".equals(headerProps.get("show.custom.attributes"));

            for (Iterator iter = incoming.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();

                String trueOrFalse = (String) headerProps.get(key);
                trueOrFalse = trueOrFalse == null ? "" : trueOrFalse.trim();

                if ("false".equals(trueOrFalse)) {
                    // The incoming map must support removal through its key set iterator.
                    iter.remove();
                } else if ("true".equals(trueOrFalse)) {
                    // do nothing
                } else if (!showCustomHeaders) {
                    iter.remove();
                }
            }

            return incoming;
        } catch (Exception e) {
            // On an exception the map is returned partly filtered.
            com.ca.portal.util.Log.log(e);
        }

        return incoming;
    }


}
