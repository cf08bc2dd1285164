package com.rsa.kmc.internal;

import com.rsa.kmc.CryptoException;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Decrypter that parses an optional header in front of the ciphertext to
 * find the key and IV.
 */
final class DecrypterImpl implements Decrypter {

    // Constants.

    private static final String NULL_INPUT_MESSAGE = "Input cannot be null.";
    private static final String NOT_INITIALIZED_MESSAGE =
        "Object not initialized.";
    private static final String ILLEGAL_SIZE_MESSAGE = "Illegal input size.";
    
    /**
     * Audit logger. doFinal records each final decryption here, whether it succeeds or fails.
     */
    private static Logger LOG = KmcLoggers.getAuditLogger();

    // Package members.

    // The decryption key, either given at construction or resolved from
    // the header.
    CachedKey key;

    // The provider given in the constructor.
    Provider provider;

    // The provider name given in the constructor.
    String providerName;

    // Holds header bytes until the full header is present.
    byte[] headerBuffer;

    // Number of bytes held in headerBuffer.
    int headerBufferLength;

    // The context associated with this decrypter.
    KMContext context;

    // The JCE cipher, created once the key is known.
    Cipher cipher;

    // Parameters (such as the IV) used to initialize the cipher.
    AlgorithmParameterSpec algorithmParamsSpec;

    // Source of randomness used to initialize the cipher.
    SecureRandom random;

    // The header processor. It is HeaderFormat.NONE when a key was given,
    // otherwise it is detected from the input.
    HeaderProcessor header;

    // Holds leftover bytes from the last invocation of cipherBlocks()
    // until the end of the next invocation.
    byte[] pendingBytes;

    // Number of bytes held in pendingBytes.
    int pendingLength;


    // Private fields

    // True if a key was given at construction.
    private boolean keyGiven = false;

    // True if algorithmParamsSpec was taken from the header.
    private boolean ivFromHeader = false;

    
    // Package-protected constructors.

    /**
     * Creates a decrypter that resolves its key from the input header.
     * 
     * @param context The context used to look up keys.
     */
    DecrypterImpl(KMContext context) {
        this.context = context;
        this.providerName = null;
        this.provider = null;
        // With keyGiven false, reset discards key, cipher and header, so the next input has its
        // header detected afresh.
        this.keyGiven = false;
    }

    /**
     * Creates a decrypter that resolves its key from the input header.
     * 
     * @param context The context used to look up keys.
     * @param provider A specific Java cryptographic service provider to use
     *     for the Decrypter operation.
     */
    DecrypterImpl(KMContext context, Provider provider) {
        this.context = context;
        this.providerName = null;
        this.provider = provider;
        this.keyGiven = false;
    }

    /**
     * Creates a decrypter that resolves its key from the input header.
     * 
     * @param context The context used to look up keys.
     * @param providerName A specific cryptographic service provider name to
     *     use for the Decrypter operation.
     */
    DecrypterImpl(KMContext context, String providerName) {
        this.context = context;
        this.provider = null;
        this.providerName = providerName;
        this.keyGiven = false;
    }

    /**
     * Creates a decrypter for the given key.
     * 
     * @param key The key to use for this decryption operation.
     */
    DecrypterImpl(CachedKey key) {
        this.key = key;
        this.keyGiven = true;
        this.provider = null;
        this.providerName = null;

        try {
            // A given key means the input carries no header, so the NONE processor is set up
            // front. A failure here is unexpected and is rethrown unchecked.
            this.header = HeaderProcessor.forFormat(HeaderFormat.NONE);
        } catch (KMHeaderException e) {
            // Should not happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a decrypter for the given key.
     * 
     * @param key The key to use for this decryption operation.
     * @param provider A specific Java cryptographic service provider to use
     *     for the Decrypter operation.
     */
    DecrypterImpl(CachedKey key, Provider provider) {
        this.key = key;
        this.keyGiven = true;
        this.provider = provider;
        this.providerName = null;

        try {
            this.header = HeaderProcessor.forFormat(HeaderFormat.NONE);
        } catch (KMHeaderException e) {
            // Should not happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a decrypter for the given key.
     * 
     * @param key The key to use for this decryption operation.
     * @param providerName A specific cryptographic service provider name to use
     *     for the Decrypter operation.
     */
    DecrypterImpl(CachedKey key, String providerName) {
        this.key = key;
        this.keyGiven = true;
        this.provider = null;
        this.providerName = providerName;

        try {
            this.header = HeaderProcessor.forFormat(HeaderFormat.NONE);
        } catch (KMHeaderException e) {
            // Should not happen.
            throw new RuntimeException(e);
        }
    }

    // Decrypter method implementations.

    public void init() {
    }

    public void init(AlgorithmParameterSpec params) {
        // resolveKey casts this to IvParameterSpec when the header carries IV bytes, so another
        // spec type fails there.
        this.algorithmParamsSpec = params;
    }

    public void init(SecureRandom random) {
        this.random = random;
    }

    public void init(AlgorithmParameterSpec params,
            SecureRandom random) {
        this.algorithmParamsSpec = params;
        this.random = random;
    }

    public byte[] update(byte[] in, int offset, int len)
            throws KMException {
        if (in == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }
        
        // Empty input returns an empty array and leaves header and cipher state untouched.
        if (len == 0) {
            return new byte[0];
        }

        // getOutputSize over-estimates until the cipher exists, hence the trim below.
        byte[] outBuff = new byte[getOutputSize(len)];
        int outLen;
        
        try {
            outLen = update(in, offset, len, outBuff, 0);
        } catch (ShortBufferException e) {
            // The buffer was sized by getOutputSize, so this should not
            // happen.
            throw new RuntimeException(e);
        }

        // The output may be shorter than the estimate, so copy it to an
        // exactly sized buffer.
        if (outLen != outBuff.length) {
            final byte[] tmp = new byte[outLen];
            System.arraycopy(outBuff, 0, tmp, 0, outLen);

            return tmp;
        }

        return outBuff;
    }

    public byte[] update(byte[] in) throws KMException {
        if (in == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }
        
        return update(in, 0, in.length);
    }

    public int update(byte[] in, int offset, int len, byte[] out,
            int outOffset) throws KMException, ShortBufferException {
        if (in == null || out == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }

        if (len == 0) {
            return 0;
        }

        if (offset < 0 || len < 0
                || outOffset < 0 || in.length < (len - offset)) {
            throw new IllegalArgumentException(ILLEGAL_SIZE_MESSAGE);
        }
        
        int processed = 0;
        
        // Read in the header if it is not already read in and completed.
        if (header == null || !header.isFinished()) {
            final int consumed =
                consumeHeader(in, offset, len);
            
            // Once the header is complete, set up the key and cipher.
            if (header != null && header.isFinished()) {
                // This runs only on the call that completes the header, because the IV and key
                // identity come from it.
                resolveKey();
            }
            
            // Reaching this point means header is non-null: consumeHeader reports all input
            // consumed while the format is still undetected.
            if (consumed == len) {
                // All the bytes were consumed, nothing left to do.
                return 0;
            }

            offset += consumed;
            len -= consumed;
        }

        // Raw ciphertext goes straight to the cipher. A header that requires it means the body is
        // base64 and goes through cipherBlocks.
        if (!header.isHeaderRequired()) {
            processed += cipher.update(in, offset, len, out, outOffset);
        } else {
            try {
                processed +=
                    cipherBlocks(in, offset, len, out, outOffset, false);
            } catch (BadPaddingException e) {
                // BadPaddingException is never thrown in update().
                throw new RuntimeException(e);
            }
        }
        
        return processed;
    }
    
    public int update(ByteBuffer input, ByteBuffer output)
            throws KMException, ShortBufferException {
        if (input == null || output == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }

        // Copies from position to limit and leaves input at its limit.
        int pos = input.position();
        byte[] inBytes = new byte[input.limit() - pos];
        input.get(inBytes, 0, inBytes.length);
        
        byte[] outBytes = new byte[getOutputSize(inBytes.length)];
        int resultLen = update(inBytes, 0, inBytes.length, outBytes, 0);
        // output must have room for resultLen bytes, or put throws BufferOverflowException.
        output.put(outBytes, 0, resultLen);
        
        return resultLen;
    }

    /**
     * Base64-decode the input, keeping incomplete groups of four characters
     * for the next call, and decrypt the decoded bytes.
     */
    private int cipherBlocks(byte[] in, int offset, int len, byte[] out,
            int outOffset, boolean isFinal) throws KMException,
            ShortBufferException, BadPaddingException {
        // Three bytes suffice, since at most newLen % 4 = 3 characters are ever left over.
        if (pendingBytes == null) {
            pendingBytes = new byte[3];
            pendingLength = 0;
        }

        // Number of trailing bytes that do not form a full base64 group.
        final int newLen = len + pendingLength;
        // Example: 2 pending plus 9 new gives 11 characters; 8 are decoded now and 3 are kept.
        final int modLen = newLen % 4;

        // Pending bytes followed by the new input.
        final byte[] prefix = new byte[newLen];

        if (pendingLength != 0) {
            System.arraycopy(pendingBytes, 0, prefix, 0, pendingLength);
        }

        // Fill right side of buffer.
        System.arraycopy(in, offset, prefix, pendingLength, len);

        // Now decode the base64 data and perform decryption.
        final int decryptLen = prefix.length - modLen;
        // decryptLen is always a multiple of 4, so only whole base64 groups are decoded.
        final byte[] decryptedBytes =
            new byte[Base64.decodedLength(decryptLen)];

        final int decryptedLength = Base64.decode(prefix, 0, decryptLen,
            decryptedBytes, 0);

        final int bytesOut;
        if (isFinal) {
            try {
                bytesOut = cipher.doFinal(decryptedBytes, 0,
                    decryptedLength, out, outOffset);
            } catch (IllegalBlockSizeException e) {
                //This should not happen.
                throw new RuntimeException(e);
            }
            
            pendingLength = 0;
        } else {
            // Decrypt and save bytes at the end of the stream for later.
            bytesOut = cipher.update(decryptedBytes,
                0, decryptedLength, out, outOffset);
            
            if (modLen != 0) {
                // Hold the incomplete group so the next call can prepend it.
                System.arraycopy(prefix,
                    prefix.length - modLen, pendingBytes, 0, modLen);
            }

            pendingLength = modLen;
        }
        
        return bytesOut;
    }
    
    /**
     * Feed input to the header, detecting the header format first if
     * needed. Returns the number of bytes consumed.
     */
    private int consumeHeader(byte[] in, int offset, int len)
            throws KMHeaderException {
        // Once the format is detected, further bytes go straight to the detected header.
        if (header != null) {
            return header.parse(in, offset, len, false);
        }
        
        if (headerBuffer == null) {
            // Enough bytes to detect the header format.
            headerBuffer = new byte[12];
        }

        final int remaining = headerBuffer.length - headerBufferLength;

        // Read any header bytes.
        if (len < remaining) {
            // We have not reached the end of the header yet.
            System.arraycopy(in, offset, headerBuffer,
                headerBufferLength, len);
            
            headerBufferLength += len;
                
            return len;
        } else {
            System.arraycopy(in, offset, headerBuffer, headerBufferLength,
                remaining);
            
            // detect always sees the complete buffer, starting at index 0.
            header = HeaderProcessor.detect(headerBuffer, 0);
            
            headerBufferLength += remaining;
            
            // Feed the buffered bytes to the detected header.
            header.parse(headerBuffer, 0, headerBuffer.length, false);
    
            // The entire input was consumed.
            if (remaining == len) {
                return len;
            }

            final int newLen = len - remaining;
            final int newOffset = offset + remaining;

            // This counts only bytes from this call's input. Example: 5 already buffered and 20
            // passed in; 7 fill the buffer and the other 13 go to the header.
            return remaining + header.parse(in, newOffset, newLen, false);
        }
    }

    /**
     * Check the header IV, resolve the key and create the cipher.
     */
    private void resolveKey() throws KMException {
        if (header.getHeaderBytes() != null) {
            // Check that the given IV and the IV in the header match.
            if (algorithmParamsSpec != null) {
                byte[] originalIV =
                    ((IvParameterSpec) algorithmParamsSpec).getIV();
                
                // Only the given IV's length is compared, against the start of the header bytes.
                if (!ArrayUtils.regionEquals(originalIV, 0,
                        header.getHeaderBytes(), 0, originalIV.length)) {
                    throw new KMHeaderException(
                        "Given key IV and IV in header do not match.");
                }
            } else {
                // No parameters were given, so use the IV from the header.
                algorithmParamsSpec = new IvParameterSpec(
                    header.getHeaderBytes());
                ivFromHeader = true;
            }
        }
        
        // A key given at construction skips lookup. Otherwise the UUID takes precedence over the
        // numeric version.
        if (key == null) {
            if (header.getUuid() != null) {
                key = (CachedKey) context.getKeyByUUID(header.getUuid());
            } else {
                key = (CachedKey) context.getKeyById(header.getVersion());
            }
        }
        
        // This is checked for given keys too, so a key whose sub-state disallows processing fails
        // before any cipher is made.
        if (!key.getKeyState().getSubState().canProcess()) {
            throw new KMException("Processing not allowed for this key.");
        }
        
        createCipher();
    }

    private void createCipher() throws CryptoException {
        String apiAlgorithm =
            ((CipherAlgorithm) key.getAlgorithm()).getTransformName();
        
        try {
            // A Provider object takes precedence over a provider name. With neither, the default
            // JCE provider lookup is used.
            if (provider != null) {
                cipher = Cipher.getInstance(apiAlgorithm, provider);
            } else if (providerName != null) {
                cipher = Cipher.getInstance(apiAlgorithm, providerName);
            } else {
                cipher = Cipher.getInstance(apiAlgorithm);
            }
    
            cipher.init(Cipher.DECRYPT_MODE, key.getInternalKey(),
                algorithmParamsSpec, random);
        } catch (Exception e) {
            // Lookup and init failures alike, such as an unknown transformation or provider or a
            // bad key or IV, surface as CryptoException.
            throw new CryptoException(e);
        }
    }

    public byte[] doFinal() throws KMException, BadPaddingException,
            IllegalBlockSizeException {
        return doFinal(new byte[0], 0, 0);
    }
    
    public byte[] doFinal(byte[] input) throws KMException,
            BadPaddingException, IllegalBlockSizeException {
        if (input == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }
        
        return doFinal(input, 0, input.length);
    }
    
    public byte[] doFinal(byte[] input, int offset, int len)
            throws KMException, BadPaddingException,
            IllegalBlockSizeException {
        if (input == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }

        // This is taken before decoding, because len is replaced by the decoded length when the
        // caller passed the whole array or the input was decoded into a new array.
        final boolean completeBuffer = input.length == len;
        
        // Let the header processor prepare the input.
        byte[] inBuffer = HeaderProcessor.decodeHeader(input, offset, len);

        if (completeBuffer || inBuffer != input) {
            len = inBuffer.length;
        }
        
        final byte[] outBuff = new byte[getOutputSize(len)];
        int outLen;
        
        try {
            outLen = doFinal(inBuffer, offset, len, outBuff, 0);
        } catch (ShortBufferException e) {
            // The buffer was sized by getOutputSize, so this should not
            // happen.
            throw new RuntimeException(e);
        }

        // The output may be shorter than the estimate, so copy it to an
        // exactly sized buffer.
        if (outLen != outBuff.length) {
            byte[] tmp = new byte[outLen];
            System.arraycopy(outBuff, 0, tmp, 0, outLen);

            return tmp;
        }

        return outBuff;
    }
    
    public int doFinal(byte[] out, int outOffset)
            throws KMException, ShortBufferException, BadPaddingException,
            IllegalBlockSizeException {
        return doFinal(new byte[0], 0, 0, out, outOffset);
    }
    
    public int doFinal(ByteBuffer input, ByteBuffer output)
            throws KMException, ShortBufferException, BadPaddingException,
            IllegalBlockSizeException {
        if (input == null || output == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }

        int pos = input.position();
        byte[] inBytes = new byte[input.limit() - pos];
        input.get(inBytes, 0, inBytes.length);
        
        byte[] outBytes = new byte[getOutputSize(inBytes.length)];
        int resultLen = doFinal(inBytes, 0, inBytes.length, outBytes, 0);
        output.put(outBytes, 0, resultLen);
        
        return resultLen;
    }
    
    public int doFinal(byte[] in, int offset, int len, byte[] out,
            int outOffset) throws KMException, ShortBufferException,
            BadPaddingException, IllegalBlockSizeException {
        if (in == null || out == null) {
            throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        }

        if (offset < 0 || len < 0 || outOffset < 0
                || in.length < (len - offset)) {
            throw new IllegalArgumentException(ILLEGAL_SIZE_MESSAGE);
        }
        
        int result = 0;

        try {
            // Read in the header if we haven't done it already.
            if (header == null || !header.isFinished()) {
                final int length = consumeHeader(in, offset, len);
    
                // The whole header must be present by the final call.
                if (header == null || !header.isFinished()) {
                    throw new KMHeaderException(ILLEGAL_SIZE_MESSAGE);
                }
                
                resolveKey();
    
                if (length == len) {
                    // All the bytes we read were header bytes, so nothing left
                    // in this buffer.
                    return 0;
                }

                offset += length;
                len -= length;
            }
    
            if (!header.isHeaderRequired()) {
                result += cipher.doFinal(in, offset, len, out, outOffset);
            } else {
                result += cipherBlocks(in, offset, len, out, outOffset, true);
            }

        } catch (KMException e) {
            // The failure is logged with the key's details when a key was resolved, then rethrown
            // unchanged.
            if (key != null) {
				StringBuffer log = new StringBuffer(
					"1.2.1.11.2 6.4: Error decrypting data with stored key");
				key.appendLogInfo(log);
 
				LOG.info(log.toString());
			} else {
				LOG.info("1.2.1.11.2 6.5: Error decrypting data with unknown key, "
						 + e.getMessage());
			}
			throw e;
		}

        // key is non-null here, since it was either given or set by resolveKey.
        if (LOG.isInfoEnabled()) {
            StringBuffer log =
                new StringBuffer("1.2.1.11.2 6.3: Decrypted data with stored key");
            key.appendLogInfo(log);
            LOG.info(log.toString());
        }
        return result;
    }

    public void reset() {
        // This must run before key and cipher are cleared, because clearSensitiveData
        // re-initializes the cipher with the key.
        clearSensitiveData();
        
        // Don't clear the cipher/key if they were given to this
        // object by constructor.
        if (!keyGiven) {
            cipher = null;
            key = null;
            header = null;
            if (ivFromHeader) {
                algorithmParamsSpec = null;
                ivFromHeader = false;
            }
        }

        // A header kept for a given key is reset for reuse.
        if (header != null) {
            // header is still set here only when the key was given.
            header.reset();
        }
        
        headerBuffer = null;
        headerBufferLength = 0;
    }

    public int getOutputSize(int len) {
        // Negative lengths yield 0 rather than an exception.
        if (len < 0) {
            return 0;
        }
        
        int tempResult = 0;
        
        if (cipher == null) {
            // No cipher yet: allow up to 15 extra bytes.
            tempResult = len + 15;
        } else if (header != null && header.isHeaderRequired()) {
            // The cipher's buffered bytes are added after the base64 body is decoded.
            return cipher.getOutputSize(
                Base64.decodedLength(len + pendingLength));
        } else {
            tempResult = cipher.getOutputSize(len);
        }
        
        if (header != null && header.isHeaderRequired()) {
            // A base64 body decodes to fewer bytes, so the estimate is reduced to the decoded
            // length.
            tempResult = Base64.decodedLength(tempResult);
        }
            
        return tempResult;
    }

    public int getBlockSize() {
        if (cipher != null) {
            return cipher.getBlockSize();
        }
        
        throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    
    public Provider getProvider() {
        // Once the cipher exists, its provider is reported in preference to the constructor
        // arguments.
        if (cipher != null) {
            return cipher.getProvider();
        }

        if (provider != null) {
            return provider;
        }
        
        if (providerName != null) {
            return Security.getProvider(providerName);
        }
        
        throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }

    public KMKey getKMKey() {
        if (key != null) {
            return key;
        }
        
        throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
    }
    
    public void clearSensitiveData() {
        if (cipher != null) {
            // Re-initializing the cipher discards its internal state.
            try {
                cipher.init(Cipher.DECRYPT_MODE, key.getInternalKey(),
                    algorithmParamsSpec, random);
            } catch (Exception e) {
                // Any re-init failure is reported as IllegalStateException.
                throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
            }
        }

        Overwrite.overwrite(pendingBytes);
        pendingLength = 0;
    }
}
