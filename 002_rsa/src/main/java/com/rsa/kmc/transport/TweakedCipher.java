/*
 * Format-preserving cipher built on a BPS parameter spec, in which only doFinal(byte[]) does any
 * work and every update and other doFinal form throws UnsupportedOperationException. The init
 * overloads only record a parameter spec and a random. Each doFinal(byte[]) call then resets the
 * inherited header state, derives a value from the input charset and a tweak, and re-initializes
 * the parent with a new BPSParameterSpec. The input is validated against the key's format rules,
 * and its retained leading and trailing characters are taken out. The rest goes through the
 * parent's doFinal, and the removed characters are put back.
 */
package com.rsa.kmc.transport;

import com.rsa.jsafe.provider.BPSParameterSpec;
import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.apache.log4j.Logger;

class TweakedCipher extends HeaderDecrypter {

    /**
     * These are the format rules read from the key; they supply the input charset, the retained
     * leading and trailing character counts, and the tweak generation method.
     */
    private FormatConfig parameters;

    private SecureRandom givenRandom;

    /**
     * Stored by init and used only when doFinal(byte[]) builds the BPS parameters; a null spec
     * means the tweak comes from the format rules instead.
     */
    private AlgorithmParameterSpec paramSpec;

    private static final Logger LOG = KmcLoggers.getAuditLogger();

    private PreservedCharsFormatter charCodec = new PreservedCharsFormatter();

    private IvTweaks tweakResolver = new IvTweaks();

    private InputValidator policyValidator = new InputValidator();

    /**
     * Constructor for TweakedCipher
     * 
     * @param key the key to be used
     * @param provider the provider the cipher implementation exists in
     */
    TweakedCipher(ManagedKey key, Provider provider) {
        super(key, provider);
        parameters = key.getFpeFormatRules();
    }

    /**
     * Constructor for TweakedCipher
     * 
     * @param key the key to be used
     * @param providerName the name of the provider containing the cipher implementation
     * @throws KMException on provider not found failure
     */
    TweakedCipher(ManagedKey key, String providerName) throws KMException {
        super(key, providerName);
        parameters = key.getFpeFormatRules();
    }

    /** {@inheritDoc} Initializes this <code>Cipher</code> object for decryption. */
    @Override
    public void init() {
        init(null, null);
    }

    /** {@inheritDoc} Initializes this <code>Cipher</code> object for decryption. */
    @Override
    public void init(AlgorithmParameterSpec spec) {
        init(spec, null);
    }

    /** {@inheritDoc} Initializes this <code>Cipher</code> object for decryption. */
    @Override
    public void init(SecureRandom random) {
        init(null, random);
    }

    /** {@inheritDoc} Initializes this <code>Cipher</code> object for decryption. */
    @Override
    public void init(AlgorithmParameterSpec spec, SecureRandom random) {

        // Nothing is initialized underneath here, because the tweak may depend on each doFinal
        // call's own input.
        this.paramSpec = spec;
        this.givenRandom = random;
    }

    /**
     * This and every other update or doFinal overload except doFinal(byte[]) throws, so the whole
     * input must arrive in one call.
     */
    @Override
    public byte[] update(byte[] bytes) {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public byte[] update(byte[] bytes, int startAt, int len) {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public int update(ByteBuffer bytes, ByteBuffer out) {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public int update(byte[] bytes, int startAt, int len, byte[] outBytes, int outOff)
            throws KMException, ShortBufferException {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public byte[] doFinal() throws KMException, BadPaddingException, IllegalBlockSizeException {

        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");

    }

    private void initBpsSpec(byte[] bytes) throws ClientException, TransportException,
    ProcessingException, UnsupportedOperationException, KMWrapException {

        // The first BPSParameterSpec argument is taken from the input format's charset through
        // BlockSize.
        int rounds = BlockSize.blockSize(parameters.getInputFormat().getCharset());
        byte[] tweak = resolveTweak(bytes);
        BPSParameterSpec spec = new BPSParameterSpec(rounds, tweak);
        LOG.info("1.1.1.2.3 1.12 BPSParameterSpec initilized");
        // The parent is re-initialized with the new spec and the random stored by init, which
        // stays null if none was given.
        super.init(spec, givenRandom);
    }

    private byte[] resolveTweak(byte[] bytes) throws TransportException, ProcessingException,
    UnsupportedOperationException, KMWrapException {

        byte[] tweak = null;

        // An IV-style spec passed to init takes precedence over the key's tweak generation method.
        if (tweakResolver.isIvSpec(paramSpec)) {
            tweak = tweakResolver.getIv(paramSpec);
        } else {

            KeyStorageMode mode = parameters.getTweakGenerationMethod();
            // CLIENT_PER_ENCRYPTION needs the tweak to come from init, so reaching this point
            // without an IV spec fails.
            if (mode.equals(KeyStorageMode.CLIENT_PER_ENCRYPTION)) {
                throw new WrappedException(
                "Unable to read client Supplied Tweak. Cipher should be initialized "
                + "with IVParameterSpec.");
            } else if (mode.equals(KeyStorageMode.SERVER_PER_KEY)) {
                // SERVER_PER_KEY uses the same tweak for every call, taken from the key.
                tweak = resolveKey();
            } else if (mode.equals(KeyStorageMode.CLIENT_PRESERVED_CHARS)) {
                // The tweak is built from the raw input and the retained leading and trailing
                // counts, before doFinal strips those characters.
                tweak = clientPreservedTweak(bytes);
            }
        }
        // Any other mode leaves the tweak null, and it is handed to BPSParameterSpec as null.
        return tweak;
    }

    private byte[] resolveKey() throws UnsupportedOperationException, TransportException,
    KMWrapException {

        Object obj = null;
        obj = key.getTweak();
        // The cast requires the key's tweak to be a byte array; any other type raises
        // ClassCastException.
        return (byte[])obj;
    }

    private byte[] clientPreservedTweak(byte[] bytes) throws ProcessingException {
        return tweakResolver.buildTweak(bytes, parameters.getOutputFormat().getFirstCharsToRetain(),
                parameters.getOutputFormat().getLastCharsToRetain());
    }

    @Override
    public byte[] doFinal(byte[] bytes) throws KMException, BadPaddingException,
    IllegalBlockSizeException {

        // This runs before validation and stripping, so the preserved-chars tweak sees the full
        // original input, and each call gets a freshly built spec.
        prepareKey(bytes);

        // Validation checks the original input against the format rules before any characters are
        // removed.
        policyValidator.validateInput(bytes, parameters);

        List removed = charCodec.markRetainedChars(bytes,
                parameters.getOutputFormat().getFirstCharsToRetain(), parameters.getOutputFormat().getLastCharsToRetain());
        // bytes now holds only the characters to transform; removed records what was taken out so
        // it can be restored afterwards.
        bytes = charCodec.removeMarked(bytes, parameters.getInputFormat().getCharset(), removed);

        // The output is sized to the stripped input because the transform keeps length: for
        // example, 16 input bytes with 6 removed give a 10-byte result.
        byte[] result = new byte[bytes.length];

        try {
            super.doFinal(bytes, 0, bytes.length, result, 0);
        } catch (ShortBufferException e) {
            // can't happen, since result was initialized to the same length as bytes
            throw new RuntimeException(e);
        }

        // The same removed list and charset restore the taken characters around the transformed
        // bytes, giving the returned output.
        byte[] finalOut = charCodec.insertMarked(result, parameters.getInputFormat()
                .getCharset(), removed);

        return finalOut;
    }

    private void prepareKey(byte[] bytes) throws KMException, ClientException, TransportException,
    ProcessingException {
        // Reset the underlying state, then initialize with the BPS parameters for this input
        resetHeader();
        initBpsSpec(bytes);
    }

    /**
     * The offset and ByteBuffer forms are not supported; callers must pass the whole input to
     * doFinal(byte[]).
     */
    @Override
    public byte[] doFinal(byte[] in, int inOff, int inLen) throws KMException, BadPaddingException,
    IllegalBlockSizeException {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public int doFinal(byte[] bytes, int offset) throws KMException, ShortBufferException,
    BadPaddingException, IllegalBlockSizeException {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public int doFinal(ByteBuffer bytes, ByteBuffer out) throws KMException, ShortBufferException,
    BadPaddingException, IllegalBlockSizeException {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

    @Override
    public int doFinal(byte[] bytes, int inOff, int offset, byte[] outBytes, int outOff)
            throws KMException, ShortBufferException, BadPaddingException,
            IllegalBlockSizeException {
        throw new UnsupportedOperationException(
                "Operation not supported for the algorithm associated with the given key");
    }

}
