/*
 * Fixed-size map of keys kept in access order, which evicts the least recently used entry and
 * passes its key to a handler.
 */
package com.rsa.kmc.transport;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {
    private int          maxEntries;
    private KeyConsumer  evictionHandler;

    private static final float LOAD_FACTOR = 0.75f;

    public LruCache(int size, KeyConsumer evictionHandler) {
        // Using true selects access order, so a get moves an entry to the newest end, and eviction
        // then removes the least recently used entry.
        super(size+1, LOAD_FACTOR, true);
        this.maxEntries = size;
        this.evictionHandler = evictionHandler;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each insertion. Example: with size 2, a third put removes the least
        // recently used entry and passes its value, cast to ManagedKey, to the handler.
        boolean result = (size() > this.maxEntries);
        if (result) {
            ManagedKey key = (ManagedKey) eldest.getValue();
            this.evictionHandler.accept(key);
        }
        return result;
    }
}
