/*
 * Builds a new SessionImpl on each call and opens it before returning it, with or without a given
 * Transportable; a KMException from open propagates, and no session is returned.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

/**
 * Should there be a pool?
 */
class SessionFactory extends ClientFactory {

    SessionFactory() throws KMException {
    }
    
    public Session createClient(KeyCacheConfig config) throws KMException {
        SessionImpl session = new SessionImpl();
        session.open(config);
        return session;
    }
    
    public Session createClientWithProvider(
            KeyCacheConfig config,
            Transportable provider) throws KMException {
        SessionImpl session = new SessionImpl();
        session.open(config, provider);
        return session;
    }
}
