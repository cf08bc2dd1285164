/*
 * KMException subclass whose three constructors pass a cause, a message, or both straight to the
 * superclass.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

public class ClientException extends KMException   {
	/**
	 * Fixed serialization version id.
	 */
	private static final long serialVersionUID = 1L;

	public ClientException (Exception exception) {
		    super (exception);
		}

		public ClientException (String message) {
		    super (message);
		}

		public ClientException (String message, Exception exception) {
		    super (message, exception);
		}
	
		
		
}
