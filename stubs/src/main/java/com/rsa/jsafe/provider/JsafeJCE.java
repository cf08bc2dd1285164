/*
 * Stand-in for the maker's JCE provider. It serves every name the library asks of it by handing on:
 * - Cipher AES/BPS/NoPadding (format-preserving, with BPSParameterSpec) to BouncyCastle's FF1 engine;
 * - Cipher DESede (also two-key, 16-byte keys) to BouncyCastle's provider;
 * - SecureRandom HMACDRBG256 to BouncyCastle's HMAC-SHA256 DRBG (SP 800-90A), seeded from the JDK;
 * - SecretKeyFactory PBKDF2WithSHA256 to the JDK's PBKDF2WithHmacSHA256, and SecretKeyFactory AES here;
 * - every other name (AES and RSA ciphers, Hmac*, SHA-256, *withRSA, ...) to the JDK's installed providers.
 */
package com.rsa.jsafe.provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The constructor registers only the format-preserving cipher, the DRBG and the AES key factory.
 * getService looks there first, hands DESede names to a private BouncyCastle instance that need
 * not be installed, renames PBKDF2WithSHA256, and otherwise returns the first match in provider
 * preference order, or null. BpsCipher returns nothing from update: all input waits in a buffer,
 * and doFinal runs FF1 over the whole buffer at once, so the output has the same length as the
 * input. Init works only with a BPSParameterSpec, and FF1's argument errors surface as
 * InvalidKeyException or IllegalBlockSizeException.
 */
public final class JsafeJCE extends Provider {
    private static final long serialVersionUID = 1L;

    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    public JsafeJCE() {
        super("JsafeJCE", 1.0, "Stand-in provider handing on to the JDK and BouncyCastle");
        putService(new Service(this, "Cipher", "AES/BPS/NoPadding", BpsCipher.class.getName(), null, null));
        putService(new Service(this, "SecureRandom", "HMACDRBG256", HmacDrbg256.class.getName(), null, null));
        putService(new Service(this, "SecretKeyFactory", "AES", AesKeyFactory.class.getName(), null, null));
    }

    /**
     * Own services first, then DESede from BouncyCastle, then the first installed provider that has the name.
     * The services handed back belong to those providers, so the JCA engines report them as their provider.
     */
    public Service getService(String type, String algorithm) {
        Service service = super.getService(type, algorithm);
        if (service != null) {
            return service;
        }
        if (type.equals("Cipher") && (algorithm.equalsIgnoreCase("DESede")
                || algorithm.toUpperCase().startsWith("DESEDE/"))) {
            return BOUNCY_CASTLE.getService(type, algorithm);
        }
        if (type.equals("SecretKeyFactory") && algorithm.equalsIgnoreCase("PBKDF2WithSHA256")) {
            algorithm = "PBKDF2WithHmacSHA256";
        }
        Provider[] installed = Security.getProviders();
        for (int i = 0; i < installed.length; i++) {
            service = installed[i].getService(type, algorithm);
            if (service != null) {
                return service;
            }
        }
        return null;
    }

    /**
     * AES/BPS/NoPadding: FF1 (NIST SP 800-38G) over AES. Each input byte is one symbol value below the radix;
     * the output has the same length and radix. Input is gathered until doFinal.
     */
    public static final class BpsCipher extends CipherSpi {
        private final FPEFF1Engine engine = new FPEFF1Engine();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("No modes for AES/BPS: " + mode);
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("No padding for AES/BPS: " + padding);
        }

        protected int engineGetBlockSize() {
            return 0;
        }

        protected int engineGetOutputSize(int inputLen) {
            return pending.size() + inputLen;
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new InvalidKeyException("AES/BPS needs a BPSParameterSpec");
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("AES/BPS needs a BPSParameterSpec");
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(params instanceof BPSParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AES/BPS needs a BPSParameterSpec");
            }
            BPSParameterSpec spec = (BPSParameterSpec) params;
            try {
                engine.init(opmode == Cipher.ENCRYPT_MODE,
                        new FPEParameters(new KeyParameter(key.getEncoded()), spec.radix, spec.tweak));
            } catch (IllegalArgumentException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
            pending.reset();
        }

        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            pending.write(input, inputOffset, inputLen);
            return new byte[0];
        }

        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            pending.write(input, inputOffset, inputLen);
            return 0;
        }

        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException {
            if (inputLen > 0) {
                pending.write(input, inputOffset, inputLen);
            }
            byte[] data = pending.toByteArray();
            pending.reset();
            byte[] out = new byte[data.length];
            try {
                engine.processBlock(data, 0, data.length, out, 0);
            } catch (IllegalArgumentException e) {
                throw new IllegalBlockSizeException(e.getMessage());
            }
            return out;
        }

        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
                throw new ShortBufferException("AES/BPS output needs " + engineGetOutputSize(inputLen) + " bytes");
            }
            byte[] out = engineDoFinal(input, inputOffset, inputLen);
            System.arraycopy(out, 0, output, outputOffset, out.length);
            return out.length;
        }
    }

    /** HMACDRBG256: HMAC_DRBG with SHA-256 at 256-bit strength, entropy and nonce from the JDK's default. */
    public static final class HmacDrbg256 extends SecureRandomSpi {
        private static final long serialVersionUID = 1L;

        private final SecureRandom drbg;

        public HmacDrbg256() {
            SecureRandom entropy = new SecureRandom();
            drbg = new SP800SecureRandomBuilder(entropy, false).setSecurityStrength(256).setEntropyBitsRequired(256)
                    .buildHMAC(new HMac(new SHA256Digest()), entropy.generateSeed(16), false);
        }

        protected void engineSetSeed(byte[] seed) {
            drbg.setSeed(seed);
        }

        protected void engineNextBytes(byte[] bytes) {
            drbg.nextBytes(bytes);
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            return drbg.generateSeed(numBytes);
        }
    }

    /** SecretKeyFactory AES: turns the raw bytes of a SecretKeySpec into an AES key. */
    public static final class AesKeyFactory extends SecretKeyFactorySpi {
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            if (!(keySpec instanceof SecretKeySpec)) {
                throw new InvalidKeySpecException("AES keys come from a SecretKeySpec");
            }
            return new SecretKeySpec(((SecretKeySpec) keySpec).getEncoded(), "AES");
        }

        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
            if (!keySpec.isAssignableFrom(SecretKeySpec.class)) {
                throw new InvalidKeySpecException("AES keys give a SecretKeySpec");
            }
            return new SecretKeySpec(key.getEncoded(), "AES");
        }

        protected SecretKey engineTranslateKey(SecretKey key) {
            return new SecretKeySpec(key.getEncoded(), "AES");
        }
    }
}
