/*
 * Picks a key store backend from the client's cache mode and forwards every lookup, insert and
 * removal to it. DISK_AND_MEMORY uses a MergingCache whose merge thread is started here, MEMORY an
 * in-memory KeyCache, and any other mode an EmptyKeyCache. close releases the backend; for the
 * merging cache it waits for outstanding merges and ends the thread.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.MUID;

public class CacheManager
{
    private KeyRepository delegate;
    
    public CacheManager(ClientSettings config) throws KMException
    {
        CacheMode cacheMode = config.getCacheMode();
        if(cacheMode == CacheMode.DISK_AND_MEMORY)
        {
            MergingCache cache = new MergingCache(config);
            cache.start();
            delegate = cache;
        }
        else if(cacheMode == CacheMode.MEMORY)
            delegate = new KeyCache(config);
        else
            delegate = new EmptyKeyCache();
    }
    
    public ManagedKey get(KMUUID keyId)
    {
        return delegate.findByUuid(keyId);
    }
    
    public ManagedKey get(MUID keyId)
    {
        return delegate.findByMuid(keyId);
    }

    public ManagedKey get(KeyAlias alias)
    {
        return delegate.findByAlias(alias);
    }

    public ManagedKey get(int index)
    {
        return delegate.findByIndex(index);
    }

    public ManagedKey get(String keyClassName)
    {
        return delegate.findByName(keyClassName);
    }
    
    public void add(ManagedKey key)
    {
        // Hands the backend key.clone() rather than the caller's instance.
        delegate.store((ManagedKey)key.clone());
    }
    
    public void update(ManagedKey key)
    {
        // Like add, passes a clone, but to the backend's remove.
        delegate.remove((ManagedKey)key.clone());
    }

    public void excludeUuid(KMUUID keyId)
    {
        delegate.removeByUuid(keyId);
    }
    
    public void excludeMuid(MUID keyId)
    {
        delegate.removeByMuid(keyId);
    }

    public void excludeClassName(String keyClassName)
    {
        delegate.removeByName(keyClassName);
    }

    public void clear()
    {
        delegate.clear();
    }
    
    public int size()
    {
        return delegate.size();
    }
    
    public int count()
    {
        // Returns the backend's capacity(), not its size().
        return delegate.capacity();
    }
    
    public void close() throws KMException
    {
        delegate.close();
    }
    
    @Override public String toString()
    {
        return delegate.toString();
    }
}
