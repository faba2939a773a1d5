/*
 * Contract for a keyed byte-array cache with per-entry expiration, capacity settings and a full
 * reset.
 */
package com.ca.portal.util.cache;

public interface CacheService {

    void setCacheMemorySize(float mb);

    void setCacheItemCount(int items);

    void cacheData(String key, byte[] data, long expiration);

    byte[] getCachedData(String key) throws CacheServiceException;

    public void clear();
}
