/*
 * Keeps keys in an in-memory KeyCache and merges it with a disk cache file, shared under a file
 * lock, on a background thread driven by a small state machine. A store schedules a PENDING save
 * that fires after the configured write delay; removals, close, and lookups that miss or hit an
 * expired key while the file's stored generation has moved all request an immediate merge. merge
 * keeps the newest copy of each key, trims each category to the configured cap, rebuilds the
 * memory cache and writes the result back. State is guarded by this object's monitor, and file I/O
 * runs outside it.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.MUID;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MergingCache extends KeyRepository implements Runnable
{
    private Thread mergeThread;
    /**
     * IDLE, PENDING (save due at nextMergeTime), REQUESTED (merge wanted now), IN_PROGRESS (merge
     * running) or SHUTDOWN; every read and write happens under the monitor.
     */
    private ConnectionState state = ConnectionState.IDLE;
    /**
     * Set by a merge that finishes normally and cleared by the run loop once it has read the
     * file's new generation; clear and close wait while it is true.
     */
    private boolean mergePending = false;
    private long nextMergeTime;
    /**
     * Bumped after every merge pass, including failed ones, so waitForRefresh can tell a pass has
     * ended.
     */
    private int generation;
    private long lastMergeTime = 0;
    /**
     * Counts only merges that read disk entries; waitForRefresh reports a refresh only when this
     * moves.
     */
    private int mergeCount;
    private boolean saveRequested = false;
    /**
     * File generation read by the run loop after the last pass; hasChanged compares the stored
     * generation against it.
     */
    private int lastKnownCount;
    KeyCache store;
    private ClientSettings config;
    /**
     * Identifiers removed through removeByUuid, removeByMuid and removeByName; merge drops
     * matching entries from memory and disk until a store or remove of a matching key takes the
     * mark out again.
     */
    private Set removedUuids = new HashSet();
    private Set removedMuids = new HashSet();
    private Set removedClassNames = new HashSet();
    private DiskKeyCache file;
    private static Logger logger = KmcLoggers.getAuditLogger();
    
    MergingCache(ClientSettings config) throws KMException
    {
        this.config = config;
        store = new KeyCache(config);
        file = new DiskKeyCache(config);
        // The initial load runs synchronously; if it throws, the file channels are closed before
        // the exception propagates and no thread is created.
        boolean ok = false;
        try
        {
            load();
            ok = true;
        }
        finally
        {
            if(!ok)
                try
                {
                    file.closeChannels();
                }
                catch(IOException e) { }
        }
        // The thread is only created here; start must be called before any later merge can run. As
        // a daemon it does not keep the JVM alive.
        mergeThread = new Thread(this, "Cache merge thread: " + file.getFile());
        mergeThread.setDaemon(true);
    }
    
    @Override ManagedKey findByUuid(KMUUID uuid)
    {
        return lookup(new KeyLookup(this, uuid));
    }

    @Override ManagedKey findByMuid(MUID muid)
    {
        return lookup(new KeyMuidSource(this, muid));
    }

    @Override ManagedKey findByIndex(int index)
    {
        return lookup(new KeyIndexSource(this, index));
    }

    @Override ManagedKey findByAlias(KeyAlias alias)
    {
        return lookup(new KeyAliasSource(this, alias));
    }

    @Override ManagedKey findByName(String className)
    {
        return lookup(new KeyNameSource(this, className));
    }

    /**
     * The first result is kept unless a refresh merged disk entries and the second lookup finds a
     * key; a replaced key has its sensitive data cleared. If the second lookup finds nothing, the
     * old, possibly expired key is returned.
     */
    private synchronized ManagedKey lookup(KeySource source)
    {
        ManagedKey key = source.getKey();
        if((key == null || key.hasExceededCacheTTL()) && waitForRefresh())
        {
            ManagedKey newKey = source.getKey();
            if(newKey != null)
            {
                if(key != null)
                    key.clearSensitiveData();
                key = newKey;
            }
        }
        return key;
    }
    
    @Override synchronized void store(ManagedKey key)
    {
        store.store(key);
        // Clearing the removal marks lets this key survive the next merge; the save itself is only
        // scheduled, not run.
        removedUuids.remove(key.getUUID());
        removedMuids.remove(key.getMUID());
        removedClassNames.remove(key.getKeyClassName());
        scheduleSave();
    }
    
    @Override synchronized void remove(ManagedKey key)
    {
        store.remove(key);
        removedUuids.remove(key.getUUID());
        removedMuids.remove(key.getMUID());
        removedClassNames.remove(key.getKeyClassName());
        scheduleSave();
    }
    
    @Override synchronized void removeByUuid(KMUUID uuid)
    {
        store.removeByUuid(uuid);
        // The mark also filters the disk copy during the next merge, which is requested at once
        // rather than after the write delay.
        removedUuids.add(uuid);
        requestMerge();
    }
    
    @Override synchronized void removeByMuid(MUID muid)
    {
        store.removeByMuid(muid);
        removedMuids.add(muid);
        requestMerge();
    }
    
    @Override synchronized void removeByName(String className)
    {
        store.removeByName(className);
        removedClassNames.add(className);
        requestMerge();
    }
    
    @Override synchronized void clear()
    {
        try
        {
            // Waits for a running merge and for the run loop to acknowledge a finished one, so a
            // merge in flight cannot save its result over the empty file written below.
            while(state == ConnectionState.IN_PROGRESS || mergePending)
                wait();
            if(state == ConnectionState.SHUTDOWN)
                return;
            // Going back to IDLE drops any PENDING or REQUESTED merge.
            state = ConnectionState.IDLE;
            store.clear();
            file.lock();
            try
            {
                file.save(new ManagedKey[0][0]);
            }
            finally
            {
                file.unlock();
            }
        }
        catch(Exception ex)
        {
            // Restores the interrupt flag; every failure, interrupt included, is only logged.
            if(ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
            logger.error("Error clearing cache file: " + file.getFileName(), ex);
        }
    }
    
    @Override synchronized int size()
    {
        return store.size();
    }
    
    @Override synchronized int capacity()
    {
        return store.capacity();
    }
    
    private synchronized void load() throws KMException
    {
        // Runs from the constructor, before the merge thread exists.
        merge();
    }
    
    @Override void close() throws KMException
    {
        InterruptedException conflict = null;
        try
        {
            synchronized(this)
            {
                // A pending delayed save is promoted to an immediate merge so stored keys are
                // written before shutdown.
                if(state == ConnectionState.PENDING)
                {
                    state = ConnectionState.REQUESTED;
                    notifyAll();
                }
                while(state == ConnectionState.REQUESTED || state == ConnectionState.IN_PROGRESS || mergePending)
                    wait();
                if(state != ConnectionState.SHUTDOWN)
                {
                    store.clear();
                    state = ConnectionState.SHUTDOWN;
                    notifyAll();
                }
            }
            // join runs outside the monitor because the thread's finally block must take it to
            // finish.
            mergeThread.join();
        }
        catch(InterruptedException e)
        {
            conflict = e;
        }
        
        if(conflict != null)
            throw new KMException(conflict);
    }
    
    /**
     * Caller must hold the monitor. Only IDLE and PENDING become REQUESTED; a merge already
     * requested or running is left alone, and nothing changes after shutdown.
     */
    private void requestMerge()
    {
        if(state != ConnectionState.IN_PROGRESS && state != ConnectionState.REQUESTED && state != ConnectionState.SHUTDOWN)
        {
            state = ConnectionState.REQUESTED;
            notifyAll();
        }
    }
    
    /**
     * Caller must hold the monitor. A merge is scheduled only from IDLE, so repeated stores within
     * the cache write delay do not push nextMergeTime further out.
     */
    private void scheduleSave()
    {
        // Makes the next merge bump the file's generation, which other readers of the file detect
        // through hasChanged.
        saveRequested = true;
        if(state == ConnectionState.IDLE)
        {
            state = ConnectionState.PENDING;
            nextMergeTime = System.currentTimeMillis() + config.getCacheWriteDelay();
            notifyAll();
        }
    }
    
    /**
     * Caller holds the monitor, and wait releases it so the merge can run. From IDLE or PENDING a
     * merge is requested only when the stored generation moved: lastKnownCount 7 with stored 8
     * triggers one, while an unacknowledged merge (mergePending) or lastKnownCount 0 returns
     * false.
     */
    private boolean waitForRefresh()
    {
        if(state == ConnectionState.SHUTDOWN)
            return false;
        if(state == ConnectionState.IDLE || state == ConnectionState.PENDING)
        {
            if(mergePending || lastKnownCount == 0)
                return false;
            if(!hasChanged())
                return false;
            state = ConnectionState.REQUESTED;
            notifyAll();
        }
        int startGeneration = generation;
        int startMergeCount = mergeCount;
        try
        {
            while(state != ConnectionState.SHUTDOWN && generation == startGeneration)
                wait();
        }
        catch(InterruptedException e)
        {
            return false;
        }
        // True only if the pass read disk entries, so a failed merge or one with an empty disk
        // file reports no refresh.
        return state != ConnectionState.SHUTDOWN && startMergeCount != mergeCount;
    }
    
    private boolean hasChanged()
    {
        int storedGeneration = file.readStoredGeneration();
        // A stored generation of 0 counts as unchanged.
        return storedGeneration != 0 && storedGeneration != lastKnownCount;
    }
    
    private void merge() throws KMException
    {
        // The file lock is taken before the monitor, and entries load outside the monitor so
        // lookups are not held up by disk reads.
        file.lock();
        try
        {
            ManagedKey[][] diskFile = file.loadEntries();
            ManagedKey[][] savedFile = new ManagedKey[2][];
            synchronized(this)
            {
                if(state == ConnectionState.SHUTDOWN)
                {
                    // On shutdown the loaded entries are wiped and nothing is saved.
                    for(int i = 0; i < diskFile.length; i++)
                        CryptoUtil.clearAll(diskFile[i]);
                    return;
                }
                ManagedKey[][] memoryCache = store.snapshot();
                
                // Disk data comes as two categories: category 0 is stored into a fresh KeyCache
                // and category 1 is passed to its remove, each walked from the end of its sorted
                // array.
                if(diskFile.length > 0)
                {
                    for(int i = 0; i < savedFile.length; i++)
                    {
                        savedFile[i] = mergeEntries(memoryCache[i], diskFile[i]);
                        Arrays.sort(savedFile[i], EntryOrderComparator.INSTANCE);
                    }
                    store = new KeyCache(config);
                    for(int i = savedFile[0].length - 1; i >= 0; i--)
                        store.store(savedFile[0][i]);
                    for(int i = savedFile[1].length - 1; i >= 0; i--)
                        store.remove(savedFile[1][i]);
                }
                else
                    savedFile = memoryCache;
                // Publishing IDLE, the new generation and mergePending before the save lets
                // waiting lookups continue; mergePending then holds clear and close until the run
                // loop reads the new file generation.
                state = ConnectionState.IDLE;
                
                if(diskFile.length > 0)
                    mergeCount++;
                generation++;
                lastMergeTime = System.currentTimeMillis();
                mergePending = true;
                notifyAll();
                // Cloned under the monitor so the objects written by save are not the instances
                // now held by store.
                for(int i = 0; i < savedFile.length; i++)
                    for(int j = 0; j < savedFile[i].length; j++)
                        savedFile[i][j] = (ManagedKey)savedFile[i][j].clone();
                if(saveRequested)
                {
                    file.incrementGeneration();
                    saveRequested = false;
                }
            }
            // Written after the monitor is released but still under the file lock.
            file.save(savedFile);
        }
        finally
        {
            file.unlock();
        }
    }

    /**
     * Keeps at most getCacheMaxKeys entries per category, one per MUID. Memory entries accessed
     * since the last merge get first claim on a quarter of the slots, then the remaining memory
     * entries and all disk entries fill up to the cap; with a cap of 100, up to 25 recent memory
     * entries go first and the rest compete for the other 75.
     */
    ManagedKey[] mergeEntries(ManagedKey[] memory, ManagedKey[] disk)
    {
        Map mergeMap = buildIndex(memory, disk);
        ManagedKey[] result = new ManagedKey[memory.length + disk.length];
        int[] resultSize = new int[] { 0 };
        Set resultClasses = new HashSet();
        
        // The per-category cap is read from getCacheMaxKeys.
        int maxCacheSize = config.getCacheMaxKeys();
        
        // Returns how many memory entries were consumed; the rest are carried into copyPile.
        int diskPartition = copyEntries(memory, result, resultSize, maxCacheSize / 4, mergeMap, resultClasses, lastMergeTime);
        
        ManagedKey[] copyPile = new ManagedKey[memory.length - diskPartition + disk.length];
        System.arraycopy(memory, diskPartition, copyPile, 0, memory.length - diskPartition);
        System.arraycopy(disk,   0,             copyPile, memory.length - diskPartition, disk.length);
        
        int copyPartition = copyEntries(copyPile, result, resultSize, maxCacheSize, mergeMap, resultClasses, 0);
        
        // Entries past the cap are cleared, unless one is the merge winner for a MUID already in
        // the result, since that same object is held there.
        for(int i = copyPartition; i < copyPile.length; i++)
        {
            ManagedKey entry = copyPile[i];
            MUID muid = entry.getMUID();
            if(!resultClasses.contains(muid) || mergeMap.get(muid) != entry)
                entry.clearSensitiveData();
        }
        // Trims the array to the number of entries actually kept.
        if(resultSize[0] < result.length)
        {
            ManagedKey[] newResult = new ManagedKey[resultSize[0]];
            System.arraycopy(result, 0, newResult, 0, resultSize[0]);
            result = newResult;
        }
        return result;
    }
    
    /**
     * Sorts source with EntryOrderComparator and takes entries in that order until maxDestSize is
     * reached or an access time falls below lowerBound. Excluded entries and repeat MUIDs are
     * skipped and cleared, except the MUID's merge winner, which resolve may already have placed
     * in dest. resultClasses holds MUIDs, destSize carries the fill level between calls, and the
     * return value counts consumed entries.
     */
    private int copyEntries(ManagedKey[] source, ManagedKey dest[], int[] destSize, int maxDestSize, Map mergeMap, Set resultClasses, long lowerBound)
    {
        Arrays.sort(source, EntryOrderComparator.INSTANCE);
        int diskPartition = 0;
        int resultSize = destSize[0];
        while(diskPartition < source.length && resultSize < maxDestSize && source[diskPartition].getLastAccessTime() >= lowerBound)
        {
            ManagedKey entry = source[diskPartition++];
            MUID muid = entry.getMUID();
            if(isExcluded(entry) || !resultClasses.add(muid))
            {
                if(!resultClasses.contains(muid) || mergeMap.get(muid) != entry)
                    entry.clearSensitiveData();
                continue;
            }
            dest[resultSize++] = resolve(entry, mergeMap);
        }
        destSize[0] = resultSize;
        return diskPartition;
    }

    /**
     * If another copy of this MUID won in buildIndex, the winner takes this entry's access time
     * and this entry is cleared; a memory copy accessed at 100 losing to a newer disk copy gives
     * it access time 100.
     */
    private static ManagedKey resolve(ManagedKey entry, Map mergeMap)
    {
        ManagedKey mergedKey = (ManagedKey)mergeMap.get(entry.getMUID());
        if(mergedKey != entry)
        {
            mergedKey.setLastAccessTime(entry.getLastAccessTime());
            entry.clearSensitiveData();
            entry = mergedKey;
        }
        return entry;
    }
    
    /**
     * Memory wins ties: a disk copy replaces it only with a strictly later creation time.
     */
    private static Map buildIndex(ManagedKey[] memoryCache, ManagedKey[] diskFile)
    {
        Map mergeMap = new HashMap();
        for(int i = 0; i < memoryCache.length; i++)
            mergeMap.put(memoryCache[i].getMUID(), memoryCache[i]);
        for(int i = 0; i < diskFile.length; i++)
        {
            ManagedKey diskKey = diskFile[i];
            ManagedKey memoryKey = (ManagedKey)mergeMap.get(diskKey.getMUID());
            if(memoryKey == null)
                mergeMap.put(diskKey.getMUID(), diskKey);
            else if(diskKey.getCreationTime() > memoryKey.getCreationTime())
            {
                mergeMap.put(diskKey.getMUID(), diskKey);
                checkSame(memoryKey, diskKey);
            }
            else
                checkSame(diskKey, memoryKey);
        }
        return mergeMap;
    }

    private static void checkSame(ManagedKey greater, ManagedKey lesser)
    {
        // These checks run only when assertions are enabled.
        assert greater.getMUID().equals(lesser.getMUID());
        assert greater.getUUID().equals(lesser.getUUID());
        assert greater.getKeyClassName().equals(lesser.getKeyClassName());
    }
    
    private boolean isExcluded(ManagedKey entry)
    {
        return removedUuids.contains(entry.getUUID())
            || removedClassNames.contains(entry.getKeyClassName())
            || removedMuids.contains(entry.getMUID());
    }
    
    @Override public String toString()
    {
        return store.toString();
    }
    
    void start()
    {
        // Must be called once after construction; CacheManager does this.
        mergeThread.start();
    }
    
    public void run()
    {
        try
        {
            while(true)
            {
                synchronized (this)
                {
                    // mergePending is false here only when the previous pass did not finish
                    // normally, so generation is still bumped to wake waitForRefresh callers and a
                    // state left IN_PROGRESS is reset. The first pass sees true from the
                    // constructor's load.
                    if (!mergePending)
                    {
                        generation++;
                        if(state == ConnectionState.IN_PROGRESS)
                            state = ConnectionState.IDLE;
                    }
                    // This is the value waitForRefresh's zero check and hasChanged read.
                    lastKnownCount = file.getGeneration();
                    mergePending = false;
                    notifyAll();
                    // Wait until a merge is requested, the scheduled save time is reached, or shutdown
                    while(state != ConnectionState.REQUESTED && state != ConnectionState.SHUTDOWN)
                    {
                        // IDLE waits for a notify; PENDING waits only until nextMergeTime, then
                        // breaks out to merge.
                        if(state == ConnectionState.IDLE)
                            wait();
                        else
                        {
                            long now = System.currentTimeMillis();
                            if(now < nextMergeTime)
                                wait(nextMergeTime - now);
                            else
                                break;
                        }
                    }
                    if(state == ConnectionState.SHUTDOWN)
                        break;
                    // merge runs outside the monitor so lookups and stores continue meanwhile.
                    state = ConnectionState.IN_PROGRESS;
                }
                try
                {
                    merge();
                }
                catch(KMException e)
                {
                    // A failed merge is logged and the loop goes on.
                    logError(e);
                }
            }
        }
        catch(InterruptedException e)
        {
            // ignore
        }
        finally
        {
            synchronized(this)
            {
                // However the loop ends, waiters are released with SHUTDOWN before the channels
                // close.
                state = ConnectionState.SHUTDOWN;
                mergePending = false;
                notifyAll();
            }
            try
            {
                file.closeChannels();
            }
            catch(IOException e)
            {
                // ignore
            }
        }   
    }
    
    private void logError(KMException e)
    {
        logger.error("1.1.1.2.3 1.7: Error accessing cache file, " + e.getMessage() + ": res.file.name[0]=" + file.getFileName());
    }
}
