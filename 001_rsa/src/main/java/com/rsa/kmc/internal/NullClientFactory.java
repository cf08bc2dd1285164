package com.rsa.kmc.internal;

/**
 *
 * This class allows the policy selecting ClientFactory to have
 * a default implementation which is a no-op.
 */
class NullClientFactory extends ClientFactory 
{			
	/**
	 * Returns no client, so callers get null instead of a connection.
	 */
	public KeyServerClient createClient(KeyCacheConfig config) {
		return null;
	}
	
	public KeyServerClient createClientWithProvider(KeyCacheConfig config, Transportable transport)
	{
		return null;
	}					
}
