/*
 * A CryptoProviderRegistry whose two createHandler variants both return null instead of a handler.
 */
package com.rsa.kmc.transport;

final class NullStrategy extends CryptoProviderRegistry {

    @Override
    public CryptoHandler createHandler(ClientSettings settings) {
        return null;
    }

    @Override
    public CryptoHandler createHandler(ClientSettings settings, MessageFilter filter) {
        return null;
    }

}
