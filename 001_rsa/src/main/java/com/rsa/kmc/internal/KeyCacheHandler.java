/*
 * Sends every key lookup, store and removal to one KeyCache backend, chosen once in the
 * constructor from the configured cache mode. Each public method makes a single backend call, and
 * put and update hand the backend a clone of the caller's key rather than the caller's object.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;

/**
 * Chooses the backend from the cache mode. DISK_AND_MEMORY uses KeyCacheManager and MEMORY uses
 * ObservedKeyCache. Any other mode, including NO_CACHE, uses KeyStoreBase.
 */
public class KeyCacheHandler
{
    private KeyCache backend;

    public KeyCacheHandler(final KeyCacheConfig properties) throws KMException
    {
        final CacheMode configurator = properties.getConfigurator();
        if(configurator == CacheMode.DISK_AND_MEMORY)
            backend = new KeyCacheManager(properties);
        else if(configurator == CacheMode.MEMORY)
            backend = new ObservedKeyCache(properties);
        else
            backend = new KeyStoreBase();
    }

    public CachedKey getByUuid(final KMUUID key)
    {
        return backend.getKeyByUuid(key);
    }

    public CachedKey getByAlias(final KeyAlias alias)
    {
        return backend.getKeyByAlias(alias);
    }

    public CachedKey getByIndex(final int index)
    {
        return backend.getKeyById(index);
    }

    public CachedKey getByName(final String className)
    {
        return backend.getKeyByClass(className);
    }

    /**
     * Stores a clone, so later changes to the caller's object do not alter the cached entry.
     */
    public void put(final CachedKey key)
    {
        backend.addKey((CachedKey)key.clone());
    }

    public void update(final CachedKey key)
    {
        // This passes a clone to removeKey. With the ObservedKeyCache backend, that call stores
        // the key as the entry for its class name, and getByName later returns that entry.
        backend.removeKey((CachedKey)key.clone());
    }

    public void removeByUuid(final KMUUID key)
    {
        backend.removeKeyByUuid(key);
    }

    public void removeByName(final String className)
    {
        backend.removeKeyByClass(className);
    }

    public void clear()
    {
        backend.clear();
    }

    public int size()
    {
        return backend.getSize();
    }

    public int pendingCount()
    {
        // With ObservedKeyCache, getCapacity counts the per-class entries, not free slots.
        return backend.getCapacity();
    }

    public void flush() throws KMException
    {
        // With ObservedKeyCache, load clears and wipes the whole cache.
        backend.load(); 
    }

    public String toString()
    {
        return backend.toString();
    }
}
