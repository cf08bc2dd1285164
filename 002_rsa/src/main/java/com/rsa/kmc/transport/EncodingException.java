/*
 * Checked exception carrying either a wrapped cause or a plain message.
 */
package com.rsa.kmc.transport;

public class EncodingException extends Exception {

	public EncodingException(Exception cause) {
		super(cause);
	}

	public EncodingException(String message) {

		super(message);
	}
}
