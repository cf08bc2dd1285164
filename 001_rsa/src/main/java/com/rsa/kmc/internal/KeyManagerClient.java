/*
 * Wraps a KeyServerClient and turns each key operation into a named remote call, then checks every
 * key the call returns before handing it back. The client comes from a factory fixed for the
 * SHAMPOO policy. It is built either plainly or around a transport provider set process-wide
 * beforehand. checkKey is the shared exit point: it sets the cache TTL from the config, loads the
 * config into the key, and rejects keys that break the state or integrity rules.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.State;

/*
 * This class sends key requests to the server through the client created
 * by the ClientFactory and checks each key returned by the server.
 */
public class KeyManagerClient {

	/**
	 * Resolved once, when the class loads, through whatever factory ClientFactory holds at that
	 * moment; later ClientFactory.setFactory calls do not change it.
	 */
	private static ClientFactory		factory			= ClientFactory.getFactory(PolicyType.SHAMPOO);
	/**
	 * Shared by all instances and read only in the constructor, so setting it affects only clients
	 * built afterwards.
	 */
	private static Transportable		defaultProvider	= null;
	private KeyServerClient 	delegate;
	private final KeyCacheConfig		config;
	
	public KeyManagerClient(KeyCacheConfig config) throws KMException
	{
		this.config = config;
		
		if (defaultProvider == null)
			delegate = factory.createClient(config);
		else
			delegate = factory.createClientWithProvider(config, defaultProvider);
	}
	
	public static void setDefaultProvider(Transportable provider)
	{
		defaultProvider = provider;
	}
	
	public Integer ping() throws KMException {
		// The result is cast to Integer, so a reply of any other type fails with
		// ClassCastException.
		return (Integer) delegate.invoke("ping", new String[] {}, 
				new Object[] {});
	}
	
	public CachedKey getKeyById(int keyId) throws KMException {
		Object key = delegate.invoke("getKeyById", new String[] { "keyId" }, 
				new Object[] {new Integer(keyId)});
		return checkKey(key);
	}
	
	public CachedKey getKeyByUuid(byte[] uuid) throws KMException {
		Object key = delegate.invoke("getKeyByUuid", new String[] { "uuid" }, 
				new Object[] {uuid});
		return checkKey(key);
	}
	
	public CachedKey getKeyByClass(String className) throws KMException {
		Object key = delegate.invoke("getKeyByClass", new String[] { "className" }, 
				new Object[] {className});
		return checkKey(key);
	}
	
	public CachedKey getKeyByAlias(KeyAlias keyAlias) throws KMException {
		Object key = delegate.invoke("getKeyByAlias", new String[] { "alias" }, 
				new Object[] {keyAlias});
		return checkKey(key);
	}
	
	public CachedKey createKeyWithStartDate(long notBefore, String keyClass, KeyAlias[] aliases, Attribute[] attributes) throws KMException {
		// Parameter names are listed alphabetically, and the values follow in the same order, pair
		// by pair; a new parameter must go in at the matching position in both arrays.
		Object key = delegate.invoke("createKeyWithStartDate", new String[] { "alias", "attributes", "className", "notBefore" }, 
				new Object[] {aliases, attributes, keyClass, new Long(notBefore)});
		return checkKey(key);
	}
	
	public CachedKey createKeyWithState(KeyState keyState, String keyClass, KeyAlias[] aliases, Attribute[] attributes) throws KMException {
		Object key = delegate.invoke("createKeyWithState", new String[] { "alias", "attributes", "className", "state" }, 
				new Object[] {aliases, attributes, keyClass, keyState});
		return checkKey(key);
	}
	
	public CachedKey putKeyWithStartDate(long notBefore, String keyClass, KeyAlias[] aliases, byte[] keyData, byte[] keyDigest, Attribute[] attributes) throws KMException {
		Object key = delegate.invoke("putKeyWithStartDate", 
				new String[] { "alias", "attributes", "className", "keyData", "keyDigest", "notBefore" }, 
				new Object[] {aliases, attributes, keyClass, keyData, keyDigest, new Long(notBefore)});
		return checkKey(key);
	}
	
	public CachedKey putKeyWithState(KeyState keyState, String keyClass, KeyAlias[] aliases, byte[] keyData, byte[] keyDigest, Attribute[] attributes) throws KMException {
		Object key = delegate.invoke("putKeyWithState", 
				new String[] { "alias", "attributes", "className", "keyData", "keyDigest", "state" }, 
				new Object[] {aliases, attributes, keyClass, keyData, keyDigest, keyState});
		return checkKey(key);
	}
	
	public CachedKey updateKey(byte[] uuid, KeyStateOperation[] stateOperations, KeyAlias[] deleteAliases, KeyAlias[] addAliases, String[] deleteAttributes, Attribute[] addAttributes, Attribute[] replaceAttributes) throws KMException {
		Object key = delegate.invoke("updateKey", new String[] { "addAliases", "addAttributes", "deleteAliases", "deleteAttributes", "replaceAttributes", "stateOperations", "uuid" }, 
				new Object[] {addAliases, addAttributes, deleteAliases, deleteAttributes, replaceAttributes, stateOperations, uuid});
		return checkKey(key);
	}
	
	/**
	 * A null reply fails at the setCacheTTL call with NullPointerException, and a reply that is
	 * not a CachedKey fails the cast.
	 */
	private CachedKey checkKey(Object key) throws KMException {
		CachedKey cachedKey = (CachedKey)key;
		cachedKey.setCacheTTL(config.getMaxAge());
		cachedKey.loadFrom(config);

		State state = cachedKey.getKeyState().getState();
		// A destroyed key must carry no key material. One returned as DESTROYED with, say, 16
		// bytes of raw data is cleared and rejected, while one with empty data is returned without
		// an integrity check.
		if (state == State.DESTROYED || state == State.DESTROYED_COMPROMISED) {
			if (cachedKey.getRawKeyData().length != 0) {
				cachedKey.clearSensitiveData();
				throw new KMException("Key retrieved from server in Destroyed state as non-zero length key data");
			}
		} else {
			// Every other state must pass KeyUtils.verifyIntegrity; on failure the key's sensitive
			// data is cleared before the exception, so the caller never receives the key.
			boolean ok = KeyUtils.verifyIntegrity(cachedKey);
			if (!ok) {
				cachedKey.clearSensitiveData();
				throw new KMException("Key retrieved from server failed integrity check");
			}
		}
		return cachedKey;
	}
}
