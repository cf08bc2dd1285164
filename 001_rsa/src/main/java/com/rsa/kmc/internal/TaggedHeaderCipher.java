/*
 * Wraps the key id header of KeyIdHeaderFormat in base64. When isInverting is false, doFinal
 * builds the parent's header and then encodes it. In the same case, parse gathers encoded bytes
 * until its buffer is full, decodes them into headerBytes and lets the parent parse them. When
 * isInverting is true, both calls go straight to the parent. The static checks decode a leading
 * block and reuse the parent's tests.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.TransportException;

import javax.crypto.ShortBufferException;

/**
 * Base64-encoded form of the key id header.
 */
final class TaggedHeaderCipher extends KeyIdHeaderFormat {
    private static final int HEADER_LENGTH = 8;
    private static final int TAG_LENGTH = 6;

    /**
     * Encoded header bytes gathered across parse calls. It is null until the first parse and again
     * after reset.
     */
    private byte[] headerBuffer;
    private int headerBufferLength;

    public int doFinal(KMKey key, byte[] in, byte[] buf, int offset,
            boolean isInverting) throws ShortBufferException {
        if (isInverting) {
            return super.doFinal(key, in, buf, offset, isInverting);
        } else {
            // A null input reserves no extra space in the temporary buffer; any other input
            // reserves 16 bytes.
            final int encLen = in == null ? 0 : 16;
            final byte[] encBuf =
                new byte[super.outputSizeForKey(key, encLen)];
            
            final int len =
                super.doFinal(key, in, encBuf, 0, isInverting);
            
            return Base64.encode(encBuf, 0, len, buf, offset);
        }
    }
    
    public int outputSize(int len) {
        if (len == 0) {
            return HEADER_LENGTH;
        }

        return 28;
    }
    
    public int outputSizeForKey(KMKey key, int size) {
        if (key != null) {
            // The size is the number of digits in the decimal key id, plus one byte, plus the
            // given size, before encoding. For example, id 42 with size 16 gives 2 + 1 + 16 = 19.
            final int newSize = Integer.toString(key.getId()).length()
                + 1 + size;
            
            final int fullSize = Base64.encodedLength(newSize);
            
            return fullSize < HEADER_LENGTH
                ? HEADER_LENGTH : fullSize;
        }
        
        return 28;
    }
    
    public static boolean hasTerminator(byte[] buf, int offset) {
        if (buf.length - offset < HEADER_LENGTH) {
            return false;
        }

        try {
            final byte[] sixBytes = new byte[TAG_LENGTH];
            // Eight encoded bytes decode to the six tag bytes that the parent checks; a decode
            // error means no terminator.
            Base64.decode(buf, offset, HEADER_LENGTH, sixBytes, 0);
            
            return KeyIdHeaderFormat.hasTerminator(sixBytes, 0);
        } catch (TransportException e) {
            return false;
        }
    }

    /**
     * Verifies that the bytes at the specified offset in the specified
     * byte array represent a valid full header. The specified length
     * is the declared length of the input.
     */
    static boolean isValidHeaderAt(byte[] buf, int offset, int len) {
        // Requires offset 0, at least 16 bytes, and a declared length that fits the buffer.
        // Because offset is always 0 past this check, passing it to isWellFormed checks the
        // decoded bytes from their start.
        if ((buf.length - offset < HEADER_LENGTH*2 || len > buf.length - offset)
                || offset != 0) {
            return false;
        }
        
        final byte[] decoded;
        
        try {
            decoded = Base64.decode(new String(buf,0,HEADER_LENGTH*2));
        } catch (TransportException e) {
            return false;
        }

        return KeyIdHeaderFormat.isWellFormed(decoded, offset,
            decoded.length);
    }

    /**
     * DecrypterImpl treats true as the signal to base64-decode the body through cipherBlocks.
     */
    public boolean isHeaderRequired() {
        return true;
    }
    
    public int parse(byte[] in, int offset, int len, boolean isInverting)
            throws KMHeaderException {
        if (isInverting) {
            return super.parse(in, offset, len, isInverting);
        } else {
            if (headerBuffer == null) {
                // outputSize(16) is 28, so the header is taken as exactly 28 encoded bytes, and
                // any further input is left for the caller.
                headerBuffer = new byte[outputSize(HEADER_LENGTH*2)];
                headerBufferLength = 0;
            }
    
            final int remaining = headerBuffer.length - headerBufferLength;

            // Read any header bytes.
            final int readLen = len < remaining ? len : remaining;
            
            System.arraycopy(in, offset, headerBuffer, headerBufferLength,
                readLen);
            headerBufferLength += readLen;

            if (headerBufferLength == headerBuffer.length) {
                headerBytes = new byte[super.outputSize(HEADER_LENGTH*2)];
                
                try {
                    Base64.decode(headerBuffer, 0, headerBuffer.length,
                        headerBytes, 0);
                } catch (TransportException e) {
                    throw new KMHeaderException(e);
                }
            
                // The entire header is read, so parse the header.
                parseHeader(isInverting);

                finished = true;
            }

            // Returning only the bytes copied lets DecrypterImpl.consumeHeader step past the
            // header and pass the rest of the input on as body.
            return readLen;
        }
    }
    
    public void reset() {
        super.reset();
        headerBuffer = null;
        headerBufferLength = 0;
    }
}
