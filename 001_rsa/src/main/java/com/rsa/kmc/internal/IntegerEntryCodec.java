/*
 * Writes an Integer as the text line "=<decimal digits>\n" to a channel, and reads one back by
 * looking up the collected name in a map of string values; the constructor is private, so INSTANCE
 * is the one codec used.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class IntegerEntryCodec extends SerializerBase
{
    static final IntegerEntryCodec INSTANCE = new IntegerEntryCodec();

    private IntegerEntryCodec()
    {
    }

    public void writeTo(Object object, WritableByteChannel channel, ByteBuffer buffer)
        throws KMException
    {
        Integer integer = (Integer) object;

        buffer.put((byte) '=');
        buffer.put(AsciiCodec.encode(integer.toString()));
        buffer.put((byte) '\n');

        try {
            // flip makes everything put from index 0 readable, so any bytes already in the buffer
            // go out before "=42\n" for 42.
            channel.write((ByteBuffer) buffer.flip());
        }
        catch (IOException exception) {
            throw new TransportException(exception);
        }
    }

    public Object readFrom(Map map, StringBuffer buffer)
        throws KMException
    {
       // A missing name gives null, and Integer.valueOf then throws NumberFormatException, as it
       // does for non-numeric text.
       return Integer.valueOf((String)map.get(buffer.toString()));
    }
}
