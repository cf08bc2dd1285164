/*
 * Writes a Long with the same framing as the BigInteger serializer: prefix byte, decimal text,
 * terminator byte, then sends the buffer to the channel. Reading parses the decimal string found
 * under the full path.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class LongEncoder extends Serializer {

	static final LongEncoder INSTANCE = new LongEncoder();

	private LongEncoder() {

	}

	@Override
	public void writeTo(Object value, WritableByteChannel channel, ByteBuffer buffer)
			throws KMException {

		Long lg = (Long) value;
		buffer.put((byte) 61);
		byte[] data = ByteUtils.toUtf8Bytes(lg.toString());
		buffer.put(data);
		buffer.put((byte) 10);

		try {
			buffer.flip();
			channel.write(buffer);

		} catch (IOException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public Object readFrom(Map content, StringBuilder path) throws KMException {

		String data = (String) content.get(path.toString());
		// The stored string must be decimal long text; anything else, including a missing entry,
		// ends in NumberFormatException.
		return new Long(data);
	}
}
