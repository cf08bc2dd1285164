package com.rsa.kmc.transport;

/**
 * A utility class for dealing with simple, primitive types and arrays.
 */
public final class ByteArrays
{

    private ByteArrays() {
    }

    /**
     * Checks an array objects for null.
     *
     * @param a an array of objects. May be null.
     * @return <tt>false</tt> only if <tt>a</tt> is non-null and consists of
     *         only non-null objects.
     */
    public static boolean hasNull(Object[] a) {
        // A null array counts as containing a null. An empty array returns false.
        if (a == null) {
            return true;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two byte arrays at the specified intervals for equality.
     *
     * @param left first array
     * @param leftOffset start of first array
     * @param right second array
     * @param rightOffset start of second array
     * @param len length
     * @return <tt>true</tt> if equal
     */
    public static boolean regionEquals(byte[] left, int leftOffset, byte[] right, int rightOffset, int len) {
        if (left == null || right == null) {
            // Two null arrays compare equal; a null array never equals a non-null one.
            return left == null && right == null;
        }
        // A range that runs past the end of either array gives false rather than an exception. A
        // len of 0 with both arrays non-null gives true.
        if (left.length < leftOffset + len || right.length < rightOffset + len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (left[leftOffset + i] != right[rightOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the whole first array occurs in the second array at the
     * given offset.
     *
     * @param keyData bytes to look for
     * @param keyIdentifierData array to check against
     * @param keyIdentifierOffset offset into the second array
     * @return <tt>true</tt> if they match
     */
    public static boolean matchesAt(byte[] keyData, byte[] keyIdentifierData, int keyIdentifierOffset) {
        // keyData must be non-null, because its length is read before regionEquals can handle
        // null.
        return regionEquals(keyData, 0, keyIdentifierData, keyIdentifierOffset, keyData.length);
    }

    /**
     * Returns the index of the first occurrence of a byte at or after the
     * offset, or -1 if there is none.
     */
    public static int indexOfByte(byte[] src, int offset, int arrayLength, byte test) {
        // The scan runs to the end of src. An offset at or past the end returns -1.
        for (int i = offset; i < src.length; i++) {
            if (src[i] == test) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the entire contents of one byte array into another. Caller is
     * responsible for ensuring that the destination array is large enough to
     * hold the data being copied at the <tt>destinationOffset</tt>.
     *
     * @param source The array holding the data to copy.
     * @param destination destination array
     * @param destinationOffset offset into destination array
     * @return The number of bytes copied
     */
    public static int copyAll(byte[] source, byte[] destination, int destinationOffset) {
        return copyRange(source, 0, destination, destinationOffset, source.length);

    }

    /**
     * Copies bytes from one byte array into another. Caller is responsible for
     * ensuring that the destination array is large enough to hold the data
     * being copied at the <tt>destinationOffset</tt>.
     *
     * @param source The array holding the data to copy.
     * @param sourceOffset The offset where the data to copy begins.
     * @param destination The array where the data will be copied.
     * @param destinationOffset Where to place the data.
     * @param copyLength The number of bytes to be copied. This should be fewer
     *            than the difference between the size of the source and
     *            destination arrays less the offsets, but caller must ensure
     *            this.
     *
     * @return The number of bytes copied
     */
    public static int copyRange(byte[] source, int sourceOffset, byte[] destination, int destinationOffset, int copyLength) {
        // Overlapping ranges in the same array copy correctly. Out-of-range arguments throw
        // IndexOutOfBoundsException.
        System.arraycopy(source, sourceOffset, destination, destinationOffset, copyLength);
        return copyLength;
    }

    /**
     * Returns a String of all objects in a list separated by a "comma" and
     * space character.
     * @param list an array of objects.
     */
    public static String joinObjects(Object[] list) {
        StringBuilder s = new StringBuilder();
        // Null or empty input gives an empty string.
        if (list == null || list.length <= 0) {
            return s.toString();
        }

        for (int i = 0; i < list.length - 1; i++) {
            s.append(list[i].toString() + ", ");
        }

        // The last element gets no separator, so {a, b, c} gives "a, b, c" and a single element
        // gives just its own text.
        s.append(list[list.length - 1]);
        return s.toString();
    }
}
