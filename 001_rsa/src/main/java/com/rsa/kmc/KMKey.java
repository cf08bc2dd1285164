package com.rsa.kmc;

import com.rsa.kmc.internal.KeyCacheConfig;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * This object stores a key and its associated attributes.
 */
public abstract class KMKey implements Serializable, Cloneable {
	/**
	 * Only subclasses can create keys.
	 */
	protected KMKey() {}
	/**
	 * Subclasses fill in their own state from the given cache configuration.
	 */
	protected abstract void loadFrom(KeyCacheConfig config);

	/** Get the key aliases. */
	public abstract KeyAlias[] getKeyAliases();

	/** Get the key's class name. */
	public abstract String getKeyClassName();

	/** Get a list of attributes for the key. */
	public abstract Attribute[] getAttributes();

	/** Get the key data. */
	public abstract byte[] getKeyData() throws InvalidKeyException;

	/** Get the key digest. */
	public abstract byte[] getKeyDigest();

	/** Get the key's state. */
	public abstract KeyState getKeyState();

	/** Get the key's activation date. */
	public abstract Date getActivationDate();

	/** Let go of the sensitive data. */
	public abstract void clearSensitiveData();

	/**
	 * Get the key id.
	 * @return the key id.
	 */
	public abstract int getId();

	/**
	 * Get the key UUID.
	 * @return the key's UUID.
	 */
	public abstract KMUUID getUUID();

	/**
	 * Get the key algorithm.
	 * @return the key's algorithm.
	 */
	public abstract Algorithm getAlgorithm();

	/**
	 * Get the KeyFormat that was used for this key.
	 * @return the key format.
	 */
	public abstract KeyFormat getKeyFormat();

	/**
	 * Get the key exportability flag.
	 * @return true if the key is exportable.
	 */
	public abstract boolean isExportable();

	/**
	 * @return whether the key time-to-live in the cache has been exceeded.
	 */
	public abstract boolean hasExceededCacheTTL();

	/**
	 * Get the date that this key was created.
	 * @return the creation date.
	 */
	public abstract Date getCreationDate();

	/**
	 * Get the date that this key was deactivated.
	 * @return the deactivation date.
	 */
	public abstract Date getDeactivationDate();

	/**
	 * Delete the key alias from the key.
	 */
	public abstract void deleteKeyAlias(KeyAlias keyAlias);
	/**
	 * Add the key alias to the key.
	 */
	public abstract void addKeyAlias(KeyAlias keyAlias);
	/**
	 * Delete the named attribute.
	 * @param name the name of the attribute you want to delete.
	 */
	public abstract void deleteAttribute(String name);
	/**
	 * Add the attribute.
	 */
	public abstract void addAttribute(Attribute attr);
	/**
	 * Modify the attribute.
	 * @param attr the new attribute.
	 */
	public abstract void modifyAttribute(Attribute attr);

	/**
	 * Change the state of the key.
	 * @param state the state action to apply.
	 */
	public abstract void changeState(StateAction state);
	/**
	 * Change the state of the key.
	 * @param state the state action to apply.
	 * @param date the date of the state change
	 */
	public abstract void changeState(StateAction state, String date);
	/**
	 * Get an encrypter using the default provider.
	 * @return the encrypter.
	 */
	public abstract Encrypter getEncrypter() throws KMException, NoSuchAlgorithmException, NoSuchPaddingException;
	/**
	 * Get an encrypter using the supplied provider.
	 * @param provider the provider.
	 * @return the encrypter.
	 */
	public abstract Encrypter getEncrypter(Provider provider) throws KMException, NoSuchAlgorithmException, NoSuchPaddingException;
	/**
	 * Get an encrypter using the provider by the supplied name.
	 * @param providerName the name of the provider.
	 * @return the encrypter.
	 */
	public abstract Encrypter getEncrypter(String providerName) throws KMException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException;

	/**
	 * Get a decrypter using the default provider.
	 * @return the decrypter.
	 */
	public abstract Decrypter getDecrypter() throws KMException;
	/**
	 * Get a decrypter using the supplied provider.
	 * @param provider the provider.
	 * @return the decrypter.
	 */
	public abstract Decrypter getDecrypter(Provider provider) throws KMException;
	/**
	 * Get a decrypter using the provider by the supplied name.
	 * @param providerName the name of the provider.
	 * @return the decrypter.
	 */
	public abstract Decrypter getDecrypter(String providerName) throws KMException;

	/**
	 * Get a Message Authentication Code using the default provider.
	 * @return the mac.
	 */
	public abstract KMMac getMac() throws KMException, InvalidKeyException, NoSuchAlgorithmException;
	/**
	 * Get a Message Authentication Code using the supplied provider.
	 * @param provider the provider
	 * @return the mac.
	 */
	public abstract KMMac getMac(Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException;
	/**
	 * Get a Message Authentication Code using the provider by the supplied name.
	 * @param providerName the name of the provider
	 * @return the mac.
	 */
	public abstract KMMac getMac(String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;
	/**
	 * Get the key.
	 * @return the key.
	 */
	public abstract Key getKey() throws InvalidKeyException;

	/**
	 * These are redeclared abstract so every concrete key must supply its own equality and hash
	 * instead of Object's identity versions. The two must stay consistent with each other.
	 */
	public abstract int hashCode();
	public abstract boolean equals(Object obj);
	/**
	 * Object.clone makes a shallow copy. Arrays and other objects in subclass fields are shared
	 * with the original unless a subclass overrides this. If a subclass clears such arrays in
	 * place, for example in clearSensitiveData, the change reaches both copies.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException e) {
			// This cannot happen while KMKey implements Cloneable. Wrapping it in an Error lets
			// clone declare no checked exception.
			throw new Error(e);
		}
	}
}
