package com.rsa.kmc.internal;

interface KeyProvider {

    /**
     * Returns the cached key.
     */
    CachedKey getKey();
}
