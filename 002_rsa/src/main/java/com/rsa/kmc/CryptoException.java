package com.rsa.kmc;

/**
 * <code>CryptoException</code> is an instance of <code>KMException</code> thrown
 * when a cryptographic error occurs.
 */
public final class CryptoException
	extends KMException
{
	/**
	 * Creates a <code>CryptoException</code> with the specified message.
	 *
	 * @param message A message describing the source of the exception.
	 */
	public CryptoException(String message)
	{
		// Each constructor only forwards to KMException and the class adds no state. Handlers tell
		// a cryptographic failure apart from other KMExceptions by its type.
		super(message);
	}

	/**
	 * Creates a <code>CryptoException</code> with the specified message and
	 * cause.
	 *
	 * @param message	A message describing the source of the exception.
	 * @param cause		The underlying cause.
	 */
	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Creates a <code>CryptoException</code> with the specified cause.
	 *
	 * @param cause The underlying cause.
	 */
	public CryptoException(Throwable cause)
	{
		super(cause);
	}
}
