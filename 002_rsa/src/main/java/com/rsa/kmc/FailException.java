package com.rsa.kmc;

/**
 * <code>FailException</code> is an instance of <code>KMException</code> thrown
 * when an operation fails.
 */
public final class FailException
	extends KMException
{
	/**
	 * Creates a <code>FailException</code> with the specified message.
	 *
	 * @param message	a message describing the source of the exception.
	 */
	public FailException(String message)
	{
		// Only forwards to KMException and adds no state. This final class differs from the other
		// KMException types solely by its type.
		super(message);
	}

	/**
	 * Creates a <code>FailException</code> with the specified cause.
	 *
	 * @param cause	the underlying cause.
	 */
	public FailException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Creates a <code>FailException</code> with the specified message
	 * and cause.
	 *
	 * @param message	a message describing the source of the exception.
	 * @param cause		the underlying cause.
	 */
	public FailException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
