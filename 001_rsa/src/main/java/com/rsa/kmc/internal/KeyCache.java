package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;

/**
 * 
 * Holds cached keys and looks them up by uuid, id, alias or class.
 */
public abstract class KeyCache 
{
	/** 
	 * Looks up a key in the cache by uuid.
	 * @param uuid the key uuid
	 */
	abstract CachedKey getKeyByUuid(KMUUID uuid);
	
	/** 
	 * Looks up a key in the cache by id.
	 * @param keyId the key id
	 */
	abstract CachedKey getKeyById(int keyId);
	
	/** 
	 * Looks up a key in the cache by alias.
	 * @param alias the key alias
	 */
	abstract CachedKey getKeyByAlias(KeyAlias alias);
	
	/** 
	 * Looks up a key in the cache by class.
	 * @param keyClass the key class
	 */
	abstract CachedKey getKeyByClass(String keyClass);

	/** 
	 * Adds a key to the cache.
	 * @param key the key to add
	 */
	abstract void addKey(CachedKey key);

	/** 
	 * Remove a key from the cache.
	 * @param key the key to remove
	 */
	abstract void removeKey(CachedKey key);

	/** 
	 * Remove a key from the cache.
	 * @param uuid the uuid of the key to remove
	 */
	abstract void removeKeyByUuid(KMUUID uuid);

	/** 
	 * Remove the key of a class from the cache.
	 * @param className the name of the class
	 */
	abstract void removeKeyByClass(String className);

	/**
	 * Clears the cache
	 */
	abstract void clear();

	/**
	 * Returns the current size of the cache
	 */
	abstract int getSize();
	
	/**
	 * Returns the capacity of the cache
	 */
	abstract int getCapacity();

	/**
	 * Loads the cache
	 */
	abstract void load() throws KMException;
	
}
