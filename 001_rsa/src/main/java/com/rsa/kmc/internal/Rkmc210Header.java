package com.rsa.kmc.internal;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMUUID;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.ShortBufferException;

/**
 * An RKMC210 header has the following layout:
 *
 * [RKMC210] [0]
 * [marker] [name length] ['uuid'] [0] [value length] [UUID bytes]
 * [marker] [name length] ['iv'] [0] [value length] [IV bytes]  (only when an IV is given)
 * [marker] [name length] ['csum'] [0] [value length] [SHA-256 of all preceding bytes]
 */
final class Rkmc210Header extends HeaderCodec {

    /**
     * Every field starts with this marker. parseFields only reads fields whose marker matches it.
     */
    private static final byte[] HEADER_MARKER = {-1, -1, -1, -1};
    
    private static final byte[] TYPE_UUID_TAG = {0, 0, 0, 5};
    /**
     * Value length of the UUID field: two 8-byte longs.
     */
    private static final byte[] TYPE_LENGTH_16_TAG = {0, 0, 0, 16};
    private static final byte[] TYPE_IV_TAG = {0, 0, 0, 3};
    private static final byte[] TYPE_CHECKSUM_TAG = {0, 0, 0, 5};

    /**
     * isHeaderAt recognises a header from these bytes alone.
     */
    private static final byte[] HEADER_TAG_BYTES = AsciiCodec.toBytes("RKMC210");
    private static final byte[] UUID_FIELD_NAME = AsciiCodec.toBytes("uuid");
    private static final byte[] IV_FIELD_NAME = AsciiCodec.toBytes("iv");
    private static final byte[] CHECKSUM_FIELD_NAME = AsciiCodec.toBytes("csum");
    
    private static final String DIGEST_ALGORITHM = "SHA-256";
    
    private ByteBuffer buffer;

    private int checksumOffset = -1;
    private int headerLength;

    /**
     * The key must be non-null. isFinal is not read. The output buffer is checked before anything
     * is written, so a ShortBufferException leaves it untouched.
     */
    public int doFinal(
            KMKey key, 
            byte[] iv, 
            byte[] outputBuffer, 
            int outputOffset, 
            boolean isFinal) throws ShortBufferException {
        int ivLength = iv == null ? 0 : iv.length;
        if (outputBuffer.length - outputOffset < outputSize(ivLength)) {
            throw new ShortBufferException("Output buffer too short.");
        }
        
        // The 500-byte buffer holds outputSize(n) = 105 + n, so the IV can be at most 395 bytes.
        buffer = ByteBuffer.allocate(500);
        buffer.put(HEADER_TAG_BYTES, 0, HEADER_TAG_BYTES.length);
        buffer.put((byte)0);
        
        buffer.put(HEADER_MARKER);
        buffer.put(TYPE_UUID_TAG);
        buffer.put(UUID_FIELD_NAME);
        buffer.put((byte)0);
        buffer.put(TYPE_LENGTH_16_TAG);
        buffer.putLong(key.getUUID().getMostSignificantBits());
        buffer.putLong(key.getUUID().getLeastSignificantBits());
        
        if (iv != null) {
            buffer.put(HEADER_MARKER);
            buffer.put(TYPE_IV_TAG);
            buffer.put(IV_FIELD_NAME, 0, IV_FIELD_NAME.length);
            buffer.put((byte)0);
            buffer.putInt(iv.length);
            buffer.put(iv);
        }
        
        // The digest covers every byte before the checksum marker; verifyChecksum hashes the same
        // range.
        byte[] checksum = sha256(buffer.array(), 0, buffer.position());
        
        buffer.put(HEADER_MARKER);
        buffer.put(TYPE_CHECKSUM_TAG);
        buffer.put(CHECKSUM_FIELD_NAME, 0, CHECKSUM_FIELD_NAME.length);
        buffer.put((byte)0);
        buffer.putInt(checksum.length);
        buffer.put(checksum);
        
        // This local shadows the headerLength field, so the parse state is left alone.
        int headerLength = buffer.position();
        
        buffer.position(0);
        buffer.get(outputBuffer, outputOffset, headerLength);
        
        this.finished = true;
        return headerLength;
    }
    
    /**
     * Input may arrive in chunks and is appended to the same 500-byte buffer. Returns how many
     * bytes of this chunk were taken. The whole chunk, up to the space left in the buffer, is
     * taken until the header ends; after that, only the bytes up to the end of the checksum value
     * are taken.
     */
    public int parse(byte[] input, int inputOffset, int inputLength, boolean isFinal) throws KMHeaderException {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(500);
        }
        
        int startPosition = buffer.position();
        int takenLength = Math.min(inputLength, buffer.remaining());
        buffer.put(input, inputOffset, takenLength);
        
        if (checksumOffset == -1) {
            //Start the search a few bytes back, so that a 'csum' tag split between
            //input chunks is still found.
            int backAmount = CHECKSUM_FIELD_NAME.length + 1;
            
            // Back up 5 bytes ('csum' plus one), but never before index 0.
            int checksumSearchIndex = startPosition - backAmount < 0 ? 0 : startPosition - backAmount;
            checksumOffset = indexOfChecksum(buffer.array(), checksumSearchIndex, buffer.position() - checksumSearchIndex);
            
            if (checksumOffset == -1) {
                //Still haven't seen the checksum tag yet.  Wait for more input.
                return takenLength;
            } 
        }
        
        // After 'csum' come its zero byte and a 4-byte value length. Wait until those 9 bytes are
        // buffered.
        if (checksumOffset + CHECKSUM_FIELD_NAME.length + 1 + 4 > buffer.position()) {
            return takenLength; //wait for the checksum value length to be seen
        } 
        
        // This is the checksum value length, read once. It is bounded by the buffer space left
        // after the length field.
        if (headerLength == 0) {
            headerLength = AsciiCodec.readInt(buffer.array(), checksumOffset + CHECKSUM_FIELD_NAME.length + 1, 4);
            if (headerLength < 0 ||
                headerLength > buffer.capacity() - (checksumOffset + CHECKSUM_FIELD_NAME.length + 1 + 4)) {
                throw new KMHeaderException("Malformed header.");
            }
        }
        
        if (checksumOffset + CHECKSUM_FIELD_NAME.length + 1 + 4 + headerLength > buffer.position()) {
            return takenLength; //wait for the entire header to be seen
        }
        
        // The header ends at the checksum name offset + 5 + 4 + value length. For a 32-byte digest
        // that is 41 bytes past 'csum'.
        parseFields(buffer.array(), 0, checksumOffset + CHECKSUM_FIELD_NAME.length + 1 + 4 + headerLength);
        this.finished = true;
        return (checksumOffset + CHECKSUM_FIELD_NAME.length + 1 + 4 + headerLength) - startPosition;
    }
    
    private int indexOfChecksum(byte[] array, int offset, int length) {
        int checksumTagLength = CHECKSUM_FIELD_NAME.length;
        
        // Returns the absolute index of the first 'csum' match in the window, or -1.
        for (int i = 0; i + checksumTagLength <= length; i++) {
            if (ArrayUtils.regionEquals(
                    CHECKSUM_FIELD_NAME, 0, 
                    array, offset + i, CHECKSUM_FIELD_NAME.length)) {
                return offset + i;
            } 
        }
        
        return -1;
    }
    
    /**
     * Walks the fields after the primary tag.  Each field is a 4-byte marker, a 4-byte
     * name length, the name, a 4-byte value length and the value.  Stops once the
     * checksum field has been verified.
     */
    private void parseFields(byte[] input, int inputOffset, int length) throws KMHeaderException {
        //skip the primary tag and the zero byte after it.
        int i = HEADER_TAG_BYTES.length + 1;
        // The end is clamped to the array, so a length that is too large cannot read past it.
        int end = Math.min(inputOffset + length, input.length);
        
        while (i < end) {
            // At least a marker and a name length, 8 bytes, must remain.
            if (i > end - 8) {
                throw new KMHeaderException("Malformed header.");
            }
            //pass the marker; it is checked below at fieldNameOffset - 8.
            i += 4;     
            int fieldNameLength = AsciiCodec.readInt(input, i, 4);
            i += 4;
            // Leaves room for the 4-byte value length after the name.
            if (fieldNameLength < 0 || fieldNameLength > end - i - 4) {
                throw new KMHeaderException("Malformed header.");
            }
            int fieldNameOffset = i;
            i += fieldNameLength;
            
            int fieldLength = AsciiCodec.readInt(input, i, 4);
            i += 4;
            if (fieldLength < 0 || fieldLength > end - i) {
                throw new KMHeaderException("Malformed header.");
            }
            int fieldValueOffset = i;
            i += fieldLength;
            
            // Fields without the marker are skipped, and so are unknown names. Only the first uuid
            // and the first iv are kept. A stream that ends before 'csum' is malformed.
            if (ArrayUtils.regionEquals(HEADER_MARKER, 0, input, (fieldNameOffset - 8), 4)) {
                if (uuid == null &&
                    ArrayUtils.regionEquals(UUID_FIELD_NAME, 0, input, fieldNameOffset, UUID_FIELD_NAME.length)) {
                    readUuid(input, fieldValueOffset, fieldLength);
                } else if (headerBytes == null &&
                           ArrayUtils.regionEquals(IV_FIELD_NAME, 0, input, fieldNameOffset, IV_FIELD_NAME.length)) {
                    readIv(input, fieldValueOffset, fieldLength);
                } else if (ArrayUtils.regionEquals(CHECKSUM_FIELD_NAME, 0, input, fieldNameOffset, CHECKSUM_FIELD_NAME.length)) {
                    // Passes the marker offset, so the checksum covers every byte before the
                    // checksum field.
                    verifyChecksum(input, fieldNameOffset - 8, fieldValueOffset);
                    return;
                }
            }
        }
        
        throw new KMHeaderException("Malformed header.");
    }
    
    private void verifyChecksum(byte[] input, int fieldNameOffset, int fieldValueOffset) throws KMHeaderException {
        //The checksum covers every byte before the checksum field.
        byte[] calculatedChecksum = sha256(input, 0, fieldNameOffset);
        
        // Fails when the stored value is cut short by the end of the array as well as when it
        // differs.
        if (fieldValueOffset < 0 ||
            fieldValueOffset > input.length - calculatedChecksum.length ||
            !ArrayUtils.regionEquals(
                calculatedChecksum, 0, 
                input, fieldValueOffset, calculatedChecksum.length)) {
            throw new KMHeaderException("Checksum check failed.");
        }
    }
    
    /**
     * Copies the IV value out of the header.
     */
    private void readIv(byte[] input, int fieldValueOffset, int length) {
        // The IV is stored in headerBytes.
        this.headerBytes = new byte[length];
        System.arraycopy(input, fieldValueOffset, headerBytes, 0, length);
    }
    
    /**
     * Reads the UUID value; the last 8 bytes are the least significant bits.
     */
    private void readUuid(byte[] input, int fieldValueOffset, int length) {
        // For a 16-byte value the first 8 bytes give msb and the last 8 give lsb. For 8 bytes or
        // fewer, msb is 0 and every byte goes to lsb.
        int msbLength = length - 8;
        
        //A value of 8 bytes or less leaves the most significant bits at zero.
        long msb = 0x0;
        if (msbLength > 0) {
            msb = AsciiCodec.readLong(input, fieldValueOffset, msbLength);
        } else {
            msbLength = 0;
        }
        
        long lsb = AsciiCodec.readLong(input, fieldValueOffset + msbLength, length - msbLength);
        uuid = new KMUUID(msb, lsb);
    }
    
    private byte[] sha256(byte[] input, int offset, int length) {
        MessageDigest sha;
        
        try {
            // A new digest is made per call, so no digest state is shared between calls.
            sha = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            //256 digest is always supported by JDK
            throw new RuntimeException(ex);
        }
        
        sha.update(input, offset, length);
        return sha.digest();
    }
    
    @Override
    public int outputSize(int sizeOfIv) {
        // Without an IV: tag 7+1, uuid field 4+4+5+4+16=33, csum field 4+4+5+4+32=49, total 90.
        // The iv field adds 4+4+3+4+n, giving 105+n.
        if (sizeOfIv == 0) {
            return 90;
        } else {
            return 105 + sizeOfIv;
        }
    }

    @Override
    public int outputSizeForKey(KMKey key, int sizeOfIv) {
        return outputSize(sizeOfIv);
    }
    
    /**
     * Checks only the 7 tag bytes. The zero byte and the checksum are not checked.
     */
    static boolean isHeaderAt(byte[] bucket, int offset) {
        if (ArrayUtils.regionEquals(
                HEADER_TAG_BYTES, 0,
                bucket, offset, HEADER_TAG_BYTES.length)) {
            return true;
        }
        
        return false;
    }
}
