package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * The class StringCodec implements %KMS Client-specific object
 * serialization for <code>String</code>. Strings are
 * Base64-encoded.
 *
 */
public final class StringCodec extends SerializerBase {

	/**
	 * A singleton instance.
	 */
	static final StringCodec INSTANCE = new StringCodec();

	/**
	 * Private constructor to prevent instantiation.
	 */
	private StringCodec() {
	}

	/**
	 * Write with the assumption that <code>obj</code> is a <code>String</code>
	 * value.
	 * 
	 */
	public void writeTo(Object obj, WritableByteChannel channel, ByteBuffer buff)
			throws KMException {
		String str = (String) obj;
		// Each entry is '=' followed by the Base64 text and a newline, so the encoded value never
		// holds the newline that ends the entry.
		buff.put((byte) '=');
		buff.put(AsciiCodec.toBytes(Base64.encode(str)));
		buff.put((byte) '\n');
		try {
			// flip sets the limit to the bytes just put and the position to zero, so write sends
			// what was put before this call.
			buff.flip();
			channel.write(buff);
		} catch (IOException ioe) {
			throw new TransportException(ioe);
		}
	}

	/**
	 * @return String
	 */
	public Object readFrom(Map map, StringBuffer keyBuff) throws KMException {
		String val = (String) map.get(keyBuff.toString());
		// A missing key yields null instead of reaching the decoder.
		if (val == null) {
			return null;
		}
		return Base64.decodeToString(val);
	}

}
