package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.io.Serializable;

/**
 *
 * This abstract class and its subclasses select, by policy, how the
 * clients that communicate with the key server are created.
 */

public abstract class ClientFactory implements Serializable
{

	// Singletons for the specializations.
	static final ClientFactory	NULL_FACTORY = new NullClientFactory();
	static final ClientFactory	DEFAULT_FACTORY;
	
	private static ClientFactory	factory		= NULL_FACTORY;

	// Static initializer to instantiate the default factory singleton.
	static
	{
		// The local variable lets the final field be assigned exactly once, after the try.
		ClientFactory f;
		
		try
		{
			f = new SessionFactory();
		}
		catch (Throwable t)
		{
			// Rethrows without wrapping, so a checked exception from SessionFactory makes class
			// initialization fail.
			throw sneakyThrow(t);
		}
		
		DEFAULT_FACTORY = f;
	}

	/**
	 * Gets a new factory based on the selected policy type.
	 *
	 * @return The selected client factory.
	 */
	public static ClientFactory getFactory(PolicyType policyType)
	{
		// Uses the factory installed by setFactory. This starts as the null factory.
		return factory.selectFactory(policyType);
	}

	/**
	 * Gets a new factory based on the selected policy.
	 *
	 * @return The selected client factory.
	 */
	public static ClientFactory getFactory(String policyTypeId)
	{
		PolicyType policyType = PolicyType.forName(policyTypeId);
		
		return getFactory(policyType);
	}

	/**
	 * Sets the factory used to select policy factories.
	 */
	public static void setFactory(ClientFactory factory)
	{
		// Passing null makes every later getFactory call throw a NullPointerException.
		ClientFactory.factory = factory;
	}

	/**
	 * Creates a client for communicating with the key server.
	 */
	public abstract KeyServerClient createClient(KeyCacheConfig config) throws KMException;
	
	public abstract KeyServerClient createClientWithProvider(final KeyCacheConfig config, final Transportable transport) throws KMException;
	/**
	 *
	 * @param	policyType	The selected policy type.
	 * @return	The selected client factory
	 */
	public ClientFactory selectFactory(PolicyType policyType)
	{
		// A null policy type selects the null factory, which creates no clients.
		ClientFactory f = NULL_FACTORY;
		
		if (policyType != null)
		{
			f = policyType.getPolicy();
		}
		
		return f;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
