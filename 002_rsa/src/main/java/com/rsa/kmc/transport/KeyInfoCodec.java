/*
 * Serializes a ManagedKey as a fixed sequence of named fields, each passed to ValueWriter with its
 * UTF-8 field name. It rebuilds a key from a flat map whose keys are the path plus a field name.
 * Reading hands each field to its own codec through MapPathReader, requires a 16-byte uuid and a
 * 32-byte muid, and turns a wrapped key into a raw one by unwrapping and hashing it. Public key,
 * certificate and certificate request data are sent only for key type 1.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.MUID;
import com.rsa.kmc.TransportException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Codec class for ManagedKey
 *
 */
public final class KeyInfoCodec extends Serializer {

	private static final String ALGORITHM_KEY = "algorithm";
	private static final String ALIASES_KEY = "aliases";
	private static final String IS_EXPORTABLE_KEY = "isExportable";
	private static final String ATTRIBUTES_KEY = "attributes";
	private static final String KEY_ALWAYS_DIFFERENT_KEY = "keyAlwaysDifferent";
	private static final String KEY_CLASS_NAME_KEY = "keyClassName";
	private static final String KEY_DATA_KEY = "keyData";
	private static final String KEY_DIGEST_KEY = "keyDigest";
	private static final String KEY_FORMAT_KEY = "keyFormat";
	private static final String KEY_ID_KEY = "keyId";
	private static final String KEY_STATE_KEY = "keyState";
	private static final String CREATE_TIME_KEY = "timePoints.create";
	private static final String NOT_AFTER_KEY = "timePoints.notAfter";
	private static final String NOT_BEFORE_KEY = "timePoints.notBefore";
	private static final String UUID_KEY = "uuid";
	private static final String PUB_KEY_DATA_KEY = "pubKeyData";
	private static final String CERT_DATA_KEY = "certData";
	private static final String KEY_POLICY_KEY = "keyPolicy";
	private static final String KEY_TYPE_KEY = "keyType";
	private static final String RET_FETCH_FLAG_KEY = "retFetchFlag";
	private static final String CERT_REQUEST_KEY = "certRequest";
	private static final String MUID_KEY = "muid";
	/**
	 * UTF-8 field names given to ValueWriter, one for each field written; readFrom looks up the
	 * same names as string literals.
	 */
	private static final byte[] ALGORITHM_BYTES = ByteUtils.toUtf8Bytes("algorithm");
	private static final byte[] ALIASES_BYTES = ByteUtils.toUtf8Bytes("aliases");
	private static final byte[] IS_EXPORTABLE_BYTES = ByteUtils.toUtf8Bytes("isExportable");
	private static final byte[] ATTRIBUTES_BYTES = ByteUtils.toUtf8Bytes("attributes");
	private static final byte[] KEY_ALWAYS_DIFFERENT_BYTES =
			ByteUtils.toUtf8Bytes("keyAlwaysDifferent");
	private static final byte[] KEY_CLASS_NAME_BYTES = ByteUtils.toUtf8Bytes("keyClassName");
	private static final byte[] KEY_DATA_BYTES = ByteUtils.toUtf8Bytes("keyData");
	private static final byte[] KEY_DIGEST_BYTES = ByteUtils.toUtf8Bytes("keyDigest");
	private static final byte[] KEY_FORMAT_BYTES = ByteUtils.toUtf8Bytes("keyFormat");
	private static final byte[] KEY_STATE_BYTES = ByteUtils.toUtf8Bytes("keyState");
	private static final byte[] KEY_ID_BYTES = ByteUtils.toUtf8Bytes("keyId");
	private static final byte[] CREATE_TIME_BYTES = ByteUtils.toUtf8Bytes("timePoints.create");
	private static final byte[] NOT_AFTER_BYTES = ByteUtils.toUtf8Bytes("timePoints.notAfter");
	private static final byte[] NOT_BEFORE_BYTES = ByteUtils.toUtf8Bytes("timePoints.notBefore");
	private static final byte[] UUID_BYTES = ByteUtils.toUtf8Bytes("uuid");
	private static final byte[] PUB_KEY_DATA_BYTES = ByteUtils.toUtf8Bytes("pubKeyData");
	private static final byte[] CERT_DATA_BYTES = ByteUtils.toUtf8Bytes("certData");
	private static final byte[] KEY_POLICY_BYTES = ByteUtils.toUtf8Bytes("keyPolicy");
	private static final byte[] KEY_TYPE_BYTES = ByteUtils.toUtf8Bytes("keyType");
	private static final byte[] RET_FETCH_FLAG_BYTES =
			ByteUtils.toUtf8Bytes("retFetchFlag");
	private static final byte[] CERT_REQUEST_BYTES =
			ByteUtils.toUtf8Bytes("certRequest");
	private static final byte[] MUID_BYTES = ByteUtils.toUtf8Bytes("muid");

	/**
	 * Shared zero-length array sent in place of data that a key does not carry.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	private static final String INVALID_UUID_MSG = "invalid uuid sent by server";
	private static final String INVALID_MUID_MSG = "invalid muid sent by server";

	/**
	 * Wire codes for the two key formats. A format with no code is written as a null code, and a
	 * code with no format reads back as a null format.
	 */
	private static final Integer KEY_FORMAT_RAW_CODE = 1;
	private static final Integer KEY_FORMAT_WRAPPED_CODE = 2;

	/**
	 * writeTo always sends this value as retFetchFlag, whatever the key holds.
	 */
	private static final Integer DEFAULT_FETCH_FLAG = 0;

	private static final Map FORMAT_TO_CODE = new HashMap();
	private static final Map CODE_TO_FORMAT = new HashMap();

	static final KeyInfoCodec INSTANCE = new KeyInfoCodec();

	static {

		FORMAT_TO_CODE.put(KeyFormat.RAW, KEY_FORMAT_RAW_CODE);
		FORMAT_TO_CODE.put(KeyFormat.WRAPPED, KEY_FORMAT_WRAPPED_CODE);
		CODE_TO_FORMAT.put(KEY_FORMAT_RAW_CODE, KeyFormat.RAW);
		CODE_TO_FORMAT.put(KEY_FORMAT_WRAPPED_CODE, KeyFormat.WRAPPED);
	}

	private KeyInfoCodec() {

	}

	@Override
	public void writeTo(Object value, WritableByteChannel channel, ByteBuffer buffer)
			throws KMException {

		// All values are gathered before anything is written. The creation, activation and
		// deactivation dates are dereferenced directly, so each of them must be non-null.
		ManagedKey key = (ManagedKey) value;
		KeyAlias[] aliases = key.getKeyAliases();
		Algorithm algorithm = key.getAlgorithm();
		Long creation = key.getCreationDate().getTime();
		Long activation = key.getActivationDate().getTime();
		Long deactivation = key.getDeactivationDate().getTime();
		Integer id = key.getId();
		Attribute[] attributes = key.getAttributes();
		String keyClassName = key.getKeyClassName();
		byte[] keyData = key.getRawKeyData();
		byte[] keyDigest = key.getKeyDigest();
		Integer keyFormat = (Integer) FORMAT_TO_CODE.get(key.getKeyFormat());
		KeyState keyState = key.getKeyState();
		// uuid and muid go out as byte arrays; readFrom accepts only 16 and 32 bytes for them.
		byte[] uuid = key.getUUID().toByteArray();
		byte[] muid = key.getMUID().toByteArray();
		Boolean isExportable = key.isExportable();
		// isManaged is the value sent under the keyAlwaysDifferent name.
		Boolean isDifferent = key.isManaged();
		Integer keyType = key.getKeyType();
		Integer retFetchFlag = DEFAULT_FETCH_FLAG;
		// For keyType 1 these three come from the key. For any other type they are empty, and
		// keyPolicy is always empty.
		byte[] publicKeyData = this.getPublicKeyOrEmpty(keyType, key);
		byte[] certData = this.getCertOrEmpty(keyType, key);
		byte[] keyPolicy = this.getEmptyKeyBytes(keyType, key);
		byte[] certRequest = this.getCertRequestOrEmpty(keyType, key);
		// The write order is fixed, from aliases first to certRequest last, and each value is
		// tagged with its field name.
		ValueWriter.writeValue(channel, aliases, buffer, ALIASES_BYTES);
		ValueWriter.writeValue(channel, algorithm, buffer, ALGORITHM_BYTES);
		ValueWriter.writeValue(channel, creation, buffer, CREATE_TIME_BYTES);
		ValueWriter.writeValue(channel, activation, buffer, NOT_BEFORE_BYTES);
		ValueWriter.writeValue(channel, deactivation, buffer, NOT_AFTER_BYTES);
		ValueWriter.writeValue(channel, id, buffer, KEY_ID_BYTES);
		ValueWriter.writeValue(channel, attributes, buffer, ATTRIBUTES_BYTES);
		ValueWriter.writeValue(channel, keyClassName, buffer, KEY_CLASS_NAME_BYTES);
		ValueWriter.writeValue(channel, keyData, buffer, KEY_DATA_BYTES);
		ValueWriter.writeValue(channel, keyDigest, buffer, KEY_DIGEST_BYTES);
		ValueWriter.writeValue(channel, keyFormat, buffer, KEY_FORMAT_BYTES);
		ValueWriter.writeValue(channel, keyState, buffer, KEY_STATE_BYTES);
		ValueWriter.writeValue(channel, uuid, buffer, UUID_BYTES);
		ValueWriter.writeValue(channel, muid, buffer, MUID_BYTES);
		ValueWriter.writeValue(channel, isExportable, buffer, IS_EXPORTABLE_BYTES);
		ValueWriter.writeValue(channel, isDifferent, buffer, KEY_ALWAYS_DIFFERENT_BYTES);
		ValueWriter.writeValue(channel, keyType, buffer, KEY_TYPE_BYTES);
		ValueWriter.writeValue(channel, retFetchFlag, buffer, RET_FETCH_FLAG_BYTES);
		ValueWriter.writeValue(channel, publicKeyData, buffer, PUB_KEY_DATA_BYTES);
		ValueWriter.writeValue(channel, certData, buffer, CERT_DATA_BYTES);
		ValueWriter.writeValue(channel, keyPolicy, buffer, KEY_POLICY_BYTES);
		ValueWriter.writeValue(channel, certRequest, buffer, CERT_REQUEST_BYTES);
	}

	@Override
	public Object readFrom(Map content, StringBuilder path) throws KMException {

		// Appends a dot to the caller's builder, so each field is looked up as the prefix plus "."
		// plus its name. The dot stays on the builder after return.
		path.append('.');
		// The algorithm is decoded by AlgorithmCodec and cast to CipherSpec, so the stored value
		// must decode to that type.
		CipherSpec algorithm = (CipherSpec) MapPathReader.readValue(AlgorithmCodec.INSTANCE,
				content,
				path,
				"algorithm");
		Attribute[] attributes = this.readAttributes(path, content);
		KeyAlias[] aliases = this.readAliases(path, content);
		Boolean isExportable = (Boolean) MapPathReader.readValue(BooleanSerializer.INSTANCE,
				content,
				path,
				"isExportable");
		Boolean isDifferent = (Boolean) MapPathReader.readValue(BooleanSerializer.INSTANCE,
				content,
				path,
				"keyAlwaysDifferent");
		String keyClassName = (String) MapPathReader.readValue(StringCodec.INSTANCE,
				content,
				path,
				"keyClassName");
		Integer keyFormatCode = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE,
				content,
				path,
				"keyFormat");
		Integer keyId = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE,
				content,
				path,
				"keyId");
		KeyState keyState = (KeyState) MapPathReader.readValue(KeyStateSerializer.INSTANCE,
				content,
				path,
				"keyState");
		Long createTime = (Long) MapPathReader.readValue(LongEncoder.INSTANCE,
				content,
				path,
				"timePoints.create");
		Long notAfterTime = (Long) MapPathReader.readValue(LongEncoder.INSTANCE,
				content,
				path,
				"timePoints.notAfter");
		Long notBeforeTime = (Long) MapPathReader.readValue(LongEncoder.INSTANCE,
				content,
				path,
				"timePoints.notBefore");
		byte[] uuidBytes = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
				content,
				path,
				"uuid");
		byte[] muidBytes = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
				content,
				path,
				"muid");
		// The Date constructors unbox these Long values, so the create, notBefore and notAfter
		// times must all be present.
		Date createDate = new Date(createTime);
		Date notBeforeDate = new Date(notBeforeTime);
		Date notAfterDate = new Date(notAfterTime);
		// keyId is unboxed here, so a missing keyId fails with a NullPointerException.
		int id = keyId;
		// parseUuid and parseMuid throw a TransportException for any length other than 16 and 32
		// bytes.
		KMUUID uuid = this.parseUuid(uuidBytes);
		MUID muid = this.parseMuid(muidBytes);
		byte[] key = null;
		byte[] keyDigest = null;
		// An unknown format code gives null. Neither branch below then runs, and the key is built
		// with no key data, no digest and a null format.
		KeyFormat keyFormat = (KeyFormat) CODE_TO_FORMAT.get(keyFormatCode);

		// Raw key data and its digest are both read as sent.
		if (keyFormat == KeyFormat.RAW) {

			key = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
					content,
					path,
					"keyData");
			keyDigest = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
					content,
					path,
					"keyDigest");

		} else if (keyFormat == KeyFormat.WRAPPED) {

			key = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
					content,
					path,
					"keyData");

			// only if the key has not been identified as not having key data
			if (key != null && key.length > 0) {

				// A null result from unwrapKey becomes a KMException. Otherwise the digest is
				// recomputed with CryptoUtil.sha256 over the unwrapped bytes.
				key = CryptoUtil.unwrapKey(key);
				if (key == null) {
					throw new KMException("DEK Unwrap Failed");
				} else {
					keyDigest = CryptoUtil.sha256(key);
				}
			} else
				keyDigest = key;

			// After unwrapping, the key is stored as RAW, so readFrom never returns a WRAPPED key.
			keyFormat = KeyFormat.RAW;
		}

		byte[] pubKeyData = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
				content,
				path,
				"pubKeyData");
		byte[] certData = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
				content,
				path,
				"certData");
		byte[] keyPolicy = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE,
				content,
				path,
				"keyPolicy");
		// keyType and retFetchFlag are unboxed to int, so both must be present.
		int keyType = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE,
				content,
				path,
				"keyType");
		int retFetchFlag = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE,
				content,
				path,
				"retFetchFlag");
		// certRequest is checked for presence first and comes back as null when the map has no
		// entry for it.
		byte[] certRequest = this.readOptionalBytes(content, path, "certRequest");
		return new ManagedKey(algorithm,
				createDate,
				notAfterDate,
				id,
				uuid,
				muid,
				keyFormat,
				isExportable.booleanValue(),
				aliases,
				keyClassName,
				keyState,
				notBeforeDate,
				attributes,
				key,
				keyDigest,
				isDifferent.booleanValue(),
				pubKeyData,
				certData,
				keyPolicy,
				keyType,
				retFetchFlag,
				certRequest);
	}

	/**
	 * Reads the attribute list with AttributeCodec and copies it into a typed array, which has
	 * zero length when the list is empty.
	 */
	private Attribute[] readAttributes(StringBuilder path, Map content) throws KMException {

		List list = MapPathReader.readList(AttributeCodec.INSTANCE,
				path,
				content,
				"attributes");
		return (Attribute[]) list.toArray(new Attribute[list.size()]);
	}

	/**
	 * Same as readAttributes, for key aliases.
	 */
	private KeyAlias[] readAliases(StringBuilder path, Map content) throws KMException {

		List list = MapPathReader.readList(KeyAliasCodec.INSTANCE,
				path,
				content,
				"aliases");
		return (KeyAlias[]) list.toArray(new KeyAlias[list.size()]);
	}

	/**
	 * The 16 bytes are read big-endian, the first eight as the high half and the last eight as the
	 * low half.
	 */
	private KMUUID parseUuid(byte[] data) throws TransportException {

		if (data.length != 16)
			throw new TransportException(INVALID_UUID_MSG);

		ByteBuffer buffer = ByteBuffer.wrap(data);
		long high = buffer.getLong();
		long low = buffer.getLong();
		return new KMUUID(high, low);
	}

	private MUID parseMuid(byte[] data) throws TransportException {

		if (data.length != 32)
			throw new TransportException(INVALID_MUID_MSG);

		return new MUID(data);
	}

	/**
	 * Looks up the full path plus the name and returns null when there is no entry, without
	 * decoding anything.
	 */
	private byte[] readOptionalBytes(Map content, StringBuilder path, String key)
			throws KMException {

		String value = (String) content.get(path.toString() + key);
		if (value == null)
			return null;

		return (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, content, path, key);
	}

	private byte[] getPublicKeyOrEmpty(int keyType, ManagedKey key) throws KMException {
		return keyType == 1 ? key.getPublicKeyData() : EMPTY_BYTES;
	}

	private byte[] getCertOrEmpty(int keyType, ManagedKey key) throws KMException {
		return keyType == 1 ? key.getCertData() : EMPTY_BYTES;
	}

	/**
	 * Ignores both arguments and always returns the shared empty array, so keyPolicy is sent empty
	 * for every key.
	 */
	private byte[] getEmptyKeyBytes(int keyType, ManagedKey key) throws KMException {
		return EMPTY_BYTES;
	}

	private byte[] getCertRequestOrEmpty(int keyType, ManagedKey key) throws KMException {
		return keyType == 1 ? key.getCertRequestData() : EMPTY_BYTES;
	}
}
