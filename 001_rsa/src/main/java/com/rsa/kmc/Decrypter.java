/*
 * Declares a decrypting object bound to the key returned by getKMKey. An init call comes first,
 * with or without parameters and a random source. Update calls then return or write output for
 * each chunk, and a doFinal call finishes the data, which is where padding and block-size errors
 * surface.
 */
package com.rsa.kmc;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * This object will decrypt an encrypted input and return the decrypted output.
 */
public interface Decrypter {
	public void init();
	public void init(AlgorithmParameterSpec spec);
	public void init(SecureRandom random);
	public void init(AlgorithmParameterSpec spec, SecureRandom random);
	public byte[] update(byte[] input) throws KMException;
	public byte[] update(byte[] input, int pos, int len) throws KMException;
	/**
	 * Writes output into buf from pos2 and returns the byte count; a buffer that is too small
	 * raises ShortBufferException.
	 */
	public int update(byte[] input, int pos, int len, byte[] buf, int pos2) throws KMException, ShortBufferException;
	public int update(ByteBuffer input, ByteBuffer output) throws KMException, ShortBufferException ;
	public byte[] doFinal() throws KMException, BadPaddingException, IllegalBlockSizeException;
	public byte[] doFinal(byte[] input) throws KMException, BadPaddingException, IllegalBlockSizeException;
	public byte[] doFinal(byte[] input, int pos, int len) throws KMException, BadPaddingException, IllegalBlockSizeException;
	/**
	 * Finishes with no further input, writing into output from pos.
	 */
	public int doFinal(byte[] output, int pos) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException;
	public int doFinal(ByteBuffer input, ByteBuffer output) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException;
	public int doFinal(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException;
	public void reset();
	public Provider getProvider();
	/**
	 * Lets callers size a buffer for the array-writing update and doFinal forms before calling
	 * them.
	 */
	public int getOutputSize(int inputLen);
	public int getBlockSize();
	public KMKey getKMKey();
	public void clearSensitiveData();
}
