package com.rsa.kmc.internal;

import com.rsa.kmc.TransportException;

import java.io.Serializable;

/**
 * Transportable interface defines methods for transforming data for
 * transport.
 */
public interface Transportable extends Serializable {
    /**
     * Writes to the given key store configuration.
     */
    public void writeTo(KeyCacheConfig keyStoreConfig)
            throws TransportException;

    /**
     * Transform the byte array of data as part of transport.
     */
    public byte[] transform(byte[] input) throws TransportException;
}
