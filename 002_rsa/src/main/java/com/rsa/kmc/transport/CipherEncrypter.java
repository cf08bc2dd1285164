/*
 * Encrypts data through a JCE Cipher and writes a key header in front of the ciphertext, once per
 * message. update and doFinal both create the header processor on first use, emit the header the
 * first time it is inactive, and then pass the input to the cipher. For streaming header formats,
 * ciphertext is Base64-encoded in multiples of three bytes, and up to two leftover bytes wait in
 * pending for the next call. One of the init methods must run before data is passed, because the
 * constructors leave the cipher uninitialised. setHeaderFormat must be called before the header is
 * written. doFinal ends a message through reset(), which re-initialises the cipher, wipes pending
 * and resets the header so the object can encrypt another message.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Encrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.OriginatorInfo;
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
 * Encrypter that wraps a JCE Cipher and writes a key header before the ciphertext.
 */
class CipherEncrypter implements Encrypter {

    private static final String NULL_INPUT_MESSAGE = "Input cannot be null.";
    private static final String ILLEGAL_SIZE_MESSAGE = "Illegal input size.";
    /**
     * Audit logger; it records the SecureRandom chosen at init and the key and origin details at
     * each doFinal.
     */
    private static Logger logger = KmcLoggers.getAuditLogger();
    ManagedKey key;
    SecureRandom random;
    /**
     * Set only by init(spec, random) after a successful cipher.init; null otherwise. It decides
     * whether reset reuses the caller's IV or lets the cipher choose a new one.
     */
    AlgorithmParameterSpec paramSpec;
    /**
     * Created lazily with HeaderFormat.DEFAULT unless setHeaderFormat ran first; isActive marks
     * that the current message's header is already written.
     */
    Header headerProcessor;
    Cipher cipher;
    /**
     * Ciphertext bytes not yet Base64-encoded, because Base64 turns whole groups of 3 bytes into 4
     * characters; at most 2 bytes are held, so 2 slots suffice.
     */
    byte[] pending;
    int pendingLength;
    /**
     * True only when VERSION_1_5_BASE64 is the last format set; makes the array-returning doFinal
     * re-encode its output through decodeBase64Header.
     */
    private boolean base64Mode = false;
    private static final byte[] EMPTY = new byte[0];
    /**
     * Codes compared with key.getKeyType(); IVs and parameter specs apply only to symmetric keys.
     */
    private static final int KEY_TYPE_SYMMETRIC = 0;
    private static final int KEY_TYPE_ASYMMETRIC = 1;

    private final ClientSettings config;

    /**
     * The transformation comes from the key's algorithm, which must be a CipherSpec, or the cast
     * fails. The cipher is left uninitialised until an init method runs.
     */
    CipherEncrypter(ManagedKey key, ClientSettings config, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.config = config;
        this.key = key;
        cipher = Cipher.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), provider);
    }

    /**
     * Same as the other constructor, but the provider is chosen by name.
     */
    CipherEncrypter(ManagedKey key, ClientSettings config, String s) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        this.config = config;
        this.key = key;
        cipher = Cipher.getInstance(((CipherSpec) this.key.getAlgorithm()).getTransformation(), s);
    }

    protected void initRandom(SecureRandom random) {
        if (random == null) {
            // fall back to the configured SecureRandom when none is given
            this.random = this.config.getIvSecureRandom();
        } else {
            this.random = random;
        }
        logger.info("1.1.1.2.3 1.12 Encrypter initialised with SecureRandom: " + this.random.getAlgorithm());
    }

    @Override
    public void init() throws InvalidKeyException {
        // Passing null makes initRandom fall back to the configured IV SecureRandom.
        init((SecureRandom) null);
    }

    @Override
    public void init(AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Asymmetric keys take no parameter spec; symmetric keys continue with the configured
        // SecureRandom.
        if (key.getKeyType() == KEY_TYPE_ASYMMETRIC) {
            throw new InvalidAlgorithmParameterException("Not Supported Algorithm Parameter Spec for Asymmetric Key");
        } else {
            init(spec, null);
        }
    }

    @Override
    public void init(SecureRandom random) throws InvalidKeyException {
        initRandom(random);

        // This path clears paramSpec, so getIV later reads the IV the provider chose.
        this.paramSpec = null;
        // Without a spec, the provider chooses any IV the mode needs; headerIv and getIV later
        // read it back from the cipher.
        cipher.init(Cipher.ENCRYPT_MODE, key.toKey(getProvider(), Cipher.ENCRYPT_MODE), this.random);
    }

    @Override
    public void init(AlgorithmParameterSpec c, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key.getKeyType() == KEY_TYPE_ASYMMETRIC) {
            throw new InvalidAlgorithmParameterException("Not Supported Algorithm Parameter Spec for Asymmetric Key");
        }
        initRandom(random);
        // paramSpec is assigned only after cipher.init succeeds, so a failed init leaves the
        // previous spec in place.
        cipher.init(Cipher.ENCRYPT_MODE, key.toKey(getProvider(), Cipher.ENCRYPT_MODE), c, this.random);
        this.paramSpec = c;
    }

    @Override
    public byte[] update(byte[] b) {
        if (b == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // Delegates over the whole array.
        return update(b, 0, b.length);
    }

    @Override
    public byte[] update(byte[] b, int off, int len) {
        // A zero length is rejected here with the null-input message, unlike the five-argument
        // form, which returns 0.
        if (b == null || len == 0) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // The buffer is sized by getOutputSize, which adds the header length while no header is
        // written yet and the Base64 expansion for streaming formats.
        byte[] out = new byte[getOutputSize(len)];
        int outLen;
        try {
            outLen = update(b, off, len, out, 0);
        } catch (ShortBufferException sbe) {
            // This should never happen, as the buffer is sized by getOutputSize
            throw new RuntimeException(sbe);
        }
        // Don't copy if it's the same size
        if (outLen != out.length) {
            // Update returned less than our expectation, so copy it to an array of right length.
            byte[] temp = new byte[outLen];
            System.arraycopy(out, 0, temp, 0, outLen);
            return temp;
        }
        return out;
    }

    @Override
    public int update(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
        // Get input bytes from buffer
        final int pos = input.position();
        // Reads from position to limit and advances the input position. output must have room for
        // outLen bytes, or ByteBuffer.put throws.
        byte[] b = new byte[input.limit() - pos];
        input.get(b, 0, b.length);
        // update
        byte[] out = new byte[getOutputSize(b.length)];
        int outLen = update(b, 0, b.length, out, 0);
        output.put(out, 0, outLen);
        return outLen;
    }

    @Override
    public int update(byte[] uin, int inOff, int inLen, byte[] uout, int outOff) throws ShortBufferException {
        if (uin == null || uout == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // Empty input returns before any header is written, so an empty update emits nothing.
        if (inLen == 0) return 0;
        if (inOff < 0 || inLen < 0 || outOff < 0 || uin.length < inLen - inOff)
            throw new IllegalArgumentException(ILLEGAL_SIZE_MESSAGE);
        if (headerProcessor == null)
            try {
                headerProcessor = Header.create(HeaderFormat.DEFAULT);
            } catch (KMHeaderException kme) {
                throw new RuntimeException(kme);
            }
        int len = 0;
        // encode the header if not done
        if (!headerProcessor.isActive()) {
            OriginatorInfo oi = null;
            // Originator info goes into the header only when the configuration marks it as not
            // optional; otherwise null is passed.
            if (!config.isOriginInfoOptional()) oi = config.getOriginatorInfo();
            // The header carries the key details and, for symmetric keys, the cipher's IV. outOff
            // then moves past it so the ciphertext follows, and len already counts the header
            // bytes.
            len = headerProcessor.encode(key, oi, headerIv(), uout, outOff, false);
            outOff += len;
        }
        // Non-streaming formats output raw ciphertext; streaming formats output Base64 text
        // through processBlocks.
        if (!headerProcessor.isStreaming()) {
            // non-streaming headers can call into Cipher directly
            len += cipher.update(uin, inOff, inLen, uout, outOff);
        } else {
            // streaming headers must encode entire block up to the boundary
            // and read some existing input to maintain alignment
            // Process partial data
            try {
                len += processBlocks(uin, inOff, inLen, uout, outOff, false);
            } catch (IllegalBlockSizeException ibse) {
                throw new RuntimeException(ibse);
            }
        }
        return len;
    }

    /**
     * Joins pending bytes with new ciphertext and encodes them. For example, with 1 pending byte
     * and 16 new bytes, toEncode holds 17, extra is 2, 15 bytes become 20 characters, and 2 bytes
     * stay pending. On doFinal, every byte is encoded and pending is emptied.
     */
    private int processBlocks(byte[] uin, int inOff, int inLen, byte[] uout, int outOff, boolean doFinal) throws IllegalBlockSizeException {
        int len;
        byte[] encrypt;
        if (pending == null) {
            pending = new byte[2]; // only held if streaming headers are used
            pendingLength = 0;
        }
        if (doFinal) {
            try {
                encrypt = cipher.doFinal(uin, inOff, inLen);
            } catch (BadPaddingException e) {
                // should never occur
                throw new RuntimeException(e);
            }
        } else {
            encrypt = cipher.update(uin, inOff, inLen);
        }
        // Cipher.update returns null when the input is too short for a new block
        if (encrypt == null) encrypt = EMPTY;
        byte[] toEncode = new byte[pendingLength + encrypt.length];
        if (pendingLength != 0) System.arraycopy(pending, 0, toEncode, 0, pendingLength);
        System.arraycopy(encrypt, 0, toEncode, pendingLength, encrypt.length);

        // extra is the remainder modulo 3 and is therefore 0 to 2, which matches the size of
        // pending.
        int extra = toEncode.length % 3;
        if (doFinal) {
            // The final call encodes everything, leaving Base64 to pad the last partial group.
            len = Base64.encodeBytes(toEncode, 0, toEncode.length, uout, outOff);
            pendingLength = 0;
        } else {
            len = Base64.encodeBytes(toEncode, 0, toEncode.length - extra, uout, outOff);
            if (extra != 0) System.arraycopy(toEncode, toEncode.length - extra, pending, 0, extra);
            pendingLength = extra;
        }

        return len;
    }

    @Override
    public byte[] doFinal() throws IllegalBlockSizeException {
        // Finishes the message with no further input: pending bytes, the cipher's buffered block
        // and any header not yet written.
        return doFinal(EMPTY, 0, 0);
    }

    @Override
    public byte[] doFinal(byte[] b) throws IllegalBlockSizeException {
        if (b == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        return doFinal(b, 0, b.length);
    }

    @Override
    public byte[] doFinal(byte[] b, int off, int len) throws IllegalBlockSizeException {
        if (b == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // Sized for the header plus the final output; the result is trimmed below when fewer bytes
        // are produced.
        byte[] out = new byte[getOutputSize(len)];
        int outLen;
        try {
            outLen = doFinal(b, off, len, out, 0);
        } catch (ShortBufferException sbe) {
            // This should never happen, as the buffer is sized by getOutputSize
            throw new RuntimeException(sbe);
        }
        // Don't copy if we have get expected buffer size
        if (outLen != out.length) {
            // doFinal returned less than our expectation
            // copy it to an array of right length
            byte[] temp = new byte[outLen];
            System.arraycopy(out, 0, temp, 0, outLen);
            // In VERSION_1_5_BASE64 mode, the header and body texts are merged into one Base64
            // string before returning.
            if (headerProcessor != null && base64Mode) {
                return decodeBase64Header(temp);
            }
            return temp;
        } else if (headerProcessor != null && base64Mode) {
            return decodeBase64Header(out);
        }
        return out;
    }

    /**
     * Splits the trimmed text after the first padding run, decodes each part, joins the raw bytes
     * and re-encodes them as one Base64 string. If '=' sits at indexes 10 and 11, first becomes
     * 11, so the split falls after index 11.
     */
    private byte[] decodeBase64Header(byte[] temp) {

        String str = new String(temp, 0, temp.length).trim();
        int first = str.indexOf("=", 0);
        int nextIndex = str.indexOf("=", first + 1);
        if ((first + 1) == nextIndex) {
            // in case of padding, the initial calculated "=" is wrong one.
            // take the correct one
            first = nextIndex;
        }
        int last = str.lastIndexOf("=");
        try {
            // With no '=' at all, or a single '=' that ends the text, nothing can be split, and
            // the bytes are returned unchanged.
            if (first == -1 || ((first == last) && (str.length() == (first + 1)))) {
                //Empty data with or without Base64 header.
                return temp;
            } else {
                byte[] firstByte = Base64.decode(str.substring(0, first + 1));
                byte[] secondByte = Base64.decode(str.substring(first + 1));
                int fLen = firstByte.length;
                int sLen = secondByte.length;
                byte[] retByte = new byte[fLen + sLen];
                System.arraycopy(firstByte, 0, retByte, 0, fLen);
                System.arraycopy(secondByte, 0, retByte, fLen, sLen);
                return (Base64.encode(retByte)).getBytes();
            }

        } catch (TransportException e) {
            // If either part fails to decode, the bytes are returned unchanged.
            return temp;
        }
    }

    @Override
    public int doFinal(byte[] b, int off) throws ShortBufferException, IllegalBlockSizeException {
        if (b == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // Writes only what finishing produces: the header if it is still pending, the cipher's
        // final block and any pending Base64 bytes.
        return doFinal(EMPTY, 0, 0, b, off);
    }

    @Override
    public int doFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException {
        if (input == null || output == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        // get bytes from buffer
        final int pos = input.position();
        // Reads from position to limit, which advances the input position, and writes the result
        // into output.
        byte[] b = new byte[input.limit() - pos];
        input.get(b, 0, b.length);
        // dofinal
        byte[] out = new byte[getOutputSize(b.length)];
        int outLen = doFinal(b, 0, b.length, out, 0);
        output.put(out, 0, outLen);
        return outLen;
    }

    @Override
    public int doFinal(byte[] uin, int inOff, int inLen, byte[] uout, int outOff) throws ShortBufferException, IllegalBlockSizeException {
        if (uin == null) throw new IllegalArgumentException(NULL_INPUT_MESSAGE);
        if (inOff < 0 || inLen < 0 || outOff < 0 || uin.length < inLen - inOff)
            throw new IllegalArgumentException(ILLEGAL_SIZE_MESSAGE);
        if (headerProcessor == null)
            try {
                headerProcessor = Header.create(HeaderFormat.DEFAULT);
            } catch (KMHeaderException kme) {
                throw new RuntimeException(kme);
            }
        int len = 0;
        // encode the header if not done
        if (!headerProcessor.isActive()) {
            OriginatorInfo oi = null;
            if (!config.isOriginInfoOptional()) oi = config.getOriginatorInfo();
            // The header is written at most once per message, whether the first call is update or
            // doFinal.
            len = headerProcessor.encode(key, oi, headerIv(), uout, outOff, false);
            outOff += len;
        }
        if (!headerProcessor.isStreaming()) {
            // non-streaming headers can call into Cipher directly
            try {
                len += cipher.doFinal(uin, inOff, inLen, uout, outOff);
            } catch (BadPaddingException e) {
                throw new RuntimeException(e);
            }
        } else {
            // streaming headers must encode final byte blocks
            len += processBlocks(uin, inOff, inLen, uout, outOff, true);
        }
        // Resetting here prepares the cipher, pending buffer and header for the next message.
        reset();
        if (logger.isInfoEnabled() == true) {
            // build info string.
            StringBuilder strInfo = new StringBuilder("1.2.1.11.1 6.1: Encrypted data with stored key");
            key.appendKeyInfo(strInfo);
            // The log line includes the key details and an origin id formatted from the header's
            // computed value.
            OriginIdFormatter.appendOriginId(headerProcessor.computeMuid(), strInfo);
            logger.info(strInfo.toString());
        }
        return len;
    }

    @Override
    public void reset() {
        // without an IV given through init, the next message gets a fresh IV
        clearSensitiveData(paramSpec == null);
        if (headerProcessor != null) {
            // After this, isActive is expected to be false, so the next update or doFinal writes a
            // fresh header.
            headerProcessor.reset();
        }
    }

    @Override
    public void setHeaderFormat(HeaderFormat format) throws KMHeaderException {
        // VERSION_1_5 formats are refused for asymmetric keys. No format can change once the
        // current message's header is written.
        if (key.getKeyType() == KEY_TYPE_ASYMMETRIC &&
                (format == HeaderFormat.VERSION_1_5 || format == HeaderFormat.VERSION_1_5_BASE64)) {
            throw new KMHeaderException("Not Supported Header format for Asymmetric key.");
        } else if (headerProcessor != null && headerProcessor.isActive()) {
            throw new KMHeaderException("Header already processed.");
        } else {
            // check version 1.5 only supports AES/CBC
            CipherSpec cs = (CipherSpec) key.getAlgorithm();
            // A VERSION_1_5 format is accepted only with the exact transformation
            // "AES/CBC/PKCS5Padding"; every other format is accepted for any transformation.
            if (!((format == HeaderFormat.VERSION_1_5 || format == HeaderFormat.VERSION_1_5_BASE64)
                    && !cs.getTransformation().equals("AES/CBC/PKCS5Padding"))) {
                headerProcessor = Header.create(format);
                // base64Mode follows the format chosen last.
                base64Mode = format == HeaderFormat.VERSION_1_5_BASE64;
            } else {
                throw new KMHeaderException(format.toString() + " only supports AES/CBC.");
            }
        }
    }

    @Override
    public Provider getProvider() {
        return cipher.getProvider();
    }

    @Override
    public int getOutputSize(int inLength) {
        // Negative lengths report 0 rather than failing.
        if (inLength < 0) {
            return 0;
        }
        if (headerProcessor == null)
            try {
                headerProcessor = Header.create(HeaderFormat.DEFAULT);
            } catch (KMHeaderException kme) {
                throw new RuntimeException(kme);
            }
        int len = cipher.getOutputSize(inLength);
        if (!headerProcessor.isActive()) len += headerLength();
        // Streaming formats Base64-encode the header and ciphertext together with the pending
        // bytes. For example, 32 cipher bytes, a 20-byte header and 1 pending byte give
        // Base64.encodedLength(53).
        if (headerProcessor.isStreaming()) len = Base64.encodedLength(len + pendingLength);
        return len;
    }

    @Override
    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    public byte[] getIV() {
        if (key.getKeyType() == KEY_TYPE_ASYMMETRIC) {
            throw new UnsupportedOperationException("Asymmetric key does not have any IV.");
        }
        if (paramSpec != null) {
            // The IV given through init takes priority; otherwise the cipher's current IV is
            // returned, which is null for modes without one.
            return ((IvParameterSpec) paramSpec).getIV();
        } else {
            return this.cipher.getIV();
        }
    }

    @Override
    public KMKey getKMKey() {
        // The key's usage guard is consulted before the key is handed out.
        key.getUsageGuard().checkGetKey();
        return key;
    }

    @Override
    public void clearSensitiveData() {
        // The public form keeps the cipher's current IV when no spec was given.
        clearSensitiveData(false);
    }

    /**
     * Re-initialises the cipher and wipes the pending bytes. Unless freshIv is set, the IV the
     * cipher holds now is kept; paramSpec keeps only an IV given through init.
     */
    private void clearSensitiveData(boolean freshIv) {
        // The caller's spec is used first. Otherwise the current IV is reused unless freshIv is
        // set, and a null spec lets the cipher choose a new IV from random.
        AlgorithmParameterSpec spec = paramSpec;
        byte[] iv = this.cipher.getIV();
        if (spec == null && iv != null && !freshIv) spec = new IvParameterSpec(iv);

        try {
            // Any init failure is wrapped in a RuntimeException, since callers of reset declare no
            // checked exceptions.
            this.cipher.init(Cipher.ENCRYPT_MODE, key.toKey(getProvider(), Cipher.ENCRYPT_MODE), spec, random);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Overwrite.overwrite(pending);
        pendingLength = 0;
    }


    /**
     * Header size for the current key and IV length, where a cipher without an IV counts as length
     * 0; getOutputSize uses it while the header is not yet written.
     */
    int headerLength() {
        if (headerProcessor == null)
            try {
                headerProcessor = Header.create(HeaderFormat.DEFAULT);
            } catch (KMHeaderException kme) {
                throw new RuntimeException(kme);
            }
        byte[] iv = this.cipher.getIV();
        int len = iv == null ? 0 : iv.length;
        return headerProcessor.computeSizeFor(key, len);
    }

    /**
     * Only symmetric keys put an IV into the header; asymmetric keys pass null.
     */
    private byte[] headerIv() {
        byte[] iv = null;
        if (key.getKeyType() == KEY_TYPE_SYMMETRIC) {
            iv = cipher.getIV();
        }
        return iv;
    }
}
