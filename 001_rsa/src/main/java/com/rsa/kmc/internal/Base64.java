/*
 * Converts between bytes and standard Base64 text, using the '+' and '/' alphabet with '='
 * padding. Both encode forms turn each group of three bytes into four characters and pad a short
 * last group. Both decode forms reverse this through DECODE_TABLE, which is indexed by character
 * minus '+', and throw TransportException on a bad length or a bad character. encodedLength and
 * decodedLength size the buffers for the array forms, and the String overloads go through
 * AsciiCodec for text.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.TransportException;

import java.io.UnsupportedEncodingException;

/**
 * Utility to perform Base64 encoding and decoding.
 */
public final class Base64 {

    private static final String BAD_FORMAT_MESSAGE = "Badly formatted Base64 byte.";
    
    public static final char PAD_CHAR = '=';
    /**
     * Index of '=' in ALPHABET_BYTES, which holds the 64 alphabet bytes followed by '='. It is
     * also the DECODE_TABLE entry for '=', so the decoders can tell padding apart from the data
     * values 0 to 63.
     */
    public static final int PAD_VALUE = 0x40;
    
    private static final char[] ALPHABET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Encoded as ISO-8859-1 so that each character becomes exactly one byte, which keeps index 64
     * on '='.
     */
    private static final byte[] ALPHABET_BYTES = getBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=", "8859_1");  
    
    /**
     * Marks the table slots for characters between '+' and 'z' that are not in the alphabet.
     */
    private static final byte INVALID_DECODE = -1;
    /** 0x2B **/
    private static final byte MIN_DECODE_CHAR = '+'; 
    /** 0x7A **/
    private static final byte MAX_DECODE_CHAR = 'z';
    
    /**
     * Holds one entry per character from '+' (0x2B) to 'z' (0x7A), 80 in all; for example 'A' is
     * 0x41, so it sits at 0x41 - 0x2B = 22 and maps to 0.
     */
    private static final byte[] DECODE_TABLE = {
    /*'+'*/ 62, INVALID_DECODE, INVALID_DECODE, INVALID_DECODE, 63,
    /*'0'*/ 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
    INVALID_DECODE, INVALID_DECODE, INVALID_DECODE, PAD_VALUE, INVALID_DECODE,
            INVALID_DECODE, INVALID_DECODE,
    /*'A'*/ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
    /*'N'*/ 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
    /*'Z'*/ 25, INVALID_DECODE, INVALID_DECODE, INVALID_DECODE,
            INVALID_DECODE, INVALID_DECODE, INVALID_DECODE,
    /*'a'*/ 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
    /* 'n' */ 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
    /*'z'*/ 51
    };
    
    private Base64() {
    }
    
    /**
     * Falls back to the platform default charset when the named one is not supported, so the
     * static fields above can still be built.
     */
    public static byte[] getBytes(String string, String charsetName) {
        try {
            return string.getBytes(charsetName);
        } catch (UnsupportedEncodingException ex) {
            return string.getBytes();
        }
    }
    
    /** 
     * @param originalLength
     * @return Length of the Base64 encoding of that many bytes.
     */
    public static int encodedLength(int originalLength) {
        
        // Each full group of three bytes gives four characters, and one or two bytes left over
        // give one more padded group of four; for 5 bytes, leftover is 2, 3 / 3 * 4 = 4, and
        // adding 4 gives 8.
        int leftover = originalLength % 3;
        int encodedLength = (originalLength - leftover) / 3 * 4;
                
        if (leftover > 0) {
            encodedLength += 4;
        }
        
        return encodedLength;
        
    }
    
    /**
     * @param encodedLength
     * @return Number of bytes this encoded byte array length decodes to.
     */
    public static int decodedLength(int encodedLength) {
        if (encodedLength == 0) {
            return 0;
        }
        
        // Gives an upper bound, not the exact size, because pad characters are counted as data: 8
        // characters give 6 even when the text ends in "==" and holds only 4 bytes. A length that
        // is not a multiple of 4 is rounded up by a full 3.
        int leftover = encodedLength % 4;
        int decodedLength = ((encodedLength - leftover) * 3) / 4;
                
        if (leftover > 0) {
            decodedLength += 3;
        }
        
        return decodedLength;
    }

    public static String encode(String bytes) {
        return encode(AsciiCodec.toUtf8Bytes(bytes));
    }
    
    public static String encode(byte[] bytes) {
        
        // bytePhase is the position of the current byte within its group of three, and each phase
        // emits the characters that this byte completes.
        StringBuffer buffer = new StringBuffer();
        int bytePhase = 0;
        for (int i = 0; i < bytes.length; i++) {
            switch (bytePhase) {
            case 0:
                // The & masks are needed because Java bytes are signed and >> copies the sign bit;
                // for 0xFF, >> 2 gives -1, and & 0x3F brings it to 63.
                buffer.append(ALPHABET_CHARS[(bytes[i] >> 2) & 0x3F]);
                break;
            case 1:
                buffer.append(ALPHABET_CHARS[
                            ((bytes[i - 1] << 4) & 0x30) | ((bytes[i] >> 4) & 0x0F)]);
                break;
            case 2:
                buffer.append(
                        ALPHABET_CHARS[((bytes[i - 1] << 2) & 0x3C) | ((bytes[i] >> 6) & 0x03)]);
                buffer.append(ALPHABET_CHARS[bytes[i] & 0x3F]);
                // Set to -1 so that the increment below starts the next group at phase 0.
                bytePhase = -1;
                break;
            }
            
            bytePhase++;
        }
        
        // The phase after the loop tells how many bytes of the last group are left. Phase 1 leaves
        // two spare bits, giving one character and "=="; phase 2 leaves four, giving one character
        // and "=". For "Ma" (0x4D, 0x61) the loop writes "TW", then phase 2 adds 'E' from the low
        // four bits of 0x61 and a '=', giving "TWE=".
        switch (bytePhase) {
        case 1:
            buffer.append(ALPHABET_CHARS[(bytes[bytes.length - 1] << 4) & 0x30]);
            buffer.append(PAD_CHAR);
            buffer.append(PAD_CHAR);
            break;
        case 2:
            buffer.append(ALPHABET_CHARS[(bytes[bytes.length - 1] << 2) & 0x3C]);
            buffer.append(PAD_CHAR);
            break;
        case 0:
            /* NOOP */
        }
        
        return buffer.toString();
    }
    
    public static int encode(
            byte[] input,
            int inputOffset,
            int inputLength,
            byte[] output,
            int outputOffset) {
        // Returns 0 for an empty or negative length without touching output. Otherwise the caller
        // must leave encodedLength(inputLength) bytes free in output from outputOffset, and
        // nothing here checks that.
        if (inputLength < 1) {
            return 0;
        }
        
        int runningOffset = outputOffset;
        int leftOver = inputLength % 3;
        // Exclusive end index of the whole three-byte groups; the one or two bytes after it are
        // handled by the switch below.
        int modulo3Length = inputOffset + inputLength - leftOver;
        
        for (int i = inputOffset; i < modulo3Length; i += 3) {
            output[outputOffset++] = ALPHABET_BYTES[((input[i] >> 2) & 0x3F)];
            output[outputOffset++] = ALPHABET_BYTES[((input[i] << 4) & 0x30)
                    | ((input[i + 1] >> 4) & 0x0F)];
            output[outputOffset++] = ALPHABET_BYTES[((input[i + 1] << 2) & 0x3C)
                    | ((input[i + 2] >> 6) & 0x03)];
            output[outputOffset++] = ALPHABET_BYTES[(input[i + 2] & 0x3F)];
        }
        
        switch (leftOver) {
        case 1:
            output[outputOffset++] = ALPHABET_BYTES[(input[modulo3Length] >> 2) & 0x3F];
            output[outputOffset++] = ALPHABET_BYTES[(input[modulo3Length] << 4) & 0x30];
            output[outputOffset++] = ALPHABET_BYTES[PAD_VALUE];
            output[outputOffset++] = ALPHABET_BYTES[PAD_VALUE];
            break;
        case 2:
            output[outputOffset++] = ALPHABET_BYTES[(input[modulo3Length] >> 2) & 0x3F];
            output[outputOffset++] = ALPHABET_BYTES[(input[modulo3Length] << 4) & 0x30
                    | (input[modulo3Length + 1] >> 4) & 0xF];
            output[outputOffset++] = ALPHABET_BYTES[
                    (input[modulo3Length + 1] << 2) & 0x3C];
            output[outputOffset++] = ALPHABET_BYTES[PAD_VALUE];
            break;
        case 0: /* NOOP */
        }
        
        // outputOffset has been advanced, so its difference from the starting offset is the count
        // of bytes written, which equals encodedLength(inputLength).
        return outputOffset - runningOffset;
    }
    
    public static byte[] decode(String base64Bytes) throws TransportException {
        int base64Length = base64Bytes.length();
        if (base64Length == 0) {
            return new byte[0];
        }
            
        // Only complete four-character groups are decoded, so a string such as "ABC" is rejected.
        if (base64Length % 4 != 0) {
            throw new TransportException(BAD_FORMAT_MESSAGE);
        }
        char[] base64Chars = base64Bytes.toCharArray();
        // Equal to length * 3 / 4, the size before the padding is subtracted.
        int dataLength = (base64Length * 6) / 8;
        
        int paddingValue = 0;
        if (base64Chars[base64Length - 1] == PAD_CHAR) {
            paddingValue = 1;
        }
        
        // Checked after the last character, so "==" sets 2 and overrides the 1 set above.
        if (base64Chars[base64Length - 2] == PAD_CHAR) {
            paddingValue = 2;
        }
        
        byte[] dataBytes = new byte[dataLength - paddingValue];
        
        int dataOffset = 0;
        int bytePhase = 0;
        // Pad characters are left out of the loop, so an '=' met here lies before the end and is
        // rejected below, along with characters outside the alphabet.
        for (int i = 0; i < base64Length - paddingValue; i++) {
            char next = base64Chars[i];
            if ((next < MIN_DECODE_CHAR) || (next > MAX_DECODE_CHAR)) {
                throw new TransportException("Invalid Base64 character: " 
                        + (int) next);
            }
            
            byte next2 = DECODE_TABLE[next - MIN_DECODE_CHAR];
            if (next2 == INVALID_DECODE || next2 == PAD_VALUE) {
                throw new TransportException("Invalid Base64 character: " 
                        + (int) next);
            }
            
            // Each character adds six bits. Phase 0 fills the top six bits of a byte, phases 1 and
            // 2 finish a byte and start the next, and phase 3 fills the low six bits.
            switch (bytePhase) {
            case 0:
                dataBytes[dataOffset] = (byte) ((next2 << 2) & 0xFC);
                break;
            case 1:
                dataBytes[dataOffset++] |= (byte) ((next2 >> 4) & 0x03);
                // On the last data character the spare bits belong to no byte, and the array has
                // no slot for them; for "TWE=" the array holds 2 bytes, and at 'E' (i = 2) writing
                // index 2 would overflow.
                if (i != base64Length - paddingValue - 1) {
                    dataBytes[dataOffset] = (byte) ((next2 << 4) & 0xF0);
                }
                break;
            case 2:
                dataBytes[dataOffset++] |= (byte) ((next2 >> 2) & 0x0F);
                if (i != base64Length - paddingValue - 1) {
                    dataBytes[dataOffset] = (byte) ((next2 << 6) & 0xC0);
                }
                break;
            case 3:
                dataBytes[dataOffset++] |= (byte) (next2 & 0x3F);
                bytePhase = -1;
                break;
            }
            bytePhase++;
        }
        
        return dataBytes;
    }
    
    public static int decode(
            byte[] input,
            int inputOffset,
            int inputLength,
            byte[] output,
            int outputOffset) throws TransportException {

        // Unlike the String form, this needs the caller to leave three bytes per group of four in
        // output; the exact count written is returned.
        if (inputLength == 0) {
            return 0;
        }
        
        if (inputLength % 4 != 0) {
            throw new TransportException(BAD_FORMAT_MESSAGE);
        }
        
        int runningOffset = outputOffset;
        byte a;
        byte b;
        byte c;
        byte d;
        for (int i = 0; i < inputLength; i += 4) {
            // Bytes of 0x80 and above are negative in Java, so they also fail the lower-bound
            // test.
            if ((input[inputOffset + i] < MIN_DECODE_CHAR) || 
                    (input[inputOffset + i + 1] < MIN_DECODE_CHAR) || 
                    (input[inputOffset + i + 2] < MIN_DECODE_CHAR) || 
                    (input[inputOffset + i + 3] < MIN_DECODE_CHAR) || 
                    (input[inputOffset + i] > MAX_DECODE_CHAR) || 
                    (input[inputOffset + i + 1] > MAX_DECODE_CHAR) || 
                    (input[inputOffset + i + 2] > MAX_DECODE_CHAR) || 
                    (input[inputOffset + i + 3] > MAX_DECODE_CHAR)) {
                throw new TransportException("Badly formatted Base64 byte array.");
            }
            
            a = DECODE_TABLE[input[inputOffset + i] - MIN_DECODE_CHAR];
            b = DECODE_TABLE[input[inputOffset + i + 1] - MIN_DECODE_CHAR];
            c = DECODE_TABLE[input[inputOffset + i + 2] - MIN_DECODE_CHAR];
            d = DECODE_TABLE[input[inputOffset + i + 3] - MIN_DECODE_CHAR];
            if (a == INVALID_DECODE || b == INVALID_DECODE || c == INVALID_DECODE
                    || d == INVALID_DECODE) {
                throw new TransportException(BAD_FORMAT_MESSAGE);
            }
            
            // Padding is allowed only in the third and fourth positions of a group.
            if (a == PAD_VALUE || b == PAD_VALUE) {
                throw new TransportException(BAD_FORMAT_MESSAGE);
            }
            
            output[outputOffset++] = (byte) ((a << 2) & 0xFC | (b >> 4) & 0x03);
            // A pad ends decoding: the loop stops at the first group that holds '=', so any groups
            // after it are not read.
            if (c == PAD_VALUE) {
                break;
            }
            
            output[outputOffset++] = (byte) ((b << 4) & 0xF0 | (c >> 2) & 0x0F);
            if (d == PAD_VALUE) {
                break;
            }
            
            output[outputOffset++] = (byte) ((c << 6) & 0xC0 | (d & 0x3F));
        }
        
        return outputOffset - runningOffset;
    }
    
    /** 
     * Returns an Ascii String representation of the decoded Base64 byte array.  
     * 
     * Note, that you will only ever want to use this method if you encoded an 
     * Ascii String representation in the first place.
     */
    public static String decodeToString(String base64Bytes) throws TransportException {
        return AsciiCodec.fromUtf8(decode(base64Bytes));
    }
}
