/*
 * Encodes a byte array as one text line: an equals sign, the Base64 form of the bytes, then a
 * newline, written to the channel in a single write. It decodes by looking up a Base64 string in a
 * parsed map under the path held in the builder.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class ArmoredBytesCodec extends Serializer {
    static final ArmoredBytesCodec INSTANCE = new ArmoredBytesCodec();
    
    private ArmoredBytesCodec() {
        
    }

    public void writeTo(final Object srcValue, final WritableByteChannel destChannel,
            ByteBuffer tempBuffer) throws KMException {
        
        byte[] srcBytes = (byte[])srcValue;
        
        tempBuffer.put((byte)'=');
        tempBuffer.put(ByteUtils.toUtf8Bytes(Base64.encode(srcBytes)));
        tempBuffer.put((byte)'\n');
        
        // Send data to channel
        try {
            // flip switches the buffer from filling to draining, so write sends exactly the bytes
            // put above.
            tempBuffer.flip();
            destChannel.write(tempBuffer);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }
    
    public Object readFrom(final Map srcMap, final StringBuilder tempBuffer) throws KMException {
        String srcValue = (String)srcMap.get(tempBuffer.toString());
        return Base64.decode(srcValue);
    }
}
