/*
 * KMException subtype that wraps a message, a cause, or both. Each constructor passes its
 * arguments unchanged to the matching KMException constructor.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

public class KMWrapException extends KMException {

	private static final long serialVersionUID = 1L;
	
	public KMWrapException(Exception cause) {
		super(cause);
	}

	public KMWrapException(String message) {
		super(message);
	}

	public KMWrapException(String message, Exception cause) {
		super(message, cause);
	}

	public KMWrapException(Throwable cause) {
		super(cause);
	}

	public KMWrapException(String message, Throwable cause) {
		super(message, cause);
	}

}
