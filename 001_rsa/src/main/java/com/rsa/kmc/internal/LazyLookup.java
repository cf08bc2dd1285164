/*
 * Defers a key lookup by name: each get() asks the owner's current store, and no result is kept
 * here.
 */
package com.rsa.kmc.internal;

class LazyLookup implements KeyLookup {

    private final String name;
    private final KeyCacheManager owner;
    
    LazyLookup(KeyCacheManager owner, String name) {
        this.owner = owner;
        this.name = name;
    }
    
    public CachedKey get() {
        return KeyCacheManager.getStore(owner).getKeyByClass(name);
    }

}
