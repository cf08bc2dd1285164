/*
 * Checks raw input bytes against a format configuration in a fixed order. It checks for null and
 * length first, then that some characters remain beyond those the output format keeps, then the
 * allowed character class. The first rule that fails throws ProcessingException with a message
 * naming that rule; input that passes every rule returns normally.
 */
package com.rsa.kmc.transport;

public class InputValidator {

	private static final byte HYPHEN = (byte) '-';
	private static final byte SPACE = (byte) ' ';
	private static final byte UPPER_A = (byte) 'A';
	private static final byte UPPER_Z = (byte) 'Z';
	private static final byte LOWER_A = (byte) 'a';
	private static final byte LOWER_Z = (byte) 'z';
	private static final byte DIGIT_ZERO = (byte) '0';
	private static final byte DIGIT_NINE = (byte) '9';

	public InputValidator() {

	}

	/**
	 * Checks the input against the length and character rules of the given
	 * format configuration.
	 *
	 * @param inputString the input bytes
	 * @param config the format configuration
	 * @throws ProcessingException if the input violates the rules
	 */
	public void validateInput(byte[] inputString, FormatConfig config)
			throws ProcessingException {

		// config must be non-null; the assert runs only when assertions are enabled, and the next
		// line reads config in either case.
		assert (config != null);

		boolean isHyphenSpaceAllowed = config.getInputFormat().isAllowSpecial();
		int minLength = config.getInputFormat().getMinLength();
		int maxLength = config.getInputFormat().getMaxLength();
		// Only charset codes 1 (digits), 4 (letters) and 5 (letters and digits) get a character
		// check; any other value skips that check entirely.
		int keyClass = config.getInputFormat().getCharset();

		if (inputString == null) {
			throw new ProcessingException("Input Cannot be NULL");
		}

		// A FIXED format needs exactly minLength bytes and ignores maxLength; other formats accept
		// lengths from minLength to maxLength inclusive.
		if (config.getInputFormat().getName().equals("FIXED")) {
			if (inputString.length != minLength) {
				throw new ProcessingException("Input has to be of length "
						+ minLength + " Characters");
			}
		} else {
			if (inputString.length < minLength) {
				throw new ProcessingException("Input cannot be less than "
						+ minLength + " Characters");
			}
			if (inputString.length > maxLength) {
				throw new ProcessingException("Input cannot be more than "
						+ maxLength + " Characters");
			}
		}

		// The retained counts must total less than the input length, so at least one character is
		// left unretained; for example, keeping 6 first and 4 last rejects 10 bytes but accepts
		// 11.
		if ((config.getOutputFormat().getFirstCharsToRetain() + config.getOutputFormat()
				.getLastCharsToRetain()) >= inputString.length) {
			throw new ProcessingException("Input length should be greater than"
					+ " the number of characters to retain");
		}

		// check for keyclass1

		if (keyClass == 1) {
			// Bytes are checked one at a time, so a multi-byte UTF-8 character, whose bytes are
			// negative as Java bytes, fails every class check.
			for (int i = 0; i < inputString.length; i++) {
				if (isDigit(inputString[i])) {
					continue;
				} else if (!isHyphenSpaceAllowed) {
					throw new ProcessingException(
							"Only Numeric input is allowed for this key class");
				} else if (!isHyphenOrSpace(inputString[i])) {
					throw new ProcessingException(
							"Only Number, Hyphen and Space character "
									+ "are permitted in the input");
				}
			}
		}

		// check for alphabets only

		if (keyClass == 4) {
			for (int i = 0; i < inputString.length; i++) {
				if (isAlphabetic(inputString[i])) {
					continue;
				} else if (!isHyphenSpaceAllowed) {
					throw new ProcessingException(
							"Only Alphabets are allowed for this key class");
				} else if (!isHyphenOrSpace(inputString[i])) {
					throw new ProcessingException(
							"Only Alphabet, Hyphen and Space character "
									+ "are permitted in the input");
				}

			}
		}

		// check for keyclass 5

		if (keyClass == 5) {
			for (int i = 0; i < inputString.length; i++) {
				if (isDigit(inputString[i]) || isAlphabetic(inputString[i])) {
					continue;
				} else if (!isHyphenSpaceAllowed) {
					throw new ProcessingException(
							"Only Alpha-Numeric input is allowed for this key"
									+ " class");
				} else if (!isHyphenOrSpace(inputString[i])) {
					throw new ProcessingException(
							"Only Number, Alphabet, Hyphen and Space character"
									+ " are permitted in the input");
				}

			}
		}

	}

	//
	// Helper functions
	//

	private boolean isDigit(byte b) {
		// Accepts only the ASCII digits '0' to '9'.
		return (((b >= DIGIT_ZERO) && (b <= DIGIT_NINE)));
	}

	/**
	 * Accepts only the ASCII letters A to Z and a to z.
	 */
	private boolean isAlphabetic(byte b) {
		return (((b >= UPPER_A) && (b <= UPPER_Z))
				|| ((b >= LOWER_A) && (b <= LOWER_Z)));
	}

	private boolean isHyphenOrSpace(byte b) {
		return (b == HYPHEN) || (b == SPACE);
	}
}
