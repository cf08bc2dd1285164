/*
 * Derives a 256-bit AES key from a password and salt by iterated HMAC. The password chars are cut
 * to bytes to key the HMAC. Each output block hashes the salt plus a 4-byte big-endian block
 * counter, then re-hashes that result iterations-1 more times and XORs every round into the block.
 * Blocks fill the 32-byte key in order, and the work buffers are wiped before the key is returned.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.core.util.Overwrite;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derive AES-256 key from generic password.
 */
public final class KeyDerivation {
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final String CIPHER_ALGORITHM = "AES";

    private static final int KEY_BITS = 256;

    private static final int KEY_BYTES = KEY_BITS / 8;

    public static SecretKey deriveKey(final char[] password, final byte[] salt,
            final int iterations) throws GeneralSecurityException {

        final HmacSha256Digest hmac = new HmacSha256Digest();

        /* Convert password chars to bytes, dropping trailing zero bytes */
        int passwordLength = password.length;
        // Trailing chars whose low byte is zero are skipped, so {'a', 'b', '\0'} keys the HMAC
        // with two bytes; a password with nothing left gives an empty key, which SecretKeySpec
        // rejects with IllegalArgumentException.
        for (; passwordLength > 0; passwordLength--) {
            if ((byte) password[passwordLength - 1] == 0) {
                continue;
            } else {
                break;
            }
        }

        // Only the low 8 bits of each char are kept, so chars above U+00FF lose their high byte.
        final byte[] keyBytes = new byte[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            keyBytes[i] = (byte) password[i];
        }

        final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, HMAC_ALGORITHM);
        Overwrite.overwrite(keyBytes);
        hmac.init(keySpec);

        int keyBytesRemaining = KEY_BYTES;
        final byte[] key = new byte[keyBytesRemaining];
        int keyBytesCopied = 0;

        final int digestLen = hmac.getDigestLength();
        final byte[] t = new byte[digestLen];
        final byte[] u = new byte[digestLen];

        // Ceiling division: with a 32-byte digest, (32 + 31) / 32 = 1 block fills the key.
        final int chunks = (KEY_BYTES + digestLen - 1) / digestLen;
        final byte[] saltIndex = new byte[4];

        for (int chunk = 1; chunk <= chunks; chunk++) {
            hmac.init(keySpec);
            hmac.update(salt, 0, salt.length);
            // The counter is 00 00 00 01 for the first block and 00 00 00 02 for the second.
            incrementCounter(saltIndex);
            hmac.update(saltIndex, 0, saltIndex.length);
            hmac.digest(u, 0);
            System.arraycopy(u, 0, t, 0, u.length);

            // This is the real cost of the key derivation.
            for (int i = 1; i < iterations; i++) {
                // Each round keys the HMAC afresh and hashes the previous round's output; with
                // iterations of 1 or less the block is just the first output.
                hmac.init(keySpec);
                hmac.update(u, 0, u.length);
                hmac.digest(u, 0); // re-use u for storing HMAC output

                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }

            // The last block is cut down to the bytes the key still needs.
            int keyBytesToCopy = keyBytesRemaining;
            if (keyBytesToCopy > digestLen) {
                keyBytesToCopy = digestLen;
            }
            System.arraycopy(t, 0, key, keyBytesCopied, keyBytesToCopy);

            keyBytesCopied += keyBytesToCopy;
            keyBytesRemaining -= keyBytesToCopy;
        }

        // Erase intermediate data
        Overwrite.overwrite(u);
        Overwrite.overwrite(t);
        hmac.destroy();

        final int bitsToTruncate = keyBytesRemaining * 8 - KEY_BITS;
        if (bitsToTruncate > 0) {
            key[0] &= (byte) (0xFF >>> bitsToTruncate);
        }

        return new SecretKeySpec(key, CIPHER_ALGORITHM);
    }

    /**
     * Big-endian increment with carry, so 00 00 00 FF becomes 00 00 01 00.
     */
    private static void incrementCounter(final byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i]++;
            if (bytes[i] != 0) {
                break;
            }
        }
    }
}
