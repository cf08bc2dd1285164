package com.rsa.kmc.transport;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Class for generating and handling IVs/TWEAKs
 *
 */
public class IvTweaks
{

	/**
	 * generateIv and buildTweak hard-code 8 rather than using this constant. Changing it alone
	 * makes isValidIv reject the values they produce.
	 */
	private static final int ivLength = 8; 

	private static final String INVALID_IV_MESSAGE =
			"Invalid IV/Tweak found. IV/Tweak should be of length " +
			ivLength + " bytes and not null"; 

	/**
	 * Generate an IV with/from the specified SecureRandom
	 * 
	 * @param random SecureRandom to use to generate the IV
	 * @return byte array containing this IV
	 */
	public byte[] generateIv( SecureRandom random )
	{
		// The assert runs only with assertions enabled. Otherwise a null random throws
		// NullPointerException in nextBytes.
		assert (random != null);
		return randomBytes(random);
	}

	/**
	 * Generate the new random byte array for IV.
	 * 
	 * @param random
	 * @return
	 */
	private byte[] randomBytes( SecureRandom random ) {
		byte[] ivBytes = new byte[8];
		random.nextBytes(ivBytes);
		return ivBytes;
	}

	/**
	 * Checks if AlgorithmParameterSpec is parameter is IvParameterSpec
	 * 
	 * @param parameterSpec
	 * @return true if AlgorithmParameterSpec is IvParameterSpec
	 */
	public boolean isIvSpec( AlgorithmParameterSpec parameterSpec )
	{
		// instanceof is already false for null, so a null spec returns false.
		return (parameterSpec == null
				|| !(parameterSpec instanceof IvParameterSpec)) ? false : true;
	}

	/**
	 * Validate the IV and returns if valid.
	 * 
	 * @param parameterSpec - AlgorithmParameterSpec
	 * @return the IV as byte array
	 */
	public byte[] getIv( AlgorithmParameterSpec parameterSpec )
			throws KMWrapException
	{
		byte[] iv = null;
		
		// A null spec or a non-IV spec returns null without throwing. Only an IV spec holding an
		// IV that is missing or not 8 bytes long throws.
		if (parameterSpec == null
				|| !(parameterSpec instanceof IvParameterSpec))
			return iv;
		iv = ((IvParameterSpec) parameterSpec).getIV();
		if(isValidIv(iv))
			return iv;
		else
			throw new KMWrapException(INVALID_IV_MESSAGE);
	}

	/**
	 * Return if IV is valid IV
	 * 
	 * @param iv needs to be validated
	 * @return true is the passed iv is valid
	 */
	public boolean isValidIv(final byte[] iv) {
		return iv != null && iv.length == ivLength;
	}
	public byte[] buildTweak(final byte[] input, final int numRetainedBegin, 
			final int numRetainedEnd)  throws ProcessingException
	{
		
		if(input == null)
			throw new ProcessingException("Input is null");
		else if(input!=null &&
				input.length < (numRetainedBegin + numRetainedEnd))
			throw new ProcessingException(
					"Input length insufficient to retain characters");
		else
		{
			String extractedChars = "";
			byte[] returnByte = null;
			for(int i=0;i<numRetainedBegin;i++)
			{
				// Appending a byte to a String adds its decimal text, so the tweak is built from
				// digit characters rather than raw bytes. For example, input 1..10 with 3 kept at
				// each end gives "123" + "8910" = "1238910". That is only 7 characters, so
				// ProcessingException is thrown.
				extractedChars+=input[i];
			}
			for(int i=input.length-numRetainedEnd; i<input.length;i++)
			{
				extractedChars+=input[i];
			}
			try
			{
				// The text holds only digits and '-', so UTF-8 gives one byte per character. Only
				// the first 8 are kept and the rest are dropped.
				byte[] extractedBytes = extractedChars.getBytes("UTF-8");
				returnByte=new byte[8];
				if (extractedBytes.length < 8) {
					throw new ProcessingException(
							"Insufficient number of retained characters to generate TWEAK");
				}
				for(int i=0;i<8;i++){
					returnByte[i]=extractedBytes[i];
				}
			} catch(UnsupportedEncodingException e)
			{
				// Not expected, UTF-8 is always supported
				throw new RuntimeException(e) ;
			}
			return returnByte;
		}
	}
}
