package com.rsa.kmc.internal;

/**
 * A KeyListener that evicts a key from the cache when it receives
 * a keyChanged event.
 * 
 *
 */
class CacheEvictionListener implements KeyListener {
    private final ObservedKeyCache cache;
    
    
    /**
     * Constructs a new cache listener for the given cache
     * @param cache the cache
     */
    CacheEvictionListener(ObservedKeyCache cache) {
	this.cache = cache;
    }

    
    // javadoc copied from KeyListener
    public void keyChanged(CachedKey key) {
	// Drops the key's id, alias and class index entries and wipes its sensitive data. The UUID map
	// entry is not touched here.
	ObservedKeyCache.evict(cache, key);
    }
}
