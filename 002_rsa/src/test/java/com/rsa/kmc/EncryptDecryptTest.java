/*
 * Tests one-shot AES_CBC_256 encryption in each header format, through KMContext and through
 * KMClient. The tests check each header's fixed bytes: the magic, the key's MUID or UUID at their
 * offsets, and for 1.5 a layout that a plain JCA cipher can decrypt. Each ciphertext must still
 * decrypt after a cache purge, because the key is found again from the header. Data with no
 * header, or with a changed header, is refused.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.kmclient.KMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One-shot encrypt and decrypt through KMContext and KMClient, with each header format: the header
 * names the key, so the data decrypts after the key has left the cache.
 */
public class EncryptDecryptTest extends ConnectedTest {

    private static final byte[] PLAIN = "Attack at dawn, bring the 1.5 headers.".getBytes();
    private static KMClient client;

    /**
     * KMClient reads its settings from a file, so the shared server's client properties are
     * written to a fresh folder first.
     */
    @BeforeClass
    public static void startClient() throws Exception {
        File file = new File(KeyServerFixture.newFolder("kmclient"), "client.properties");
        OutputStream out = new FileOutputStream(file);
        KeyServerFixture.clientProperties(KeyServerFixture.shared()).store(out, null);
        out.close();
        client = new KMClient(file.getPath());
    }

    @AfterClass
    public static void stopClient() throws Exception {
        client.shutdown();
    }

    private static byte[] range(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    /** The 1.5 layout: key id digits, NUL, 16 bytes of IV, then AES/CBC/PKCS5Padding ciphertext. */
    private static void assertVersion15(KMKey key, byte[] c) throws Exception {
        // The first five bytes must equal the id plus NUL, so this holds only while the id prints
        // as four characters.
        assertEquals(key.getId() + "\0", new String(c, 0, 5, "US-ASCII"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Bytes 5 to 20 hold the IV, and the ciphertext runs from byte 21 to the end.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKeyData(), "AES"), new IvParameterSpec(range(c, 5, 21)));
        assertArrayEquals(PLAIN, aes.doFinal(c, 21, c.length - 21));
    }

    @Test
    public void everyHeaderFormatDecryptsAfterThePurge() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_CBC_256");
        // The checks below use indexes into this array: 0 is DEFAULT, 1 is 2.7, 2 is 2.1, 3 is
        // 1.5, and 4 is Base64 1.5.
        HeaderFormat[] formats = {HeaderFormat.DEFAULT, HeaderFormat.VERSION_2_7, HeaderFormat.VERSION_2_1,
                HeaderFormat.VERSION_1_5, HeaderFormat.VERSION_1_5_BASE64};
        byte[][] ciphertexts = new byte[formats.length][];
        for (int i = 0; i < formats.length; i++) {
            ciphertexts[i] = ctx.encrypt("AES_CBC_256", PLAIN, formats[i]);
            assertArrayEquals(formats[i].toString(), PLAIN, ctx.decrypt(ciphertexts[i]));
        }
        // DEFAULT writes the same magic as 2.7.
        assertEquals("RKMC270\0", new String(ciphertexts[0], 0, 8, "US-ASCII"));
        // In the 2.7 header the MUID takes bytes 25 to 56, which is 32 bytes. In the 2.1 header
        // the UUID takes bytes 25 to 40, which is 16 bytes.
        assertArrayEquals(key.getMUID().toByteArray(), range(ciphertexts[1], 25, 57));
        assertEquals("RKMC210\0", new String(ciphertexts[2], 0, 8, "US-ASCII"));
        assertArrayEquals(key.getUUID().toByteArray(), range(ciphertexts[2], 25, 41));
        assertVersion15(key, ciphertexts[3]);
        assertVersion15(key, Base64.getDecoder().decode(ciphertexts[4]));

        for (int i = 0; i < formats.length; i++) {
            // Purging before each decrypt forces the key to be fetched by what the header names.
            ctx.purgeCache();
            assertArrayEquals(formats[i].toString(), PLAIN, ctx.decrypt(ciphertexts[i]));
        }
    }

    @Test
    public void kmClientWritesVersion15HeadersAnyClientCanRead() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_CBC_256");
        // A third argument of false gives raw 1.5 output, and true gives the Base64 form.
        byte[] versioned = client.encryptData("AES_CBC_256", PLAIN, false);
        byte[] nonVersioned = client.encryptData("AES_CBC_256", PLAIN, true);
        assertVersion15(key, versioned);
        assertVersion15(key, Base64.getDecoder().decode(nonVersioned));
        client.flushCache();
        assertArrayEquals(PLAIN, client.decryptData(null, versioned));
        assertArrayEquals(PLAIN, client.decryptData(null, nonVersioned));
        ctx.purgeCache();
        // A KMContext reads KMClient's Base64 output without being told it is encoded.
        assertArrayEquals(PLAIN, ctx.decrypt(nonVersioned));
    }

    @Test
    public void dataWithoutAUsableHeaderIsRefused() throws Exception {
        // Empty input decrypts to empty output rather than failing.
        assertEquals(0, ctx.decrypt(new byte[0]).length);
        byte[] none = ctx.encrypt("AES_CBC_256", PLAIN, HeaderFormat.NONE);
        byte[] changed = ctx.encrypt("AES_CBC_256", PLAIN, HeaderFormat.VERSION_2_7);
        // Byte 30 lies inside the MUID field, bytes 25 to 56, so flipping one of its bits changes
        // the key the header names.
        changed[30] ^= 1;
        byte[][] refused = {none, changed};
        for (int i = 0; i < refused.length; i++) {
            try {
                ctx.decrypt(refused[i]);
                fail("ciphertext " + i + " must be refused");
            } catch (KMException expected) {
            }
        }
    }
}
