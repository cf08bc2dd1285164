package com.rsa.kmc.internal;

import com.rsa.kmc.KMUUID;

/**
 * KeyLookup implementation that finds a key by UUID through
 * KeyCacheManager.
 */
class UuidKeyLookup implements KeyLookup {

    UuidKeyLookup(KeyCacheManager manager, KMUUID uuid) {
        this.keyStore = manager;
        this.uuid = uuid;
    }

    public CachedKey lookupKey() {
        // The store is fetched on every call, so the result reflects the manager's store at lookup
        // time.
        return KeyCacheManager.getStore(this.keyStore).getKeyByUuid(this.uuid);
    }

    private final KMUUID uuid;
    private final KeyCacheManager keyStore;
}
