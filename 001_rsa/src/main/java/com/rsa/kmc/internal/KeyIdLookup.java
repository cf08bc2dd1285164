package com.rsa.kmc.internal;

/**
 * KeyLookup implementation that finds a key by id through
 * KeyCacheManager.
 */
class KeyIdLookup implements KeyLookup {

    KeyIdLookup(KeyCacheManager manager, int keyId) {
        this.keyStore = manager;
        this.keyId = keyId;
    }

    public CachedKey lookupKey() {
        // The store is fetched on every call, so the result reflects the manager's current store.
        return KeyCacheManager.getStore(this.keyStore).getKeyById(this.keyId);
    }

    private final int keyId;
    private final KeyCacheManager keyStore;
}
