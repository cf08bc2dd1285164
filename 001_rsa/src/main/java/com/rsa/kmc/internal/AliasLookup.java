/*
 * KeyLookup that fetches the key for its stored alias from the store KeyCacheManager.getStore
 * gives for the stored cache.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KeyAlias;

class AliasLookup implements KeyLookup {
    private final KeyAlias alias;
    private final KeyCacheManager cache;

    AliasLookup(KeyCacheManager cache, KeyAlias alias) {
        super();
        this.cache = cache;
        this.alias = alias;
    }

    public CachedKey lookupKey() {
        return KeyCacheManager.getStore(cache).getKeyByAlias(alias);
    }
}
