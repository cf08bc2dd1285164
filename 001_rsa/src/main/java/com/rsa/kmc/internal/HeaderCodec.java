package com.rsa.kmc.internal;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.crypto.ShortBufferException;

/**
 * HeaderCodec is the base class for all header codecs.
 */
abstract class HeaderCodec {
    public static final int MAX_HEADER_SIZE = 500;

    public static final int HEADER_FIXED_LENGTH = 12;

    /** Pad byte */
    protected static final byte PAD_BYTE = 0;

    /** Short buffer message. */
    protected static final String SHORT_BUFFER_MESSAGE = "Output buffer too short.";

    /** The UUID of the header. */
    protected KMUUID uuid;

    /** The version of the header. */
    protected int version;

    /** The header byte data. */
    protected byte[] headerBytes;

    /** The finished flag. */
    protected boolean finished;

    /**
     * Builds a new HeaderCodec for the specified header format.
     * 
     * @param format the HeaderFormat of the HeaderCodec
     * 
     * @return The HeaderCodec
     * 
     * @throws KMHeaderException if the header format is not valid.
     */
    public static HeaderCodec forFormat(final HeaderFormat format)
            throws KMHeaderException {
        // DEFAULT and VERSION_2_1 share one codec, and any format not listed here throws.
        if (format == HeaderFormat.NONE) {
            return new PassThroughHeader();
        } else if (format == HeaderFormat.VERSION_1_5) {
            return new KeyIdHeaderFormat();
        } else if (format == HeaderFormat.VERSION_1_5_BASE64) {
            return new TaggedHeaderCipher();
        } else if (format == HeaderFormat.DEFAULT
                || format == HeaderFormat.VERSION_2_1) {
            return new DefaultHeaderFormat();
        } else {
            throw new KMHeaderException("Unknown HeaderFormat.");
        }
    }

    /**
     * Normalizes an older header: a numeric version prefix is replaced by its
     * 4-byte encoding, and a Base64 header is decoded first and re-encoded
     * afterwards. Any other input is returned unchanged.
     * 
     * @param input byte array of input.
     * @param off offset in input.
     * @param len length of input.
     * 
     * @return the normalized bytes, or the input itself.
     * 
     * @throws KMHeaderException if the Base64 header cannot be decoded.
     */
    public static byte[] decodeHeader(final byte[] input, final int off,
            final int len) throws KMHeaderException {

        byte[] temp;

        // The checks run in this order and the first match wins. A header already in the default
        // format is returned as it is.
        if (DefaultHeaderFormat.isHeaderAt(input, off)) {
            temp = input;
        } else if (KeyIdHeaderFormat.isWellFormed(input, off, len)) {
            temp = convertNumericPrefix(java.util.Arrays.copyOfRange(input, off, off + len));
        } else if (TaggedHeaderCipher.isValidHeaderAt(input, off, len)) {
            byte[] rest;

            try {
                // The input is turned into a string with the platform charset and trimmed before
                // looking for '=' padding.
                final String restStr = new String(input, off, len).trim();

                // A second '=' right after the first moves the break past it, so "==" counts as
                // one break. In "abc==def" the break is index 4, which gives "abc==" and "def".
                int headerBreak = restStr.indexOf("=", 0);

                if (headerBreak + 1 == restStr.indexOf("=", headerBreak + 1)) {
                    headerBreak = restStr.indexOf("=", headerBreak + 1);
                }

                final int last = restStr.lastIndexOf("=");

                // If there is no '=' at all, or the padding only ends the string, the input is one
                // Base64 block and is decoded whole.
                if (headerBreak == -1
                        || (headerBreak == last && restStr.length() == headerBreak + 1)) {
                    rest = Base64.decode(restStr);
                } else {
                    // split, decode and merge
                    final byte[] header = Base64.decode(restStr.substring(
                            0, headerBreak + 1));
                    final byte[] headerPadding = Base64
                            .decode(restStr.substring(headerBreak + 1));
                    final int headerLen = header.length;
                    final int padLen = headerPadding.length;

                    // Padding may only end a Base64 block, so each part is decoded alone and the
                    // bytes are then concatenated.
                    rest = new byte[headerLen + padLen];

                    System.arraycopy(header, 0, rest, 0, headerLen);
                    System.arraycopy(headerPadding, 0, rest, headerLen,
                            padLen);
                }

            } catch (final TransportException te) {
                // A decoding failure surfaces as a KMHeaderException with the same message.
                throw new KMHeaderException(te.getMessage());
            }

            // The merged bytes are re-encoded as one Base64 string, so a two-part input comes back
            // as a single block.
            temp = convertNumericPrefix(rest);

            // re-encode base 64
            temp = Base64.encode(temp).getBytes();
        } else {
            // return original
            temp = input;
        }

        return temp;
    }

    // if the bytes before the first zero byte are all digits, replaces them
    // with the 4-byte big-endian encoding of that number
    private static byte[] convertNumericPrefix(final byte[] temp)
            throws KMHeaderException {
        byte[] rest;

        int pos = -1;

        // Only the first zero byte matters; the bytes after it are copied as they are.
        for (int i = 0; i < temp.length; ++i) {
            if (temp[i] == 0) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            final byte[] bytes = new byte[pos];
            System.arraycopy(temp, 0, bytes, 0, pos);
            final String ver = new String(bytes);
            final char[] verArray = ver.toCharArray();
            boolean hasDigits = true;

            for (int i = 0; i < verArray.length; i++) {
                if (!Character.isDigit(verArray[i])) {
                    hasDigits = false;
                    break;
                }
            }

            // A zero byte at index 0 leaves an empty prefix, and then the array is returned
            // unchanged.
            if (hasDigits && ver.trim().length() > 0) {
                // A digit run past the int range makes parseInt throw NumberFormatException, which
                // is not caught here.
                final int verInt = Integer.parseInt(ver);
                final byte[] verBytes;
                try {
                    verBytes = encodeInt(verInt);
                } catch (final IOException e) {
                    // ByteArrayOutputStream does not throw IOException, so this catch only
                    // satisfies the signature of encodeInt.
                    throw new KMHeaderException("Unknown HeaderFormat.");
                }
                // For example, "21\0XY" (5 bytes, pos 2) becomes 4 + 5 - 2 = 7 bytes: 00 00 00 15
                // 00 58 59. The zero byte is kept.
                rest = new byte[4 + temp.length - pos];
                System.arraycopy(verBytes, 0, rest, 0, 4);
                System.arraycopy(temp, pos, rest, 4, temp.length - pos);
            } else
                rest = temp;
        } else {
            // don't know what we have
            rest = temp;
        }

        return rest;
    }

    /**
     * Gives four bytes, big-endian, as DataOutputStream.writeInt writes them: 21 becomes 00 00 00
     * 15.
     */
    private static byte[] encodeInt(final int num) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bytes);

        dos.writeInt(num);
        dos.flush();

        return bytes.toByteArray();
    }

    /**
     * Determines which HeaderCodec matches the prefix in the specified sequence
     * of data.
     * 
     * @param input An array of bytes that should contain the header prefix.
     * @param off The offset from which to start reading.
     * 
     * @return The HeaderCodec that implements the encoding of the header we
     *         detected.
     * 
     * @throws KMHeaderException if no header is found.
     */
    public static HeaderCodec detect(final byte[] input, final int off)
            throws KMHeaderException {
        // Uses the same order as decodeHeader. The first matching prefix wins, so an input that
        // matches several formats gets the earlier codec.
        if (DefaultHeaderFormat.isHeaderAt(input, off)) {
            return new DefaultHeaderFormat();
        } else if (KeyIdHeaderFormat.hasTerminator(input, off)) {
            return new KeyIdHeaderFormat();
        } else if (TaggedHeaderCipher.hasTerminator(input, off)) {
            return new TaggedHeaderCipher();
        } else {
            throw new KMHeaderException("No header found.");
        }
    }

    /**
     * Indicates if the HeaderCodec requires a header.
     * 
     * @return if the header is required.
     */
    public boolean isHeaderRequired() {
        return false;
    }

    /**
     * Calculates the output size of the header given the input size.
     * 
     * @param inputLen The length of the input.
     * 
     * @return The size of the output buffer required.
     */
    public abstract int outputSize(int inputLen);

    /**
     * Calculates the output size of the header given the input size and the
     * key.
     * 
     * @param key The key.
     * @param inputLen The length of the input.
     * 
     * @return The size of the output buffer required.
     */
    public abstract int outputSizeForKey(KMKey key, int inputLen);

    /**
     * Processes the encoded header in the given input range.
     * 
     * @param input Input encoded header.
     * @param off Offset in array.
     * @param len Length.
     * @param flag Processing flag.
     * 
     * @return The bytes processed.
     * 
     * @throws KMHeaderException if the header contents are not valid.
     */
    public abstract int parse(byte[] input, int off, int len, boolean flag)
            throws KMHeaderException;

    /**
     * Writes the header for the given key and input into the output buffer.
     * 
     * @param key The key to use.
     * @param input The input data.
     * @param output The output buffer.
     * @param outOff The offset in the output buffer.
     * @param finalEncrypt The final encryption flag.
     * 
     * @return The bytes written.
     * 
     * @throws ShortBufferException if the supplied output buffer is too small.
     */
    public abstract int doFinal(KMKey key, byte[] input, byte[] output,
            int outOff, boolean finalEncrypt) throws ShortBufferException;

    /**
     * Gets the UUID field of the header.
     * 
     * @return The UUID.
     */
    public KMUUID getUuid() {
        return uuid;
    }

    /**
     * Gets the version of the header.
     * 
     * @return The version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets the raw header bytes.
     * 
     * @return The header bytes.
     */
    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    /**
     * Indicates if the codec is finished.
     * 
     * @return if the codec is finished.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Resets the state of the HeaderCodec.
     */
    public void reset() {
        // Returns all state to its initial values so the instance can be reused.
        this.finished = false;
        this.uuid = null;
        this.version = 0;
        this.headerBytes = null;
    }
}
