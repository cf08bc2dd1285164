package com.rsa.kmc.transport;

/**
 * KeyConsumer advice to remove keys from the KeyCache.
 */
class KeyEvictor implements KeyConsumer {
    final KeyCache owner;

    KeyEvictor(KeyCache key) {
        owner = key;
    }

    @Override
    public void accept(final ManagedKey mk) {
        owner.evict(mk);
    }
}
