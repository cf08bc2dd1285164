package com.rsa.kmc.transport;

/**
 * Defines an action performed on a key.
 */
public interface KeyConsumer {
    public void accept(ManagedKey key);
}
