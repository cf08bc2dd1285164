/*
 * Serializes a Boolean as an "=value" line into a caller's buffer and sends it to a channel, and
 * parses it back from a header map; one shared instance is used.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * SerializerBase implementation for writing and reading Booleans.
 */
public final class BooleanWriter extends SerializerBase {

    static final BooleanWriter INSTANCE = new BooleanWriter();

    private BooleanWriter() {
        super();
    }

    public void writeTo(Object objValue, WritableByteChannel channel, ByteBuffer buffer) 
    	throws KMException {
    	Boolean value = (Boolean)objValue;
        buffer.put((byte) '=');
        buffer.put(AsciiCodec.encode(value.toString()));
        buffer.put((byte) '\n');
        try {
            // flip limits the buffer to what has been put so far, so any bytes the caller added
            // before this call are sent too.
            channel.write((ByteBuffer) buffer.flip());
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

	public Object readFrom(Map headers, StringBuffer header) throws KMException {
		// A missing header gives null, which Boolean.valueOf turns into false.
		return Boolean.valueOf((String)headers.get(header.toString()));
	}
}
