/*
 * A key store that does nothing: every lookup returns null, size and capacity are zero, and add,
 * remove, discard, clear and load have no effect. Its package-private methods are the points a
 * subclass overrides.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;

public class KeyStoreBase extends KeyCache {

    KeyStoreBase() {
    }

    KMKeyImpl getKeyByUuid(final KMUUID uuid) {
        return null;
    }

    KMKeyImpl getKeyById(final int id) {
        return null;
    }

    KMKeyImpl getKeyByAlias(final KeyAlias alias) {
        return null;
    }

    KMKeyImpl getKeyByClass(final String keyClass) {
        return null;
    }

    void addKey(final KMKeyImpl key) {
    }

    void removeKey(final KMKeyImpl key) {
    }

    void discardKeyByUuid(final KMUUID uuid) {
    }

    void removeKeyByUuid(final KMUUID uuid) {
    }

    void removeKeyByClass(final String keyClass) {
    }

    void clear() {
    }

    int getSize() {
        return 0;
    }

    int getCapacity() {
        return 0;
    }

    void load() {
    }
}
