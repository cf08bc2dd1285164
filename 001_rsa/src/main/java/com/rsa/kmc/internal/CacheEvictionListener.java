package com.rsa.kmc.internal;

/**
 * A KeyListener that evicts a key from the cache when it receives
 * a keyChanged event.
 * 
 *
 */
class CacheEvictionListener implements KeyListener {
    private final KeyCache3 cache;
    
    
    /**
     * Constructs a new cache listener for the given cache
     * @param cache the cache
     */
    CacheEvictionListener(KeyCache3 cache) {
	this.cache = cache;
    }

    
    // javadoc copied from KeyListener
    public void keyChanged(CachedKey key) {
	// Drops the key's id, alias and class index entries and wipes its sensitive data. The UUID map
	// entry is not touched here.
	KeyCache3.evict(cache, key);
    }
}
