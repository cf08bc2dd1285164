package com.rsa.kmc.core.util;

/**
 * This class overwrites various arrays of primitive data types. It can be used
 * in end-of-scope clean-up logic.
 * 
 * 
 */

public final class Overwrite 
{
	/**
	 * These buffers are never written, so they stay all zero. They serve as the copy source, and
	 * their lengths cap each arraycopy chunk.
	 */
	private static final byte [] zeroBytes = new byte[1024];
	private static final short [] zeroShorts = new short[512];
	private static final int [] zeroInts = new int[256];
	private static final long [] zeroLongs = new long[128];
	private static final char [] zeroChars = new char[1024];

	/**
	 * Not instantiable; only the static methods are used.
	 */
	private Overwrite()
	{
	}

	/**
	 * Overwrite each byte of 'data' with 0. Nothing is done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final byte[] data)
	{
		if (data == null) {
			return;
		}
		overwrite(data, 0, data.length);
	}
	
	/**
	 * Overwrite each byte of data from offset to length with 0. Nothing is
	 * done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final byte[] data, final int offset, final int length)
	{
		if (data == null) {
			return;
		}
		// length acts as an exclusive end index, not a count from offset. For example, offset 10
		// and length 20 clears indices 10 to 19. If length is at most offset, nothing is done.
		// Indices past the array end make arraycopy throw.
		for (int current = offset, amount = 0; (amount = length - current) > 0;) {
			// Large arrays are cleared in chunks. For example, 2500 bytes are cleared as 1024 +
			// 1024 + 452.
			if (amount > zeroBytes.length) {
				amount = zeroBytes.length;
			}
			System.arraycopy(zeroBytes, 0, data, current, amount);
			current += amount;
		}
	}
	
	/**
	 * Overwrites array of byte arrays
	 * @param data
	 */
	public static void overwrite(final byte[][] data)
	{
		if(data == null) {
			return;
		}
		// Null inner arrays are skipped by the single-array overload. The outer array's references
		// themselves are left in place.
		for (int current = 0; current < data.length; current++)
			overwrite(data[current]);
	}

	/**
	 * Overwrite each short of 'data' with 0. Nothing is done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final short[] data)
	{
		if (data == null) {
			return;
		}
		// Clears the array in chunks no longer than the zero buffer, the same as the byte version.
		for (int current = 0, amount = 0; (amount = data.length - current) > 0;) {
			if (amount > zeroShorts.length) {
				amount = zeroShorts.length;
			}
			System.arraycopy(zeroShorts, 0, data, current, amount);
			current += amount;
		}
	}

	/**
	 * Overwrite each int of 'data' with 0. Nothing is done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final int[] data)
	{
		if (data == null) {
			return;
		}
		for (int current = 0, amount = 0; (amount = data.length - current) > 0;) {
			if (amount > zeroInts.length) {
				amount = zeroInts.length;
			}
			System.arraycopy(zeroInts, 0, data, current, amount);
			current += amount;
		}
	}

	/**
	 * Overwrite each long of 'data' with 0. Nothing is done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final long[] data)
	{
		if (data == null) {
			return;
		}
		for (int current = 0, amount = 0; (amount = data.length - current) > 0;) {
			if (amount > zeroLongs.length) {
				amount = zeroLongs.length;
			}
			System.arraycopy(zeroLongs, 0, data, current, amount);
			current += amount;
		}
	}
	/**
	 * Overwrite each char of 'data' with 0. Nothing is done if 'data' is null.
	 * 
	 * @param data
	 */
	public static void overwrite(final char[] data)
	{
		if (data == null) {
			return;
		}
		for (int current = 0, amount = 0; (amount = data.length - current) > 0;) {
			if (amount > zeroChars.length) {
				amount = zeroChars.length;
			}
			System.arraycopy(zeroChars, 0, data, current, amount);
			current += amount;
		}
	}
}
