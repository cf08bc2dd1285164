/*
 * Static helpers that convert between bytes and text (hex, one char per byte, UTF-8) and between
 * big-endian byte sequences and int or long values. Readers fold bytes most significant first, and
 * encoders and writers emit that same order, so readInt on the output of encodeInt gives back the
 * original value. The class is abstract and is used only through its static methods.
 */
package com.rsa.kmc.internal;

import java.io.UnsupportedEncodingException;

public abstract class AsciiCodec {

    /**
     * Each byte becomes exactly two lowercase hex digits, so {0x0A, 0xFF} gives "0aff" and an
     * empty array gives an empty string.
     */
    public static String toHex(byte[] value) {
        String hexValue;
        StringBuffer buffer = new StringBuffer();
        int valueLength = value.length;

        // valueLength counts down to zero while ix walks forward, so the loop runs once per byte.
        for (int ix = 0; valueLength > 0; ++ix) {
            // Masking with 0xFF stops negative bytes from sign-extending; without it, 0xFF would
            // print as ffffffff.
            hexValue = Integer.toHexString(0xFF & value[ix]);
            // Single-digit results are zero-padded so every byte takes two characters.
            if (hexValue.length() == 1) buffer = buffer.append("0");
            buffer = buffer.append(hexValue);
            --valueLength;
        }

        return buffer.toString();
    }

    /**
     * Maps each byte to the char with the same unsigned value (0 to 255), so byte 0xE9 becomes
     * char 0x00E9 rather than a negative code.
     */
    public static char[] toChars(byte[] bytes) {
        char[] chars;
        chars = new char[bytes.length];

        for (int ix = 0; ix < bytes.length; ++ix) {
            chars[ix] = (char)(bytes[ix] & 0xFF);
        }

        return chars;
    }

    /**
     * Inverse of toChars for chars up to 0xFF; a higher char keeps only its low eight bits, so
     * 0x0141 becomes 0x41.
     */
    public static byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];

        for (int ix = 0; ix < chars.length; ++ix) {
            bytes[ix] = (byte)(chars[ix]);
        }

        return bytes;
    }

    /**
     * The checked exception is rethrown as an Error because every Java platform is required to
     * support UTF-8.
     */
    public static byte[] toUtf8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        }
        // Can't happen.
        catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static String fromUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        }
        // Can't happen.
        catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static String fromUtf8(byte[] buf, int start, int length) {
        try {
            return new String(buf, start, length, "UTF-8");
        }
        // Can't happen.
        catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static int readInt(byte[] bytes) {
        return readInt(bytes, 0, bytes.length);
    }

    /**
     * Shifts the running value left one byte and adds the next unsigned byte, most significant
     * first: {0x01, 0x02} gives 0x0102 = 258. With more than four bytes the earlier ones are
     * shifted out, and a zero length returns 0.
     */
    public static int readInt(byte[] bytes, int bytesOffset, int bytesLen) {
        int value = 0;
        for (int ix = 0; ix < bytesLen; ++ix) {
            value = (value << 8) + (bytes[ix + bytesOffset] & 0xFF);
        }
        return value;
    }

    public static long readLong(byte[] bytes) {
        return readLong(bytes, 0, bytes.length);
    }

    /**
     * Same folding as readInt but into a long, so up to eight bytes are kept; {0x00, 0x01, 0x00}
     * gives 256.
     */
    public static long readLong(byte[] bytes, int bytesOffset, int bytesLen) {
        long value = 0;
        for (int ix = 0; ix < bytesLen; ++ix) {
            value = (value << 8) + (bytes[ix + bytesOffset] & 0xFF);
        }
        return value;
    }

    /**
     * Splits length bytes starting at offset into consecutive four-byte big-endian ints; 8 bytes
     * give two ints, and any length that is not a multiple of 4, such as 6, gives null.
     */
    public static int[] readIntArray(byte[] bytes, int offset, int length) {
        if (length % 4 != 0) return null;
        int[] ints = new int[length / 4];
        for (int ix = 0; ix < ints.length; ++ix) {
            ints[ix] = readInt(bytes, offset + (ix * 4), 4);
        }
        return ints;
    }

    /**
     * Four bytes, most significant first: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] encodeInt(int value) {
        return new byte[]{
                (byte)(value >>> 24),
                (byte)((value >> 16) & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)(value & 0xFF)
        };
    }

    /**
     * Writes the same four bytes as encodeInt into destination[offset] through destination[offset
     * + 3], so the array must have room for all four.
     */
    public static void writeInt(int value, byte[] destination, int offset) {
        destination[offset + 3] = (byte)(value);
        destination[offset + 2] = (byte)(value >> 8);
        destination[offset + 1] = (byte)(value >> 16);
        destination[offset] = (byte)(value >> 24);
    }

    public static byte[] encodeLong(long value) {
        return new byte[]{
                (byte)(value >>> 56),
                (byte)((value >> 48) & 0xFF),
                (byte)((value >> 40) & 0xFF),
                (byte)((value >> 32) & 0xFF),
                (byte)((value >> 24) & 0xFF),
                (byte)((value >> 16) & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)(value & 0xFF)
        };
    }

    public static void writeLong(long value, byte[] destination, int offset) {
        destination[offset + 7] = (byte)(value);
        destination[offset + 6] = (byte)(value >> 8);
        destination[offset + 5] = (byte)(value >> 16);
        destination[offset + 4] = (byte)(value >> 24);
        destination[offset + 3] = (byte)(value >> 32);
        destination[offset + 2] = (byte)(value >> 40);
        destination[offset + 1] = (byte)(value >> 48);
        destination[offset] = (byte)(value >> 56);
    }

    /**
     * Returns the fewest big-endian bytes that hold a non-negative value: 0 and 0xFF take one
     * byte, 0x1234 takes two {0x12, 0x34}, and 0x01000000 takes four. Negative values always take
     * the full four bytes.
     */
    public static byte[] encodeMinimalInt(int value) {
        if (value < 0) return AsciiCodec.encodeInt(value);

        int occupiedBytes = 4;
        if (value <= 0x00FFFFFF) {
            --occupiedBytes;
            if (value <= 0x0000FFFF) {
                --occupiedBytes;
                if (value <= 0x000000FF) {
                    --occupiedBytes;
                }
            }
        }

        byte[] int_bytes = new byte[occupiedBytes];
        for (int i = 0; i < occupiedBytes; i++) {
            // index counts down from the most significant kept byte, so int_bytes[0] gets the
            // highest one.
            int index = occupiedBytes - i - 1;
            int_bytes[i] = (byte) (value >>> (index * 8));
        }

        return int_bytes;
    }
}
