/*
 * Serializes an Attribute as four keyed fields (name, private flag, numeric type code, value
 * bytes) and rebuilds one from a flat map of path-keyed strings. writeTo hands each field to
 * ValueWriter with its key bytes, while readFrom adds the same key text to the caller's path and
 * decodes each field through the matching codec. Two HashMaps translate AttributeType to and from
 * its wire code. The codec keeps no per-call state, so the single INSTANCE serves all callers.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Attribute;
import com.rsa.kmc.AttributeType;
import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

public final class AttributeCodec extends Serializer {
    /**
     * The string keys here and the byte keys below must stay the same text, since writeTo emits
     * the byte forms and readFrom looks up the string forms.
     */
    private static final String IS_PRIVATE_KEY = ".isPrivate";
    private static final String NAME_KEY = ".name";
    private static final String TYPE_KEY = ".type";
    private static final String VALUE_KEY = ".value";
    private static final byte[] IS_PRIVATE_KEY_BYTES = ByteUtils.toUtf8Bytes(".isPrivate");
    private static final byte[] NAME_KEY_BYTES = ByteUtils.toUtf8Bytes(".name");
    private static final byte[] TYPE_KEY_BYTES = ByteUtils.toUtf8Bytes(".type");
    private static final byte[] VALUE_KEY_BYTES = ByteUtils.toUtf8Bytes(".value");
    private static final Integer BINARY_TYPE_CODE = Integer.valueOf(1);
    private static final Integer STRING_TYPE_CODE = Integer.valueOf(2);

    /**
     * Inverse of CODE_TO_TYPE: BINARY travels as 1 and STRING as 2, and a type missing from this
     * map is written with a null code.
     */
    private static final Map TYPE_TO_CODE = new HashMap();

    static {
        TYPE_TO_CODE.put(AttributeType.BINARY, BINARY_TYPE_CODE);
        TYPE_TO_CODE.put(AttributeType.STRING, STRING_TYPE_CODE);
    }

    private static final Map CODE_TO_TYPE = new HashMap();

    static {
        CODE_TO_TYPE.put(BINARY_TYPE_CODE, AttributeType.BINARY);
        CODE_TO_TYPE.put(STRING_TYPE_CODE, AttributeType.STRING);
    }

    static final AttributeCodec INSTANCE = new AttributeCodec();

    private AttributeCodec() {
    }

    @Override
    public void writeTo(Object source, WritableByteChannel channel, ByteBuffer buffer) throws KMException {
        Attribute param = (Attribute) source;
        String nameValue = param.getName();
        Boolean isPrivate = param.isPrivate();
        Object typeCode = TYPE_TO_CODE.get(param.getType());
        byte[] valueBytes = param.getValueAsBytes();
        ValueWriter.writeValue(channel, nameValue, buffer, NAME_KEY_BYTES);
        ValueWriter.writeValue(channel, isPrivate, buffer, IS_PRIVATE_KEY_BYTES);
        ValueWriter.writeValue(channel, typeCode, buffer, TYPE_KEY_BYTES);
        ValueWriter.writeValue(channel, valueBytes, buffer, VALUE_KEY_BYTES);
    }

    @Override
    public Object readFrom(Map map, StringBuilder path) throws KMException {
        // Fields are read by key, so the order here need not match the write order in writeTo.
        Boolean isPrivate = (Boolean) MapPathReader.readValue(BooleanSerializer.INSTANCE, map, path, IS_PRIVATE_KEY);
        String name = (String) MapPathReader.readValue(StringCodec.INSTANCE, map, path, NAME_KEY);
        Integer typeCode = (Integer) MapPathReader.readValue(IntegerSerializer.INSTANCE, map, path, TYPE_KEY);
        AttributeType type = (AttributeType) CODE_TO_TYPE.get(typeCode);
        byte[] value = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, path, VALUE_KEY);
        return new Attribute(name, value, type, isPrivate.booleanValue());
    }
}
