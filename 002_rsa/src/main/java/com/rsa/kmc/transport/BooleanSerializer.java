/*
 * Encodes a Boolean as a one-line "=value" record into a caller-supplied buffer and channel, and
 * decodes one by looking up the string stored under the current path held in the builder.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class BooleanSerializer extends Serializer {

	static final BooleanSerializer INSTANCE = new BooleanSerializer();

	private BooleanSerializer() {
		super();
	}

	@Override
	public void writeTo(Object value, WritableByteChannel out,
			ByteBuffer buf) throws KMException {
		Boolean bool = (Boolean) value;
		// The buffer must be in write mode with room for the record; for example, true produces
		// the bytes "=true\n".
		buf.put((byte) '=');
		buf.put(ByteUtils.toUtf8Bytes(bool.toString()));
		buf.put((byte) '\n');
		buf.flip();
		try {
			out.write(buf);
		} catch (IOException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public Object readFrom(Map ht, StringBuilder sb)
			throws KMException {
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing key (null)
		// or any other text reads back as false.
		return Boolean
				.valueOf((String) ht.get(sb.toString()));
	}
}
