package com.rsa.kmc.transport;

import com.rsa.kmc.UnsupportedCharacterException;

/*
 * Converts characters to and from their values in one of several alphabets:
 * 1 digits, 2 upper case letters, 3 lower case letters,
 * 4 upper then lower case letters (values 0-51),
 * otherwise digits, upper then lower case letters (values 0-61).
 */
public class AlphabetCodec {

	/*
	 * Returns the value of a character in the given alphabet.
	 */
	private static byte decodeChar(byte a, int alphabet)
			throws UnsupportedCharacterException {
		// In alphabets 2 and 4, upper case starts at 0; otherwise 'A' is 10, after the digits. 'a'
		// decodes to 0 in alphabet 3, 26 in alphabet 4, and 36 otherwise.
		boolean swap = (alphabet == 4 || alphabet == 2) ? true : false;
		if (a >= '0' && a <= '9')
			return (byte) (a - '0');
		else if (a >= 'A' && a <= 'Z') {
			if (swap)
				return (byte) (a - 65);
			else
				return (byte) (a - 55);
		} else if (a >= 'a' && a <= 'z') {
			if (alphabet == 3)
				return (byte) (a - 97);
			else if (alphabet == 4)
				return (byte) (a - 71);
			else
				return (byte) (a - 61);
		} else
			throw new UnsupportedCharacterException(
					"The input charecter '" + (char) a + "' is not supported.");
	}

	/*
	 * Returns the character for a value in the given alphabet.
	 */
	private static byte encodeChar(byte a, int alphabet)
			throws UnsupportedCharacterException {
		// Only alphabet 4 and the default reject out-of-range values.
		if (alphabet == 1)
			return (byte) (a + '0');
		else if (alphabet == 2)
			return (byte) (a + 0x41);
		else if (alphabet == 3)
			return (byte) (a + (0x61));
		else if (alphabet == 4) {
			if (a >= 0 && a <= 25) // regular upper case chars
				return (byte) (a + 65);
			else if (a >= 26 && a <= 51) // regular lower case chars
				return (byte) (a + 71);
			else
				throw new UnsupportedCharacterException(
						"The input charecter '" + a + "' is not supported.");
		} else {
			if (a >= 0 && a <= 9) // regular digits, upper case, lower case chars
				return (byte) (a + 48);
			else if (a >= 10 && a <= 35)
				return (byte) (a + 55);
			else if (a >= 36 && a <= 61)
				return (byte) (a + 61);
			else
				throw new UnsupportedCharacterException(
						"The input charecter '" + a + "' is not supported.");
		}
	}

	/**
	 * Converts in place, overwriting the input bytes.
	 */
	static void decodeChars(byte[] chars, int alphabet)
			throws UnsupportedCharacterException {
		for (int i = 0; i < chars.length; i++) {
			chars[i] = decodeChar(chars[i], alphabet);
		}
	}

	static void encodeChars(byte[] chars, int alphabet)
			throws UnsupportedCharacterException {
		for (int i = 0; i < chars.length; i++) {
			chars[i] = encodeChar(chars[i], alphabet);
		}
	}
}
