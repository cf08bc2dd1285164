package com.rsa.kmc;

import java.io.Serializable;

/**
 * Provides a representation of a cryptographic algorithm.
 */
public abstract class Algorithm implements Serializable
{
	/**
	 * Name of the algorithm.
	 */
	private final String name;

	/**
	 * Mode of the algorithm.
	 */
	private final String mode;

	/**
	 * Key size used with the algorithm.
	 */
	private final int keySize;

	/**
	 * Initializes a new instance of <code>Algorithm</code> with the
	 * specified <code>name</code>, <code>mode</code> and
	 * <code>keySize</code>. The <code>name</code> and <code>mode</code>
	 * parameters must not be <code>null</code>.
	 *
	 * @param name		Name of the algorithm.
	 * @param mode		Mode of the algorithm.
	 * @param keySize	Key size to use with the algorithm.
	 */
	protected Algorithm(String name, String mode, int keySize)
	{
		// hashCode, equals and toString all dereference name and mode, so rejecting null here
		// keeps those methods from failing later. keySize is stored without any range check.
		if (name == null || mode == null)
		{
			throw new IllegalArgumentException("null parameter.");
		}
		this.name = name;
		this.mode = mode;
		this.keySize = keySize;
	}

	/**
	 * Returns the name of the algorithm.
	 *
	 * @return	name of the algorithm.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the mode of the algorithm.
	 *
	 * @return	mode of the algorithm.
	 */
	public String getMode()
	{
		return mode;
	}

	/**
	 * Returns the key size used with the algorithm.
	 *
	 * @return	key size used with the algorithm.
	 */
	public int getKeySize()
	{
		return keySize;
	}

	/**
	 * Returns a hash code value for this <code>Algorithm</code>.
	 *
	 * @return	hash code for this <code>Algorithm</code>.
	 */
	public int hashCode()
	{
		// Sums the three parts, so equal algorithms always hash alike. Distinct ones can still
		// collide when their sums match.
		return name.hashCode() + mode.hashCode() + keySize;
	}

	/**
	 * Compares this <code>Algorithm</code> with another object for equality.
	 * Returns <code>true</code> if and only if <code>obj</code> is an
	 * <code>Algorithm</code> instance and is equivalent to this
	 * <code>Algorithm</code> instance. Two algorithm instances are equivalent if and 
	 * only if they have the same algorithm name, mode and key size.
	 *
	 * @param obj	The object to be compared with this <code>Algorithm</code>.
	 * @return		<code>true</code> if and only if the specified object is
	 *				an <code>Algorithm</code> instance and is equivalent to
	 *				this <code>Algorithm</code> instance.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// instanceof accepts any subclass, so instances of two different subclasses with the same
		// name, mode and key size are equal.
		if (!(obj instanceof Algorithm))
		{
			return false;
		}
		Algorithm other = (Algorithm) obj;
		return name.equals(other.name) && mode.equals(other.mode) && keySize == other.keySize;
	}

	/**
	 * Returns a <code>String</code> containing a concise, human-readable
	 * description of this <code>Algorithm</code>.
	 *
	 * @return	a printable representation of this <code>Algorithm</code>.
	 */
	public String toString()
	{
		// Slash-separated, e.g. name "AES", mode "CBC" and key size 128 print as "AES/CBC/128".
		return name + "/" + mode + "/" + keySize;
	}
}
