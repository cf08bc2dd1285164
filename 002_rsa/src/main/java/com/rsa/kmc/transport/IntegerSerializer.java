/*
 * Serializes an Integer as "=", its decimal text and a newline written to a channel, and reads it
 * back as the string stored under the exact key path in a flat map. The class is used through its
 * shared INSTANCE.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class IntegerSerializer extends Serializer {
    static final IntegerSerializer INSTANCE = new IntegerSerializer();


    private IntegerSerializer() {
    }


    @Override
    public void writeTo(Object message, WritableByteChannel channel, ByteBuffer buffer)
            throws KMException {
        Integer  object = (Integer) message;

        // The bytes are appended at the buffer's current position, and the flip below then exposes
        // everything from the buffer start to the channel.
        buffer.put((byte) '=');
        buffer.put(ByteUtils.toUtf8Bytes(object.toString()));
        buffer.put((byte) '\n');
        try {
            channel.write((ByteBuffer) buffer.flip());
        } catch (IOException ioe) {
            throw new TransportException(ioe);
        }
    }

    @Override
    public Object readFrom(Map aggregate, StringBuilder keyPath) throws KMException {
        String value_s;
        value_s = (String) aggregate.get(keyPath.toString());
        // A missing key gives null, and Integer.valueOf then throws NumberFormatException, as it
        // does for non-numeric text.
        return Integer.valueOf(value_s);
    }

}
