/*
 * Resolves a key by numeric index, repeating the lookup in the cache's store on every getKey call.
 */
package com.rsa.kmc.transport;

class KeyIndexSource implements KeySource
{
    final int index;
    final MergingCache store;

    KeyIndexSource(MergingCache store, int index) {
        this.store = store;
        this.index = index;
    }

    @Override
    public ManagedKey getKey() {
        return store.store.findByIndex(index);
    }
}
