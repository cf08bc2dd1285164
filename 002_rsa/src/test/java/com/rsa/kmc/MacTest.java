/*
 * Compares MACs made through computeMAC, KMMac objects and KMClient.hmacData with a reference
 * HMAC-SHA256 computed with the JCE over DATA under the server's HMAC_SHA256 key, fetched once
 * before the tests. assertMac takes the last 32 bytes of each MAC as the tag. It then verifies
 * through the shared ctx after purging its cache, and checks that a changed data byte fails and
 * that a changed tag byte fails when the MAC is raw.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.kmclient.KMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MACs through computeMAC/verifyMAC, KMMac objects and KMClient.hmacData: each is an HMAC-SHA256
 * under the server's key behind a header naming it, and a changed byte fails verification.
 */
public class MacTest extends ConnectedTest {

    private static final byte[] DATA = "pay 100 to account 42".getBytes();
    private static KMKey key;
    /**
     * The reference tag, 32 bytes, set once in fetchKey and read by every test.
     */
    private static byte[] expected;

    @BeforeClass
    public static void fetchKey() throws Exception {
        key = ctx.getKeyByKeyClassName("HMAC_SHA256");
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key.getKeyData(), "HmacSHA256"));
        expected = hmac.doFinal(DATA);
    }

    /**
     * Flips bit 0 of one byte in a copy, leaving the input untouched.
     */
    private static byte[] changed(byte[] b, int at) {
        byte[] copy = b.clone();
        copy[at] ^= 1;
        return copy;
    }

    /**
     * Base64 MACs are decoded before the tag is cut off; the tampered-MAC check runs only on raw
     * bytes.
     */
    private static void assertMac(String what, byte[] mac, boolean base64) throws Exception {
        byte[] raw = base64 ? Base64.getDecoder().decode(mac) : mac;
        assertArrayEquals(what, expected, Arrays.copyOfRange(raw, raw.length - 32, raw.length));
        // Emptying the cache makes verifyMAC fetch the key from the server again instead of
        // reusing a cached one.
        ctx.purgeCache();
        assertTrue(what, ctx.verifyMAC(DATA, mac));
        assertFalse(what, ctx.verifyMAC(changed(DATA, 3), mac));
        if (!base64) {
            assertFalse(what, ctx.verifyMAC(DATA, changed(mac, mac.length - 1)));
        }
    }

    @Test
    public void everyHeaderFormatVerifies() throws Exception {
        HeaderFormat[] formats = {HeaderFormat.DEFAULT, HeaderFormat.VERSION_2_7, HeaderFormat.VERSION_2_1,
                HeaderFormat.VERSION_1_5, HeaderFormat.VERSION_1_5_BASE64};
        for (int i = 0; i < formats.length; i++) {
            // Only VERSION_1_5_BASE64 yields Base64 text; every other format is checked as raw
            // bytes.
            assertMac(formats[i].toString(), ctx.computeMAC("HMAC_SHA256", DATA, formats[i]),
                    formats[i] == HeaderFormat.VERSION_1_5_BASE64);
        }
        byte[] version15 = ctx.computeMAC("HMAC_SHA256", DATA, HeaderFormat.VERSION_1_5);
        // A 1.5 header is the key id as text ended by a NUL in five bytes, so 5 + 32 = 37 bytes in
        // all.
        assertEquals(key.getId() + "\0", new String(version15, 0, 5, "US-ASCII"));
        assertEquals(5 + 32, version15.length);
    }

    @Test
    public void macObjectsFeedDataInPieces() throws Exception {
        // Ten bytes through update and the rest through computeFinal must equal one pass over
        // DATA.
        KMMac computer = key.getMac();
        computer.update(DATA, 0, 10);
        byte[] mac = computer.computeFinal(DATA, 10, DATA.length - 10);
        assertMac("KMKey.getMac", mac, false);

        // ctx.getMac builds a verifier from the MAC bytes; the data can then arrive in pieces or
        // with verifyFinal.
        KMMac verifier = ctx.getMac(mac, 0, mac.length);
        verifier.update(DATA, 0, 5);
        verifier.update(DATA, 5, DATA.length - 5);
        assertTrue(verifier.verifyFinal());
        assertFalse(ctx.getMac(mac, 0, mac.length).verifyFinal(changed(DATA, 0)));
        // the MAC inside a larger array
        byte[] inside = new byte[mac.length + 3];
        System.arraycopy(mac, 0, inside, 3, mac.length);
        // Offset 3 and the MAC's length pick it out of the larger array.
        assertTrue(ctx.getMac(inside, 3, mac.length).verifyFinal(DATA));
    }

    @Test
    public void kmClientHmacsCarryVersion15Headers() throws Exception {
        // KMClient takes a properties file path, so the shared server's settings are written to a
        // file first.
        File file = new File(KeyServerFixture.newFolder("kmclient"), "client.properties");
        OutputStream out = new FileOutputStream(file);
        KeyServerFixture.clientProperties(KeyServerFixture.shared()).store(out, null);
        out.close();
        KMClient client = new KMClient(file.getPath());
        // The third argument selects the form: false gives raw bytes with a 1.5 header, true gives
        // the Base64 of those same bytes.
        byte[] versioned = client.hmacData("HMAC_SHA256", DATA, false);
        byte[] nonVersioned = client.hmacData("HMAC_SHA256", DATA, true);
        client.shutdown();
        assertEquals(key.getId() + "\0", new String(versioned, 0, 5, "US-ASCII"));
        assertMac("versioned", versioned, false);
        assertMac("non-versioned", nonVersioned, true);
        assertArrayEquals(versioned, Base64.getDecoder().decode(nonVersioned));
    }
}
