package com.rsa.kmc;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * This interface represents a context (i.e. session) to the key manager, 
 * with access to keys and to the key cache.
 */
public interface KMContext extends KMSimple {
	/**
	 * Get a key by its id.
	 * @param keyId the key id.
	 * @return the key.
	 */
	public KMKey getKeyById(int keyId) throws KMException;
	/**
	 * Get a key by its UUID.
	 * @param uuid the key UUID.
	 * @return the key.
	 */
	public KMKey getKeyByUUID(KMUUID uuid) throws KMException;
	/**
	 * Get a key by using the key class.
	 * @param keyClassName name of the key class
	 */
	public KMKey getKeyByKeyClassName(String keyClassName) throws KMException;

	/**
	 * Get a key by its alias.
	 * @param alias the key alias.
	 * @return the key.
	 */
	public KMKey getKeyByAlias(KeyAlias alias) throws KMException;
	/**
	 * Create a key from a key spec.
	 * @param keySpec the specification.
	 * @return the key.
	 */
	public KMKey createKey(KMKeySpec keySpec) throws KMException;
	/**
	 * Update the key.
	 */
	public KMKey updateKey(KMKey key) throws KMException;

	/**
	 *  Create and return a Decrypter that uses the default provider.
	 * @return the decrypter
	 */
	public Decrypter getDecrypter();

	/**
	 *  Create and return a Decrypter that uses the specified provider.
	 * @param provider the provider.
	 * @return the decrypter
	 */
	public Decrypter getDecrypter(Provider provider);

	/**
	 *  Create and return a Decrypter that uses the provider with the specified name.
	 * @param providerName the name of the provider.
	 * @return the decrypter
	 */
	public Decrypter getDecrypter(String providerName);


	/**
	 * Create and return a MAC for the specified key using the 
	 * default provider.
	 * @param key the key.
	 * @return the MAC.
	 */
	public KMMac getMac(byte[] key, int offset, int len) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

	/**
	 * Create and return a MAC for the specified key using the specified 
	 * provider.
	 * @param key the key.
	 * @param provider the provider.
	 * @return the MAC.
	 */
	public KMMac getMac(byte[] key, int offset, int len, Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

	/**
	 * Create and return a MAC for the specified key using the provider 
	 * having the given name.
	 * @param key the key.
	 * @param providerName the name of the provider.
	 * @return the MAC.
	 */
	public KMMac getMac(byte[] key, int offset, int len, String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;

	/** Check whether the server is available. */
	public boolean isServerAvailable();
	
	/** Check whether the context is open. */
	public boolean isOpen();

	/** Purge the cache. */
	public void purgeCache();

	/**
	 * Remove the key from cache.
	 * @param uuid the key uuid.
	 */
	public void purgeKeyFromCache(KMUUID uuid);
	
	/** Close the context. */
	public void close();
}
