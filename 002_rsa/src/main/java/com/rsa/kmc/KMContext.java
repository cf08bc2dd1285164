package com.rsa.kmc;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Extends KMSimple, so every context also offers the one-shot encrypt, MAC and signing calls that
 * name a key by its key class name.
 */
public interface KMContext extends KMSimple {

  /**
   * Each getKeyBy method looks up one key by a different identifier. Every lookup failure surfaces
   * as KMException.
   */
  public KMKey getKeyById(int keyId) throws KMException;

  public KMKey getKeyByUUID(KMUUID uuid) throws KMException;

  public KMKey getKeyByMUID(MUID muid)
      throws KMException;

  public KMKey getKeyByKeyClassName(String keyClassName)
      throws KMException;

  public KMKey getKeyByAlias(KeyAlias alias)
      throws KMException;

  /**
   * The five getCertRequestBy methods share their first four parameters. They differ only in the
   * last one, whose type matches the getKeyBy lookup with the same suffix.
   */
  public KMKey getCertRequestById(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, int keyId)
      throws KMException;

  public KMKey getCertRequestByUUID(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, KMUUID uuid)
      throws KMException;

  public KMKey getCertRequestByMUID(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, MUID muid)
      throws KMException;

  public KMKey getCertRequestByKeyClassName(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, String keyClassName)
      throws KMException;

  public KMKey getCertRequestByAlias(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, KeyAlias alias)
      throws KMException;

  /**
   * Overloaded on KMUUID and MUID, and neither type is a subtype of the other, so a literal null
   * argument is ambiguous and needs a cast.
   */
  public KMKey getCertRollOverRequest(KMUUID uuid)
      throws KMException;

  public KMKey getCertRollOverRequest(MUID muid)
      throws KMException;

  /**
   * KMKeySpec constructors already reject null or null-containing aliases and attributes, a null
   * or empty class name and a null state, so any spec passed here has them set.
   */
  public KMKey createKey(KMKeySpec keySpec) throws KMException;

  public KMKey updateKey(KMKey key) throws KMException;

  /**
   * Returns a Decrypter object, choosing the provider automatically.
   *
   * @return Decrypter to be used for decryption
   */
  Decrypter getDecrypter();

  /**
   * Returns a Decrypter object that uses the specified provider.
   *
   * @param p Provider to be used.
   * @return Decrypter to be used for decryption
   */
  Decrypter getDecrypter(Provider p);

  /**
   * Returns a Decrypter object that uses the provider of the given name.
   *
   * @param providerName Provider to be used by name.
   * @return Decrypter to be used for decryption
   */
  Decrypter getDecrypter(String providerName);


  /**
   * Returns a KMMac object, choosing the provider automatically.
   *
   * @return a KMMac object
   */
  KMMac getMac(byte[] wrapKeyAlias, int wrapAlg, int wrapMode) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Returns a KMMac object that uses the specified provider.
   *
   * @param p Provider to be used.
   * @return a KMMac object
   */
  KMMac getMac(byte[] wrapKeyAlias, int wrapAlg, int wrapMode, Provider p) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Returns a KMMac object that uses the provider of the given name.
   *
   * @param providerName Provider to be used by name.
   * @return a KMMac object
   */
  KMMac getMac(byte[] wrapKeyAlias, int wrapAlg, int wrapMode, String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;

  /**
   * Returns a KMSignVerifier object, choosing the provider automatically.
   *
   * @return a KMSignVerifier object
   */
  KMSignVerifier getSignVerifier(byte[] signKeyAlias, int signAlg, int signMode) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Returns a KMSignVerifier object that uses the specified provider.
   *
   * @param p Provider to be used.
   * @return a KMSignVerifier object
   */
  KMSignVerifier getSignVerifier(byte[] signKeyAlias, int signAlg, int signMode, Provider p) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Returns a KMSignVerifier object that uses the provider of the given name.
   *
   * @param providerName Provider to be used by name.
   * @return a KMSignVerifier object
   */
  KMSignVerifier getSignVerifier(byte[] signKeyAlias, int signAlg, int signMode, String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;

  /**
   * Extracts the originator MUID from the provided data.
   *
   * @param data byte array containing the MUID.
   */
  MUID extractOriginId(byte[] data) throws KMException;

  /**
   * Looks up the originator information for the given MUID.
   *
   * @param muid the MUID as returned by {@link #extractOriginId}
   * @return the OriginatorInfo associated with this MUID
   */
  OriginatorInfo lookupOriginatorInfo(MUID muid) throws KMException;

  /**
   * Indicates whether a Key Manager server is available.
   *
   * @return true if a server is available or false otherwise.
   */
  boolean isServerAvailable();

  /**
   * Indicates whether this context is open.
   *
   * @return true if the context is open, false if it is not.
   */
  boolean isOpen();

  /**
   * Purges the key cache.
   */
  void purgeCache();

  /**
   * Purges a specific key from the key cache.
   *
   * @param uuid the UUID of the key to be purged from the cache (see {@link KMKey#getUUID})
   */
  void purgeKeyFromCache(KMUUID uuid);

  /**
   * Purges a specific key from the key cache.
   *
   * @param muid the MUID of the key to be purged from the cache (see {@link KMKey#getMUID})
   */
  void purgeKeyFromCacheByMUID(MUID muid);


  /**
   * Closes this context.
   */
  void close();
}
