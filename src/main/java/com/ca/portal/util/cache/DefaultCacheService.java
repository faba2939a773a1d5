/*
 * Keeps a fixed pool of count reusable CacheItem slots in memory and writes evicted entries to
 * files in a cache directory, so a later miss can reload them from disk. cacheData and
 * getCachedData map ids to slots through lookups. When an id has no slot, getNextItem recycles one
 * from the pool, first writing its current contents to disk. Expiration times are kept separately
 * in expirationinfo, so they survive eviction. A daemon thread periodically drops entries past
 * their time from memory and disk. The lookup and store methods and the cleanup sweep synchronize
 * on the service instance, and per-slot work also locks the slot.
 */
package com.ca.portal.util.cache;

import com.ca.portal.util.BufferedReplacer;
import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The default cache service uses a pre-set number of cached items.
 */
public class DefaultCacheService implements CacheService {

    private final boolean DEBUG = false;

    /**
     * Directory holding one file per written-out entry, named by makeValidFilename(id).
     */
    private File cachedir = null;

    /**
     * Pool size: the number of CacheItem slots init creates, and the upper bound of index.
     */
    private int count = 1000;

    private int reducepercent = 50;

    /**
     * Number of slots recycled after each reset: 1000 at 50 percent gives 500. setCacheItemCount
     * recomputes it.
     */
    private int reduceby = count * reducepercent / 100;

    /**
     * Maps id to a Long expiration time in milliseconds. It outlives the slot, so a reload from
     * disk regains its expiry, and it is the map the cleanup thread scans.
     */
    private HashMap expirationinfo = new HashMap();

    /**
     * Maps id to the slot currently holding that id; an id absent here is a miss.
     */
    private HashMap lookups = new HashMap(count);

    /**
     * Slot pool, handed out from the tail toward the head by getNextItem.
     */
    private LinkedList items = new LinkedList();

    /**
     * Slots handed out since the last reset; the next slot is items[count - 1 - index].
     */
    private int index = 0;

    public DefaultCacheService() {
        try {
            String installDir = System.getProperty("portal.dir");
            // No separator is added between the property value and "temp", so "/opt/portal/" gives
            // "/opt/portal/temp".
            File tempDir = new File(new StringBuffer().append(installDir).append("temp").toString());
            File temp = new File(tempDir, "cacheservice");
            setCacheDirectory(temp);

            // setup cleanup thread
            Thread t = new CacheCleanupThread(this, 30);
            // Daemon, so the sweep never keeps the JVM alive. It runs a first sweep at once, then
            // one every 30 minutes.
            t.setDaemon(true);
            t.start();
        } catch (Exception ex) {
            // A failure here is only logged; the pool is still built below, and cachedir may stay
            // null.
            Log.log(ex);
        }

        init();

    }

    /**
     * Also called by clear. Deleting the files means entries written out by an earlier run, or
     * before a clear, can never be reloaded by loadData.
     */
    public void setCacheDirectory(File cachedir) {
        this.cachedir = cachedir;
        cachedir.mkdirs();

        // get all the objects that were cached in the filecache
        // and remove them
        File[] files = cachedir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Has no effect; capacity is set only through setCacheItemCount.
     */
    public void setCacheMemorySize(float mb) {

    }

    public void setCacheItemCount(int count) {
        this.count = count;
        // e.g. count 200 gives reduceby 100.
        reduceby = count * reducepercent / 100;

        // Rebuilds the pool empty and clears lookups. Current slots are dropped without being
        // written to disk, while expirationinfo and existing files remain.
        init();
    }

    /**
     * On a hit, returns the slot's data. On a miss, it takes a slot, reloads the id's file,
     * restores its expiry, and registers the slot only if non-empty data was found. Throws when
     * nothing is found or the expiry has passed.
     */
    public synchronized byte[] getCachedData(String id) throws CacheServiceException {


        boolean load = false;
        CacheItem item = (CacheItem)lookups.get(id);
        if (item == null) {
            load = true;
            // getNextItem writes the slot's previous occupant to disk and unmaps its old id before
            // returning it.
            item = getNextItem();
        }

        synchronized (item) {
            if (load) {
                // A different id clears expiration, data and lastmodified before loading.
                item.init(id);
                loadData(item);

                // lookup the expiration from the expiration cache
                Long expiration = (Long)expirationinfo.get(id);
                if (expiration != null) {
                    item.expiration = expiration.longValue();
                }

                // getData refreshes lastaccessed, which drives eviction order. If the restored
                // expiry is already past it throws, and the slot is then not added to lookups.
                if (item.getData() == null || item.getData().length == 0) {
                    // Frees the slot (id and data null), so a later eviction writes nothing for
                    // it.
                    item.init(null);
                    throw new CacheServiceException("No data found in cache.");
                }

                lookups.put(id, item);
            }

            // Each read updates lastaccessed; an expired entry throws here even on a hit.
            return item.getData();
        }
    }

    public synchronized void cacheData(String id, byte[] data, long expiration) {

        // Reuses the slot already holding this id; otherwise recycles one, writing its previous
        // occupant to disk first.
        CacheItem item = (CacheItem)lookups.get(id);
        if (item == null) {
            item = getNextItem();
        }

        synchronized (item) {

            item.init(id);
            // Setting lastmodified to now makes it differ from any existing file's time, so
            // storeData rewrites the file when this slot is evicted.
            item.lastmodified = System.currentTimeMillis();
            // Absolute time in milliseconds. getData treats 0 or below as never expiring, but the
            // cleanup thread removes any stored time below now, including those.
            item.expiration = expiration;
            item.setData(data);
            if (id != null) {
                // store item.expiration in our expiration cache
                Long expiretime = new Long(expiration);
                expirationinfo.put(id, expiretime);
            }

            // lookups is a HashMap, so a null id is kept under the null key; it just gets no
            // expirationinfo entry.
            lookups.put(id, item);
        }
    }

    public void clear() {
        init();
        setCacheDirectory(cachedir);
    }

    /**
     * Replaces every slot with a fresh one and forgets all id mappings; expirationinfo is not
     * touched.
     */
    private void init() {
        items.clear();
        lookups.clear();
        for (int i = 0; i < count; i++) {
            items.add(new CacheItem());
        }
    }

    /**
     * Fills the slot from its file. A missing file leaves an empty array, which getCachedData
     * treats as a miss. On success, the file's timestamp becomes lastmodified so storeData can
     * recognise unchanged data.
     */
    private void loadData(CacheItem item) {
        String id = item.id;

        byte[] data = new byte[0];

        try {
            File file = new File(cachedir, makeValidFilename(id));
            if (file.exists()) {
                data = new byte[(int)file.length()];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(data, 0, data.length);
                bis.close();

                // store last modified data
                item.lastmodified = file.lastModified();
            }
        } catch (Exception ex) {
            // ignore
        }

        item.setData(data);
    }

    /**
     * Writes the slot's data to its file. It skips empty slots and files whose time equals
     * lastmodified, meaning the data is unchanged since loadData read it. All errors are
     * swallowed, including getData's expiry exception, so an expired slot is not written.
     */
    private void storeData(CacheItem item) {
        try {
            byte[] data = item.getData();
            String id = item.id;

            if (data == null || data.length <= 0) {
                return;
            }

            File file = new File(cachedir, makeValidFilename(id));

            boolean updatelastmod = false;
            if (file.exists()) {

                if (item.lastmodified == file.lastModified()) {
                    return;
                }

                updatelastmod = true;
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(data, 0, data.length);
            bos.flush();
            bos.close();

            // When overwriting, the file keeps the slot's lastmodified rather than the write time;
            // a newly created file keeps the write time.
            if (updatelastmod) {
                file.setLastModified(item.lastmodified);
            }

        } catch (Exception ex) {
            // ignore
        }

    }

    /**
     * Replaces path and reserved characters with tokens so an id maps to one file name inside
     * cachedir. "//" is handled before "/" so a double slash becomes one token: "a//b/c" becomes
     * "a_2fs_b_fs_c".
     */
    private String makeValidFilename(String bad) {
        String replaced;

        replaced = BufferedReplacer.replace(bad, "//", "_2fs_"); // multiple forward slashes
        replaced = BufferedReplacer.replace(replaced, "/", "_fs_"); // forward slash.
        replaced = BufferedReplacer.replace(replaced, "\\", "_bs_"); // back slash
        replaced = BufferedReplacer.replace(replaced, ":", "_cln_"); // colon
        replaced = BufferedReplacer.replace(replaced, "?", "_qm_"); // question mark.
        replaced = BufferedReplacer.replace(replaced, "\"", "_qt_"); // double quote
        replaced = BufferedReplacer.replace(replaced, "<", "_lt_"); // less than
        replaced = BufferedReplacer.replace(replaced, ">", "_gt_"); // greater than
        replaced = BufferedReplacer.replace(replaced, "|", "_p_"); // pipe
        replaced = BufferedReplacer.replace(replaced, "&", "_amp_"); // ampersand
        return replaced;
    }

    /**
     * Walks the pool from its tail. With count 1000, the first calls return positions 999, 998 …
     * 0. Once index reaches count, resetCache sorts and sets index to 500, so positions 499 down
     * to 0 are reused next.
     */
    private synchronized CacheItem getNextItem() {
        if (index >= count) {
            resetCache();
        }

        CacheItem item = (CacheItem)items.get(count - 1 - index++);

        // Writes the outgoing occupant to disk before the caller reinitialises the slot.
        storeData(item);

        if (item.id != null) {
            // Unmaps the old id so a later request for it misses and reloads from disk.
            lookups.remove(item.id);
        }

        return item;
    }

    /**
     * After sorting, the least recently used items sit at the head; only the first reduceby
     * positions are handed out next.
     */
    private void resetCache() {
        // Reversing CacheItem.compareTo puts never-read slots first, then the oldest lastaccessed;
        // only those head slots are recycled.
        Collections.sort(items, Collections.reverseOrder());

        index = count - reduceby;
    }

    private class CacheItem implements Comparable {
        /**
         * null marks a free slot; init compares it by reference.
         */
        public String id = null;

        /**
         * Absolute expiry in milliseconds; getData ignores any value of 0 or below.
         */
        public long expiration = -1;

        /**
         * storeData compares this with the file's timestamp to skip rewriting unchanged data.
         */
        public long lastmodified = -1;

        /**
         * Set only by getData. It stays -1 until the first read, which sorts the slot to the head
         * in resetCache.
         */
        private long lastaccessed = -1;

        private byte[] data = null;


        public CacheItem() {

        }

        /**
         * Reference comparison: only the very same String object keeps the old expiration, data
         * and lastmodified. An equal but distinct string, or null versus an id, resets them.
         */
        public void init(String id) {
            if (id != this.id) {
                this.expiration = -1;
                this.data = null;
                this.lastmodified = System.currentTimeMillis();
            }
            this.id = id;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Every call counts as an access for eviction order; an expiration of 0 or -1 never
         * triggers the exception.
         */
        public byte[] getData() throws CacheServiceException {
            this.lastaccessed = System.currentTimeMillis();

            if (expiration > 0 && expiration < lastaccessed) {
                throw new CacheServiceException("Cache has expired and requires updating.");
            }

            return data;
        }

        /**
         * True only for non-empty data with a positive expiration still in the future, so entries
         * without an expiry are never valid.
         */
        public boolean isValid() {

            // check expiration if set
            if (data != null && expiration > 0 && expiration > System.currentTimeMillis()) {
                return data.length > 0;
            }
            return false;
        }

        /**
         * Orders by more recent access first; a never-accessed argument sorts after any accessed
         * item.
         */
        public int compareTo(Object obj) {
            // A non-CacheItem argument ranks after this item.
            if (!(obj instanceof CacheItem)) {
                return -1;
            }
            CacheItem item = (CacheItem)obj;
            if (item.lastaccessed == this.lastaccessed) {
                return 0;
            }
            if (item.lastaccessed < 0) {
                return -1;
            }
            return item.lastaccessed > this.lastaccessed ? 1 : -1;
        }

        /**
         * data is printed as the array reference, not its contents.
         */
        public String toString() {
            return new StringBuffer().append("CacheItem[id=").append(id).append(",data=").append(data).append(",acc=").append(lastaccessed).append("]").toString();
        }
    }

    /**
     * Sweeps expirationinfo under the service's monitor, so it never runs alongside the
     * synchronized cache methods. Each entry whose time is before now is dropped from
     * expirationinfo, its slot is freed and unmapped, and its file is deleted.
     */
    private static class CacheCleanupThread extends Thread {
        private int intervalMins = 30;
        private final DefaultCacheService cacheService;

        private CacheCleanupThread(DefaultCacheService cacheService, int intervalMins) {
            this.cacheService = cacheService;
            this.intervalMins = intervalMins;
        }

        public void run() {
            while (true) {
                try {
                    long now = System.currentTimeMillis();
                    synchronized (cacheService) {
                        Iterator iter = cacheService.expirationinfo.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = (String)iter.next();
                            long expiretime = ((Long)cacheService.expirationinfo.get(key)).longValue();
                            if (expiretime < now) {
                                CacheItem item = (CacheItem)cacheService.lookups.get(key);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException on the map being walked.
                                iter.remove();
                                if (item != null) {
                                    // Freeing the slot (id and data null) means its later eviction
                                    // writes nothing.
                                    item.init(null);
                                    cacheService.lookups.remove(key);
                                }

                                File f = new File(cacheService.cachedir, cacheService.makeValidFilename(key));
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Errors are logged, and the loop continues to the next sleep.
                    Log.log(ex);
                }

                try {
                    // 30 minutes is 1,800,000 ms. An interrupt only cuts the sleep short, and the
                    // loop never ends.
                    Thread.sleep(intervalMins * 60 * 1000);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }
    }
}
