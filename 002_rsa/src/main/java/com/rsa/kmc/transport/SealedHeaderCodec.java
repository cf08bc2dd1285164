package com.rsa.kmc.transport;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.TransportException;

import javax.crypto.ShortBufferException;

/**
 * This class performs the processing on the KeyServerHeader during encryption and/or decryption. The
 * actual processing is the same, it simply depends on the length of the header.
 */
final class SealedHeaderCodec extends KeyHeaderProcessor {

    /** Minimum length of header. Do not change. */
    private static final int MIN_LENGTH = 8;

    /** Message digest buffer used on digest computations. Fixed length. Do not change. */
    private static final int DIGEST_LENGTH = 6;
    
    // Buffer holding the encoded header while it is being read
    private byte[] buffer;
    
    // The number of bytes read into the buffer
    private int bufferedCount;

    /**
     * Writes the header to the destination buffer, Base64-encoded unless this is the last block.
     */
    @Override
    public int encode(KMKey key, OriginatorInfo originator, byte[] requestId, byte[] output,
            int outputOffset, boolean isLastBlock) throws ShortBufferException {

        if (isLastBlock) {
            return super.encode(key, originator, requestId, output, outputOffset, isLastBlock);
        } else {
            int headerSize = (requestId == null) ? 0 : 16;
            byte[] tempBuf = new byte[super.computeSizeFor(key, headerSize)];
            return Base64.encodeBytes(tempBuf, 0, super.encode(key, originator, requestId, tempBuf,
                    0, isLastBlock), output, outputOffset);
        }
    }

    /**
     * Returns the headers digest length.
     */
    @Override
    public int computeSize(int uuidLength) {
        return (uuidLength == 0) ? MIN_LENGTH : 28;
    }

    /**
     * Returns the total length of the data to process for computing the message digest.
     */
    @Override
    public int computeSizeFor(KMKey key, int uuidLength) {
        int size = 28;
        if (key != null) {
            String keyIdString = Integer.toString(key.getId());
            int length = 1 + keyIdString.length() + uuidLength;
            size = Base64.encodedLength(length);
            size = (size < MIN_LENGTH) ? MIN_LENGTH : size;
        }
        return size;
    }



    /**
     * Returns true if the buffer contains the message digest null terminator.
     */
    public static boolean hasNullTerminator(final byte[] buf, final int offset) {
        if (buf.length - offset < MIN_LENGTH) {
            return false;
        }
        try {
            byte[] digest = new byte[DIGEST_LENGTH];
            Base64.decodeBytes(buf, offset, MIN_LENGTH, digest, 0);
            return KeyHeaderProcessor.hasNullTerminator(digest, 0);
        } catch (TransportException t) {
            return false;
        }
    }

    /**
     * Returns true if the header appears to be present. It checks that the leading part of
     * the message received decodes as Base64 and forms a valid header range. Also checks that
     * the given message length fits in the buffer.
     */
    static boolean matchesPrefix(byte[] buf, int offset, int msgLen) {
        if ((buf.length - offset < MIN_LENGTH) || msgLen > (buf.length - offset) || offset != 0
                || buf.length < MIN_LENGTH * 2) {
            return false;
        }

        byte[] bytes;
        try {
            bytes = Base64.decode(new String(buf, 0, MIN_LENGTH*2));
        } catch (TransportException t) {
            return false;
        }
        return KeyHeaderProcessor.isValidHeaderRange(bytes, offset, bytes.length);
    }

    /**
     * Reports if this implementation can be invoked multiple times if required for streaming data.
     */
    @Override
    public boolean isStreaming() {
        return true;
    }

    /**
     * Override superclass to buffer up to the number of chars at the beginning of the input buffer
     */
    @Override
    public int readHeader(byte[] bytes, int offset, int length, boolean isLastBlock)
            throws KMHeaderException {

        if (isLastBlock) {
            return super.readHeader(bytes, offset, length, isLastBlock);
        }
        
        if (buffer == null) {
            // computeSize(16) gives the number of bytes to buffer
            buffer = new byte[computeSize(16)];
            bufferedCount = 0;
        }
        
        int numToRead = length;
        int bytesLeft = buffer.length - bufferedCount;
        if (bytesLeft < numToRead) {
            numToRead = bytesLeft;
        }
        System.arraycopy(bytes, offset, buffer, bufferedCount, numToRead);
        bufferedCount += numToRead;
        
        if (bufferedCount == buffer.length) {
            // header read in buffer, so parse
            header = new byte[super.computeSize(16)];
            try {
                Base64.decodeBytes(buffer, 0, buffer.length, header, 0);
            } catch (TransportException e) {
                throw new KMHeaderException(e);
            }
            parseHeader(isLastBlock);
            active = true;
        } 
        return numToRead;
    }
    
    @Override
    public void reset() {
        super.reset();
        buffer = null;
        bufferedCount = 0;
    }
}
