/*
 * Encrypts and decrypts with the server's AES_BPS and AES_BPS_KEEP key classes through ctx from
 * ConnectedTest. The helpers fetch a fresh Encrypter or Decrypter on each call, init it with no
 * tweak argument and move text as US-ASCII bytes, so ciphertext can be compared as a string for
 * length, alphabet and kept positions.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/**
 * Format-preserving encryption with the server's AES/BPS key classes: the output keeps the
 * alphabet, the length and the preserved characters, and decryption gives the input back.
 */
public class FormatPreservingTest extends ConnectedTest {

    /**
     * init() must come before doFinal; the no-argument form leaves the tweak to the key, which the
     * first test checks against an explicit one.
     */
    private static String encrypt(KMKey key, String plain) throws Exception {
        Encrypter enc = key.getEncrypter();
        enc.init();
        return text(enc.doFinal(plain.getBytes("US-ASCII")));
    }

    private static String decrypt(KMKey key, String cipher) throws Exception {
        Decrypter dec = key.getDecrypter();
        dec.init();
        return text(dec.doFinal(cipher.getBytes("US-ASCII")));
    }

    private static String text(byte[] b) throws Exception {
        return new String(b, "US-ASCII");
    }

    @Test
    public void digitsStayDigitsUnderTheKeysTweakAndComeBack() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_BPS");
        String plain = "4111111111111111";
        String cipher = encrypt(key, plain);
        assertEquals(plain.length(), cipher.length());
        assertTrue(cipher, cipher.matches("[0-9]+"));
        assertFalse(plain.equals(cipher));
        Encrypter enc = key.getEncrypter();
        enc.init();
        // One initialised Encrypter serves several doFinal calls: a six-digit value round-trips,
        // and encrypting the card number again gives the same ciphertext, so encryption under one
        // tweak is deterministic.
        assertEquals("123456", decrypt(key, text(enc.doFinal("123456".getBytes("US-ASCII")))));
        assertEquals(cipher, text(enc.doFinal(plain.getBytes("US-ASCII"))));
        assertEquals(plain, decrypt(key, cipher));

        Decrypter dec = key.getDecrypter();
        // Decrypting with the key's own tweak passed explicitly must match init(); flipping bit 0
        // of the tweak's first byte must then give a different plaintext.
        dec.init(new IvParameterSpec(key.getTweak()));
        assertEquals(plain, text(dec.doFinal(cipher.getBytes("US-ASCII"))));
        byte[] other = key.getTweak();
        other[0] ^= 1;
        dec.init(new IvParameterSpec(other));
        assertFalse(plain.equals(text(dec.doFinal(cipher.getBytes("US-ASCII")))));
    }

    @Test
    public void preservedCharactersStayInPlace() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_BPS_KEEP");
        String plain = "AB12-cd34 EF56-gh";
        String cipher = encrypt(key, plain);
        assertEquals(plain.length(), cipher.length());
        // AB, the two dashes, the space and gh must stay in place, while 12, cd34 and EF56 map to
        // letters or digits of the same lengths.
        assertTrue(cipher, cipher.matches("AB[0-9A-Za-z]{2}-[0-9A-Za-z]{4} [0-9A-Za-z]{4}-gh"));
        assertFalse(plain.equals(cipher));
        assertEquals(plain, decrypt(key, cipher));
    }

    @Test
    public void inputsOutsideTheFormatAreRefused() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_BPS");
        // Five digits, a letter, a dash and 33 digits; six and sixteen digits pass above, so each
        // of these must throw a RuntimeException.
        String[] bad = { "12345", "123456a", "1234-5678", "123456789012345678901234567890123" };
        for (int i = 0; i < bad.length; i++) {
            try {
                encrypt(key, bad[i]);
                fail(bad[i] + " was encrypted");
            } catch (RuntimeException expected) {
            }
        }
        try {
            // A CBC key class has no tweak, so getTweak must throw UnsupportedOperationException.
            ctx.getKeyByKeyClassName("AES_CBC_256").getTweak();
            fail("a CBC key gave a tweak");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
