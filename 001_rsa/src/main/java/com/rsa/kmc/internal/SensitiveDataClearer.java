package com.rsa.kmc.internal;

/**
 * A {@code KeyListener} that clears a key's sensitive data when the key
 * changes.
 */
class SensitiveDataClearer implements KeyListener {
    /**
     * The key store.
     */
    private final ObservedKeyCache store;

    /**
     * Construct a new {@code SensitiveDataClearer} for the given key
     * store.
     * 
     * @param store The key store
     */
    SensitiveDataClearer(final ObservedKeyCache store) {
        this.store = store;
    }

    /**
     * Implementation of {@code KeyListener.keyChanged}: wipes the
     * KMKeyImpl object in memory.
     * 
     * @see com.rsa.kmc.internal.KeyListener
     */
    public void keyChanged(final KMKeyImpl key) {
        // Clears on every change notification, whatever the change was; the key is not checked
        // first.
        key.clearSensitiveData();
    }
}
