/*
 * Converts between an array of DataField and the transport form through one shared instance.
 * writeTo passes the root object to ValueWriter under an empty name. readFrom reads the list
 * stored under the empty name in the source map and returns it as a DataField array.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.Map;

public final class FieldSerializer extends Serializer {
	static final FieldSerializer INSTANCE = new FieldSerializer();
	private static final String emptyName = "";
	private static final byte[] emptyNameBytes = ByteUtils.toUtf8Bytes(emptyName);
	private FieldSerializer() {}
	public void writeTo(final Object root, final WritableByteChannel channel, final ByteBuffer buffer) throws KMException {
		ValueWriter.writeValue(channel, root, buffer, emptyNameBytes);
	}
	public Object readFrom(final Map source, final StringBuilder stringBuilder) throws KMException {
		final List fields = MapPathReader.readList(JobSerializer.INSTANCE, stringBuilder, source, emptyName);
		// The sized DataField array makes the result a DataField[] rather than an Object[].
		return fields.toArray(new DataField[fields.size()]);
	}
}
