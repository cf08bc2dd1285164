/*
 * Serializes a TaggedBytes pair that holds a key store's bytes and, in its name slot, the key
 * store's password. writeTo sends the bytes and then the password to a channel through
 * ValueWriter, each tagged with its own key. readFrom takes both from a map at the parent path
 * plus each key's suffix and rebuilds the pair. The shared INSTANCE serves every caller.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class KeyStoreUpdateSerializer extends Serializer {
    private static final String KEY_STORE_BYTES_KEY = ".keyStoreBytes";

    private static final String KEY_STORE_PASS_KEY = ".keyStorePass";

    /**
     * The tag bytes are encoded once, when the class loads. They must match the string keys used
     * in readFrom, or a written store cannot be read back.
     */
    private static final byte[] KEY_STORE_BYTES_KEY_BYTES = ByteUtils.toUtf8Bytes(KEY_STORE_BYTES_KEY);

    private static final byte[] KEY_STORE_PASS_KEY_BYTES = ByteUtils.toUtf8Bytes(KEY_STORE_PASS_KEY);

    static final KeyStoreUpdateSerializer INSTANCE = new KeyStoreUpdateSerializer();

    private KeyStoreUpdateSerializer() {
        // singleton
    }

    @Override
    public void writeTo(final Object keyStore, final WritableByteChannel output, final ByteBuffer assistBuffer)
            throws KMException {
        // Throws ClassCastException for anything other than a TaggedBytes. The pair's name carries
        // the password, not a label.
        final TaggedBytes pair = (TaggedBytes) keyStore;
        final byte[] keyStoreBytes = pair.getBytes();
        final String keyStorePass = pair.getName();

        ValueWriter.writeValue(output, keyStoreBytes, assistBuffer, KEY_STORE_BYTES_KEY_BYTES);
        ValueWriter.writeValue(output, keyStorePass, assistBuffer, KEY_STORE_PASS_KEY_BYTES);
    }

    @Override
    public Object readFrom(final Map map, final StringBuilder parent) throws KMException {
        // The bytes come back through ArmoredBytesCodec and the password through StringCodec, the
        // same split as in writeTo.
        final byte[] keyStoreBytes = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, parent,
                KEY_STORE_BYTES_KEY);
        final String keyStorePass = (String) MapPathReader.readValue(StringCodec.INSTANCE, map, parent,
                KEY_STORE_PASS_KEY);

        return new TaggedBytes(keyStoreBytes, keyStorePass);
    }
}
