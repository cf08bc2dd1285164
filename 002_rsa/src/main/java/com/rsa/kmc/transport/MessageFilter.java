package com.rsa.kmc.transport;

import com.rsa.kmc.TransportException;

/**
 * RPC message filter specification.
 */
public interface MessageFilter {

    /**
     * Applies the filter to the client settings.
     *
     * @param settings client settings
     * @throws TransportException on failure
     */
    void handle(ClientSettings settings) throws TransportException;

    /**
     * Filters a message.
     *
     * @param triples message to filter
     * @return filtered message
     * @throws TransportException on failure
     */
    byte[] transform(byte[] triples) throws TransportException;

}
