/*
 * A LinkedHashMap kept in access order that, once a put pushes its size past maxSize, drops the
 * least recently used entry and first reports its CachedKey to the eviction listener.
 */
package com.rsa.kmc.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyLruCache
    extends LinkedHashMap {
	private static final long serialVersionUID = 8898088544917378369L;
	
	private static final float LOAD_FACTOR = 0.75f;    
    private KeyListener evictionListener;
    private int maxSize;
    
    public KeyLruCache(int maxSize, KeyListener evictionListener) {
        // limit the size of the cache
        super(maxSize + 1, LOAD_FACTOR, true);
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }
    
    /**
     * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
     */
    protected boolean removeEldestEntry(Map.Entry entry) {
        // With maxSize 3, the fourth distinct put gives size 4, so the eldest entry is reported
        // and removed, leaving 3.
        boolean remove = (size() > maxSize);
        if (remove) {
            CachedKey evictedKey = (CachedKey) entry.getValue();
            this.evictionListener.keyChanged(evictedKey);
        }
        return remove;
    }
}
