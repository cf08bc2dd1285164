package com.rsa.kmc;

/**
 * Marks the objects kept in the client store.
 */
public interface Storable {
}
