/*
 * Encrypts data with a JCE Cipher chosen by the transform name of a CachedKey's algorithm and
 * writes a key header in front of the ciphertext. A HeaderProcessor builds that header from the
 * key and the cipher's IV. If setHeaderFormat was never called, it uses HeaderFormat.DEFAULT. The
 * header is written before the first data of each message. When the processor reports that a
 * header is required, cipher output is Base 64 encoded, and up to two bytes are carried in pending
 * between update calls. An init method sets up the cipher, and each doFinal ends the message by
 * reinitializing the cipher with the stored parameters, wiping the carried bytes and resetting the
 * header processor.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.Encrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.TransportException;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Instances hold per-message state (header progress, carried bytes, cipher state) without any
 * synchronization, so each instance handles one message at a time.
 */
final class HeaderEncrypter implements Encrypter {

    private static final String NULL_INPUT_MSG = "Input cannot be null.";
    private static final String ILLEGAL_SIZE_MSG = "Illegal input size.";

    private static Logger LOG = LoggerFactory.getLogger();

    /**
     * The CachedKey object for this encrypter
     */
    CachedKey key;

    /**
     * The Provider object for this encrypter
     */
    Provider provider;

    /**
     * The provider name used by this encrypter
     */
    String providerName;

    /**
     * The SecureRandom object used by this encrypter
     */
    SecureRandom random;

    /**
     * The AlgorithmParameterSpec object for this encrypter
     */
    AlgorithmParameterSpec paramSpec;

    /**
     * The HeaderProcessor for this encrypter
     */
    HeaderProcessor headerProcessor;

    /**
     * The Cipher object for this encrypter
     */
    Cipher cipher;

    /**
     * Cipher state indicator
     */
    boolean initialized;

    /*
     * Cipher output bytes held back from base 64 encoding between updates.
     */
    byte[] pending;

    /**
     * Count of valid bytes at the start of pending, from 0 to 2; getOutputSize adds it to the
     * length to be encoded, so it must match pending between calls.
     */
    int pendingLength;

    /**
     * True only after setHeaderFormat selects VERSION_1_5_BASE64; then the byte-array
     * doFinal(input, offset, len) passes its result through transcodeHeader.
     */
    private boolean base64Header = false;

    /**
     * Zero-length input for the doFinal overloads that take no input, so they share the full
     * doFinal path and still emit the header if none was written yet.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Creates an encrypter whose Cipher object will be created from a
     * suitable installed JCE provider.
     *
     * @param key The key used for encryption.
     *
     * @see KMKey The KMKey interface.
     */
    HeaderEncrypter( CachedKey key )
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        this.key = key;
        this.provider = null;
        this.providerName = null;

        // The key's algorithm must be a CipherAlgorithm; its transform name selects the Cipher
        // from the most preferred installed provider that supports it, and the cipher stays
        // uninitialized until an init method runs.
        this.cipher = Cipher.getInstance(((CipherAlgorithm)key.getAlgorithm()).getTransformName());
    }

    /**
     * Creates an encrypter whose Cipher object is created from a supplied
     * Provider Object.
     */
    HeaderEncrypter( CachedKey key, Provider provider ) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        this.key = key;
        this.provider = provider;
        this.providerName = null;

        this.cipher = Cipher.getInstance(((CipherAlgorithm)key.getAlgorithm()).getTransformName(), provider);
    }

    /**
     * Creates an encrypter with a cipher created from a named Provider.
     */
    HeaderEncrypter( CachedKey key, String providerName )
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        this.key = key;
        this.provider = null;
        this.providerName = providerName;

        // A name that is not installed fails here with NoSuchProviderException from
        // Cipher.getInstance.
        this.cipher = Cipher.getInstance( ((CipherAlgorithm)key.getAlgorithm()).getTransformName(), providerName);
    }

    /**
     * Initialize the Cipher for encryption with the default parameters.
     */
    public void init() throws InvalidKeyException
    {
        // Leaves paramSpec and random as earlier init calls set them; clearSensitiveData reuses
        // those fields when it reinitializes the cipher after each message.
        cipher.init( Cipher.ENCRYPT_MODE, key.getInternalKey() );
        initialized = true;
    }

    /**
     * Initialize the Cipher for encryption with the supplied algorithm
     * parameters.
     *
     * @param aps The algorithm specific parameters.
     */
    public void init( AlgorithmParameterSpec aps )
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.init( Cipher.ENCRYPT_MODE, key.getInternalKey(), aps );
        // Stored so getIV can return this IV and clearSensitiveData can restore the same
        // parameters after each message; random keeps any earlier value.
        this.paramSpec = aps;
        initialized = true;
    }

    /**
     * Initialize the Cipher with the supplied SecureRandom object and a default
     * IV.
     *
     * @param random The source of randomness.
     */
    public void init( SecureRandom random ) throws InvalidKeyException
    {
        cipher.init( Cipher.ENCRYPT_MODE, key.getInternalKey(), random );
        // Clearing paramSpec makes getIV fall back to the cipher's own IV and lets each
        // reinitialization in clearSensitiveData have the cipher generate new parameters, such as
        // an IV, from random.
        this.paramSpec = null;
        this.random = random;
        initialized = true;
    }

    /**
     * Initialize the Cipher with the supplied algorithm parameters. The
     * SecureRandom object is kept for later reinitialization of the Cipher.
     */
    public void init( AlgorithmParameterSpec aps, SecureRandom random )
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.init( Cipher.ENCRYPT_MODE, key.getInternalKey(), aps );
        this.paramSpec = aps;
        this.random = random;
        initialized = true;
    }

    public byte[] update( byte[] input )
    {
        if (input == null )
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        return update(input, 0, input.length);
    }

    public byte[] update( byte[] input, int offset, int len )
    {
        if (input == null)
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        // A zero-length update returns at once and writes no header; the header then goes out with
        // the first non-empty update or with doFinal.
        if (len == 0)
            return new byte[0];

        // Sized by getOutputSize, which counts any header still due and the Base 64 growth; a
        // ShortBufferException from the inner update is rethrown unchecked.
        int max = getOutputSize(len);

        byte[] output = new byte[max];

        int dataLength = -1;
        try {
            dataLength = update(input, offset, len, output, 0);
        } catch (ShortBufferException e) {
            throw new RuntimeException(e);
        }

        // Trims the array when fewer bytes came out than estimated, for example when the cipher
        // holds back a partial block.
        if (dataLength != output.length) {
           byte[] retVal = new byte[dataLength];
           System.arraycopy(output, 0, retVal, 0, dataLength);
           return retVal;
        }

        return output;
     }

    public int update( java.nio.ByteBuffer inBuffer, java.nio.ByteBuffer outBuffer )
            throws javax.crypto.ShortBufferException
    {
        // Consumes every byte between inBuffer's position and limit; the result is built in a
        // temporary array and then copied into outBuffer.
        int pos = inBuffer.position();
        byte[] input = new byte[inBuffer.limit() - pos];

        inBuffer.get(input, 0, input.length);
        byte[] output = new byte[getOutputSize(input.length)];
        int size = update(input, 0, input.length, output, 0);

        outBuffer.put(output, 0, size);
        return size;
    }

    public int update( byte[] input, int inputOffset, int len, byte[] output, int outputOffset )
            throws javax.crypto.ShortBufferException
    {
        if (input == null || output == null)
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        if (len == 0)
            return 0;

        if (inputOffset < 0 || len < 0 || outputOffset < 0 ||
                input.length < (len - inputOffset))
            throw new IllegalArgumentException(ILLEGAL_SIZE_MSG);

        // Lazily falls back to the default format when setHeaderFormat was never called; the same
        // fallback sits in doFinal, getOutputSize and getHeaderOverhead, so whichever runs first
        // fixes the format.
        if (headerProcessor == null) {
            try {
                headerProcessor = HeaderProcessor.forFormat( HeaderFormat.DEFAULT);
            } catch (com.rsa.kmc.KMHeaderException e) {
                throw new RuntimeException(e); // Can't happen
            }
        }

        int headerSize = 0;

        // The header is written ahead of the data only while the processor is not finished, so it
        // appears once per message until reset resets the processor.
        if (!headerProcessor.isFinished()) {
            headerSize = headerProcessor.doFinal( key, cipher.getIV(), output, outputOffset, false);
            outputOffset += headerSize;
        }

        int dataSize = 0;
        // Without a required header, cipher output goes straight into output; otherwise
        // processBlocks Base 64 encodes it.
        if (!headerProcessor.isHeaderRequired()) {
            dataSize = cipher.update(input, inputOffset, len, output, outputOffset);
        } else {
            try {
                dataSize = processBlocks(input, inputOffset, len, output, outputOffset, false);
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException(e);
            }
        }

        // The count covers both header bytes and data bytes written from the caller's original
        // outputOffset.
        return headerSize + dataSize;
    }

    /**
     * Runs the cipher into a temporary array, puts the bytes held back from the last call in front
     * and Base 64 encodes the result into output, returning the encoded length. Outside doFinal
     * only a multiple of three bytes is encoded, so no padding appears mid-stream, and the
     * remainder of at most two bytes stays in pending. For example, one pending byte plus 16
     * cipher bytes gives 17, of which 15 are encoded and 2 are held. On doFinal everything is
     * encoded and pending is emptied.
     */
    private int processBlocks(byte[] input, int inputOffset, int len, byte[] output, int outputOffset, boolean doFinal)
            throws IllegalBlockSizeException
    {
        byte[] b;
        int resultSize;
        // The two-byte buffer is created on first use; two is the most that can remain after
        // reducing a length modulo three.
        if (pending == null) {
            pending = new byte[2];
            pendingLength = 0;
        }

        if (doFinal) {
            try {
                // cipher.doFinal pads and ends the cipher's message; a BadPaddingException is not
                // expected when encrypting and is rethrown unchecked.
                b = cipher.doFinal(input, inputOffset, len);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e); // we don't expect this to happen
            }
        }
        else {
            b = cipher.update(input, inputOffset, len);
        }

        resultSize = pendingLength + b.length;

        byte[] tmpOutput = new byte[resultSize];
        if (pendingLength != 0)
            System.arraycopy(pending, 0, tmpOutput, 0, pendingLength);
        System.arraycopy(b, 0, tmpOutput, pendingLength, b.length);

        int dataLength;

        // Bytes that do not fill a whole base 64 group are held back until the next call.
        int left = resultSize % 3;

        if (doFinal) {
            dataLength = Base64.encode( tmpOutput, 0, tmpOutput.length, output, outputOffset);
            pendingLength = 0;
        } else {
            dataLength = Base64.encode( tmpOutput, 0, tmpOutput.length - left, output, outputOffset);

            if (left != 0)
                System.arraycopy(tmpOutput, tmpOutput.length - left, pending, 0, left);

            pendingLength = left;
        }
        return dataLength;
    }

    public byte[] doFinal()
        throws IllegalBlockSizeException
    {
        return doFinal(EMPTY, 0, 0);
    }

    public byte[] doFinal( byte[] input )
        throws IllegalBlockSizeException
    {
        if (input == null )
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        return doFinal(input, 0, input.length);
    }

    public byte[] doFinal( byte[] input, int offset, int len )
        throws IllegalBlockSizeException
    {
        if (input == null )
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        int dataLength;

        // Estimated before the header is written, so it includes the header overhead while the
        // header is still due.
        int estimatedSize = getOutputSize( len);
        byte[] output = new byte[estimatedSize];
        try {
            dataLength = doFinal(input, offset, len, output, 0);
        } catch (ShortBufferException e) {
            throw new RuntimeException(e); // should not happen
        }

        if (dataLength != output.length) {
            byte[] retVal = new byte[dataLength];
            System.arraycopy( output, 0, retVal, 0, dataLength);

            // Only this overload reformats a VERSION_1_5_BASE64 header; the overloads writing into
            // a caller's array or buffer return the bytes as the processor and encoder wrote them.
            if (headerProcessor != null && base64Header)
                return transcodeHeader(retVal);

            return retVal;
        }

        if (headerProcessor != null && base64Header)
            return transcodeHeader(output);

        return output;
    }

    /**
     * Treats the trimmed output as two Base 64 segments, the first ending at its first '=' or '=='
     * padding, and re-encodes their decoded bytes as one continuous Base 64 string. In "ab==cdef"
     * the '=' at index 2 is followed at once by another, so the first segment is "ab==" and "cdef"
     * is decoded separately. Output with no '=', or whose first padding run ends the string, is
     * returned unchanged, as is output the decoder rejects.
     */
    private byte[] transcodeHeader(byte[] output) {

        String sout = new String(output, 0, output.length).trim();
        int beginKey = sout.indexOf("=", 0);
        int beginIV = sout.indexOf("=", beginKey + 1);
        // Moves the split to the second '=' when the first segment ends in a double padding pair.
        if (beginKey + 1 == beginIV) // Two consecutive '=' characters
            beginKey = beginIV;
        int lastEquals = sout.lastIndexOf("=");

        try {
            if (beginKey == -1 || (beginKey == lastEquals && sout.length() == beginKey + 1))
                return output;

            byte[] wrappedKey = Base64.decode(sout.substring(0, (beginKey+1)));
            byte[] iv = Base64.decode(sout.substring((beginKey+1)));

            byte[] header = new byte[wrappedKey.length + iv.length];

            System.arraycopy(wrappedKey, 0, header, 0, wrappedKey.length);
            System.arraycopy(iv, 0, header, wrappedKey.length, iv.length);

            sout = Base64.encode(header);

            return sout.getBytes();
        } catch (TransportException te) {
        }

        // A TransportException from decoding falls through to here and the untouched output is
        // returned.
        return output;
    }

    public int doFinal( byte[] output, int outOffset )
        throws ShortBufferException, IllegalBlockSizeException
    {
        if (output == null )
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        // Writes only what the cipher still buffers, plus the header if no update wrote it yet,
        // into output at outOffset.
        return doFinal(EMPTY, 0, 0, output, outOffset);
    }

    public int doFinal( ByteBuffer inBuffer, ByteBuffer outBuffer )
        throws ShortBufferException, IllegalBlockSizeException
    {
        if (inBuffer == null || outBuffer == null)
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        int pos = inBuffer.position();
        byte[] input = new byte[inBuffer.limit() - pos];

        inBuffer.get(input, 0, input.length);
        byte[] output = new byte[getOutputSize(input.length)];
        int size = doFinal(input, 0, input.length, output, 0);

        outBuffer.put(output, 0, size);
        return size;
    }

    public int doFinal( byte[] input, int offset, int len, byte[] output, int outOffset )
        throws ShortBufferException, IllegalBlockSizeException
    {
        int dataLength;

        if (input == null )
            throw new IllegalArgumentException(NULL_INPUT_MSG);

        if (offset < 0 || len < 0 || outOffset < 0 ||
                input.length < (len - offset))
            throw new IllegalArgumentException(ILLEGAL_SIZE_MSG);

        if (headerProcessor == null) {
            try {
                headerProcessor = HeaderProcessor.forFormat(HeaderFormat.DEFAULT);
            } catch (com.rsa.kmc.KMHeaderException e) {
                throw new RuntimeException(e); // Can't happen
            }
        }

        int headerSize = 0;

        // A message with no prior non-empty update gets its header here, so even an empty message
        // carries one.
        if (!headerProcessor.isFinished()) {
            headerSize = headerProcessor.doFinal( key, cipher.getIV(), output, outOffset, false);
            outOffset += headerSize;
        }

        if (!headerProcessor.isHeaderRequired()) {
            try {
                dataLength = cipher.doFinal(input, offset, len, output, outOffset);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e);
            }
        } else {
            // The final encoding flushes the carried bytes together with the padded last block.
            dataLength = processBlocks(input, offset, len, output, outOffset, true);
        }

        dataLength += headerSize;

        // Reinitializes the cipher with the stored parameters, wipes the carried bytes and resets
        // the header processor for the next message; an exception above skips this step.
        reset();

        // The log line names the key through appendLogInfo and is built only when info logging is
        // enabled.
        if (LOG.isInfoEnabled()) {
            StringBuffer logData = new StringBuffer("1.2.1.11.1 6.1: Encrypted data with stored key");
            key.appendLogInfo(logData);

            LOG.info(logData.toString());
        }
        return(dataLength);
     }

    public void reset()
    {
        // clearSensitiveData also reinitializes the cipher, so reset discards any partly processed
        // message.
        clearSensitiveData();

        if (headerProcessor != null)
            headerProcessor.reset();
    }

    public void setHeaderFormat(HeaderFormat format) throws KMHeaderException
    {
        // The format can change only while no header has been written for the current message.
        if (headerProcessor != null && headerProcessor.isFinished())
            throw new KMHeaderException("Header already processed.");

        CipherAlgorithm algo = (CipherAlgorithm)key.getAlgorithm();

        // Both 1.5 formats need the key's transform to be exactly AES/CBC/PKCS5Padding; any other
        // name is refused before the processor is replaced.
        if (format == HeaderFormat.VERSION_1_5 || format == HeaderFormat.VERSION_1_5_BASE64) {
            if (!algo.getTransformName().equals("AES/CBC/PKCS5Padding"))
                    throw new KMHeaderException(format.toString() + " only supports AES/CBC.");
        }
        headerProcessor = HeaderProcessor.forFormat(format);

        base64Header = (format == HeaderFormat.VERSION_1_5_BASE64);
    }

    /**
     * Returns the Provider object of the underlying Cipher.
     *
     * @return The Provider object.
     */
    public java.security.Provider getProvider() {
        return cipher.getProvider();
    }

    /**
     * Adds the header overhead while the header is still due, then, for an encoded stream, the
     * carried bytes and the Base 64 growth. With a cipher estimate of 32, a header overhead of 20
     * and one pending byte, the encoder is asked for the encoded length of 53 bytes. A negative
     * length gives 0.
     */
    public int getOutputSize( int inputLen )
    {
        if (inputLen < 0)
            return 0;

        if (headerProcessor == null) {
            try {
                headerProcessor = HeaderProcessor.forFormat(HeaderFormat.DEFAULT);
            } catch (com.rsa.kmc.KMHeaderException e) {
                throw new RuntimeException(e); // Can't happen
            }
        }

        int expectedSize = cipher.getOutputSize(inputLen);
        if (!headerProcessor.isFinished())
            expectedSize += getHeaderOverhead();

        if (headerProcessor.isHeaderRequired()) {
            expectedSize = Base64.encodedLength(expectedSize + pendingLength);
        }
        return expectedSize;
    }

    public int getBlockSize()
    {
        return cipher.getBlockSize();
    }

    public byte[] getIV()
    {
        // A stored paramSpec is cast to IvParameterSpec and its IV takes precedence; otherwise the
        // cipher's IV is returned, which is null for modes without one.
        if (paramSpec != null) {
            return ((IvParameterSpec)paramSpec).getIV();
        } else {
            return cipher.getIV();
        }
    }

    public KMKey getKMKey()
    {
        return key;
    }

    public void clearSensitiveData()
    {
        try {
            // Passes the stored paramSpec and random, either of which may be null, so the cipher
            // drops any buffered input and starts a new message; any failure is rethrown
            // unchecked.
            cipher.init( Cipher.ENCRYPT_MODE, key.getInternalKey(), paramSpec, random);
            initialized = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Wipes the carried cipher bytes before recording that none are pending.
        Overwrite.overwrite(pending);
        pendingLength = 0;
    }

    /**
     * Asks the header processor for the header size for this key and the cipher's IV length; a
     * cipher without an IV counts as length 0.
     */
    int getHeaderOverhead()
    {
        if (headerProcessor == null) {
            try {
                headerProcessor = HeaderProcessor.forFormat(HeaderFormat.DEFAULT );
            } catch (com.rsa.kmc.KMHeaderException e) {
                throw new RuntimeException(e); // Can't happen
            }
        }

        byte[] iv = cipher.getIV();
        int ivSize = iv == null ? 0 : iv.length;

        return headerProcessor.outputSizeForKey( key, ivSize );
    }
}
