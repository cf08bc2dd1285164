/*
 * Encrypts a fixed 100-byte PLAIN with the AES_CBC_256 key fetched once before the tests. It feeds
 * the data in 7-byte pieces and decrypts in 5-byte pieces, so neither side gets block-aligned
 * input. Covered are each header format, reuse of one Encrypter and one Decrypter across messages,
 * and a headerless message whose IV must be supplied by hand. key and PLAIN are filled in fetchKey
 * and only read afterwards.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Streaming Encrypter and Decrypter: data fed in small pieces, with each header format, and the
 * key found from the header of the ciphertext.
 */
public class StreamingTest extends ConnectedTest {

    /**
     * Filled once in fetchKey and shared by every test.
     */
    private static KMKey key;
    /**
     * Filled in fetchKey with i * 7 cut to a byte; for example, index 40 gives 280, stored as 24.
     */
    private static final byte[] PLAIN = new byte[100];

    @BeforeClass
    public static void fetchKey() throws Exception {
        key = ctx.getKeyByKeyClassName("AES_CBC_256");
        for (int i = 0; i < PLAIN.length; i++) {
            PLAIN[i] = (byte) (i * 7);
        }
    }

    private static byte[] encrypt(Encrypter e) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 100 bytes go in as 14 pieces of 7 and a last piece of 2. Math.min trims that last piece.
        for (int i = 0; i < PLAIN.length; i += 7) {
            out.write(e.update(PLAIN, i, Math.min(7, PLAIN.length - i)));
        }
        // Whatever update held back comes out of doFinal, along with the final padded block.
        out.write(e.doFinal());
        return out.toByteArray();
    }

    private static byte[] decrypt(Decrypter d, byte[] ciphertext) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ciphertext goes in 5 bytes at a time, with Math.min trimming the last piece.
        for (int i = 0; i < ciphertext.length; i += 5) {
            out.write(d.update(ciphertext, i, Math.min(5, ciphertext.length - i)));
        }
        out.write(d.doFinal());
        return out.toByteArray();
    }

    @Test
    public void piecesDecryptWithEveryHeaderFormat() throws Exception {
        HeaderFormat[] formats = {HeaderFormat.DEFAULT, HeaderFormat.VERSION_2_7, HeaderFormat.VERSION_2_1,
                HeaderFormat.VERSION_1_5, HeaderFormat.VERSION_1_5_BASE64};
        for (int i = 0; i < formats.length; i++) {
            Encrypter e = key.getEncrypter();
            e.init();
            // The format is set after init but before any data. The last test shows that changing
            // it once data has gone in is refused.
            e.setHeaderFormat(formats[i]);
            byte[] ciphertext = encrypt(e);
            ctx.purgeCache();
            // The context's decrypter is given no key, so it must work the key out from the
            // ciphertext alone. getKeyByCipherData must then name the MUID of the same key.
            assertArrayEquals(formats[i].toString(), PLAIN, decrypt(ctx.getDecrypter(), ciphertext));
            assertArrayEquals(formats[i].toString(), PLAIN, ctx.decrypt(ciphertext));
            assertEquals(formats[i].toString(), key.getMUID(),
                    ctx.getDecrypter().getKeyByCipherData(ciphertext).getMUID());
        }
    }

    @Test
    public void oneEncrypterAndOneDecrypterServeSeveralMessages() throws Exception {
        Encrypter e = key.getEncrypter();
        e.init();
        e.setHeaderFormat(HeaderFormat.VERSION_1_5_BASE64);
        // two 16-byte pieces leave bytes held back for Base64 before the last one
        e.update(PLAIN, 0, 16);
        e.update(PLAIN, 16, 16);
        // This 48-byte message is never decrypted. It only leaves the encrypter mid-use, so the
        // two messages below show it starts cleanly under a new format after doFinal.
        e.doFinal(PLAIN, 32, 16);

        e.setHeaderFormat(HeaderFormat.VERSION_2_1);
        byte[] first = encrypt(e);
        byte[] second = encrypt(e);
        // The same plaintext is encrypted twice, and the two ciphertexts must still differ.
        assertFalse("a fresh IV for each message", Arrays.equals(first, second));
        Decrypter d = ctx.getDecrypter();
        assertArrayEquals(PLAIN, d.doFinal(first));
        // One decrypter serves both messages, with reset called between them.
        d.reset();
        assertArrayEquals(PLAIN, d.doFinal(second));
    }

    @Test
    public void withoutAHeaderTheKeysOwnDecrypterNeedsTheIv() throws Exception {
        Encrypter e = key.getEncrypter();
        e.init();
        e.setHeaderFormat(HeaderFormat.NONE);
        byte[] iv = e.getIV();
        byte[] ciphertext = encrypt(e);
        // With no header, only the padded ciphertext is left: 100 bytes rounded up to whole
        // 16-byte AES blocks gives 7 blocks, which is 112 bytes.
        assertEquals(112, ciphertext.length);
        Decrypter d = key.getDecrypter();
        // Nothing in a headerless ciphertext carries the IV, so the key's own decrypter is given
        // the one read from the encrypter.
        d.init(new IvParameterSpec(iv));
        assertArrayEquals(PLAIN, decrypt(d, ciphertext));

        e.init();
        // After a fresh init, even one update makes a later setHeaderFormat throw
        // KMHeaderException.
        e.update(PLAIN);
        try {
            e.setHeaderFormat(HeaderFormat.VERSION_2_1);
            fail("the header is already written");
        } catch (KMHeaderException expected) {
        }
    }
}
