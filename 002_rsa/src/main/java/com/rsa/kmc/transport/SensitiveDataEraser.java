package com.rsa.kmc.transport;

/**
 * KeyConsumer advice to clear raw key data of any keys in the KeyCache.
 */
class SensitiveDataEraser implements KeyConsumer {
    final KeyCache owner;

    SensitiveDataEraser(KeyCache key) {
        owner = key;
    }

    @Override
    public void accept(final ManagedKey mk) {
        mk.clearSensitiveData();
    }
}
