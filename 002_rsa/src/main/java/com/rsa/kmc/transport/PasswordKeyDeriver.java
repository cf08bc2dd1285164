/*
 * Derives a 256-bit AES key from a password, salt and iteration count using PBKDF2, with
 * HmacSHA256 as the pseudorandom function, computed directly on a Mac from the given provider.
 * Each output block is the XOR of iterated HMAC values. The first value is seeded by the salt
 * followed by a 4-byte big-endian block number. Blocks are concatenated until 32 key bytes are
 * filled.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.core.util.Overwrite;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key derivation (PBKDF2 with HmacSHA256) producing an AES key. Only the lowest 8 bits of each
 * password char are used.
 * 
 * @see javax.crypto.spec.PBEKeySpec#PBEKeySpec(char[], byte[], int, int)
 */
public final class PasswordKeyDeriver {
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String AES_ALGORITHM = "AES";

    // AES-256
    private static final int KEY_BITS = 256;

    /**
     * 256 / 8 = 32 bytes of key output.
     */
    private static final int DERIVED_KEY_BYTES = KEY_BITS / 8;

    public static SecretKey deriveKey(final char[] password, final byte[] salt, final int iterations,
            final Provider provider) throws GeneralSecurityException {
        final Mac hmacSha256 = Mac.getInstance(HMAC_ALGORITHM, provider);

        int passwordLength = password.length;

        // drop trailing chars whose low byte is zero
        while (passwordLength > 0 && (byte) password[passwordLength - 1] == 0) {
            passwordLength--;
        }

        // keep only the low byte of each char
        final byte[] convertedPassword = new byte[passwordLength];
        for (int i = 0; i < passwordLength; ++i) {
            // The cast keeps only the low 8 bits, so for example U+0141 contributes the byte 0x41.
            convertedPassword[i] = (byte) password[i];
        }
        // Because trailing zero bytes were trimmed above, "ab" followed by a NUL char derives the
        // same key as "ab".
        final SecretKey passwordSecretKey = new SecretKeySpec(convertedPassword, HMAC_ALGORITHM);
        Overwrite.overwrite(convertedPassword);

        hmacSha256.init(passwordSecretKey);

        int remainingBytes = DERIVED_KEY_BYTES;
        final byte[] preTailorBytes = new byte[remainingBytes];
        int destinationPos = 0;
        final int hmacLength = hmacSha256.getMacLength();
        final byte[] resultChunk = new byte[hmacLength];
        final byte[] inputChunk = new byte[hmacLength];

        // This is ceiling division. With HmacSHA256's 32-byte output and a 32-byte key it gives
        // (32 + 31) / 32 = 1 block.
        final int chunks = (remainingBytes + hmacLength - 1) / hmacLength;
        final byte[] blockIndex = new byte[4];
        for (int block = 1; block <= chunks; block++) {
            hmacSha256.init(passwordSecretKey);

            hmacSha256.update(salt, 0, salt.length);
            // The counter starts at all zeros and is incremented before use, so the first block
            // number is 00 00 00 01, as PBKDF2 requires.
            incrementCounter(blockIndex);
            hmacSha256.update(blockIndex, 0, 4);

            // inputChunk now holds U1, the HMAC of the salt plus the block number.
            hmacSha256.doFinal(inputChunk, 0);

            System.arraycopy(inputChunk, 0, resultChunk, 0, inputChunk.length);
            // Each round hashes the previous value and XORs the result into the block. An
            // iteration count of 1 or less leaves the block equal to U1.
            for (int i = 1; i < iterations; ++i) {
                hmacSha256.init(passwordSecretKey);
                hmacSha256.update(inputChunk, 0, inputChunk.length);
                hmacSha256.doFinal(inputChunk, 0);
                for (int j = 0; j < resultChunk.length; ++j) {
                    resultChunk[j] ^= inputChunk[j];
                }
            }

            int len = remainingBytes;
            // Only the last block can be partial, and it is cut to the number of bytes still
            // needed.
            if (remainingBytes > hmacLength) {
                len = hmacLength;
            }
            System.arraycopy(resultChunk, 0, preTailorBytes, destinationPos, len);
            destinationPos += len;
            remainingBytes -= len;
        }
        // The intermediate HMAC values are wiped once every block has been copied out.
        Overwrite.overwrite(inputChunk);
        Overwrite.overwrite(resultChunk);

        // clear high-order bits beyond KEY_BITS
        final int excessBitLength = remainingBytes * 8 - KEY_BITS; // 8 bits per byte
        if (excessBitLength > 0) {
            preTailorBytes[0] = (byte) (preTailorBytes[0] & (0x000000FF >>> excessBitLength));
        }
        
        return new SecretKeySpec(preTailorBytes, AES_ALGORITHM);
    }

    /**
     * Increments a 4-byte big-endian block counter.
     */
    private static void incrementCounter(final byte[] counter) {
        // For example, 00 00 00 FF wraps its last byte to 00 and carries, giving 00 00 01 00.
        for (int i = 3; i >= 0; --i) {
            ++counter[i];
            if (counter[i] != 0) {
                // no carry
                break;
            }
        }
    }
}
