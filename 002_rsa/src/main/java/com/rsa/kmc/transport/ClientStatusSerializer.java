/*
 * Converts a client status to and from three keyed values: the client ID, an integer status code
 * and a reason. Writing hands each field to ValueWriter with a precomputed key. Reading asks
 * MapPathReader for the same three keys. The key constants, their order and the codec used for
 * each field must therefore stay in step between the two methods, or a written status will not
 * read back.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Serializer for information about a client's status.
 */
public final class ClientStatusSerializer extends Serializer {

	private static final String CLIENT_ID_KEY = ".clientID";
	private static final String STATUS_KEY = ".status";
	private static final String REASON_KEY = ".reason";

	/**
	 * The key bytes are encoded once, when the class loads, so that each write reuses them instead
	 * of encoding the strings again.
	 */
	private static final byte[] CLIENT_ID_KEY_BYTES = ByteUtils
			.toUtf8Bytes(CLIENT_ID_KEY);
	private static final byte[] STATUS_KEY_BYTES = ByteUtils
			.toUtf8Bytes(STATUS_KEY);
	private static final byte[] REASON_KEY_BYTES = ByteUtils
			.toUtf8Bytes(REASON_KEY);

	static final ClientStatusSerializer INSTANCE = new ClientStatusSerializer();

	private ClientStatusSerializer() {
		super();
	}

	@Override
	public void writeTo(Object value, WritableByteChannel out,
			ByteBuffer buf) throws KMException {
		ClientStatus status = (ClientStatus) value;
		String clientID = status.getClientId();
		Integer statusCode = status.getStatus();
		String reason = status.getReason();

		ValueWriter.writeValue(out, clientID, buf, CLIENT_ID_KEY_BYTES);
		ValueWriter.writeValue(out, statusCode, buf, STATUS_KEY_BYTES);
		ValueWriter.writeValue(out, reason, buf, REASON_KEY_BYTES);
	}

	@Override
	public Object readFrom(Map ht, StringBuilder sb)
			throws KMException {
		// The codecs match the written field types (String, Integer, String); changing one side
		// without the other breaks the round trip.
		String clientID = (String) MapPathReader.readValue(
				StringCodec.INSTANCE, ht, sb, CLIENT_ID_KEY);
		Integer statusCode = (Integer) MapPathReader.readValue(
				IntegerSerializer.INSTANCE, ht, sb, STATUS_KEY);
		String reason = (String) MapPathReader.readValue(
				StringCodec.INSTANCE, ht, sb, REASON_KEY);

		return new ClientStatus(clientID, statusCode, reason);
	}
}
