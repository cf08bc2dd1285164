/*
 * Resolves a key by alias, looking the alias up again in the cache's store on every getKey call.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KeyAlias;

class KeyAliasSource implements KeySource
{
    final KeyAlias alias;
    final MergingCache store;

    KeyAliasSource(MergingCache store, KeyAlias alias) {
        this.store = store;
        this.alias = alias;
    }

    @Override
    public ManagedKey getKey() {
        return store.store.findByAlias(alias);
    }
}
