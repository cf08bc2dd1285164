/*
 * Singleton string serializer: writeTo puts '=', the Base64 text as UTF-8 and a newline into the
 * buffer and writes it to the channel; readFrom Base64-decodes the header named by the builder's
 * text, or gives null when absent.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * StringCodec
 *
 * Encode/ Decode string
 *
 */
public final class StringCodec extends Serializer {
    static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {}

    @Override
    public void writeTo(Object object, WritableByteChannel ch, ByteBuffer bb) throws KMException {
        String s = (String)object;

        bb.put((byte) '=');
        bb.put(ByteUtils.toUtf8Bytes(Base64.encodeString(s)));
        bb.put((byte) '\n');
        try {
            // flip sends everything from the buffer start, so bb must arrive cleared; it is left
            // in read mode.
            ch.write((ByteBuffer)bb.flip());
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    @Override
    public Object readFrom(Map headers, StringBuilder sb) throws KMException {
        final String value = (String)headers.get(sb.toString());
        return (value == null) ? null : Base64.decodeString(value);
    }
    }
