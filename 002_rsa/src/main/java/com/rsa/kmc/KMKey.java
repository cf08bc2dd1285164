package com.rsa.kmc;

import com.rsa.kmc.transport.ClientSettings;
import com.rsa.kmc.transport.KMWrapException;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Redeclaring hashCode and equals as abstract forces every concrete subclass to define them
 * instead of inheriting identity comparison from Object.
 */
public abstract class KMKey implements Serializable, Cloneable {

  /**
   * Key type of symmetric keys.
   */
  public static final int SYMMETRIC_KEY_TYPE = 0;

  /**
   * Key type of asymmetric keys.
   */
  public static final int ASYMMETRIC_KEY_TYPE = 1;

  /**
   * Key type of security objects.
   */
  public static final int SECURITY_OBJECT_TYPE = 2;

  /**
   * A key resulting from a cache lookup.
   */
  public static final int KEY_SOURCE_CACHE = 1;

  /**
   * A key resulting from a server lookup.
   */
  public static final int KEY_SOURCE_SERVER = 2;

  /**
   * Static, so the value is shared by all keys rather than held per key. getKeySource gives the
   * per-key source.
   */
  public static String keySource = null;

  /**
   * Protected so that only subclasses can create instances.
   */
  protected KMKey() {
  }

  // Binds this key to the given client context.
  protected abstract void bind(ClientSettings c);

  public abstract KeyAlias[] getKeyAliases();

  public abstract String getKeyClassName();

  public abstract Attribute[] getAttributes();

  public abstract byte[] getKeyData()
      throws InvalidKeyException;

  public abstract byte[] getKeyDigest();

  public abstract KeyState getKeyState();

  abstract public Date getActivationDate();

  public abstract void clearSensitiveData();

  public abstract int getId();

  /**
   * This is the value that KMContext.purgeKeyFromCache expects.
   */
  public abstract KMUUID getUUID();

  /**
   * This is the value that KMContext.purgeKeyFromCacheByMUID expects.
   */
  public abstract MUID getMUID();

  public abstract Algorithm getAlgorithm();

  public abstract KeyFormat getKeyFormat();

  public abstract boolean isExportable();

  public abstract boolean hasExceededCacheTTL();

  public abstract Date getCreationDate();

  public abstract Date getDeactivationDate();

  /**
   * Get the source of the key. The source of a key is either cache or server.
   */
  public abstract int getKeySource();

  public abstract void deleteKeyAlias(KeyAlias alias);

  public abstract void addKeyAlias(KeyAlias alias);

  public abstract void deleteAttribute(String attributeName);

  public abstract void addAttribute(Attribute attribute);

  public abstract void modifyAttribute(Attribute attribute);

  public abstract void changeState(StateAction stateAction);

  public abstract void changeState(StateAction stateAction,
                                   String subState);

  public abstract void setKeyData(byte[] keyData) throws KMException;

  public abstract void setPublicKeyData(byte[] publicKeyData)
      throws KMException;

  public abstract void setCertData(byte[] certData) throws KMException;

  /**
   * Get an Encrypter for this key, using any configured providers.
   */
  public abstract Encrypter getEncrypter() throws KMException,
      NoSuchAlgorithmException,
      NoSuchPaddingException;

  /**
   * Get an Encrypter for this key, using a specific provider.
   */
  public abstract Encrypter getEncrypter(Provider provider)
      throws KMException,
      NoSuchAlgorithmException,
      NoSuchPaddingException;

  /**
   * Get an Encrypter for this key, using a specific provider.
   */
  public abstract Encrypter getEncrypter(String providerName)
      throws KMException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      NoSuchPaddingException;

  /**
   * Get a decrypter for this key, using any configured providers.
   */
  public abstract Decrypter getDecrypter() throws KMException;

  /**
   * Get a decrypter for this key, using a specific provider.
   */
  public abstract Decrypter getDecrypter(Provider provider) throws KMException;

  /**
   * Get a decrypter for this key, using a specific provider.
   */
  public abstract Decrypter getDecrypter(String providerName)
      throws KMException;

  /**
   * Get a KMMac for this key, using any configured providers.
   */
  public abstract KMMac getMac() throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Get a KMMac for this key, using a specific provider.
   */
  public abstract KMMac getMac(Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Get a KMMac for this key, using a specific provider.
   */
  public abstract KMMac getMac(String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;

  public abstract Key getKey() throws InvalidKeyException;

  /**
   * Hashcode override for KMKey objects
   */
  public abstract int hashCode();

  /**
   * Equality override for KMKey objects
   */
  public abstract boolean equals(Object o);

  /**
   * Make a cloned KMKey.
   */
  public Object clone() {
    try {
      // Object.clone copies fields shallowly. Arrays and mutable objects held by a subclass are
      // shared with the copy unless that subclass overrides this method.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Implements Cloneable, so cannot throw.
      throw new Error(e);
    }
  }

  public abstract byte[] getPublicKeyData() throws KMException;

  public abstract byte[] getCertData() throws KMException;

  public abstract int getKeyType();

  public abstract byte[] getCertRequestData() throws KMException;

  public abstract KMSignVerifier getSignVerifier() throws KMException;

  public abstract KMSignVerifier getSignVerifier(DigestAlgorithm signingDigest)
      throws KMException,
      NoSuchAlgorithmException;

  /**
   * Provides a KMSignVerifier object.
   *
   * @param provider The provider to be used.
   * @param signingDigest the signing digest.
   */

  public abstract KMSignVerifier getSignVerifier(Provider provider,
                                                 DigestAlgorithm signingDigest) throws KMException, NoSuchAlgorithmException;

  public abstract KMSignVerifier getSignVerifier(String providerName,
                                                 DigestAlgorithm signingDigest) throws KMException,
      NoSuchAlgorithmException,
      NoSuchProviderException;

  /**
   * Declares UnsupportedOperationException, so callers must be ready for it as well as for the two
   * transport exceptions.
   */
  public abstract byte[] getTweak() throws UnsupportedOperationException, KMWrapException, TransportException;

}
