package com.rsa.kmc;

/**
 * <code>AccessDeniedException</code> is an instance of <code>KMException</code>
 * thrown when the client is not authorized to perform the requested operation.
 */
public final class AccessDeniedException
	extends KMException
{
	/**
	 * Creates a <code>AccessDeniedException</code> with the specified message.
	 *
	 * @param message	a message describing the source of the exception.
	 */
	public AccessDeniedException(String message)
	{
		// Every constructor only forwards to KMException. The class adds no state of its own, so
		// callers tell it apart by type alone, and being final it has no subclasses.
		super(message);
	}

	/**
	 * Creates a <code>AccessDeniedException</code> with the specified cause.
	 *
	 * @param cause	the underlying cause.
	 */
	public AccessDeniedException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Creates a <code>AccessDeniedException</code> with the specified message
	 * and cause.
	 *
	 * @param message	a message describing the source of the exception.
	 * @param cause		the underlying cause.
	 */
	public AccessDeniedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
