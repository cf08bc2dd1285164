/*
 * Resolves a key by MUID, querying the cache's store afresh on each getKey call instead of holding
 * the key.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.MUID;

class KeyMuidSource implements KeySource
{
    final MUID muid;
    final MergingCache store;

    KeyMuidSource(MergingCache store, MUID muid) {
        this.store = store;
        this.muid = muid;
    }

    @Override
    public ManagedKey getKey() {
        return store.store.findByMuid(muid);
    }
}
