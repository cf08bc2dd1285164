package com.rsa.kmc;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * <code>Encrypter</code> provides an instance of a cipher.
 */
public interface Encrypter
{
	/**
	 * Initializes the cipher with the encryption key.
	 * @throws java.security.InvalidKeyException
	 */
	void init() throws InvalidKeyException;

	/**
	 * Initializes the cipher with the encryption key. The cipher
	 * will use the specified parameters.
	 *
	 * @param	params	Additional parameters for the cipher.
	 * @throws java.security.InvalidKeyException
	 * @throws java.security.InvalidAlgorithmParameterException
	 */
	void init(AlgorithmParameterSpec params) throws InvalidKeyException,
		InvalidAlgorithmParameterException;

	/**
	 * Initializes the cipher with the encryption key. The cipher uses the
	 * provided secure random number generator to source randomness.
	 *
	 * @param	secure  A secure random number generator.
	 * @throws java.security.InvalidKeyException
	 */
	void init(SecureRandom secure) throws InvalidKeyException;

	/**
	 * Initializes the cipher with the encryption key. The cipher will
	 * use the specified parameters and uses the provided secure random
	 * number generator to source randomness.
	 *
	 * @param	params	Additional parameters for the cipher.
	 * @param	secure  A secure random number generator.
	 * @throws java.security.InvalidKeyException
	 * @throws java.security.InvalidAlgorithmParameterException
	 */
	void init(AlgorithmParameterSpec params, SecureRandom secure)
		throws InvalidKeyException, InvalidAlgorithmParameterException;

	/**
	 * Continues the encryption of the given data.
	 *
	 * @param in	Input data to be encrypted.
	 * @return	The encrypted data.
	 */
	byte[] update(byte[] in);

	/**
	 * Continues the encryption of the given data.
	 *
	 * @param in      Input data to be encrypted.
	 * @param offset  Offset where the input data to be encrypted begins.
	 * @param length  Number of bytes to be encrypted, starting from offset.
	 * @return	The encrypted data.
	 */
	byte[] update(byte[] in, int offset, int length);

	/**
	 * Continues the encryption of the given data.
	 *
	 * @param in              Input data to be encrypted.
	 * @param inOffset        Offset where the input data to be encrypted begins.
	 * @param inLength        Number of bytes to be encrypted, starting from
	 * 							inOffset.
	 * @param out             Array to store the bytes from the output.
	 * @param outOffset       Offset in the output array, where the output will be
	 * 							copied to.
	 * @return Number of bytes placed in output array.
	 * @throws javax.crypto.ShortBufferException
	 */
	int update(
		byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
		throws ShortBufferException;

	/**
	 * Continues the encryption of the given data.
	 *
	 * @param in                Input data to be encrypted.
	 * @param out               Array to store the bytes from the output.
	 * @return Number of bytes placed in output array.
	 * @throws javax.crypto.ShortBufferException
	 */
	int update(ByteBuffer in, ByteBuffer out) throws ShortBufferException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @return Remaining encrypted data.
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal() throws IllegalBlockSizeException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @param in            Input data to be encrypted.
	 * @return Remaining encrypted data.
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal(byte[] in) throws IllegalBlockSizeException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @param in            Input data to be encrypted.
	 * @param offset        Offset where the input data to be encrypted begins.
	 * @param length        Number of bytes to be encrypted, starting from offset.
	 * @return Remaining encrypted data.
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal(byte[] in, int offset, int length)
		throws IllegalBlockSizeException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @param out             Array to store the bytes from the output.
	 * @param outOffset       Offset in the output array, where the output will be
	 * 							copied to.
	 * @return Number of bytes placed in output array.
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(byte[] out, int outOffset)
		throws ShortBufferException, IllegalBlockSizeException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @param in              Input data to be encrypted.
	 * @param inOffset        Offset where the input data to be encrypted begins.
	 * @param inLength        Number of bytes to be encrypted, starting from inOffset.
	 * @param out             Array to store the bytes from the output.
	 * @param outOffset       Offset in the output array, where the output will be
	 * 							copied to.
	 * @return Number of bytes placed in output array.
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(
		byte[] in, int inOffset, int inLength,
		byte[] out, int outOffset)
		throws ShortBufferException, IllegalBlockSizeException;

	/**
	 * Finishes the encryption of the given data.
	 *
	 * @param in                Input data to be encrypted.
	 * @param out               Array to store the bytes from the output.
	 * @return Number of bytes placed in output array.
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(ByteBuffer in, ByteBuffer out)
		throws ShortBufferException, IllegalBlockSizeException;

	/**
	 * Resets the cipher to an uninitialized state.
	 */
	void reset();

	/**
	 * Sets the header format for the encrypter.
	 *
	 * @param fmt		    Header format to set.
	 * @throws KMException
	 */
	void setHeaderFormat(HeaderFormat fmt) throws KMException;

	/**
	 * Returns the security provider used by this instance.
	 *
	 * @return	The security provider used by this instance.
	 */
	Provider getProvider();

	/**
	 * Computes the output size in bytes for a given input size in bytes.
	 *
	 * @param	inputLength		Input size in bytes.
	 * @return	The output size in bytes, including the header size if included.
	 * @throws KMException
	 */
	int getOutputSize(int inputLength) throws KMException;

	/**
	 * Returns the block size for the block cipher in bytes and any preceding
	 * header.
	 *
	 * @return	format block size in bytes and any preceding header.
	 */
	int getBlockSize();


	/**
	 * Returns the initialization vector used by this Encrypter, or null.
	 *
	 * @return	The IV used by the encrypter or null.
	 */
	byte[] getIV();

	/**
	 * Returns the key used for encryption.
	 *
	 * @return	Key used for encryption.
	 */
	KMKey getKMKey();

	/**
	 * Clears all sensitive data from memory. This operation cannot be undone.
	 */
	void clearSensitiveData();
}
