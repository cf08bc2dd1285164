/*
 * Frames byte arrays with four-byte little-endian length prefixes, either one array alone or three
 * arrays laid end to end, and reads one framed array back from a given offset.
 */
package com.rsa.kmc.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LengthPrefixer {
	private static final int LENGTH_PREFIX_SIZE = 4;

	/**
	 * For example, input {7, 8, 9} gives {3, 0, 0, 0, 7, 8, 9}: the length with its low byte
	 * first, then the input.
	 */
	byte[] withLengthPrefix(byte[] input) {
		byte[] lengthPrefix = encodeLength(input);
		byte[] message = new byte[LENGTH_PREFIX_SIZE + input.length];

		System.arraycopy(lengthPrefix, 0, message, 0, lengthPrefix.length);
		System.arraycopy(input, 0, message, lengthPrefix.length, input.length);

		return message;
	}

	byte[] concatWithLengths(
			byte[] ephemeralPublicKey,
			byte[] encapsulatedKey,
			byte[] ciphertext
	) {
		// These checks run only when assertions are enabled. Without them, a null argument fails
		// with a NullPointerException when its length is read.
		assert ephemeralPublicKey != null;
		assert ciphertext != null;

		byte[] lengthEphemeralPublicKey = encodeLength(ephemeralPublicKey);
		byte[] lengthEncapsulatedKey = encodeLength(encapsulatedKey);
		byte[] lengthCiphertext = encodeLength(ciphertext);
		// The layout is len1, ephemeralPublicKey, len2, encapsulatedKey, len3, ciphertext, and
		// each offset is the sum of everything before it. For example, inputs of 65, 32 and 16
		// bytes give 4+65+4+32+4+16 = 125 bytes.
		byte[] message = new byte[LENGTH_PREFIX_SIZE + ephemeralPublicKey.length + LENGTH_PREFIX_SIZE + encapsulatedKey.length + LENGTH_PREFIX_SIZE + ciphertext.length];

		System.arraycopy(lengthEphemeralPublicKey, 0, message, 0, lengthEphemeralPublicKey.length);
		System.arraycopy(ephemeralPublicKey, 0, message, lengthEphemeralPublicKey.length, ephemeralPublicKey.length);

		System.arraycopy(lengthEncapsulatedKey, 0, message, lengthEphemeralPublicKey.length + ephemeralPublicKey.length, lengthEncapsulatedKey.length);
		System.arraycopy(encapsulatedKey, 0, message, lengthEphemeralPublicKey.length + ephemeralPublicKey.length + lengthEncapsulatedKey.length, encapsulatedKey.length);

		System.arraycopy(lengthCiphertext, 0, message, lengthEphemeralPublicKey.length + ephemeralPublicKey.length + lengthEncapsulatedKey.length + encapsulatedKey.length, lengthCiphertext.length);
		System.arraycopy(ciphertext, 0, message, lengthEphemeralPublicKey.length + ephemeralPublicKey.length + lengthEncapsulatedKey.length + encapsulatedKey.length + lengthCiphertext.length, ciphertext.length);

		return message;
	}

	/**
	 * Returns only the payload. To reach the next field the caller advances startIndex by 4 plus
	 * the returned length, for example from 0 to 69 after a 65-byte ephemeral key.
	 */
	byte[] readLengthPrefixed(int startIndex, byte[] source) {
		int length;
		byte[] lengthBytes = new byte[LENGTH_PREFIX_SIZE];
		System.arraycopy(source, startIndex, lengthBytes, 0, LENGTH_PREFIX_SIZE);

		ByteBuffer lengthBuffer = ByteBuffer.wrap(lengthBytes);
		lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
		length = lengthBuffer.getInt();

		// A negative decoded length throws NegativeArraySizeException, and a length running past
		// the end of source throws ArrayIndexOutOfBoundsException.
		byte[] lengthPrefixedBytes = new byte[length];
		System.arraycopy(source, startIndex + LENGTH_PREFIX_SIZE, lengthPrefixedBytes, 0, length);
		return lengthPrefixedBytes;
	}

	private byte[] encodeLength(byte[] bytes) {
		assert bytes != null;

		ByteBuffer buffer = ByteBuffer.allocate(LENGTH_PREFIX_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(bytes.length);
		return buffer.array();
	}
}
