/*
 * Encrypts a whole input in one doFinal(byte[]) call; streaming updates, the other doFinal forms
 * and parameter-based init all throw UnsupportedOperationException. init(SecureRandom) only stores
 * the random source. Each doFinal builds a tweak as the key's FormatConfig dictates, initialises
 * the parent cipher with a BPSParameterSpec of the charset's block size and that tweak, validates
 * the input, removes the configured leading and trailing characters, encrypts the rest and
 * reinserts the removed ones. The last tweak is kept for getIV.
 */
package com.rsa.kmc.transport;

import com.rsa.jsafe.provider.BPSParameterSpec;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.TransportException;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;

public class TweakCipher extends CipherEncrypter {
    private final static Logger LOGGER =
            KmcLoggers.getAuditLogger();

    /**
     * Null until the first doFinal, then the latest tweak, returned as-is by getIV.
     */
    private byte[] tweak;

    /**
     * Format rules read from the managed key at construction and consulted on every doFinal.
     */
    private FormatConfig settings;

    private PreservedCharsFormatter tweakSource = new PreservedCharsFormatter();

    private InputValidator tweakAdapter = new InputValidator();

    private IvTweaks tweakState = new IvTweaks();

    TweakCipher(final ManagedKey managedKey, final ClientSettings ctx, final Provider provider)
            throws NoSuchPaddingException,
            NoSuchAlgorithmException {
        super(managedKey, ctx, provider);

        settings = managedKey.getFpeFormatRules();
    }

    TweakCipher(final ManagedKey managedKey, final ClientSettings ctx, final String provider)
            throws NoSuchPaddingException,
            NoSuchAlgorithmException,
            NoSuchProviderException {
        super(managedKey, ctx, provider);

        settings = managedKey.getFpeFormatRules();
    }

    @Override
    public void init() {
        // Routes to init(SecureRandom) with null, replacing any stored random.
        this.init((SecureRandom)null);
    }

    @Override
    public void init(final AlgorithmParameterSpec params) {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public void init(final SecureRandom random) {
        // Only records the source; the parent is initialised later in doFinal, once the tweak for
        // that input is known.
        this.random = random;
    }

    @Override
    public void init(final AlgorithmParameterSpec params, final SecureRandom random) {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public void setHeaderFormat(final HeaderFormat newSettings) throws KMHeaderException {
        // Refusing other formats here means the parent only ever receives NONE.
        if (newSettings != HeaderFormat.NONE) {
            throw new KMHeaderException("Only HeaderFormat NONE is supported for this Cipher");
        }

        super.setHeaderFormat(newSettings);
    }

    @Override
    public byte[] update(final byte[] input) {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public byte[] update(final byte[] input, final int offset, final int length) {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public int update(final ByteBuffer input, final ByteBuffer output) throws ShortBufferException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public int update(final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset) throws ShortBufferException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    /**
     * Readies the parent for one input: installs format NONE if no header processor exists, takes
     * the block size from the input charset, computes the tweak and initialises the parent.
     * Checked failures become SerializationRuntimeException because doFinal may only throw
     * IllegalBlockSizeException.
     */
    private void decodeBase64Header(final byte[] input) {
        try {
            if (headerProcessor == null) {
                super.setHeaderFormat(HeaderFormat.NONE);
            }

            final int blockSize = BlockSize.blockSize(settings.getInputFormat().getCharset());

            tweak = computeTweak(input);

            super.init(new BPSParameterSpec(blockSize, tweak), random);
        } catch (final KMHeaderException e) {
            throw new SerializationRuntimeException(e);
        } catch (final ClientException e) {
            throw new SerializationRuntimeException(e);
        } catch (final TransportException e) {
            throw new SerializationRuntimeException(e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new SerializationRuntimeException(e);
        } catch (final InvalidKeyException e) {
            throw new SerializationRuntimeException(e);
        } catch (final KMWrapException e) {
            throw new SerializationRuntimeException(e);
        }
    }

    private byte[] computeTweak(final byte[] inputBytes)
            throws KMWrapException,
                TransportException,
                ProcessingException {
        byte[] tweak = null;

        // Tweak generation
        final KeyStorageMode method = settings.getTweakGenerationMethod();
        // SERVER_PER_KEY reuses the tweak held by the key, CLIENT_PER_ENCRYPTION asks generateIv
        // for a value using the stored random, and CLIENT_PRESERVED_CHARS builds it from the input
        // and the retained leading and trailing counts. Any other method leaves the tweak null.
        if (method.equals(KeyStorageMode.SERVER_PER_KEY)) {
            tweak = key.getTweak();
        } else if (method.equals(KeyStorageMode.CLIENT_PER_ENCRYPTION)) {

            // initRandom receives the stored random first, which is null after init().
            super.initRandom(random);

            tweak = tweakState.generateIv(random);
        } else if (method.equals(KeyStorageMode.CLIENT_PRESERVED_CHARS)) {
            final int startIndex = settings.getOutputFormat().getFirstCharsToRetain();
            final int endIndex = settings.getOutputFormat().getLastCharsToRetain();
            tweak = tweakState.buildTweak(inputBytes, startIndex, endIndex);
        }

        return tweak;
    }

    @Override
    public byte[] doFinal(final byte[] input) throws IllegalBlockSizeException {
        // Runs before validation, so the tweak is computed from input that has not yet been
        // checked.
        decodeBase64Header(input);

        // First validate that it's OK to continue.
        tweakAdapter.validateInput(input, settings);

        final int startIndex = settings.getOutputFormat().getFirstCharsToRetain();
        final int endIndex = settings.getOutputFormat().getLastCharsToRetain();

        // One removal map drives both removeMarked and insertMarked, so only unmarked bytes reach
        // the cipher and the retained characters are put back by the same map.
        final List removalMap = tweakSource.markRetainedChars(input, startIndex, endIndex);
        final byte[] unmarkedInput =
                tweakSource.removeMarked(input, settings.getInputFormat().getCharset(), removalMap);

        // Encrypt
        final byte[] encrypted = new byte[unmarkedInput.length];

        try {

            super.doFinal(unmarkedInput, 0, unmarkedInput.length, encrypted, 0);

        } catch (final ShortBufferException e) {
            throw new RuntimeException(e);
        }

        final byte[] encryptedWithReinsertedChars =
                tweakSource.insertMarked(encrypted, settings.getInputFormat().getCharset(),
                        removalMap);

        return encryptedWithReinsertedChars;
    }

    @Override
    public byte[] doFinal() throws IllegalBlockSizeException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public byte[] doFinal(final byte[] input, final int offset, final int inputLength)
            throws IllegalBlockSizeException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public int doFinal(final byte[] output, final int outputOffset)
            throws ShortBufferException,
                IllegalBlockSizeException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public int doFinal(final ByteBuffer input, final ByteBuffer output)
            throws ShortBufferException,
                IllegalBlockSizeException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public int doFinal(final byte[] input, final int inputOffset, final int inputLength,
            final byte[] output, final int outputOffset)
            throws ShortBufferException,
                IllegalBlockSizeException {
        throw new UnsupportedOperationException("Operation not supported for the algorithm"
                + " associated with the given key");
    }

    @Override
    public byte[] getIV() {
        // Throws before the first doFinal; afterwards returns the internal array itself, not a
        // copy, reflecting only the latest call.
        if (tweak == null) {
            throw new RuntimeException("Tweak is not set");
        }

        return tweak;
    }
}
