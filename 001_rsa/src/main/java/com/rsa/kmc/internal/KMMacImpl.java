package com.rsa.kmc.internal;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;

/**
 * A class for KMMac.  Implements all the header formats.
 *
 */
final class KMMacImpl implements KMMac {

    /* Exception messages */
    private static final String ERR_MAC_NOT_SET = "Mac to verify not set.";

    /* Error in input size */
    private static final String ERR_ILLEGAL_SIZE = "Illegal input size.";

    /**
     * Compute and verify results are written to the audit log at info level.
     */
    private static Logger LOG = KmcLoggers.getAuditLogger();

    CachedKey key = null;
    KMContext context;
    HeaderProcessor header = null;
    Mac mac = null;
    /* To verify when api call completed. */
    byte[] expectedMac = null;

    /**
     * Constructs a MAC based on a previously computed MAC.
     * @param ctx The key management context to use for retrieving decryption keys.
     * @param tag The previously computed MAC.
     * @param offset The offset from which to begin retrieving data.
     * @param length The number of bytes to read from the array.
     * @throws KMException An internal error occurred.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException The key is invalid for mac operations.
     */
    KMMacImpl(KMContext ctx, byte[] tag, int offset, int length)
	throws KMException, NoSuchAlgorithmException, InvalidKeyException
    {
        this.context = ctx;
    	// Must run before Mac.getInstance, because it sets key from the parsed header.
    	parseHeader(tag, offset, length);
    
    	// The key's algorithm must be a SymmetricAlgorithm. Its transform name selects the Mac.
    	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName());
    	
    	mac.init(key.getKey());
    }

    /**
     * Constructs a MAC based on a previously computed MAC.
     * @param ctx The key management context to use for retrieving decryption keys.
     * @param provider the name of the security provider to use
     * @param tag The previously computed MAC.
     * @param offset The offset from which to begin retrieving data.
     * @param length The number of bytes to read from the array.
     * @throws KMException An internal error occurred.
     * @throws NoSuchAlgorithmException Algorithm was not found.
     * @throws NoSuchProviderException The provider is invalid.
     * @throws InvalidKeyException The key is invalid for mac operations.
     */
    KMMacImpl(KMContext ctx, String provider, byte[] tag, int offset, int length)
	throws KMException, NoSuchAlgorithmException, NoSuchProviderException, 
	    InvalidKeyException
    {
	this.context = ctx;
	parseHeader(tag, offset, length);

	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName(), provider);

	mac.init(key.getKey());
    }
    
    /**
     * Constructs a MAC based on a previously computed MAC.
     * @param ctx The key management context to use for retrieving decryption keys.
     * @param provider the security provider to use
     * @param tag The previously computed MAC.
     * @param offset The offset from which to begin retrieving data.
     * @param length The number of bytes to read from the array.
     * @throws KMException An internal error occurred.
     * @throws NoSuchAlgorithmException Algorithm was not found.
     * @throws InvalidKeyException
     */
    KMMacImpl(KMContext ctx, Provider provider, byte[] tag, int offset, int length)
	throws KMException, NoSuchAlgorithmException, InvalidKeyException
    {
	this.context = ctx;
	parseHeader(tag, offset, length);

	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName(), provider);

	mac.init(key.getKey());
    }
    
    /**
     * Constructs a new MAC with KMKey.
     * @param key_ The key to use for MAC operations.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException The key is invalid for MAC operations.
     */
    KMMacImpl(CachedKey key_)
	throws NoSuchAlgorithmException, InvalidKeyException
    {	   
        this.key = key_;
    	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName());
   	    mac.init(key.getKey());
   	    // This *shouldn't* error if we specify the default format
   	    try {
            // Instances built from a key start with the default format. Instances that verify get
            // their header from detect instead.
            header = HeaderProcessor.forFormat(HeaderFormat.DEFAULT);
        } catch (KMHeaderException e) {
            // it's a fatal error if we can't get the default.
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructs a new MAC with KMKey.
     * @param key_ The key to use for MAC operations.
     * @param provider the security provider to use
     * @throws NoSuchAlgorithmException Algorithm was not found.
     * @throws NoSuchProviderException The provider is invalid.
     * @throws InvalidKeyException The key is invalid for MAC operations.
     */
    KMMacImpl(CachedKey key_, String provider)
	throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
    {
	this.key = key_;
	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName(), provider);
	mac.init(key.getKey());
	// This *shouldn't* error if we specify the default format
   	try {
            header = HeaderProcessor.forFormat(HeaderFormat.DEFAULT);
        } catch (KMHeaderException e) {
            // it's a fatal error if we can't get the default.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Constructs a new MAC with KMKey.
     * @param key_ The key to use for MAC operations.
     * @param provider the security provider to use
     * @throws NoSuchAlgorithmException Algorithm was not found.
     * @throws InvalidKeyException The key is invalid for MAC operations.
     */
    KMMacImpl(CachedKey key_, Provider provider)
	throws NoSuchAlgorithmException, InvalidKeyException
    {	   
        this.key = key_;
	mac = Mac.getInstance(((SymmetricAlgorithm)key.getAlgorithm()).getTransformName(), provider);
	mac.init(key.getKey());
	// This *shouldn't* error if we specify the default format
   	try {
            header = HeaderProcessor.forFormat(HeaderFormat.DEFAULT);
        } catch (KMHeaderException e) {
            // it's a fatal error if we can't get the default.
            throw new RuntimeException(e);
        }
    }   

    /**
     * Parse the key from the header.
     * @param tag The previously computed MAC.
     * @param offset The offset from which to begin retrieving data.
     * @param length The number of bytes to read from the array.
     * @throws KMException The header is invalid or the key cannot be used.
     */
    private void parseHeader(byte[] tag, int offset, int length) 
    throws KMException {
	    /* Make sure the input size is acceptable */
	    if(offset < 0 || length < 12 || tag.length - offset < length) {
	        // Rejects a negative offset, fewer than 12 bytes, or a range running past the end of
	        // tag.
	        throw new IllegalArgumentException(ERR_ILLEGAL_SIZE);
	    }
	    
	    byte[] b64Bytes = HeaderProcessor.decodeHeader(tag, offset,
                length);
	    int b64BytesLen = b64Bytes.length;

	    /* Parse header from BASE64 bytes */
        header = HeaderProcessor.detect(b64Bytes, offset);
        // Formats that need no header decoding use the bytes unchanged.
        byte[] decBytes = b64Bytes; // decoded bytes
        int decOffset = offset;
        int decLen = b64BytesLen;
        if(header.isHeaderRequired()) {
            // Base64 formats are decoded into a new array that starts at index 0.
            decBytes = new byte[Base64.decodedLength(decLen)];
            decLen = Base64.decode(b64Bytes, offset, b64BytesLen - offset, decBytes, 0);
            decOffset = 0;
        }
        // Parsed without a tag. The return value is the header length, and every byte after it is
        // the MAC to check.
        int hdrLen = header.parse(decBytes, decOffset, decLen, true);
        // A header cut short is rejected here rather than read as MAC bytes.
        if(!header.isFinished()) {
            throw new KMHeaderException("Illegal header format.");
        }

        /* Get the key based on the header (based on the UUID if present) . */
        if(header.getUuid() != null) {
            // A UUID in the header takes precedence over the 32-bit id.
            key = (CachedKey) context.getKeyByUUID(header.getUuid());
        }
        else { // Look up the key by version
            key = (CachedKey) context.getKeyById(header.getVersion());
        }

	    /* Make sure we can use this key */
	    if(!key.getKeyState().getSubState().canProcess()) {
	        // A key whose sub-state does not allow processing cannot be used to verify.
	        throw new KMException("Processing not allowed for this key.");
	    }
	    
	    // For example, decLen 37 and hdrLen 5 leave a 32-byte expected MAC.
	    expectedMac = new byte[decLen - decOffset - hdrLen];
	    System.arraycopy(decBytes, decOffset + hdrLen, expectedMac, 0, expectedMac.length);
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalArgumentException 
     */
    public void update(byte[] bytes) {
        mac.update(bytes);
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalArgumentException 
     */
    public void update(byte[] bytes, int offset, int length) {
        mac.update(bytes, offset, length);
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalArgumentException 
     */
    public void update(ByteBuffer buf) {
	if(buf == null) {
	    throw new IllegalArgumentException("Buffer must not be null.");
	}
	
	int offset = buf.position();
	// Reads from position to limit and leaves the position at the limit.
	byte[] data = new byte[buf.limit()- offset];
	
	buf.get(data, 0, data.length);
	
	update(data, 0, data.length);
    }

    /**
     * Compute the MAC
     * @return the computed MAC
     */
    public byte[] computeFinal() 
    { 
	// A null array with length 0 skips update entirely.
	return computeFinal(null, 0, 0); 
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalArgumentException 
     * @return byte[]
     */
    public byte[] computeFinal(byte[] bytes) 
    { 
	int length = bytes == null? 0 : bytes.length;
	
	return computeFinal(bytes, 0, length); 
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @param bytes The byte array to operate on.
     * @param offset The offset at which to start the operation.
     * @param length The number of bytes to mac in <code>bytes</code> (after <code>offset</code>).
     * @throws IllegalArgumentException 
     * @return byte[] MAC of the data provided.
     */
    public byte[] computeFinal(byte[] bytes, int offset, int length) 
    {
	// Sized by getOutputSize. If fewer bytes are written, the result is trimmed to that count.
	byte[] out = new byte[getOutputSize() ];
	int outlen;
	
	try {
	    outlen = computeInto( bytes, offset, length, out, 0 );
	} catch ( ShortBufferException ex ) {
	    // There better be enough room!
	    throw new RuntimeException( ex );
	}
	
	if (outlen != out.length) {
	    byte[] result = new byte[outlen];
	    System.arraycopy( out, 0, result, 0, outlen );
	    return result;
	}
	
	return out;
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @param out The buffer into which the MAC is to be written.
     * @throws IllegalArgumentException 
     * @param outOffset The offset into <code>out</code> to begin writing. 
     * @throws ShortBufferException The output buffer is too small to hold the resulting MAC
     */
    public void computeFinal(byte[] out, int outOffset) throws ShortBufferException 
    { 
	computeInto( null, 0, 0, out, outOffset ); 
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalArgumentException 
     * @param bytes The data on which to operate.
     * @param offset The offset in <code>bytes</code> at which the data starts.
     * @param length The amount of data to read from <code>bytes</code>, beginning at <code>offset</code>.
     * @param out The buffer into which the MAC is to be written.
     * @param outOffset The offset into <code>out</code> to begin writing. 
     * @throws ShortBufferException The output buffer is too small to hold the resulting MAC
     */
    public void computeFinal(byte[] bytes, int offset, int length, byte[] out, int outOffset) 
    throws ShortBufferException 
    { 
	computeInto(bytes, offset, length, out, outOffset); 
    }

    private int computeInto(byte[] bytes, 
			    int offset, int length, 
			    byte[] out, int outOffset) 
    throws ShortBufferException 
    {
        if(offset < 0 || length < 0 || outOffset < 0 || 
	   bytes != null && (bytes.length < length - offset)) {
            throw new IllegalArgumentException(ERR_ILLEGAL_SIZE);
        }
        
        // A zero length never touches bytes, so bytes may be null here.
        if(length > 0) {
            update(bytes, offset, length);
        }

        int headerLen = 0;
       	if(header.isHeaderRequired()) {
       	    // The header for this key plus the MAC length. For example, a 4-byte header and a
       	    // 32-byte MAC need 36 bytes before Base64.
       	    byte[] raw = new byte[header.outputSizeForKey(key, 0) + mac.getMacLength()];
       	    // The header carries no tag; the MAC follows it directly.
       	    headerLen = header.doFinal(key, null, raw, 0, true);
       	    mac.doFinal(raw, headerLen);
       	    // Returns the encoded length, not the raw one.
       	    int encLen = Base64.encode(raw, 0, headerLen+mac.getMacLength(), out, outOffset);
       	    logComputed();
       	    return encLen;
       	}
        
	// Otherwise, we have a mac result
	headerLen = header.doFinal(key, null, out, outOffset, true);
	// Mac.doFinal also resets the Mac, so the instance can compute again with the same key.
	mac.doFinal(out, outOffset+headerLen);
        if (LOG.isInfoEnabled()) {
            StringBuffer logLine = new StringBuffer(
                "1.2.1.11.7 6.6: Computed MAC with stored key");
            key.appendLogInfo(logLine);
            LOG.info(logLine.toString());
        }
	return headerLen+mac.getMacLength();
    }

    private void logComputed() {
        if (LOG.isInfoEnabled()) {
            StringBuffer logLine = new StringBuffer(
                "1.2.1.11.7 6.6: Computed MAC with stored key");
            key.appendLogInfo(logLine);
            LOG.info(logLine.toString());
        }
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @return boolean Indicates whether the MAC is verified or not.
     */
    public boolean verifyFinal() 
    {
	// Verifies only the data already given to update.
	return verifyFinal(null, 0, 0);
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @param bytes The data on which to operate.
     * @throws IllegalStateException Verification cannot be completed for this operation.
     * @throws IllegalArgumentException 
     * @return boolean Indicates whether the MAC is verified or not.
     */
    public boolean verifyFinal(byte[] bytes) 
    { 
	int length = bytes == null ? 0 : bytes.length;
	
	return verifyFinal(bytes, 0, length); 
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @throws IllegalStateException Verification cannot be completed for this operation.
     * @throws IllegalArgumentException 
     * @param bytes The data on which to operate.
     * @param offset The offset in <code>bytes</code> at which the data starts.
     * @param length The amount of data to read from <code>bytes</code>, beginning at <code>offset</code>.
     * @return boolean Indicates whether the MAC is verified or not.
     * 
     */
    public boolean verifyFinal(byte[] bytes, int offset, int length) 
    {
        // expectedMac is set only by the constructors that parse an existing MAC.
        if(expectedMac == null) {
            throw new IllegalStateException(ERR_MAC_NOT_SET);
        }
	
	return verifyFinal(bytes, offset, length, expectedMac, 0, 
			   expectedMac.length);
    }

    /**
     * See the <code>KMMac</code> interface for documentation.
     * @param bytes The data on which to operate.
     * @param offset The offset in <code>bytes</code> at which the data starts.
     * @param length The amount of data to read from <code>bytes</code>, beginning at <code>offset</code>.
     * @param mac The MAC to verify.
     * @param macOffset The offset withing <code>mac</code> at which the MAC begins.
     * @param macLength The length of the MAC array, starting at <code>macOffset</code>.
     * @throws IllegalArgumentException 
     * @return boolean Indicates whether the MAC is verified or not.
     */
    public boolean verifyFinal(byte[] bytes, int offset, int length, byte[] mac, int macOffset, int macLength)
    {
        if(mac == null) {
            throw new IllegalArgumentException(ERR_MAC_NOT_SET);
        }
        // A null array skips update. Unlike computeInto, offset and length are not range-checked
        // here.
        if(bytes != null) {
            update(bytes, offset, length);
        }
        
        // this.mac is the JCE Mac; the parameter mac is the value being checked.
        byte[] curMac = this.mac.doFinal();
        // Compares macLength bytes of the given MAC, starting at macOffset, against the whole
        // computed one.
        boolean ret = macLength == curMac.length &&
            ArrayUtils.regionEquals(mac,macOffset,curMac,0,macLength);
        
            if (LOG.isInfoEnabled())
            {
                StringBuffer logLine = new StringBuffer();
                if (ret == true)
                {
                    logLine.append("1.2.1.11.8 6.8: Verified MAC data with " +
                                   "stored key");
                }
                else
                {
                    logLine.append("1.2.1.11.8 6.9: Error verifying MAC data " +
                                   "with key, verify failed");
                }
                key.appendLogInfo(logLine);
                LOG.info(logLine.toString());
        }

        return ret;
    }

    /**
     * Sets the header format for output.
     * @param hf The new HeaderFormat for this MAC.
     * @throws KMHeaderException
     */
    public void setHeaderFormat(HeaderFormat hf) 
    throws KMException
    {
    	// A verifying instance keeps the format detected from its MAC.
    	if(expectedMac != null) {
    	    throw new KMHeaderException("MAC to verify already set.");
    	}
    	
        SymmetricAlgorithm algo = (SymmetricAlgorithm) key.getAlgorithm();
    	// The 1.5 formats work only with HmacSHA256, matched case-insensitively.
    	if((hf == HeaderFormat.VERSION_1_5 ||
        	hf == HeaderFormat.VERSION_1_5_BASE64) &&
        		!algo.getTransformName().equalsIgnoreCase("HmacSHA256")) {
    	    throw new KMHeaderException(hf.toString() + " only supports Hmac/SHA-256.");
    	}
    	
        header = HeaderProcessor.forFormat(hf);
    }

    /**
     * Get the KMKey used for MACing data.
     * @return KMKey The encryption key used for the current key.
     */
    public KMKey getKMKey()
    {
        return key;
    }

    /**
     * Get the number of bytes resulting from the MAC operation.
     * @return int The number of bytes of output.
     */
    public int getOutputSize()
    {
        // MAC length plus this key's header length. Base64 formats report the encoded length of
        // that sum.
        int size = mac.getMacLength() + header.outputSizeForKey(key, 0);
        if(header.isHeaderRequired()) {
            size = Base64.encodedLength(size);
        }
    	return size;
    }

    /**
     * Resets the state of the Mac.
     */
    public void reset() {
        // Discards data given to update so far. The key and header format are kept.
        mac.reset();
    }

    /**
     * Clears the sensitive data for this MAC.
     */
    public void clearSensitiveData() {
        // After this the instance has no key or context and cannot compute or verify again.
        key = null;
	    context = null;
        mac.reset();
	    Overwrite.overwrite(expectedMac);
	    expectedMac = null;
    }
}
