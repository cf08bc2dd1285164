/*
 * Serializes a key object to a channel as a flat set of named fields and rebuilds it from a
 * decoded name-to-value map. writeTo reads each property from a KMKeyImpl, turns dates into epoch
 * milliseconds, the key format into an integer code and the UUID into bytes, then passes each
 * value with its precomputed name bytes to ChannelValueWriter. readFrom extends keyName with a dot
 * and reads every field through a type-specific codec via MapValueReader. The algorithm,
 * attributes and aliases go through their own serializers, and the values are converted back
 * before the KMKeyImpl constructor is called.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.TransportException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This implements the serialization algorithm for a {@code KMKeyImpl}.
 */
public final class KeySerializer extends SerializerBase {
    private static final String ALGORITHM_FIELD = "algorithm";

    private static final String ALIASES_FIELD = "aliases";

    private static final String EXPORTABLE_FIELD = "isExportable";

    private static final String ATTRIBUTES_FIELD = "attributes";

    private static final String KEY_ALWAYS_DIFFERENT_FIELD = "keyAlwaysDifferent";

    private static final String KEY_CLASS_NAME_FIELD = "keyClassName";

    private static final String KEY_DATA_FIELD = "keyData";

    private static final String KEY_DIGEST_FIELD = "keyDigest";

    private static final String KEY_FORMAT_FIELD = "keyFormat";

    private static final String KEY_ID_FIELD = "keyId";

    private static final String KEY_STATE_FIELD = "keyState";

    private static final String CREATE_TIME_FIELD = "timePoints.create";

    private static final String NOT_AFTER_FIELD = "timePoints.notAfter";

    private static final String NOT_BEFORE_FIELD = "timePoints.notBefore";

    private static final String UUID_FIELD = "uuid";

    private static final byte[] ALGORITHM_BYTES = FieldNames.getBytes(ALGORITHM_FIELD);

    private static final byte[] ALIASES_BYTES = FieldNames.getBytes(ALIASES_FIELD);

    private static final byte[] EXPORTABLE_BYTES = FieldNames.getBytes(EXPORTABLE_FIELD);

    private static final byte[] ATTRIBUTES_BYTES = FieldNames.getBytes(ATTRIBUTES_FIELD);

    private static final byte[] KEY_ALWAYS_DIFFERENT_BYTES = FieldNames
            .getBytes(KEY_ALWAYS_DIFFERENT_FIELD);

    private static final byte[] KEY_CLASS_NAME_BYTES = FieldNames.getBytes(KEY_CLASS_NAME_FIELD);

    private static final byte[] KEY_DATA_BYTES = FieldNames.getBytes(KEY_DATA_FIELD);

    private static final byte[] KEY_DIGEST_BYTES = FieldNames.getBytes(KEY_DIGEST_FIELD);

    private static final byte[] KEY_FORMAT_BYTES = FieldNames.getBytes(KEY_FORMAT_FIELD);

    private static final byte[] KEY_STATE_BYTES = FieldNames.getBytes(KEY_STATE_FIELD);

    private static final byte[] KEY_ID_BYTES = FieldNames.getBytes(KEY_ID_FIELD);

    private static final byte[] CREATE_TIME_BYTES = FieldNames.getBytes(CREATE_TIME_FIELD);

    private static final byte[] NOT_AFTER_BYTES = FieldNames.getBytes(NOT_AFTER_FIELD);

    private static final byte[] NOT_BEFORE_BYTES = FieldNames.getBytes(NOT_BEFORE_FIELD);

    private static final byte[] UUID_BYTES = FieldNames.getBytes(UUID_FIELD);

    private static final String INVALID_UUID_MESSAGE = "invalid uuid sent by server";

    /**
     * Integer codes stored for the key format; FORMAT_TO_CODE and CODE_TO_FORMAT below map them in
     * both directions and must be kept in step when a format is added.
     */
    private static final Integer RAW_FORMAT_CODE = new Integer(1);

    private static final Integer WRAPPED_FORMAT_CODE = new Integer(2);

    private static final Map FORMAT_TO_CODE = new HashMap();
    static {
        FORMAT_TO_CODE.put(KeyFormat.RAW, RAW_FORMAT_CODE);
        FORMAT_TO_CODE.put(KeyFormat.WRAPPED, WRAPPED_FORMAT_CODE);
    }

    private static final Map CODE_TO_FORMAT = new HashMap();
    static {
        CODE_TO_FORMAT.put(RAW_FORMAT_CODE, KeyFormat.RAW);
        CODE_TO_FORMAT.put(WRAPPED_FORMAT_CODE, KeyFormat.WRAPPED);
    }

    /**
     * Single shared instance; the constructor is private and the class keeps no per-call state.
     */
    static final KeySerializer KEY_SERIALIZER = new KeySerializer();

    private KeySerializer() {
        // nothing to be done here
    }

    public void writeTo(final Object value, final WritableByteChannel out,
            final ByteBuffer buff) throws KMException {
        // A value that is not a KMKeyImpl fails here with ClassCastException.
        final KMKeyImpl key = (KMKeyImpl) value;
        final KeyAlias[] aliases = key.getKeyAliases();
        final Algorithm algorithm = key.getAlgorithm();
        // Dates go out as epoch milliseconds, so a Date one second after the epoch is written as
        // 1000; readFrom rebuilds them with new Date(long).
        final Long createTime = new Long(key.getCreationDate().getTime());
        final Long notBefore = new Long(key.getActivationDate().getTime());
        final Long notAfter = new Long(key.getDeactivationDate().getTime());
        final Integer keyId = new Integer(key.getId());
        final Attribute[] attributes = key.getAttributes();
        final String keyClassName = key.getKeyClassName();
        // Key material and its digest are written as raw byte arrays under keyData and keyDigest.
        final byte[] keyData = key.getRawKeyData();

        final byte[] keyDigest = key.getKeyDigest();
        // A format missing from FORMAT_TO_CODE yields a null code here.
        final Integer keyFormat = (Integer) FORMAT_TO_CODE.get(key
                .getKeyFormat());
        final KeyState keyState = key.getKeyState();
        // readFrom accepts the UUID only as exactly 16 bytes.
        final byte[] uuid = key.getUUID().toByteArray();

        final Boolean exportable = key.isExportable();
        // The keyAlwaysDifferent field carries the cacheable flag; readFrom reads that same field
        // back as keyCacheable, so both sides must keep this pairing.
        final Boolean keyAlwaysDifferent = key.isCacheable();

        // The write order need not match readFrom, which looks each field up by name in the
        // decoded map.
        ChannelValueWriter.writeValue(out, aliases, buff, ALIASES_BYTES);
        ChannelValueWriter.writeValue(out, algorithm, buff, ALGORITHM_BYTES);
        ChannelValueWriter.writeValue(out, createTime, buff, CREATE_TIME_BYTES);
        ChannelValueWriter.writeValue(out, notBefore, buff, NOT_BEFORE_BYTES);
        ChannelValueWriter.writeValue(out, notAfter, buff, NOT_AFTER_BYTES);
        ChannelValueWriter.writeValue(out, keyId, buff, KEY_ID_BYTES);
        ChannelValueWriter.writeValue(out, attributes, buff, ATTRIBUTES_BYTES);
        ChannelValueWriter.writeValue(out, keyClassName, buff,
                KEY_CLASS_NAME_BYTES);
        ChannelValueWriter.writeValue(out, keyData, buff, KEY_DATA_BYTES);
        ChannelValueWriter.writeValue(out, keyDigest, buff, KEY_DIGEST_BYTES);
        ChannelValueWriter.writeValue(out, keyFormat, buff, KEY_FORMAT_BYTES);
        ChannelValueWriter.writeValue(out, keyState, buff, KEY_STATE_BYTES);
        ChannelValueWriter.writeValue(out, uuid, buff, UUID_BYTES);
        ChannelValueWriter.writeValue(out, exportable, buff, EXPORTABLE_BYTES);
        ChannelValueWriter.writeValue(out, keyAlwaysDifferent, buff,
                KEY_ALWAYS_DIFFERENT_BYTES);
    }

    public Object readFrom(final Map decoded, final StringBuffer keyName)
            throws KMException {
        // Adds the separator to keyName once, before any field is read; every read below passes
        // this same buffer together with a field name.
        keyName.append('.');
        // The algorithm is read through AlgorithmSerializer, whose own field suffixes begin with a
        // dot.
        final SymmetricAlgorithm algo = (SymmetricAlgorithm) MapValueReader
                .readValue(AlgorithmSerializer.INSTANCE, decoded, keyName,
                        ALGORITHM_FIELD);
        final Attribute[] attributes = readAttributes(keyName, decoded);
        final KeyAlias[] aliases = readAliases(keyName, decoded);
        final Boolean exportable = (Boolean) MapValueReader.readValue(
                BooleanWriter.INSTANCE, decoded, keyName, EXPORTABLE_FIELD);
        final Boolean keyCacheable = (Boolean) MapValueReader.readValue(
                BooleanWriter.INSTANCE, decoded, keyName,
                KEY_ALWAYS_DIFFERENT_FIELD);
        final String className = (String) MapValueReader.readValue(
                StringCodec.INSTANCE, decoded, keyName, KEY_CLASS_NAME_FIELD);

        final byte[] keyData = (byte[]) MapValueReader.readValue(
                ByteArrayCodec.INSTANCE, decoded, keyName, KEY_DATA_FIELD);

        final byte[] keyDigest = (byte[]) MapValueReader.readValue(
                ByteArrayCodec.INSTANCE, decoded, keyName, KEY_DIGEST_FIELD);

        final Integer keyFormat = (Integer) MapValueReader.readValue(
                IntegerEntryCodec.INSTANCE, decoded, keyName, KEY_FORMAT_FIELD);
        final Integer keyId = (Integer) MapValueReader.readValue(
                IntegerEntryCodec.INSTANCE, decoded, keyName, KEY_ID_FIELD);
        final KeyState keyState = (KeyState) MapValueReader.readValue(
                KeyStateSerializer.INSTANCE, decoded, keyName, KEY_STATE_FIELD);
        final Long createL = (Long) MapValueReader.readValue(
                LongSerializer.INSTANCE, decoded, keyName, CREATE_TIME_FIELD);
        final Long notAfterL = (Long) MapValueReader.readValue(
                LongSerializer.INSTANCE, decoded, keyName, NOT_AFTER_FIELD);
        final Long notBeforeL = (Long) MapValueReader.readValue(
                LongSerializer.INSTANCE, decoded, keyName, NOT_BEFORE_FIELD);
        final byte[] uuidBytes = (byte[]) MapValueReader.readValue(
                ByteArrayCodec.INSTANCE, decoded, keyName, UUID_FIELD);
        // Times were written as epoch milliseconds and become Dates again here; the stored
        // notBefore is the activation date and notAfter the deactivation date.
        final Date createDate = new Date(createL.longValue());
        final Date activationDate = new Date(notBeforeL.longValue());
        final Date deactivationDate = new Date(notAfterL.longValue());
        final int id = keyId.intValue();
        final KMUUID uuid = parseUuid(uuidBytes);
        // A code not in CODE_TO_FORMAT gives a null format rather than an exception.
        final KeyFormat format = (KeyFormat) CODE_TO_FORMAT.get(keyFormat);

        // The argument order differs from the read order above, so any change must be checked
        // against the KMKeyImpl constructor's parameter list.
        return new KMKeyImpl(algo, createDate, deactivationDate, id, uuid,
                format, exportable, aliases, className, keyState,
                activationDate, attributes, keyData, keyDigest,
                keyCacheable);
    }

    /**
     * Reads the attribute list through AttributeSerializer and copies it into a typed array; an
     * empty list gives a zero-length array.
     */
    private Attribute[] readAttributes(final StringBuffer keyName,
            final Map decoded) throws KMException {
        final List attributeList = MapValueReader.readList(
                AttributeSerializer.INSTANCE, keyName, decoded, ATTRIBUTES_FIELD);

        return (Attribute[]) attributeList.toArray(new Attribute[attributeList
                .size()]);
    }

    /**
     * Works like readAttributes, but for aliases, through KeyAliasSerializer.
     */
    private KeyAlias[] readAliases(final StringBuffer keyName, final Map decoded)
            throws KMException {
        final List aliasList = MapValueReader.readList(
                KeyAliasSerializer.INSTANCE, keyName, decoded, ALIASES_FIELD);
        return (KeyAlias[]) aliasList
                .toArray(new KeyAlias[aliasList.size()]);
    }

    /**
     * Rebuilds a UUID from 16 bytes: the first eight, read big-endian, are the most significant
     * bits and the last eight the least, so bytes 00..00 01 followed by 00..00 02 give 1 and 2.
     */
    private KMUUID parseUuid(final byte[] uuidBytes) throws TransportException {
        // The length check comes first, so a wrong-sized value is reported as a TransportException
        // rather than as a buffer underflow from getLong.
        if (uuidBytes.length != 16) {
            throw new TransportException(INVALID_UUID_MESSAGE);
        }
        final ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
        final long longMostSignificantBits = bb.getLong();
        final long longLeastSignificantBits = bb.getLong();
        return new KMUUID(longMostSignificantBits, longLeastSignificantBits);
    }
}
