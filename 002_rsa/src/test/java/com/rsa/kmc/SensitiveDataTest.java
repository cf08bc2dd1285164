/*
 * Checks, over the ctx connection inherited from ConnectedTest, that clearSensitiveData empties
 * the key bytes and digest of a KMKey and a KMKeySpec. Clearing must leave a clone, the server's
 * copy and the caller's own array intact. A cleared Encrypter must drop input it was holding, and
 * Overwrite must zero arrays of each primitive kind, whole or by range. Each test builds its own
 * objects and shares only ctx.
 */
package com.rsa.kmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rsa.kmc.core.util.Overwrite;

import java.util.Arrays;

import org.junit.Test;

/**
 * clearSensitiveData on keys, key specs and encrypters, and Overwrite, leave no key bytes behind,
 * and wipe only what they own.
 */
public class SensitiveDataTest extends ConnectedTest {

    @Test
    public void keysAndSpecsForgetTheirKeyBytes() throws Exception {
        KMKey key = ctx.getKeyByKeyClassName("AES_CBC_256");
        byte[] bytes = key.getKeyData();
        // The clone is taken before clearing, so the check below shows that clearing the original
        // leaves the clone's key bytes as they were.
        KMKey copy = (KMKey) key.clone();
        key.clearSensitiveData();
        assertEquals(0, key.getKeyData().length);
        assertEquals(0, key.getKeyDigest().length);
        assertArrayEquals(bytes, copy.getKeyData());
        // A fresh lookup by id still yields the original bytes, so clearing reaches only this
        // local object.
        assertArrayEquals(bytes, ctx.getKeyById(key.getId()).getKeyData());

        // The spec gets a copy, so the last assertion can show that clearing the spec leaves the
        // array the caller passed in unchanged.
        byte[] given = (byte[]) bytes.clone();
        KMKeySpec spec = new KMKeySpec(new KeyAlias[0], "AES_CBC_256", new Attribute[0], given,
                new KeyState(State.ACTIVATED, SubState.PROTECT_AND_PROCESS));
        spec.clearSensitiveData();
        assertEquals(0, spec.getKeyData().length);
        assertEquals(0, spec.getKeyDigest().length);
        assertArrayEquals(bytes, given);
    }

    @Test
    public void encrypterDropsTheMessageItHolds() throws Exception {
        Encrypter enc = ctx.getKeyByKeyClassName("AES_CBC_256").getEncrypter();
        enc.init();
        // Nine bytes, less than one 16-byte AES block, so they can stay held inside the encrypter.
        // If clearing did not drop them, the decrypted text would begin with "held back" instead
        // of being just "fresh".
        byte[] head = enc.update("held back".getBytes("UTF-8"));
        enc.clearSensitiveData();
        byte[] tail = enc.doFinal("fresh".getBytes("UTF-8"));
        // head is copied into an array with room for tail, then tail is placed at offset
        // head.length, giving the whole ciphertext.
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        assertEquals("fresh", new String(ctx.decrypt(all), "UTF-8"));
    }

    @Test
    public void overwriteZeroesWholeArraysAndExactRanges() {
        byte[] b = filled(2500);
        Overwrite.overwrite(b);
        assertArrayEquals(new byte[2500], b);

        b = filled(40);
        // The third argument acts as an exclusive end. Indices 10 to 19 become zero, while 0 to 9
        // and 20 to 39 keep 0x5a, exactly as the Arrays.fill on expected builds it.
        Overwrite.overwrite(b, 10, 20);
        byte[] expected = filled(40);
        Arrays.fill(expected, 10, 20, (byte) 0);
        assertArrayEquals(expected, b);

        // The null middle row must be skipped without stopping the wipe of the row after it.
        byte[][] rows = { filled(3), null, filled(1100) };
        Overwrite.overwrite(rows);
        assertArrayEquals(new byte[3], rows[0]);
        assertArrayEquals(new byte[1100], rows[2]);

        char[] c = new char[2100];
        Arrays.fill(c, 'x');
        Overwrite.overwrite(c);
        assertArrayEquals(new char[2100], c);
        short[] s = new short[1100];
        Arrays.fill(s, (short) 7);
        Overwrite.overwrite(s);
        assertArrayEquals(new short[1100], s);
        int[] i = new int[600];
        Arrays.fill(i, 7);
        Overwrite.overwrite(i);
        assertArrayEquals(new int[600], i);
        long[] l = new long[300];
        Arrays.fill(l, 7L);
        Overwrite.overwrite(l);
        assertArrayEquals(new long[300], l);
        // A null array must be accepted without any exception.
        Overwrite.overwrite((byte[]) null);
    }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0x5a);
        return b;
    }
}
