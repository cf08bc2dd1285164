package com.rsa.kmc.internal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Utility class for operations dealing with KMS cryptographic keys.
 *
 */
public final class KeyUtils {

    private static final String SHA256_ALGORITHM = "SHA-256";

    private KeyUtils() {
        super();
    }

    /**
     * Securely clears all of the keys in the array.
     */
    public static void clearAll(CachedKey[] keys) {
        clearFrom(keys, 0);
    }

    /**
     * Securely clears all of the keys in the array with an index greater than
     * or equal to <code>firstIndex</code>.
     */
    public static void clearFrom(CachedKey[] keys, int firstIndex) {
        for (int i = firstIndex; i < keys.length; i++) {
            keys[i].clearSensitiveData();
        }
    }

    /**
     * Computes and compares the digest of the key data for the given SHA-256 <code>MessageDigest</code>.
     */
    public static boolean digestMatches(MessageDigest digest, CachedKey key) {
        return digestMatches(digest, key.getRawKeyData(), key.getKeyDigest());
    }

    /**
     * Computes and compares the digest of the given key data for the given SHA-256 <code>MessageDigest</code>.
     */
    public static boolean digestMatches(MessageDigest digest, byte[] keyData, byte[] keyDigest) {
        return Arrays.equals(digest(digest, keyData), keyDigest);
    }

    /**
     * Computes a digest using the given <code>MessageDigest</code>.
     */
    public static byte[] digest(MessageDigest digest, byte[] data) {
        digest.reset();
        return digest.digest(data);
    }

    /**
     * Computes and compares the digest of the key data of the given key using SHA-256 <code>MessageDigest</code>.
     */
    public static boolean digestMatches(CachedKey key) {
        return digestMatches(key.getRawKeyData(), key.getKeyDigest());
    }

    /**
     * Computes and compares the digest of the given key data using SHA-256 <code>MessageDigest</code>.
     */
    public static boolean digestMatches(byte[] keyData, byte[] keyDigest) {
        return Arrays.equals(digest(keyData), keyDigest);
    }

    /**
     * Computes a digest using a new SHA-256 <code>MessageDigest</code>.
     */
    public static byte[] digest(byte[] data) {
        MessageDigest messageDigest = newSha256Digest();
        messageDigest.reset();
        return messageDigest.digest(data);
    }

    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance(SHA256_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Cannot get SHA-256 MessageDigest required for key integrity checking.");
        }
    }
}
