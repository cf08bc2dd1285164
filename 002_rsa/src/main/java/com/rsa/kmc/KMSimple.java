package com.rsa.kmc;

/**
 * KMContext extends this interface. decrypt, verifyMAC and verifySignedData take no key class
 * name, so they are given the output of encrypt, computeMAC or signData. The HeaderFormat
 * overloads only add control over how that output is laid out.
 */
public interface KMSimple{

  /**
   * Encrypts a byte array.
   *
   * @param keyClassName the key class name of the key to use.
   * @param plaintext the data to encrypt.
   * @return the encrypted byte array
   * @throws KMException if the encryption fails.
   */
  byte[] encrypt(String keyClassName, byte[] plaintext)
      throws KMException;

  /**
   * Encrypts a byte array using the given header format.
   *
   * @param keyClassName The key class name of the key to use for encryption.
   * @param plaintext    the data to encrypt.
   * @param headerFormat the header format of the result.
   * @return the encrypted byte array
   * @throws KMException if the encryption fails.
   */

  byte[] encrypt(String keyClassName, byte[] plaintext, HeaderFormat headerFormat)
      throws KMException;

  /**
   * Decrypts a byte array.
   *
   * @param ciphertextFromEncrypt the data to decrypt.
   * @return the decrypted byte array
   * @throws KMException if the decryption fails.
   */
  byte[] decrypt(byte[] ciphertextFromEncrypt)
      throws KMException;

  /**
   * Computes a Message Authentication Code (MAC) of the provided data.
   *
   * @param keyClassName The key class name of the key to use.
   * @param plaintext    the byte array over which the MAC must be computed
   * @return a byte array containing the MAC result.
   * @throws KMException thrown when computation of the MAC is unsuccessful.
   */
  byte[] computeMAC(String keyClassName, byte[] plaintext)
      throws KMException;

  /**
   * Computes a MAC over the provided data using the given header format.
   *
   * @param keyClassName The key class name of the key to use.
   * @param plaintext    the byte array over which the MAC must be computed
   * @param headerFormat the header format of the result.
   * @return a byte array containing the MAC result.
   * @throws KMException thrown when computation of the MAC is unsuccessful.
   */
  byte[] computeMAC(String keyClassName, byte[] plaintext, HeaderFormat headerFormat)
      throws KMException;

  /**
   * Verifies a MAC.
   *
   * @return true if the MAC is verified and false if not.
   * @throws KMException
   */
  boolean verifyMAC(byte[] target, byte[] mac)
      throws KMException;

  /**
   * Signs the given data.
   *
   * @param keyClassName The key class name of the key to use.
   * @param plaintext           input data
   * @param digestAlgorithm  Digest to use in the signing operation
   * @return the signed message
   * @throws KMException Thrown when computation of the signature is unsuccessful.
   */
  byte[] signData(String keyClassName, byte[] plaintext, DigestAlgorithm digestAlgorithm)
      throws KMException;

  /**
   * Signs the given data using the given header format.
   *
   * @param keyClassName         The key class name of the key to use.
   * @param plaintext               input data
   * @param digestAlgorithm      Digest to use in the signing operation
   * @param headerFormat the header format of the result.
   * @return the signed message
   * @throws KMException Thrown when computation of the signature is unsuccessful.
   */
  byte[] signData(String keyClassName, byte[] plaintext, DigestAlgorithm digestAlgorithm, HeaderFormat headerFormat)
      throws KMException;

  /**
   * Verify that the signature is valid
   *
   * @return true if the signature is valid and false if not.
   * @throws KMException thrown if the signature cannot be verified.
   */
  boolean verifySignedData(byte[] target, byte[] signature)
      throws KMException;

 }
