/*
 * Writes a Long as an equals sign, its decimal digits and a newline. Reads one back by parsing the
 * string stored in the map under the key held in the StringBuffer.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Serializes Long values as <code>=value</code> lines.
 */
public final class LongSerializer extends SerializerBase {

    // *** Constructors ***

    private LongSerializer() {
    }

    // *** Public Methods ***

    public void writeTo(Object obj, WritableByteChannel channel,
            ByteBuffer buf) throws KMException {
        Long value = (Long) obj;
        buf.put((byte) '=');
        buf.put(AsciiCodec.toBytes(value.toString()));
        buf.put((byte) '\n');

        try {
            // flip sets the limit to the bytes just put, so the value 42 is sent as the four bytes
            // "=42" plus a newline.
            channel.write((ByteBuffer) buf.flip());
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    public Object readFrom(Map map, StringBuffer buf) throws KMException {
        // new Long throws NumberFormatException when the stored string is missing or not a decimal
        // number.
        String value = (String) map.get(buf.toString());
        return new Long(value);
    }

    // Package members.

    static final LongSerializer INSTANCE = new LongSerializer();
} // End class
