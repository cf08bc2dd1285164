package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The KeyCacheManager keeps the in-memory key cache and the encrypted disk
 * cache file in step.  A daemon thread merges the two caches when a merge is
 * requested, or when a scheduled merge falls due.
 */
public class KeyCacheManager extends KeyCache implements Runnable
{
    private     Thread              thread              = null;
    private     CacheState          state               = CacheState.IDLE;
    /**
     * Set by merge before it releases the monitor to save, cleared by run on its next round; while
     * set, clear, load and awaitMerge hold off.
     */
    private     boolean             mergePending        = false;
    /**
     * Meaningful only while the state is SCHEDULED.
     */
    private     long                deadline;
    /**
     * Incremented at the end of each merge round; awaitMerge waits for it to change.
     */
    private     int                 stateVersion;
    private     long                lastMergeTime       = 0;
    /**
     * Incremented only by merges that read keys from disk.
     */
    private     int                 mergeCount;
    /**
     * Set by scheduleMerge; the next merge then bumps the disk generation.
     */
    private     boolean             dirty               = false;
    /**
     * Disk generation after the last completed round; at 0 awaitMerge never requests a merge.
     */
    private     int                 lastDiskCount;
    private     ObservedKeyCache           store;
    private 	KeyCacheConfig      config;
    /**
     * Keys removed by UUID or class are dropped from the disk copy by merges until a matching key
     * is added or removed again.
     */
    private     Set                 excludedUuids       = new HashSet();
    private     Set                 excludedClassNames  = new HashSet();
    private     DiskCache           diskCache;

    private     static         Logger          log = KmcLoggers.
                                                        getAuditLogger();

    KeyCacheManager(KeyCacheConfig config) throws KMException
    {
        this.config = config;
        store = new ObservedKeyCache(config);
        diskCache = new DiskCache(config);

        boolean success = false;
        try {
            // The first merge runs on the calling thread before the merge thread exists; on
            // failure the file is closed and the exception propagates.
            initialMerge();
            success = true;
        }
        finally {
            if (!success) {
                try {
                    diskCache.close();
                }
                catch (IOException exception) {
                    // ignore
                }
            }
        }

        // create cache thread
        thread = new Thread(this,
            "Cache merge thread: " + diskCache.getFile());
        // A daemon thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }


    /**
     *  Gets the key corresponding to the given UUID from the cache.
     *
     *  @param  uuid    The UUID of the key to get.
     *
     *  @return         The key, or null if not found.
     */
    CachedKey getKeyByUuid(KMUUID uuid)
    {
        return lookup(new UuidKeyLookup(this, uuid));
    }

    CachedKey getKeyById(int keyId)
    {
        return lookup(new KeyIdLookup(this, keyId));
    }

    CachedKey getKeyByAlias(KeyAlias alias)
    {
        return lookup(new AliasLookup(this, alias));
    }

    CachedKey getKeyByClass(String keyClassName)
    {
        return lookup(new LazyLookup(this, keyClassName));
    }


    /**
     * The monitor is held throughout; awaitMerge's wait releases it so the merge thread can
     * finish. A missing or expired key is replaced only if the merge found one; otherwise the
     * expired copy is returned.
     */
    private synchronized CachedKey lookup(KeyLookup lookup)
    {
        // First try the in-memory copy in ObservedKeyCache

        CachedKey memoryKey = lookup.get();
        // if the cached key's TTL has expired, force a merge.
        if ((memoryKey == null || memoryKey.hasExceededCacheTTL()) 
            && awaitMerge()) {
            CachedKey mergedKey = lookup.get();
            if (mergedKey != null) {
                if (memoryKey != null) {
                    memoryKey.clearSensitiveData();
                }
                memoryKey = mergedKey;
            }
        }

        return memoryKey;
    }



    synchronized void addKey(CachedKey key)
    {
        store.addKey(key);
        // Re-adding a key lifts an earlier exclusion so merges keep it.
        excludedUuids.remove(key.getUUID());
        excludedClassNames.remove(key.getKeyClassName());
        scheduleMerge();
    }



    synchronized void removeKey(CachedKey key)
    {
        store.removeKey(key);
        excludedUuids.remove(key.getUUID());
        excludedClassNames.remove(key.getKeyClassName());
        scheduleMerge();
    }



    synchronized void removeKeyByUuid(KMUUID uuid)
    {
        // Excluded keys are dropped from the disk copy by the next merge.
        store.removeKeyByUuid(uuid);
        excludedUuids.add(uuid);
        // Removals request an immediate merge, unlike the delayed one for add and remove.
        requestMerge();
    }



    synchronized void removeKeyByClass(String className)
    {
        store.removeKeyByClass(className);
        excludedClassNames.add(className);
        requestMerge();
    }



    synchronized void clear()
    {
        // Wait until no merge is running or pending
        try {
            // Failures below are logged; an interrupt is re-asserted on the calling thread.
            while (state == CacheState.MERGING || mergePending) {
                wait();
            }

            if (state == CacheState.STOPPED) {
                return;
            }
            // Any SCHEDULED or REQUESTED merge is dropped.
            state = CacheState.IDLE;

            // Clear out the key cache store, both in memory and on disk
            store.clear();

            diskCache.lockFile();
            try {
                diskCache.save(new CachedKey[0][0]);
            }
            finally {
                diskCache.unlockFile();
            }
        }
        catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        catch (Exception exception) {
            log.error("Error clearing cache file: res.file.name[0]=" +
                      diskCache.getFileName(), exception);
        }
    }



    synchronized int getSize()
    {
        return store.getSize();
    }



    synchronized int getCapacity()
    {
        return store.getCapacity();
    }



    /**
     * Performs the first merge with the disk cache; called from the
     * constructor before the merge thread is started.
     */
    private synchronized void initialMerge() throws KMException
    {
        merge();
    }



    /**
     * Stops the cache: a scheduled merge is promoted so pending changes reach disk, running and
     * pending merges are waited out, then the state becomes STOPPED and the thread is joined.
     */
    void load() throws KMException
    {
        // shutdown cache thread
        try {
            synchronized (this) {
                if (state == CacheState.SCHEDULED) {
                    state = CacheState.REQUESTED;
                    notifyAll();
                }

                while (state == CacheState.REQUESTED ||
                           state == CacheState.MERGING ||
                           mergePending) {
                    wait();
                }

                if (state != CacheState.STOPPED) {
                    // Clear the key cache store.  We won't use it again after
                    // CacheState.STOPPED.
                    store.clear();

                    state = CacheState.STOPPED;
                    notifyAll();
                }
            }
            // Joined outside the monitor so the thread can take it to exit.
            thread.join();
        }
        catch (InterruptedException exception) {
            throw new KMException(exception);
        }
    }



    /**
     * Requests an immediate merge of keys in the disk and in-memory caches,
     * unless a merge is already requested or running, or the cache is stopped.
     */
    private void requestMerge()
    {
        // Callers hold the monitor; IDLE and SCHEDULED both become REQUESTED.
        if (state != CacheState.MERGING &&
            state != CacheState.REQUESTED &&
            state != CacheState.STOPPED) {
            state = CacheState.REQUESTED;
            notifyAll();
        }
    }


    /**
     * Marks the cache as changed and, if idle, schedules a merge of keys in
     * the disk and in-memory caches after the configured delay.
     */
    private void scheduleMerge()
    {
        dirty = true;
        if (state == CacheState.IDLE) {
            state = CacheState.SCHEDULED;
            // config.getTimestamp() is a delay in milliseconds, e.g. 5000 runs the merge 5 s after
            // the first change; later changes while SCHEDULED do not move the deadline.
            deadline = System.currentTimeMillis() + config.getTimestamp();
            notifyAll();
        }
    }


    /**
     *  Requests a merge if the disk cache was changed by someone else, and
     *  waits for the merge thread to finish its current round.
     *
     *  @return     true if a merge brought in keys from the disk cache
     */
    private boolean awaitMerge()
    {
        // Callers hold the monitor.
        if (state == CacheState.STOPPED) {
            return false;
        }

        if (state == CacheState.IDLE || state == CacheState.SCHEDULED) {
            // No merge while a save is pending, before any disk generation is known, or when the
            // disk generation is unchanged.
            if (mergePending || lastDiskCount == 0 || !hasExternalChange()) {
                return false;
            }
            state = CacheState.REQUESTED;
            notifyAll();
        }

        // The wait ends when the current round completes or the cache stops.
        int version = stateVersion;
        int count = mergeCount;
        try {
            while (state != CacheState.STOPPED && stateVersion == version) {
                wait();
            }
        } catch (InterruptedException ex) {
            return false;
        }

        // True only if the round read keys from disk.
        return state != CacheState.STOPPED && count != mergeCount;
    }



    private boolean hasExternalChange()
    {
        int diskCount = diskCache.readStoredGeneration();
        // An unreadable header reads as 0, which never counts as a change.
        return diskCount != 0 && diskCount != lastDiskCount;
    }



    /**
     * Loads the disk cache, merges it with the memory cache, and saves the
     * disk cache.  This method resets the merge state when it is complete.
     */
    private void merge() throws KMException
    {
        // The file lock spans load, merge and save, so no other writer can step in between them.
        diskCache.lockFile();
        try {
            CachedKey[][]  diskKeys = diskCache.load();

            CachedKey[][] liveKeys    = new CachedKey[2][];
            CachedKey[][] cacheKeys   = liveKeys;

            synchronized (this) {
                // State might have changed during the loading above, so we need to check for STOPPED
                if (state == CacheState.STOPPED) {
                    // Discard the keys loaded from disk
                    for (int i = 0; i < diskKeys.length; i++) {
                        CachedKey[] single = diskKeys[i];
                        KeyUtils.clearKeys(single);
                    }
                    return;
                }


                // The snapshot and non-empty disk results each hold two arrays, insert then
                // delete.
                CachedKey [][] clone = store.snapshot();

                // An empty disk result keeps the store as is and saves its snapshot.
                if (diskKeys.length > 0) {
                    for (int i = 0; i < liveKeys.length; i++) {
                        liveKeys[i] = mergeKeys(clone[i], diskKeys[i]);

                        Arrays.sort(liveKeys[i], KeyOrdering.ORDERING);
                    }
                    store = new ObservedKeyCache(config);
                    // Walk these keys backwards to reproduce the current order of
                    // the cache service
                    for (int i = liveKeys[0].length-1; i >= 0; --i) {
                        // Added from the end so the first key in ORDERING is added last.
                        store.addKey(liveKeys[0][i]);
                    }
                    // Quickly "delete" the selected keys
                    for (int i = liveKeys[1].length-1; i >= 0; --i) {
                        store.removeKey(liveKeys[1][i]);
                    }
                }
                else {
                    cacheKeys = clone;
                }

                // The monitor is released before the save; mergePending keeps clear, load and
                // awaitMerge waiting until run clears it.
                state = CacheState.IDLE;
                if (diskKeys.length > 0) {
                    ++mergeCount;
                }
                ++stateVersion;
                lastMergeTime = System.currentTimeMillis();
                // Preempt the next write request until we have written.
                mergePending = true;

                // Signal back to the waiting callers that the merge is
                // complete.
                notifyAll();

                for (int i = 0; i < cacheKeys.length; i++) {
                    for (int j = 0; j < cacheKeys[i].length; j++) {
                        // Array slots are replaced with clones; the store keeps the originals, and
                        // save clears whatever it is given.
                        cacheKeys[i][j] = (CachedKey)cacheKeys[i][j].clone();
                    }
                }

                if (dirty) {
                    // A new generation lets other users of the file see the change through
                    // hasExternalChange.
                    diskCache.bumpGeneration();
                    dirty = false;
                }
            }

            // If this throws, mergePending stays set until run's next round, and the lock is still
            // released.
            diskCache.save(cacheKeys);		    

        }
        finally {
            diskCache.unlockFile();
        }
    }


    /**
     * firstArray is the memory copy, secondArray the disk copy. The first pass takes memory keys
     * used since the last merge, up to maxKeys/4 (e.g. 25 of 100); the second fills up to maxKeys
     * from the rest of memory plus disk, with no access cutoff.
     */
    CachedKey [] mergeKeys(CachedKey [] firstArray, CachedKey [] secondArray) 
    {
        Map uuidCopies = indexByUuid(firstArray, secondArray);
        int size = firstArray.length + secondArray.length;
        CachedKey [] result = new CachedKey[size];

        // Number of keys written to result so far
        int[] count = {0};
        Set availableKeys = new HashSet();
        int maxKeys = config.getMaxKeys();
        int index = copyKeys(  
                    firstArray, result, count, maxKeys/4, uuidCopies, availableKeys, lastMergeTime
                );


        // Now, construct the secondary array (the remainder of the first array
        // along with the entire second array).
        CachedKey [] deferredKeys = new CachedKey[firstArray.length - index +
                                                  secondArray.length];
        // copyKeys sorted firstArray in place, so index counts into the sorted order.
        System.arraycopy(firstArray, index, deferredKeys,
                         0, firstArray.length - index);
        System.arraycopy(secondArray, 0, deferredKeys,
                         firstArray.length - index, secondArray.length);
        index = copyKeys(
                    deferredKeys, result, count, maxKeys, uuidCopies, availableKeys, 0
                );

        // Clear the keys that were not copied, unless they are the chosen
        // copy for their UUID
        for (int i = index; i < deferredKeys.length; i++) {
            CachedKey currentKey = deferredKeys[i];
            KMUUID uuid = currentKey.getUUID();
            if (!availableKeys.contains(uuid)
                || uuidCopies.get(uuid) != currentKey) {
                    currentKey.clearSensitiveData();
                }
        }


        if (count[0] < result.length) {
            CachedKey [] retval = new CachedKey[count[0]];
            System.arraycopy(result, 0, retval, 0, count[0]);
            result = retval;
        }

        return result;
    }



    /**
     * Copies keys into outArray, starting at outCount[0], until maxKeys keys
     * are there or a key was last accessed before minAccess.  Updates
     * outCount[0] and returns the number of input keys consumed.
     */
    private int copyKeys(CachedKey [] keysToCopy, CachedKey [] outArray,
        int[] outCount, int maxKeys, Map uuidCopies, Set availableKeys, 
        long minAccess) {

        // Sorts the caller's array in place.
        Arrays.sort(keysToCopy, KeyOrdering.ORDERING);

        int i = 0;
        int index = outCount[0];
        while(i < keysToCopy.length && index < maxKeys) {
            //ensure we are copying keys that were accessed after
            //we merged the cache in the merge thread
            if(keysToCopy[i].getLastAccess() < minAccess) {
                // Stops at the first key used before minAccess; keys after it go to the next pass
                // even if used more recently.
                break;
            }
            CachedKey currentKey = keysToCopy[i++];
            KMUUID uuid = currentKey.getUUID();

            // Excluded keys and second copies of a UUID are dropped and cleared, except the chosen
            // copy for a UUID already taken, which the result holds.
            if (isExcluded(currentKey) || !availableKeys.add(uuid)) {
                if(availableKeys.contains(uuid) 
                    && uuidCopies.get(uuid)==currentKey){
                    continue;
                }
                currentKey.clearSensitiveData();
                continue;
            }

            // May store a different object than currentKey: the chosen copy for its UUID.
            outArray[index++] = resolveDuplicate(currentKey, uuidCopies);
        }
        outCount[0] = index;
        return i;
    }



    /**
     * Returns the copy chosen for the key's UUID.  If that is another copy,
     * it takes over the last access time and the given key is cleared.
     */
    private static CachedKey resolveDuplicate(CachedKey key, 
        Map uuidCopies) {

        CachedKey currentKey = key;
        KMUUID uuid = currentKey.getUUID();
        CachedKey copy = (CachedKey) uuidCopies.get(uuid);
        if (currentKey != copy) {
            // The chosen copy keeps the access time of the copy it replaces, so its recency
            // survives.
            copy.setLastAccess(currentKey.getLastAccess());
            currentKey.clearSensitiveData();
            currentKey = copy;
        }

        return currentKey;
    }



    //------------------------------------------------------------------------
    // Index the members
    //------------------------------------------------------------------------

    private static Map indexByUuid(CachedKey [] memoryCache, CachedKey [] diskCache) {
        Map map = new HashMap();
        for (int i = 0; i < memoryCache.length; i++) {
            map.put(memoryCache[i].getUUID(), memoryCache[i]);
        }
        for (int i = 0; i < diskCache.length; i++) {
            CachedKey currentDiskKey = diskCache[i];
            CachedKey currentMemoryKey = (CachedKey) 
                map.get(currentDiskKey.getUUID());
            // A disk copy replaces the memory copy only with a strictly later load time; ties keep
            // memory.
            if (currentMemoryKey == null) {
                map.put(currentDiskKey.getUUID(), currentDiskKey);
            }
            else if (currentDiskKey.getLoadTime() >
                currentMemoryKey.getLoadTime()) {
                map.put(currentDiskKey.getUUID(), currentDiskKey);
                assertSameKey(currentMemoryKey, currentDiskKey);
            }
            else {
                assertSameKey(currentDiskKey, currentMemoryKey);
            }
        }

        return map;
    }



    private static void assertSameKey(CachedKey firstKey, CachedKey secondKey) {
        // Checked only when assertions are enabled.
        assert firstKey.getUUID().equals(secondKey.getUUID());
        assert firstKey.getKeyClassName().equals(secondKey.getKeyClassName());
    }



    private boolean isExcluded(CachedKey key) 
    {
        return excludedUuids.contains(key.getUUID()) 
               || excludedClassNames.contains(key.getKeyClassName());
    }


    public String toString()
    {
        return store.toString();
    }



    //--------------------------------------------------------------------------
    // Thread routine
    //--------------------------------------------------------------------------

    public void run() 
    {
        try {
            while (true) {
                synchronized (this) {
                    // The disk cache -can- be updated independently.  The only
                    // time we know for certain it's the same is when we've
                    // written it.
                    if (!mergePending) {
                        // No save is pending when the last merge failed early or this is a stopped
                        // round, so waiters are woken here and a MERGING state is reset.
                        ++stateVersion;

                        if (state == CacheState.MERGING) {
                            state = CacheState.IDLE;
                        }
                    }

                    // Records the generation this process last read or wrote, as the baseline for
                    // hasExternalChange.
                    lastDiskCount = diskCache.getGeneration();
                    mergePending = false;
                    notifyAll();

                    // Wait until a merge is requested, a scheduled merge is
                    // due, or the cache is stopped
                    for (;;) {
                        // IDLE waits for a notify; SCHEDULED waits until the deadline; REQUESTED
                        // and STOPPED break out.
                        if (state != CacheState.REQUESTED &&
                            state != CacheState.STOPPED) {
                            if (state == CacheState.IDLE) {
                                wait();
                                continue;
                            }
                            long now = System.currentTimeMillis();
                            if (now < deadline) {
                                wait(deadline - now);
                                continue;
                            }
                        }
                        break;
                    }

                    if (state == CacheState.STOPPED) {
                    	break;
                    }

                    // Set before the monitor is released, so requestMerge and awaitMerge see a
                    // merge running.
                    state = CacheState.MERGING;
                }

                // cache the keys
                try {
                    merge();
                }
                catch (KMException exception) {
                    // A failed merge is logged and the loop continues.
                    logError(exception);
                }
            }

        } catch (InterruptedException exception) {
            synchronized (this) {
                state = CacheState.STOPPED;
                mergePending = false;
                notifyAll();
            }
        }
        catch(Throwable throwable) {
            synchronized (this) {
                state = CacheState.STOPPED;
                mergePending = false;
                notifyAll();
            }
            // Other throwables still stop the cache before being rethrown.
            throw throwable;
        }
        finally {
            // Close the disk cache file on exit
            synchronized (this) {
                state = CacheState.STOPPED;
                mergePending = false;
                notifyAll();
            }

            try {
                // The file is closed on every exit, after waiters are released.
                diskCache.close();
            }
            catch (IOException exception) {
                // ignore and return
            }
        }
    }



    private void logError(KMException exception)
    {
        log.error("1.1.1.2.3 1.7: Error accessing cache file, " + 
                  exception.getMessage() + ": res.file.name[0]=" +
                  diskCache.getFileName());
    }


    // Gives the key lookups access to the in-memory store
    static ObservedKeyCache getStore(KeyCacheManager manager)
    {
        return manager.store;
    }
}
