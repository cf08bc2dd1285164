/*
 * Resolves a key by name, querying the cache's store again each time getKey is called.
 */
package com.rsa.kmc.transport;

class KeyNameSource implements KeySource
{
    final String name;
    final MergingCache store;

    KeyNameSource(MergingCache store, String name) {
        this.store = store;
        this.name = name;
    }

    @Override
    public ManagedKey getKey() {
        return store.store.findByName(name);
    }
}
