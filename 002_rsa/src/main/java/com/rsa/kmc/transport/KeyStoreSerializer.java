/*
 * Packs a KeyStoreBundle into five tagged protocol values and rebuilds one from a parsed protocol
 * map. The same five field names are used both ways, and the shared INSTANCE does the work.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class KeyStoreSerializer extends Serializer {

	private static final String SERVER_AUTH_RESPONSE_NAME = ".serverAuthResponse";
	private static final String KEY_STORE_BYTES_NAME = ".keyStoreBytes";
	private static final String KEY_STORE_PASS_NAME = ".keyStorePass";
	private static final String KEY_SALT_NAME = ".keySalt";
	private static final String KEY_IV_NAME = ".keyIv";

	/**
	 * Tags are the UTF-8 bytes of the names readFrom uses, so renaming only one side breaks the
	 * round trip.
	 */
	private static final byte[] SERVER_AUTH_RESPONSE_TAG = ByteUtils.toUtf8Bytes(SERVER_AUTH_RESPONSE_NAME);
	private static final byte[] KEY_STORE_BYTES_TAG = ByteUtils.toUtf8Bytes(KEY_STORE_BYTES_NAME);
	private static final byte[] KEY_STORE_PASS_TAG = ByteUtils.toUtf8Bytes(KEY_STORE_PASS_NAME);
	private static final byte[] KEY_SALT_TAG = ByteUtils.toUtf8Bytes(KEY_SALT_NAME);
	private static final byte[] KEY_IV_TAG = ByteUtils.toUtf8Bytes(KEY_IV_NAME);

	static final KeyStoreSerializer INSTANCE = new KeyStoreSerializer();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private KeyStoreSerializer() {}

	@Override
	public void writeTo(Object object, WritableByteChannel channel, ByteBuffer dest) throws KMException {
		KeyStoreBundle bundle = (KeyStoreBundle)object;

		byte[] authResponse = bundle.getServerAuthResponse();
		byte[] keyStoreBytes = bundle.getKeyStoreBytes();
		byte[] keyStorePass = bundle.getKeyStorePass();
		byte[] keySalt = bundle.getKeySalt();
		byte[] keyIv = bundle.getKeyIv();

        // Fields go out in a fixed order: server auth response, key store bytes, password, salt,
        // iv.
        ValueWriter.writeValue(channel, authResponse, dest, SERVER_AUTH_RESPONSE_TAG);
        ValueWriter.writeValue(channel, keyStoreBytes, dest, KEY_STORE_BYTES_TAG);
        ValueWriter.writeValue(channel, keyStorePass, dest, KEY_STORE_PASS_TAG);
        ValueWriter.writeValue(channel, keySalt, dest, KEY_SALT_TAG);
        ValueWriter.writeValue(channel, keyIv, dest, KEY_IV_TAG);
	}

	@Override
	public Object readFrom(Map protocol, StringBuilder path) throws KMException {

		// Each name is resolved under the current path, decoded with ArmoredBytesCodec, then cast
		// to byte[].
		byte[] authResponse = (byte[])MapPathReader.readValue( ArmoredBytesCodec.INSTANCE, protocol, path, SERVER_AUTH_RESPONSE_NAME );
		byte[] keyStoreBytes = (byte[])MapPathReader.readValue( ArmoredBytesCodec.INSTANCE, protocol, path, KEY_STORE_BYTES_NAME );
		byte[] keyStorePass = (byte[])MapPathReader.readValue( ArmoredBytesCodec.INSTANCE, protocol, path, KEY_STORE_PASS_NAME );
		byte[] keySalt = (byte[])MapPathReader.readValue( ArmoredBytesCodec.INSTANCE, protocol, path, KEY_SALT_NAME );
		byte[] keyIv = (byte[])MapPathReader.readValue( ArmoredBytesCodec.INSTANCE, protocol, path, KEY_IV_NAME );

		// keyIv is passed before keySalt, the reverse of the write order. This order must follow
		// KeyStoreBundle's constructor parameters.
		return new KeyStoreBundle(authResponse, keyStoreBytes, keyStorePass, keyIv, keySalt);
	}
}
