package com.rsa.kmc.transport;

import com.rsa.kmc.KMUUID;

/**
 *  Simple lazy lookup for mapping {@link KMUUID} to {@link ManagedKey} via {@link MergingCache}.
 */
class KeyLookup implements KeySource {

    final KMUUID uuid;
    final MergingCache registry;

    KeyLookup(MergingCache registry, KMUUID uuid) {
        this.registry = registry;
        this.uuid = uuid;
    }

    @Override
    public ManagedKey getKey() {
        return this.registry.store.findByUuid(uuid);
    }

}
