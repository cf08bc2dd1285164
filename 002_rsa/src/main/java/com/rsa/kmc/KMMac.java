package com.rsa.kmc;

import java.nio.ByteBuffer;

import javax.crypto.ShortBufferException;

/**
 * Data is fed with update, and the operation finishes with computeFinal or verifyFinal. The forms
 * that write into a caller's array throw ShortBufferException when the array is too small; they do
 * not grow it.
 */
public interface KMMac {

  /**
   * Adds the byte array to the current data to be protected.
   * @param Input the input data byte array.
   */

  void update(byte[] Input);

  /**
   * Adds the byte array section to the current data to be protected.
   * @param Input the input data byte array.
   * @param Offset the start of the data to protect in the byte array
   * @param Length Length of the data to protect in the byte array.
   */

  void update(byte[] Input, int Offset, int Length);

  /**
   * Adds the contents of the ByteBuffer to the current data to be protected.
   *
   */
  void update(ByteBuffer Input);

  /**
   * Computes a MAC over the data provided to update().
   * @return A byte array with the MAC
   */
  byte[] computeFinal();

  /**
   * Computes a MAC over the data provided to update() and writes it
   * to the output array at the given offset.
   */
  void computeFinal(byte[] output, int outOffset) throws ShortBufferException;

  /**
   * Computes a MAC over the given input.
   *
   * @return a byte array with the MAC.
   */
  byte[] computeFinal(byte[] Input);

  /**
   * Computes a MAC over the input byte array section.
   * @param Data The input data buffer
   * @param Offset The offset in the buffer to start at
   * @param Length The number of bytes to protect in the buffer
   * @return The byte array with the MAC
   */

  byte[] computeFinal(byte[] Data, int Offset, int Length);

  /**
   * Computes the MAC over the input byte array section and writes it
   * to the output array at the given offset.
   */
  void computeFinal(byte[] Input, int inOffset, int inLength, byte[] output, int outOffset)
      throws ShortBufferException;

  /**
   * Performs a verification over the data provided to update().
   * @return Returns true if the verify operation succeeds and false if it does not.
   */
  boolean verifyFinal();

  /**
   * Performs a verification against the given MAC.
   * @param mac the reference MAC.
   */
  boolean verifyFinal(byte[] mac);

  /**
   * Performs a verification on the given byte array section.
   * @param data the byte array
   * @param off the offset in the byte array
   * @param len the number of bytes to use
   */
  boolean verifyFinal(byte[] data, int off, int len);

  /**
   * Performs a verification on the provided data and MAC
   */
  boolean verifyFinal(byte[] signedData, int signedDataOffset, int signedDataLen, byte[] signature, int signatureOffset, int signatureLen);

  /**
   * Declares the broader KMException, whereas KMSignVerifier.setHeaderFormat declares only
   * KMHeaderException.
   */
  void setHeaderFormat(HeaderFormat format)
      throws KMException;

  KMKey getKMKey();

  int getOutputSize();

  void reset();

  void clearSensitiveData();
}
