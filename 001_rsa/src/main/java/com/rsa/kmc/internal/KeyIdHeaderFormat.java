package com.rsa.kmc.internal;

import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;

import javax.crypto.ShortBufferException;

/**
 * A class for implementing the key-id header format: the decimal 32-bit key id,
 * terminated by a 0 byte, optionally followed by a tag.
 *
 */
class KeyIdHeaderFormat extends HeaderProcessor
{
    /** The expanded header length prior to adding the key id */
    private static final int BASE_LEN = 5;
    
    /** The TAG length for keyId style 128-bit tags */
    static final int TAG_LEN = 16;

    // byte array for storing header decoded from Base64.
    byte[] headerBytes2;
    
    // number of header bytes filled.
    private int filled;

    /**
     * Computes the final header given the KMKey.
     * @param keyToUse The current KMKey in use.
     * @param tag The tag generated from MAC or encryption.
     * @param output The output array to hold the data.
     * @param outOffset The offset into the output array to begin storing data. 
     * @param withoutTag not used by this format
     * @exception ShortBufferException Output is too small.
     * @return Int The number of bytes copied into outputBytes.
     */ 
    public int doFinal(KMKey keyToUse, byte[] tag, byte[] output, int outOffset, boolean withoutTag) 
    throws ShortBufferException
    {
    	// A null tag means no tag bytes are written. withoutTag is not consulted.
    	int tLen = TAG_LEN;
    	if(tag == null) {
    	    tLen = 0;
    	}
        // For example, id 12345 becomes "12345". That needs 5 + 1 + 16 = 22 bytes with a tag and 6
        // without. A negative id keeps its '-' sign.
        String keyIdStr = Integer.toString(keyToUse.getId());
        
    	/* Figure out how many bytes we expect to write in order
        	 * to check the size of the output buffer. */
        if(  (output.length - outOffset) < 
            keyIdStr.length() + 1 + tLen) {
            		throw new ShortBufferException("Output buffer too short.");
            }
        
        byte[] headerBytes = AsciiCodec.toBytes(keyIdStr); 
        
        /* Set Id */
        System.arraycopy(headerBytes, 0, output, outOffset, headerBytes.length);
        int finalPos = headerBytes.length;
        
        output[outOffset + finalPos] = 0;
        finalPos++;
        
        if(tag != null) {
            // copy tag into buffer right after the terminating 0 byte
            System.arraycopy(tag, 0, output, (outOffset+finalPos), tag.length);
    	    // Advances by TAG_LEN, so tag is expected to be exactly TAG_LEN bytes.
    	    finalPos += TAG_LEN;
        }
    	
    	/* Mark the format as done. */
    	finished = true;
        return finalPos;
    }
    
    /**
     * Get the KeyId length.
     * @param inputLen The length of input being encrypted/MACed.
     * @return The number of bytes of output in the current format.
     */
    public int outputSize(int inputLen) 
    {
		// BASE_LEN 5 allows a four-digit id plus the 0 byte when the key is not known. For
		// example, inputLen 16 gives 21.
		return BASE_LEN + inputLen;
    }

    /**
     * Get the output size for the key.
     * @param key The KMKey to use.
     * @param inputLen The length of input being encrypted/MACed.
     * @return The number of bytes of output in the current format.
     */
    public int outputSizeForKey(KMKey key, int inputLen) {
        if(key != null) {
            // Exact size for this key. For example, id 123 and inputLen 32 give 3 + 1 + 32 = 36.
            return Integer.toString(key.getId()).length() + 1 + inputLen;
        }
		return BASE_LEN + inputLen;
    }

    /**
     * Determine if a KeyId header is present.
     * @param in The array to check
     * @param startOffset Offset at which the header may begin
     * @return boolean True if in contains a header
     */
	public static boolean hasTerminator(byte[] in, int startOffset) 
    {
        // Needs at least 5 bytes, and the terminator is expected right after four id digits.
        if (in.length - startOffset <= 4)
            return false;
        return (in[startOffset + 4] == 0);
    }

    /**
     * Determine if the output array contains a well-formed ASCII TAG.
     * @param output The array to check.
     * @param offset The offset to at which we begin looking in the array.
     * @param maxLength The maximum length to look when searching for the termination 0 byte.
     * @return boolean True if the terminating 0 byte (or the end of the array) comes within 11 bytes.
     */
	static boolean isWellFormed(byte[] output, int offset, int maxLength)
    {
    	// Only offset 0 is accepted, with at least 4 bytes. maxLength bounds the check but does
    	// not limit the scan.
    	if(output.length - offset < 4 || maxLength > output.length - offset || offset != 0) {
    	    return false;
    	}
    	int pos = offset;
    	int endPos = output.length;
    	
    	// Stops at the first 0 byte or at the array end.
    	while(pos < endPos && output[pos] != 0) {
    	    pos++;
    	}
    	
    	/* The longest value for a signed integer is 10 chars long (including the negative sign),
    	 * so reject anything longer. */
    	if(pos - offset < 11)
    	    return true;
    	
    	return false;
    }

    
    /**
     * Parse the header from the decoded data.  Header bytes are collected
     * across calls until the full header has been read, at which point
     * the header is parsed and the format is marked as finished.
     *
     * @param in the array from which to read the data
     * @param startOffset the offset into the array from which to read
     * @param inputLen the number of bytes to read
     * @param withoutTag Header with/without MAC tag
     * @return the number of bytes consumed from the array
     * @throws KMHeaderException if the format of the array is incorrect
     */
    public int parse(byte[] in, int startOffset, int inputLen, boolean withoutTag) 
    throws KMHeaderException {
        int tLen = TAG_LEN;
        if(withoutTag) {
            tLen = 0;
        }
        if(headerBytes2 == null) {
            // Sized once per parse: 5 bytes without a tag, 21 with one.
            headerBytes2 = new byte[ BASE_LEN + tLen ];
        }
        
        // The smallest value between the remaining data needed, and the amount
        // available.
        int toCopy = inputLen;
        // Input may arrive in pieces. For example, with a 21-byte header, a first call with 8
        // bytes copies 8, and the next call copies at most the remaining 13.
        if((headerBytes2.length - filled) < toCopy) {
            toCopy = headerBytes2.length - filled;
        }
        System.arraycopy(in, startOffset, headerBytes2, filled, toCopy);
        filled += toCopy;
        
        // The header is parsed only once every byte has been collected. Until then, isFinished
        // stays false.
        if(filled == headerBytes2.length) {
            parseHeader(withoutTag);
            finished = true;
        }

        // Only the header bytes consumed are reported. Anything after them in the input belongs to
        // the caller.
        return toCopy;
    }
    
    /**
     * Internal method for parsing the header.
     * This method is called after all header bytes are read.
     * @param withoutTag Header with/without MAC tag
     */
    protected void parseHeader(boolean withoutTag) {        
        // The id is read as four ASCII digits at bytes 0 to 3. Byte 4 holds the terminator.
        version = AsciiCodec.parseInt(headerBytes2, 0, 4);

        if(!withoutTag) {
            headerBytes = new byte[TAG_LEN];
            // The tag occupies bytes 5 to 20 of the collected header.
            System.arraycopy(headerBytes2, BASE_LEN, headerBytes, 0, TAG_LEN);
        }
    }
    
    /**
     * Resets the header parsing state.
     */
    public void reset() {
        super.reset();
        // Dropping the buffer lets the next parse size it for its own withoutTag.
        headerBytes2 = null;
        filled = 0;
    }

    
}
