/*
 * Static helpers that convert between byte arrays and hex text, UTF-8 strings, one-char-per-byte
 * arrays, and big-endian integers. Every integer helper uses most-significant-byte-first order, so
 * readInt and readLong undo intToBytes, writeInt, longToBytes, writeLong and minimalIntBytes for
 * non-negative values. No helper checks offsets or lengths against the array.
 */
package com.rsa.kmc.transport;

import java.io.UnsupportedEncodingException;

public abstract class ByteUtils
{
    public static String toHex(byte[] bytes)
    {
        return toHex(bytes, 0, bytes.length);
    }

    public static String toHex(byte[] bytes, int offset, int length)
    {
        // Two hex digits per byte, high nibble first, and forDigit yields lowercase, so byte 0xAB
        // becomes "ab".
        char[] chars = new char[length * 2];
        for(int i = 0; i < length; i++)
        {
            // The & 0xF is needed because the byte is sign-extended to int before the shift:
            // (byte)0xAB >>> 4 is 0x0FFFFFFA, and masking leaves 0xA.
            chars[i*2] = Character.forDigit((bytes[i + offset] >>> 4) & 0xF, 16);
            chars[i*2 + 1] = Character.forDigit(bytes[i + offset] & 0xF, 16);
        }
        return new String(chars);
    }

    public static byte[] fromHex(String chars)
    {
        // An odd trailing character is ignored, and Character.digit accepts either case, so "0aFF"
        // gives {0x0A, (byte)0xFF}.
        byte[] bytes = new byte[chars.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(chars.charAt(i*2), 16) << 4) | Character.digit(chars.charAt(i*2 + 1), 16));
        return bytes;
    }

    public static char[] toChars(byte[] bytes)
    {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            chars[i] = (char) (bytes[i] & 0xFF);
        return chars;
    }

    public static byte[] toBytes(char[] chars)
    {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
            bytes[i] = (byte) chars[i];
        return bytes;
    }

    public static byte[] toUtf8Bytes(String str)
    {
        try
        {
            // Every Java platform must support UTF-8, so the Error branch marks an impossible
            // state rather than a recoverable failure.
            return str.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }

    public static String fromUtf8(byte[] bytes)
    {
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }

    public static String fromUtf8(byte[] bytes, int offset, int length)
    {
        try
        {
            return new String(bytes, offset, length, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }
    
    public static int readInt(byte[] bytes)
    {
        return readInt(bytes, 0, bytes.length);
    }
    
    public static int readInt(byte[] bytes, int offset, int size)
    {
        int res = 0;
        for(int i = 0; i < size; i++)
            res = (res << 8) + (bytes[i + offset] & 0xFF);
        return res;
    }
    
    public static long readLong(byte[] bytes)
    {
        return readLong(bytes, 0, bytes.length);
    }
    
    public static long readLong(byte[] bytes, int offset, int size)
    {
        long res = 0;
        // Same as readInt, but with more than eight bytes only the last eight remain.
        for(int i = 0; i < size; i++)
            res = (res << 8) + (bytes[i + offset] & 0xFF);
        return res;
    }
    
    public static int[] readInts(byte[] bytes, int offset, int size)
    {
        // Returns null rather than throwing when size is not a multiple of 4; size 8 yields two
        // ints read at offset and offset + 4.
        if(size % 4 != 0)
            return null;
        int[] res = new int[size / 4];
        for(int i = 0; i < res.length; i++)
            res[i] = readInt(bytes, offset + i * 4, 4);
        return res;
    }

    public static byte[] intToBytes(int n)
    {
        return new byte[] {
            (byte)(n >>> 24),
            (byte)((n >> 16) & 0xFF),
            (byte)((n >> 8) & 0xFF),
            (byte)(n & 0xFF)
        };
    }

    public static void writeInt(int n, byte[] buffer, int offset)
    {
        // Fills buffer[offset] through buffer[offset + 3] in the same order as intToBytes; each
        // (byte) cast keeps only the low 8 bits, so no mask is needed.
        buffer[offset + 3] = (byte)n;
        buffer[offset + 2] = (byte)(n >> 8);
        buffer[offset + 1] = (byte)(n >> 16);
        buffer[offset] = (byte)(n >> 24);
    }

    public static byte[] longToBytes(long n)
    {
        return new byte[] {
            (byte)(n >>> 56),
            (byte)((n >> 48) & 0xFF),
            (byte)((n >> 40) & 0xFF),
            (byte)((n >> 32) & 0xFF),
            (byte)((n >> 24) & 0xFF),
            (byte)((n >> 16) & 0xFF),
            (byte)((n >> 8) & 0xFF),
            (byte)(n & 0xFF)
        };
    }

    public static void writeLong(long n, byte[] buffer, int offset)
    {
        buffer[offset + 7] = (byte)n;
        buffer[offset + 6] = (byte)(n >> 8);
        buffer[offset + 5] = (byte)(n >> 16);
        buffer[offset + 4] = (byte)(n >> 24);
        buffer[offset + 3] = (byte)(n >> 32);
        buffer[offset + 2] = (byte)(n >> 40);
        buffer[offset + 1] = (byte)(n >> 48);
        buffer[offset] = (byte)(n >> 56);
    }
    
    public static byte[] minimalIntBytes(int i)
    {
        // Negative values keep all four bytes; a shortened 0xFF would read back through readInt as
        // 255, not -1.
        if(i < 0)
            return intToBytes(i);
        int byteCount = 4;
        // Each threshold drops one leading zero byte: 300 (0x12C) passes the 0x00FFFFFF and
        // 0x0000FFFF checks but not 0xFF, giving two bytes, and 0 gives the single byte {0x00}.
        if (i <= 0x00FFFFFF)
        {
            byteCount--;
            if (i <= 0x0000FFFF)
            {
                byteCount--;
                if (i <= 0x000000FF)
                {
                    byteCount--;
                }
            }
        }

        byte[] bytes = new byte[byteCount];
        for (int j = 0; j < byteCount; j++)
        {
            // The first byte takes the largest shift, (byteCount - 1) * 8 bits, so 300 becomes
            // {0x01, 0x2C}.
            bytes[j] = (byte)(i >> ((byteCount - j - 1) * 8));
        }
        return bytes;
    }
}
