/*
 * Holds the single process-wide DefaultCacheService and sizes its item pool once, at class load,
 * from the cacheservice.max.items setting.
 */
package com.ca.portal.util.cache;

import com.ca.portal.base.properties.Local;

/**
 * Factory method class
 */
public class CacheManager {
    private static CacheService cache = new DefaultCacheService();

    static {
        int defaultCount = 1000;
        String s = Local.getInstance().get("cacheservice.max.items");

        // Missing, non-numeric or non-positive values, e.g. "0" or "abc", fall back to 1000 items.
        try {
            int count = Integer.parseInt(s);
            if (count > 0) {
                cache.setCacheItemCount(count);
            } else {
                cache.setCacheItemCount(defaultCount);
            }
        } catch (Exception ex) {
            cache.setCacheItemCount(defaultCount);
        }
    }

    public static CacheService getCacheService() {
        return cache;
    }


}
