/*
 * Checks key integrity by comparing a SHA-256 or caller-supplied digest of raw key bytes with a
 * stored digest, and clears key material. It also unwraps key bytes with RSA and AES, and wraps
 * data with the server's RSA public key. Both of those paths read from the ClientSettings given to
 * setKeyProvider, so that call must come first. Both return null on any failure instead of
 * throwing.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility class to encapsulate operations of digest calculations and checks for decrypted keys. If the client key is
 * recovered incorrectly, or the decrypted key is corrupted (eg. tampered with), the digest will not match.
 */
public final class CryptoUtil {
    private static final String DIGEST_ALGORITHM = "SHA-256";

    /**
     * This is static, unsynchronized and shared by all callers, and it stays null until
     * setKeyProvider runs.
     */
    private static ClientSettings keyProvider = null;

    private CryptoUtil() {
        // statics
    }

    public static void setKeyProvider(ClientSettings provider) {
        keyProvider = provider;
    }

    public static void clearAll(ManagedKey[] keys) {
        clearFrom(keys, 0);
    }

    public static void clearFrom(ManagedKey[] keys, int starting) {
        // A starting index at or past keys.length clears nothing, and a null element throws
        // NullPointerException.
        for (int i = starting; i < keys.length; ++i) {
            keys[i].clearSensitiveData();
        }
    }

    public static boolean matchesDigest(MessageDigest md, ManagedKey mk) {
        return digestMatches(md, mk.getRawKeyData(), mk.getKeyDigest());
    }

    public static boolean digestMatches(MessageDigest md, byte[] clearKeyData, byte[] keyDigest) {
        return Arrays.equals(digestWith(md, clearKeyData), keyDigest);
    }

    public static byte[] digestWith(MessageDigest md, byte[] inData) {
        // Resetting discards any partial input left in the caller's digest, so one MessageDigest
        // can be reused across calls.
        md.reset();
        return md.digest(inData);
    }

    public static boolean verifyDigest(ManagedKey mk) {
        return digestEquals(mk.getRawKeyData(), mk.getKeyDigest());
    }

    public static boolean digestEquals(byte[] clearKeyData, byte[] keyDigest) {
        return Arrays.equals(sha256(clearKeyData), keyDigest);
    }

    public static byte[] sha256(byte[] inData) {
        // A new instance is created on every call, so this path shares no MessageDigest between
        // callers.
        MessageDigest md = newSha256Digest();
        md.reset();
        return md.digest(inData);
    }

    private static MessageDigest newSha256Digest() {
        MessageDigest result;
        try {
            result = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes an unchecked SecurityException, because without
            // SHA-256 no integrity check can run at all.
            throw new SecurityException("Cannot get " + DIGEST_ALGORITHM + " MessageDigest required for key integrity " + "checking.");
        }
        return result;
    }

    public static byte[] unwrapKey(byte[] raw) throws KMException {
    	final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
        final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
        final LengthPrefixer reader = new LengthPrefixer();
        byte[] encryptedAes = null, encryptedData = null, iv = null, unwrappedKey = null;
        int offset = 0;
        try {
            // The input holds three length-prefixed fields in order: the RSA-wrapped AES key, the
            // IV, and the AES-wrapped key data.
            encryptedAes = reader.readLengthPrefixed(offset, raw);
            // Each field takes a 4-byte length (Integer.SIZE / Byte.SIZE = 32 / 8) plus its body.
            // For example, a 256-byte wrapped AES key puts the IV's length prefix at offset 260.
            offset += Integer.SIZE / Byte.SIZE + encryptedAes.length;

            iv = reader.readLengthPrefixed(offset, raw);
            offset += Integer.SIZE / Byte.SIZE + iv.length;

            encryptedData = reader.readLengthPrefixed(offset, raw);

            Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION, ClientSettings.jsafeProvider);
            // If setKeyProvider was never called, this throws NullPointerException, and the catch
            // below turns that into a null return.
            rsaCipher.init(Cipher.UNWRAP_MODE, keyProvider.getPrivateKey());
            Key aesKey = rsaCipher.unwrap(encryptedAes, "AES", Cipher.SECRET_KEY);

            Cipher aesCipher = Cipher.getInstance(AES_TRANSFORMATION);
            aesCipher.init(Cipher.UNWRAP_MODE, aesKey, new IvParameterSpec(iv));

            Key key = aesCipher.unwrap(encryptedData, "AES", Cipher.SECRET_KEY);
            unwrappedKey = key.getEncoded();                    
        } catch (Exception e) {
            // eat it and return null
        }
        // This is null when any step fails, such as malformed lengths, a wrong private key or bad
        // padding.
        return unwrappedKey;
    }
    
    public static byte[] wrapWithServerKey(byte[] data) {
        byte[] encrypted = null;
        try {
        	keyProvider.getClientStore();
        	// The server public key is expected as X.509-encoded bytes stored under
        	// SERVER_PUBLIC_KEY in the client store.
        	byte[] byteKey = (byte[]) keyProvider.getClientStore().get("SERVER_PUBLIC_KEY");
        	
        	PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(byteKey));
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", ClientSettings.jsafeProvider);
            rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = rsaCipher.doFinal(data);
        	
        } catch (Exception e) {
            //eat it and return null
        }
        // This is null if the key is missing or malformed, or if encryption fails.
        return encrypted;
    }
}
