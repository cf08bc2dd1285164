package com.rsa.kmc;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * <code>Decrypter</code> provides an instance of a cipher.
 */
public interface Decrypter
{
	/**
	 * Initializes the cipher with the decryption key.
	 */
	void init();

	/**
	 * Initializes the cipher with the decryption key. The cipher
	 * will use the specified parameters.
	 *
	 * @param	params  Additional parameters for the cipher.
	 */
	void init(AlgorithmParameterSpec params);

	/**
	 * Initializes the cipher with the decryption key. The cipher uses the
	 * provided secure random number generator to source randomness.
	 *
	 * @param	secure  A secure random number generator.
	 */
	void init(SecureRandom secure);

	/**
	 * Initializes the cipher with the decryption key. The cipher will
	 * use the specified parameters and uses the provided secure random
	 * number generator to source randomness.
	 *
	 * @param	params	Additional parameters for the cipher.
	 * @param	secure  A secure random number generator.
	 */
	void init(AlgorithmParameterSpec params, SecureRandom secure);

	/**
	 * Continues the decryption of the given content.
	 *
	 * @param in      Data to be decrypted.
	 * @return Returns the decrypted data.
	 * @throws KMException
	 */
	byte[] update(byte[] in) throws KMException;

	/**
	 * Continues the decryption of the given content.
	 *
	 * @param in      Data to be decrypted.
	 * @param offset  Offset where the data to be decrypted begins.
	 * @param length  Number of bytes to be decrypted, starting from offset.
	 * @return Returns the decrypted data.
	 * @throws KMException
	 */
	byte[] update(byte[] in, int offset, int length) throws KMException;

	/**
	 * Continues the decryption of the given data.
	 *
	 * @param in              Data to be decrypted.
	 * @param inOffset        Offset where the data to be decrypted begins.
	 * @param inLength        Number of bytes to be decrypted, starting from offset.
	 * @param out             Array to store the bytes from the output.
	 * @param outOffset       Offset in the output array, where the output will be
	 * 							copied to.
	 * @return Number of bytes placed in output array.
	 * @throws KMException
	 * @throws javax.crypto.ShortBufferException
	 */
	int update(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
		throws KMException, ShortBufferException;

	/**
	 * Continues the decryption of the given data.
	 *
	 * @param in                Data to be decrypted.
	 * @param out               Array to store the bytes from the output.
	 * @return  Number of bytes placed in output array.
	 * @throws KMException
	 * @throws javax.crypto.ShortBufferException
	 */
	int update(ByteBuffer in, ByteBuffer out)
		throws KMException, ShortBufferException;

	/**
	 * Finishes the decryption of the given content.
	 * @return	The rest of the decryption of the content.
	 * @throws KMException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal()
		throws KMException, BadPaddingException, IllegalBlockSizeException;

	/**
	 * Finishes the decryption of the given content.
	 *
	 * @param in            Data to be decrypted.
	 * @return	The rest of decrypted data.
	 * @throws KMException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal(byte[] in)
		throws KMException, BadPaddingException, IllegalBlockSizeException;

	/**
	 * Finishes the decryption of the given content.
	 *
	 * @param in            Data to be decrypted.
	 * @param inOffset      Offset where the data to be decrypted begins.
	 * @param inLength       Number of bytes to be decrypted, starting from offset.
	 * @return	The rest of decrypted data.
	 * @throws KMException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	byte[] doFinal(byte[] in, int inOffset, int inLength)
		throws KMException, BadPaddingException, IllegalBlockSizeException;

	/**
	 * Finishes the decryption of the given content.
	 *
	 * @param out             Array to store the bytes from the output.
	 * @param outOffset       Offset in the output array, where the output will be
	 * 							copied to.
	 * @return Number of bytes placed in output array.
	 * @throws KMException
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(byte[] out, int outOffset)
		throws KMException, ShortBufferException, BadPaddingException,
		IllegalBlockSizeException;

	/**
	 * Finishes the decryption of the given content.
	 *
	 * @param in                Input data to be decrypted.
	 * @param out               Array to store the bytes from the output.
	 * @return Number of bytes placed in output array.
	 * @throws KMException
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(ByteBuffer in, ByteBuffer out)
		throws KMException, ShortBufferException, BadPaddingException,
		IllegalBlockSizeException;

	/**
	 * Finishes the decryption of the given content.
	 *
	 * @param in            Input data to be decrypted.
	 * @param inOffset      Offset where the data to be decrypted begins.
	 * @param inLength      Number of bytes to be decrypted, starting from offset.
	 * @param out           Output buffer to hold the decrypted data.
	 * @param outOffset     Offset where the decrypted data will begin in the
	 * 							output buffer.
	 * @return	Number of bytes placed in output array.
	 * @throws KMException
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.BadPaddingException
	 * @throws javax.crypto.IllegalBlockSizeException
	 */
	int doFinal(
		byte[] in, int inOffset, int inLength,
		byte[] out, int outOffset
	)
		throws KMException, ShortBufferException, BadPaddingException,
		IllegalBlockSizeException;

	/**
	 * Resets the cipher to an uninitialized state.
	 */
	void reset();

	/**
	 * Returns the security provider used by this instance.
	 *
	 * @return	The security provider used by this instance.
	 */
	Provider getProvider();

	/**
	 * Computes the output size in bytes for a given input size in bytes.
	 *
	 * @param inputLength	Input size in bytes.
	 * @return	The output size in bytes.
	 */
	int getOutputSize(int inputLength);

	/**
	 * Returns the block size for the block cipher in bytes.
	 *
	 * @return	format block size in bytes.
	 */
	int getBlockSize();

	/**
	 * Returns the key used for decryption.
	 *
	 * @return	Key used for decryption.
	 */
	KMKey getKMKey();

	/**
	 * Returns a KMKey corresponding to the given cipher data.
	 *
	 * @param cipherData		CipherData for which to get the KMKey instance.
	 * @return	The KMKey instance corresponding to the cipherData.
	 * @throws KMException
	 */
	KMKey getKeyByCipherData(byte[] cipherData) throws KMException;

	/**
	 * Clears all sensitive data from memory. This operation cannot be undone.
	 */
	void clearSensitiveData();
}
