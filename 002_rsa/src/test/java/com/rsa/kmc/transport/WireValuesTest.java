/*
 * Checks the value types that key jobs carry. SubState must report whether it can protect and
 * process. KeyAlias must compare by bytes and survive a codec round trip, and MUID must compare by
 * value with 64-character text. KeyState must survive its codec's lines and Java serialization,
 * keeping the same enum constants. writeLines writes a value through ValueWriter into memory and
 * parses the resulting name=value lines into the map that the codecs read, under the prefix "v".
 */
package com.rsa.kmc.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.MUID;
import com.rsa.kmc.State;
import com.rsa.kmc.SubState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The value types the key jobs carry: what a sub-state allows, and how aliases, MUIDs and key
 * states compare and travel through the wire codecs and the disk cache's serialization.
 */
public class WireValuesTest {

    /** Writes value under "v" as the client writes request parameters, then parses the lines. */
    private static Map writeLines(Object value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buf = ByteBuffer.allocate(16384);
        // "v" becomes the prefix of every written name, as in v.state.
        ValueWriter.writeValue(Channels.newChannel(out), value, buf, "v".getBytes());
        Map map = new HashMap();
        String[] lines = out.toString("UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            // The limit of 2 keeps any '=' inside a value, so "v.x=a=b" maps v.x to "a=b".
            String[] kv = lines[i].split("=", 2);
            map.put(kv[0], kv[1]);
        }
        return map;
    }

    @Test
    public void subStateTellsProtectAndProcess() {
        assertTrue(SubState.PROTECT_ONLY.canProtect());
        assertFalse(SubState.PROTECT_ONLY.canProcess());
        assertFalse(SubState.PROCESS_ONLY.canProtect());
        assertTrue(SubState.PROCESS_ONLY.canProcess());
        assertTrue(SubState.PROTECT_AND_PROCESS.canProtect());
        assertTrue(SubState.PROTECT_AND_PROCESS.canProcess());
        assertFalse(SubState.NOT_APPLICABLE.canProtect());
        assertFalse(SubState.NOT_APPLICABLE.canProcess());
    }

    @Test
    public void keyAliasComparesByBytesAndRoundTrips() throws Exception {
        byte[] bytes = "alias-1".getBytes("US-ASCII");
        KeyAlias alias = new KeyAlias(bytes);
        // Changing the array after construction must not change the alias, which the next
        // assertion proves.
        bytes[0] = 'X';
        assertEquals(new KeyAlias("alias-1".getBytes("US-ASCII")), alias);
        assertEquals(new KeyAlias("alias-1".getBytes("US-ASCII")).hashCode(), alias.hashCode());
        assertFalse(alias.equals(new KeyAlias("alias-2".getBytes("US-ASCII"))));
        assertEquals("alias-1", alias.toASCIIString());

        Map lines = writeLines(alias);
        // The reader gets the parsed map and a StringBuilder holding the same prefix "v".
        assertEquals(alias, KeyAliasCodec.INSTANCE.readFrom(lines, new StringBuilder("v")));
    }

    @Test
    public void muidComparesByValueAndReadsBackItsText() {
        byte[] bytes = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 - 100 runs from -100 at index 0 to 117 at index 31, so the bytes mix negative
            // and positive values.
            bytes[i] = (byte) (i * 7 - 100);
        }
        MUID muid = new MUID(bytes);
        String text = muid.toString();
        // 32 bytes give 64 characters, two per byte, with no comma separators.
        assertEquals(64, text.length());
        assertEquals(-1, text.indexOf(','));
        MUID back = new MUID(text);
        assertEquals(muid, back);
        assertEquals(muid.hashCode(), back.hashCode());
        bytes[0]++;
        // After bytes[0] changes, a MUID built from the array differs from muid, so muid did not
        // follow the change.
        assertFalse(muid.equals(new MUID(bytes)));
    }

    @Test
    public void keyStateRoundTripsThroughCodecAndSerialization() throws Exception {
        KeyState state = new KeyState(State.ACTIVATED, SubState.PROCESS_ONLY, "rotated");
        // The two-argument constructor leaves the comment as an empty string rather than null.
        assertEquals("", new KeyState(State.PRE_ACTIVATED, SubState.NOT_APPLICABLE).getComment());
        // The comment is part of equality: the same state and sub-state with another comment are
        // not equal.
        assertFalse(state.equals(new KeyState(State.ACTIVATED, SubState.PROCESS_ONLY, "other")));

        Map lines = writeLines(state);
        // Each enum is written as a number under its own name, v.state and v.subState.
        assertEquals("2", lines.get("v.state"));
        assertEquals("2", lines.get("v.subState"));
        assertEquals(state, KeyStateSerializer.INSTANCE.readFrom(lines, new StringBuilder("v")));

        // the disk cache compares states with == after reading them back
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(state);
        out.close();
        // The state is read back through plain Java serialization from an in-memory copy.
        KeyState read = (KeyState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNotSame(state, read);
        assertEquals(state, read);
        assertSame(State.ACTIVATED, read.getState());
        assertSame(SubState.PROCESS_ONLY, read.getSubState());
    }
}
