package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * The class ByteArrayCodec implements %KMS Client-specific object
 * serialization for byte arrays. Byte arrays are Base64-encoded when
 * written.
 *
 */
public final class ByteArrayCodec extends SerializerBase {
    
    /**
     * A singleton instance.
     */
    static final ByteArrayCodec INSTANCE = new ByteArrayCodec();
    
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ByteArrayCodec() {}
    
    
    /** 
     * Write with the assumption that <code>obj</code>
     * is a <code>byte[]</code> value.
     * @see com.rsa.kmc.internal.SerializerBase#writeTo(java.lang.Object, java.nio.channels.WritableByteChannel, java.nio.ByteBuffer)
     */
    public void writeTo(Object obj, WritableByteChannel channel, ByteBuffer buff)
        throws KMException {
        byte[] data = (byte[]) obj;
        // Same entry layout as the string codec: '=', Base64 text, newline.
        buff.put((byte) '=');
        buff.put(AsciiCodec.toBytes(Base64.encode(data)));
        buff.put((byte) '\n');
        try {
            // flip limits the write to the bytes put so far, starting from zero.
            buff.flip();
            channel.write(buff);
        } catch(IOException ioe) {
            throw new TransportException(ioe);
        }
    }

    
    /** 
     * @see com.rsa.kmc.internal.SerializerBase#readFrom(Map, StringBuffer)
     * @return byte[]
     */
    public Object readFrom(Map map, StringBuffer keyBuff) throws KMException {
        // The map lookup result goes to Base64.decode as is, including null for a missing key.
        return Base64.decode((String) map.get(keyBuff.toString()));
    }
}
