package com.rsa.kmc;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;

import javax.crypto.ShortBufferException;

/**
 * Call one of the initSign or initVerify methods before update, sign or verify. Only the
 * alias-taking initVerify forms and the verify forms with up to three arguments declare
 * KMException, so the five-argument verify and every sign form need only handle the standard
 * exceptions.
 */
public interface KMSignVerifier {

  /**
   * The digest algorithm and SecureRandom can be given separately or together through the other
   * initSign overloads. This form takes neither.
   */
  void initSign() throws InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initialization method for signing
   */
  void initSign(DigestAlgorithm signingDigest) throws InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initializes signing with the given random number generator.
   */
  void initSign(SecureRandom random) throws InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initializes signing with the given digest algorithm
   * and random number generator.
   */
  void initSign(DigestAlgorithm signingDigest, SecureRandom random) throws InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initialize verification
   *
   */
  void initVerify() throws InvalidKeyException;

  /**
   * Initializes verification with the key of the given alias.
   * @param aliasBytes the alias of the Key Manager key for verification
   */

  void initVerify(byte[] aliasBytes) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initializes verification with the key of the given alias.
   * @param Alias_Value the alias of the Key Manager key
   * @param Alias_Offset the offset of the key alias
   * @param Alias_Length the length of the key alias
   */
  void initVerify(byte[] Alias_Value, int Alias_Offset, int Alias_Length) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Initializes verification with the key of the given alias and a digest algorithm.
   * @param Alias_Value the alias of the Key Manager key
   * @param Alias_Offset the offset of the key alias
   * @param Alias_Length the length of the key alias
   * @param signingDigest the signing digest algorithm
   */
  void initVerify(byte[] Alias_Value, int Alias_Offset, int Alias_Length, DigestAlgorithm signingDigest) throws KMException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Adds a byte to the data to be signed or verified.
   * @param b the input byte.
   */
  void update(byte b) throws SignatureException;

  /**
   * Adds a byte array to the data to be signed or verified.
   */
  void update(byte[] b) throws SignatureException;

  /**
   * Adds a byte array section to the data to be signed or verified.
   */
  void update(byte[] b, int offset, int len) throws SignatureException;

  /**
   * Adds the contents of the buffer to the data to be signed or verified.
   */
  void update(ByteBuffer buf) throws SignatureException;

  /**
   * Signs over the data that was supplied by calls to update
   * @return the signature calculated.
   */
  byte[] sign() throws SignatureException;

  /**
   * Create a signature over the buffer passed in.
   * @param input the input buffer
   * @return the signature calculated.
   */
  byte[] sign(byte[] input) throws SignatureException;

  /**
   * Create a signature over the buffer section passed in.
   * @param input the input buffer
   * @param offset the offset in the input buffer
   * @param length the number of bytes to sign
   * @return the signature calculated.
   */
  byte[] sign(byte[] input, int offset, int length) throws SignatureException;

  /**
   * Perform a sign operation, writing the signature into the signature buffer.
   * @throws SignatureException
   * @throws ShortBufferException
   */
  int sign(byte[] inputBuffer, int inputBufferOffset, int inputBufferLength, byte[] signatureBuffer, int signatureBufferOffset)
      throws SignatureException, ShortBufferException;

  /**
   * Performs a verification.
   * @return returns true for a successful verification and false otherwise.
   */
  boolean verify() throws KMException, SignatureException;

  /**
   * Performs a verification using the given signature.
   * @param signatureBuffer the signature to verify
   * @return returns true for a successful verification and false otherwise.
   */
  boolean verify(byte[] signatureBuffer) throws KMException, SignatureException;

  /**
   * Performs a verification using the given byte array section.
   * @param inputData the byte array
   * @param inputOffset the offset in the byte array
   * @param inputLength the number of bytes to use
   * @return returns true for a successful verification and false otherwise.
   */
  boolean verify(byte[] inputData, int inputOffset, int inputLength) throws KMException, SignatureException;

  /**
   * Verifies a signature over the given input data.
   * @param inputData the byte array to be verified
   * @param inputOffset the offset in the byte array
   * @param inputLength the number of bytes to be verified
   * @param signatureBuffer the byte array with the signature
   * @param signatureOffset the offset in the byte array for the signature
   * @return returns true for a successful verification and false otherwise.
   */
  boolean verify(byte[] inputData, int inputOffset, int inputLength, byte[] signatureBuffer, int signatureOffset) throws SignatureException;


  /**
   * Get the Provider used for the KMOperation.
   */
  Provider getProvider();

  /**
   * Clear all sensitive data from this instance.
   */
  void clearSensitiveData();

  /**
   * Declares the narrower KMHeaderException. Callers that catch KMException handle this and
   * KMMac.setHeaderFormat alike.
   */
  void setHeaderFormat(HeaderFormat headerFormat)
      throws KMHeaderException;
}
