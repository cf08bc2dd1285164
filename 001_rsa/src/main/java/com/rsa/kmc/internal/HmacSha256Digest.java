/*
 * Computes an HMAC over SHA-256 by hand: init builds inner and outer padded key blocks from an
 * HmacSHA256 secret key and feeds the inner block to the digest, update adds message bytes, and
 * digest finishes the inner hash and then hashes it under the outer block. MessageDigest.digest
 * resets the digest, so reset must be called before each further message under the same key.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.core.util.Overwrite;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 *
 * This class implements an HMAC using SHA-256.  
 */
final class HmacSha256Digest 
{
	private static final byte	IPAD_BYTE		= (byte) 0x36;
	private static final byte	OPAD_BYTE		= (byte) 0x5C;
	private static final String	DIGEST_ALGORITHM	= "SHA-256";
	
	private MessageDigest	messageDigest;
	private byte[]			keyPads;
	private int				blockLength;

	/**
	 * Constructs an instance of this class.
	 */
	HmacSha256Digest() throws NoSuchAlgorithmException
	{
		messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
	}
	
	int getDigestLength()
	{
		return (messageDigest != null ? messageDigest.getDigestLength() : -1); 
	}

	void init(SecretKey key) throws InvalidKeyException, DigestException
	{
		messageDigest.reset();
		
		if (key == null)
		{
			throw new InvalidKeyException("Invalid key");
		}

		if (!key.getAlgorithm().equals("HmacSHA256"))
		{
			throw new InvalidKeyException("Incorrect key type");
		}

		byte[] keyBytes = key.getEncoded();
		int keyLength = keyBytes.length;
		// Twice the 32-byte SHA-256 output, giving 64, which is the SHA-256 block size.
		blockLength = messageDigest.getDigestLength() * 2;

		// A key longer than a block, say 100 bytes, is hashed into its own first 32 bytes, and
		// keyLength becomes 32.
		if (keyBytes.length > blockLength)
		{
			messageDigest.reset();
			messageDigest.update(keyBytes, 0, keyBytes.length);
			keyLength = messageDigest.digest(keyBytes, 0, keyBytes.length);
		}

		// One array holds both pads: the inner pad fills the first blockLength bytes and the outer
		// pad fills the rest, 128 bytes in all; the array is reused when init is called again.
		if (keyPads == null)
		{
			keyPads = new byte[(blockLength * 2)];
		}
		else
		{
			Overwrite.overwrite(keyPads);
		}

		System.arraycopy(keyBytes, 0, keyPads, 0, keyLength);
		System.arraycopy(keyBytes, 0, keyPads, blockLength, keyLength);

		Overwrite.overwrite(keyBytes);

		// i is kept after the loop so the fills start where the key ends: for a 20-byte key, bytes
		// 20 to 63 take IPAD_BYTE and bytes 84 to 127 take OPAD_BYTE.
		int i;
		for (i=0; i < keyLength; i++)
		{
			keyPads[i] = (byte) (keyPads[i] ^ IPAD_BYTE);
			keyPads[blockLength + i] = (byte) (keyPads[blockLength + i] ^ OPAD_BYTE);
		}
		
		Arrays.fill(keyPads, i, blockLength, IPAD_BYTE);
		Arrays.fill(keyPads, i + blockLength, 2 * blockLength, OPAD_BYTE);
		
		messageDigest.reset();
		// The inner hash function is SHA-256.
		messageDigest.update(keyPads, 0, blockLength);
	}
	
	void reset()
	{
		messageDigest.reset();
		messageDigest.update(keyPads, 0, blockLength);
	}

	void update(byte[] input, int offset, int length)
	{
		messageDigest.update(input, offset, length);
	}
	
	/**
	 * Returns the number of bytes written, 32 for SHA-256, so output needs that much room from
	 * offset.
	 */
	int digest(byte[] output, int offset) throws DigestException
	{
		byte[] hmac		= new byte[messageDigest.getDigestLength()];
		int hmacLength	= messageDigest.digest(hmac, 0, hmac.length);

		messageDigest.reset();
		// The outer hash function is SHA-256.
		messageDigest.update(keyPads, blockLength, blockLength);
		messageDigest.update(hmac, 0, hmacLength);
		int length	= messageDigest.digest(output, offset, output.length - offset);
		
		Overwrite.overwrite(hmac);
		
		return length;
	}
	
	void destroy()
	{
		Overwrite.overwrite(this.keyPads);
		this.messageDigest = null;
	}
}
