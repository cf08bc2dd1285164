package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

/**
 * Handler created by a CryptoProviderRegistry for a set of client settings.
 */
public interface CryptoHandler {
    /**
     * Invokes the named method with the given parameters and passwords.
     */
    public Object invoke(String method, String[] params, Object[] passwords) throws KMException;

    public void handle(ClientSettings keys) throws KMException;

    /**
     * Variation that also takes a message filter.
     */
    public void handle(ClientSettings keyProvider, MessageFilter filter) throws KMException;
}
