package com.rsa.kmc.transport;

import com.rsa.kmc.TransportException;

import java.io.UnsupportedEncodingException;

/**
 * Base 64 encoding and decoding using the RFC 2045 alphabet. Every group of
 * 3 bytes is encoded as 4 characters, padded with '=' at the end.
 *
 */
public final class Base64
{
    /**
     * Index 0 to 63 maps a 6-bit group to its character; only the String encoder uses this table.
     */
    private static final char[] ENCODE_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final String BAD_FORMAT_MESSAGE = "Badly formatted Base64 byte.";

    /**
     * The character used to pad base-64 characters if not within 0-63 range.
     */
    public static final char PAD_CHAR = '=';

    /**
     * The byte value used to pad base-64 characters if not within 0-63 range.
     */
    public static final int PAD_MARKER = 0x40;

    /**
     * Same alphabet with PAD_CHAR appended at index 64, so ENCODE_BYTES[PAD_MARKER] yields '='.
     * ISO-8859-1 keeps every character at one byte.
     */
    private static final byte[] ENCODE_BYTES = getBytesInEncoding("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" + PAD_CHAR, "8859_1");

    private static final byte INVALID_MARK = -1;
    /**
     * 43 is '+' and 122 is 'z', the lowest and highest alphabet characters. DECODE_TABLE is
     * indexed by character minus DECODE_MIN.
     */
    private static final byte DECODE_MIN = 43;
    private static final byte DECODE_MAX = 122;
    /**
     * Entry 18 ('=' is 61, and 61 - 43 is 18) holds PAD_MARKER. Characters inside the range but
     * outside the alphabet hold INVALID_MARK.
     */
    private static final byte[] DECODE_TABLE = {
            62, INVALID_MARK, INVALID_MARK, INVALID_MARK, 63,
            52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
            INVALID_MARK, INVALID_MARK, INVALID_MARK, PAD_MARKER, INVALID_MARK, INVALID_MARK, INVALID_MARK,
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            INVALID_MARK, INVALID_MARK, INVALID_MARK, INVALID_MARK, INVALID_MARK, INVALID_MARK,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
            39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };

    private Base64() {
    }

    /**
     * Get the byte array for a string implied by a character set, or a default
     * character set if that fails.
     *
     * @param text The text to make bytes out of.
     * @param charSet The character set to use.
     * @return The bytes for the given string.
     */
    public static byte[] getBytesInEncoding(String text, String charSet) {
        // If the named charset is unsupported, the platform default is used instead, so the result
        // can then differ between platforms.
        try {
            return text.getBytes(charSet);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Encodes a text string.
     * @param text the string to be encoded.
     * @return encoded string.
     */
    public static String encodeString(String text) {
        byte[] textBytes = ByteUtils.toUtf8Bytes(text);
        return encode(textBytes);
    }

    /**
     * Encodes a chunk of information.
     * @param textBytes data to be encoded.
     * @return string with encoded information.
     */
    public static String encode(byte[] textBytes) {
        StringBuilder retString = new StringBuilder();
        /*
         * primitive state machine converting 3 bytes to four characters using
         * masks.
         */
        int state = 0;
        // State is the position within each 3-byte group: 0, 1, 2, then back to 0. The masks strip
        // the sign extension Java applies when shifting a negative byte; for example (byte) 0xFF
        // >> 2 is -1, and masking gives 63.
        for (int i = 0; i < textBytes.length; i++) {
            switch (state) {
            case 0:
                // take first 6 bits.
                retString.append(ENCODE_TABLE[(textBytes[i] >> 2) & 0x3F]);
                break;
            case 1:
                // take the last 2 bits of prev and first 4 of this
                retString.append(ENCODE_TABLE[(textBytes[i - 1] << 4 & 0x30)
                        | ((textBytes[i] >> 4) & 0x0F)]);
                break;
            case 2:
                // take the last 4 bits of prev and first 2 of this
                retString.append(ENCODE_TABLE[(textBytes[i - 1] << 2) & 0x3C
                        | ((textBytes[i] >> 6) & 0x03)]);
                // take the last 6 bits of this
                retString.append(ENCODE_TABLE[textBytes[i] & 0x3F]);
                // Set to -1 so the increment below brings it back to 0.
                state = -1;
                break;
            default:
                break;
            }
            state++;
        }

        // use the transition out of the state to determine the end group.
        switch (state) {
        case 1:
            // take the last 2 bits from this
            retString.append(ENCODE_TABLE[(textBytes[textBytes.length - 1] << 4) & 0x30]);
            retString.append(PAD_CHAR);
            retString.append(PAD_CHAR);
            break;
        case 2:
            // take the last 4 bits from this
            retString.append(ENCODE_TABLE[(textBytes[textBytes.length - 1] << 2) & 0x3c]);
            retString.append(PAD_CHAR);
            break;
        default:
            break;
        }

        return retString.toString();
    }

    /**
     * Encodes an array of input bytes starting at offset and writes the
     * resulting bytes to the specified output byte array, starting at offset
     * outOffset.
     *
     * @param inData input data
     * @param offset starting offset for input data
     * @param len count of bytes to read from the input data
     * @param outData result encoded in base64
     * @param outOffset offset in out to start writing
     *
     * @return the number of bytes put into the output array, for convenience
     *         reporting
     */
    public static int encodeBytes(byte[] inData, int offset, int len, byte[] outData, int outOffset) {
        // Zero or negative len writes nothing. outData needs encodedLength(len) bytes free from
        // outOffset.
        if (len < 1) {
            return 0;
        }
        int origOutOffset = outOffset;

        /*
         * inIter is the position in the input data at which the final partial
         * group starts.
         */
        int partialBytes = len % 3;
        // Example: len 5 gives partialBytes 2 and inIter 3, so one full group plus one padded
        // group, 8 bytes written.
        int inIter = len - partialBytes;

        /*
         * Encode each group of three input bytes, and place the output pieces
         * into the out array.
         */
        for (int i = 0; i < inIter; i += 3) {
            outData[outOffset++] = ENCODE_BYTES[(inData[offset + i] >> 2) & 0x3F];
            outData[outOffset++] = ENCODE_BYTES[((inData[offset + i] << 4) & 0x30) | ((inData[offset + i + 1] >> 4) & 0x0F)];
            outData[outOffset++] = ENCODE_BYTES[((inData[offset + i + 1] << 2) & 0x3C) | ((inData[offset + i + 2] >> 6) & 0x03)];
            outData[outOffset++] = ENCODE_BYTES[inData[offset + i + 2] & 0x3F];
        }

        /*
         * Encode the remaining one or two bytes with padding as needed
         */
        switch (partialBytes) {
        case 1:
            outData[outOffset++] = ENCODE_BYTES[((inData[offset + inIter] >> 2) & 0x3F)];
            outData[outOffset++] = ENCODE_BYTES[(((inData[offset + inIter] << 4) & 0x30) | 0)];
            // PAD_MARKER indexes the '=' appended to ENCODE_BYTES.
            outData[outOffset++] = ENCODE_BYTES[PAD_MARKER];
            outData[outOffset++] = ENCODE_BYTES[PAD_MARKER];
            break;
        case 2:
            outData[outOffset++] = ENCODE_BYTES[((inData[offset + inIter] >> 2) & 0x3F)];
            outData[outOffset++] = ENCODE_BYTES[(((inData[offset + inIter] << 4) & 0x30) | ((inData[offset + inIter + 1] >> 4) & 0x0F))];
            outData[outOffset++] = ENCODE_BYTES[(((inData[offset + inIter + 1] << 2) & 0x3C) | 0)];
            outData[outOffset++] = ENCODE_BYTES[PAD_MARKER];
            break;
        default:
            break;
        }

        return outOffset - origOutOffset;
    }

    /**
     * Computes the length required to hold the byte array encoded in Base 64.
     *
     * @param inputLength input length
     * @return encoded input length in base 64
     */
    public static int encodedLength(int inputLength) {
        // Every started group of 3 bytes costs 4 characters: 0 gives 0, 5 gives 8, 6 gives 8.
        int partialBytes = inputLength % 3;
        int iterations = (inputLength - partialBytes) / 3;
        int encodedInputLength = iterations * 4;
        if (partialBytes > 0) {
            encodedInputLength += 4;
        }
        return encodedInputLength;
    }

    /**
     * Decodes a Base 64 string into a byte array.
     *
     * @param encodedString string to be decoded
     * @return byte array after decoding
     *
     * @throws TransportException if invalid data is encountered
     */
    public static byte[] decode(String encodedString) throws TransportException {
        int encodedLength = encodedString.length();
        byte[] binaryData;
        // An empty string decodes to an empty array. Any other length must be a multiple of 4, so
        // at least 4 characters exist for the padding checks below.
        if (encodedLength == 0) {
            return new byte[0];
        }
        if (encodedLength % 4 != 0) {
            throw new TransportException(BAD_FORMAT_MESSAGE);
        }
        char[] encodedChars = encodedString.toCharArray();
        // Example: "TQ==" has length 4, which gives 3 bytes, less 2 for padding, so 1.
        int binaryLength = encodedLength * 6 / 8;
        int paddingCount = 0;
        if (encodedChars[encodedLength - 1] == PAD_CHAR) {
            paddingCount = 1;
        }
        if (encodedChars[encodedLength - 2] == PAD_CHAR) {
            paddingCount = 2;
        }
        binaryData = new byte[binaryLength - paddingCount];
        int curByte = 0;
        int state = 0;
        // Trailing padding is left out of the loop; a '=' anywhere earlier fails the PAD_MARKER
        // check.
        for (int i = 0; i < encodedLength - paddingCount; i++) {
            byte b = byteLookup(encodedChars[i]);
            if (b == INVALID_MARK || b == PAD_MARKER) {
                throw new TransportException("Invalid Base64 character: " + (int) encodedChars[i]);
            }
            switch (state) {
            case 0:
                binaryData[curByte] = (byte) ((b << 2) & 0xFC);
                break;
            case 1:
                binaryData[curByte++] |= (byte) ((b >> 4) & 0x03);
                // The last character does not start a new byte, because its leftover bits would
                // fall past the end of binaryData. For "TQ==", index 1 holds the last character
                // and binaryData has length 1.
                if (i != encodedLength - paddingCount - 1) {
                    binaryData[curByte] = (byte) ((b << 4) & 0xF0); // 11110000
                }
                break;
            case 2:
                binaryData[curByte++] |= (byte) ((b >> 2) & 0x0F);
                if (i != encodedLength - paddingCount - 1) {
                    binaryData[curByte] = (byte) ((b << 6) & 0xC0);
                }
                break;
            case 3:
                // 00111111 bits
                binaryData[curByte++] |= (b & 0x3F);
                state = -1;
                break;
            default:
                break;
            }
            state++;

        }

        return binaryData;
    }

    /**
     * Looks up the transcoded value of a base64 character. Returns PAD_MARKER
     * for '='. Returns INVALID_MARK for out-of-bounds values.
     */
    private static byte byteLookup(char chr) {
        // char is unsigned, so this check alone keeps the table index within 0 to 79.
        if (chr < DECODE_MIN || chr > DECODE_MAX) {
            return INVALID_MARK;
        }
        return DECODE_TABLE[chr - DECODE_MIN];
    }

    /**
     * Decoding, buffer-to-buffer.
     *
     * @param inData array to read from
     * @param inOffset offset to begin reading
     * @param inLength number of bytes to read
     * @param outData output array
     * @param outOffset output offset
     * @return number of bytes written
     *
     * @throws TransportException if unexpected characters encountered
     */
    public static int decodeBytes(byte[] inData, int inOffset, int inLength, byte[] outData, int outOffset) throws TransportException {
        // inLength 0 writes nothing. outData needs decodedLength(inLength) bytes free from
        // outOffset; the return value is the count actually written.
        if (inLength == 0) {
            return 0;
        }
        if (inLength % 4 != 0) {
            throw new TransportException(BAD_FORMAT_MESSAGE);
        }

        int origOutOffset = outOffset;
        byte b1;
        byte b2;
        byte b3;
        byte b4;
        /*
         * process the Base 64 data in groups of four characters, as they
         * translate to three bytes
         */
        for (int i = 0; i < inLength; i += 4) {

            /* Input sanity check */

            if (inData[inOffset + i] < DECODE_MIN || inData[inOffset + i + 1] < DECODE_MIN
                    || inData[inOffset + i + 2] < DECODE_MIN || inData[inOffset + i + 3] < DECODE_MIN
                    || inData[inOffset + i] > DECODE_MAX || inData[inOffset + i + 1] > DECODE_MAX
                    || inData[inOffset + i + 2] > DECODE_MAX || inData[inOffset + i + 3] > DECODE_MAX) {
                // Bytes are signed, so values 0x80 and above are negative and fail the DECODE_MIN
                // test. The check above keeps the table lookups in bounds.
                throw new TransportException("Badly formatted Base64 byte array.");
            }

            /* Decoding lookups */

            b1 = DECODE_TABLE[inData[inOffset + i] - DECODE_MIN];
            b2 = DECODE_TABLE[inData[inOffset + i + 1] - DECODE_MIN];
            b3 = DECODE_TABLE[inData[inOffset + i + 2] - DECODE_MIN];
            b4 = DECODE_TABLE[inData[inOffset + i + 3] - DECODE_MIN];

            /* Output sanity check */

            if (b1 == PAD_MARKER || b2 == PAD_MARKER || b1 == INVALID_MARK || b2 == INVALID_MARK
                    || b3 == INVALID_MARK || b4 == INVALID_MARK) {
                // Padding may only fill the last one or two positions of a group.
                throw new TransportException(BAD_FORMAT_MESSAGE);
            }

            /* Essential decoding operation */

            outData[outOffset++] = (byte) (((b1 << 2) & 0xFC) | ((b2 >> 4) & 0x03));

            // A padded group ends decoding, so any groups after it are not read.
            if (b3 != PAD_MARKER) {
                outData[outOffset++] = (byte) (((b2 << 4) & 0xF0) | ((b3 >> 2) & 0x0F));

                if (b4 != PAD_MARKER) {
                    outData[outOffset++] = (byte) (((b3 << 6) & 0xC0) | ((b4) & 0x3F));
                } else {
                    break;
                }

            } else {
                break;
            }

        }

        return outOffset - origOutOffset;

    }

    /**
     * Decodes a string generated with base 64 encoding.
     * @param base64String string to be decoded.
     * @return decoded string.
     *
     * @throws TransportException if invalid data encountered while decoding
     */
    public static String decodeString(String base64String) throws TransportException {
        byte[] rawBytes = decode(base64String);
        // The decoded bytes are read as UTF-8, matching encodeString.
        return ByteUtils.fromUtf8(rawBytes);
    }

    /**
     * Counts the number of bytes we expect to produce when decoding some number
     * of input bytes in base 64 form.
     *
     * @param encodedInputLength the number of bytes presented to a decoder
     * @return expected decoded length
     */
    public static int decodedLength(int encodedInputLength) {
        // Returns an upper bound that rounds a partial group up to 3 bytes: 8 gives 6 and 6 gives
        // 6. "TQ==" gives 3 although only 1 byte decodes.
        if (encodedInputLength == 0) {
            return 0;
        }
        int partialChars = encodedInputLength % 4;
        int decodedLength = (encodedInputLength - partialChars) * 3 / 4;
        if (partialChars > 0) {
            decodedLength += 3;
        }
        return decodedLength;
    }

}
