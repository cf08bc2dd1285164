/*
 * A CryptoProviderRegistry that creates a fresh EmuRpcClient per call. It configures the client
 * from the settings, plus a MessageFilter in the second variant, before returning it; a
 * KMException from that setup propagates.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

final class SessionStrategy extends CryptoProviderRegistry {

    @Override
    public CryptoHandler createHandler(ClientSettings settings) throws KMException {
        EmuRpcClient rpcClient = new EmuRpcClient();
        rpcClient.handle(settings);
        return rpcClient;
    }

    @Override
    public CryptoHandler createHandler(ClientSettings settings, MessageFilter filter) throws KMException {
        EmuRpcClient rpcClient = new EmuRpcClient();
        rpcClient.handle(settings, filter);
        return rpcClient;
    }

}
