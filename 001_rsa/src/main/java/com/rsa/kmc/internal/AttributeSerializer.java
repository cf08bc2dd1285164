/*
 * Converts an Attribute to and from four tagged values: name, private flag, type code and raw
 * value bytes. writeTo takes each field from the Attribute and hands it, with its precomputed tag
 * bytes, to TaggedValueWriter. readFrom asks TaggedValueReader for each tag by name, using a codec
 * that matches the field's type, and rebuilds the Attribute. The attribute type is written as a
 * small integer, translated by two static maps that must stay exact inverses of each other.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.Attribute;
import com.rsa.kmc.AttributeType;
import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes Attribute objects as tagged values.
 */
public final class AttributeSerializer extends SerializerBase {

    /**
     * These tag names are used on read. The byte forms below are built from the same strings, so
     * written and read tags match.
     */
    private static final String IS_PRIVATE_TAG = ".isPrivate";
    private static final String NAME_TAG = ".name";
    private static final String TYPE_TAG = ".type";
    private static final String VALUE_TAG = ".value";

    private static final byte[] IS_PRIVATE_TAG_BYTES =
        AsciiCodec.toBytes(IS_PRIVATE_TAG.toCharArray());
    private static final byte[] NAME_TAG_BYTES = AsciiCodec.toBytes(NAME_TAG.toCharArray());
    private static final byte[] TYPE_TAG_BYTES = AsciiCodec.toBytes(TYPE_TAG.toCharArray());
    private static final byte[] VALUE_TAG_BYTES = AsciiCodec.toBytes(VALUE_TAG.toCharArray());

    
    // *** Constructors ***

    private AttributeSerializer() {
    }
    

    // *** Public Methods ***

    /**
     * This method serializes an Attribute object into the supplied stream as
     * a sequence of bytes, of the form
     * <p>
     *     <code>.name = [serialized string]</code>
     * <p>
     *     <code>.isPrivate = [serialized boolean]</code>
     * <p>
     *     <code>.type = [serialized integer]</code>
     * <p>
     *     <code>.value = [serialized byteArray]</code>
     * <p>
     */
    public void writeTo(Object obj, WritableByteChannel channel,
            ByteBuffer buf) throws KMException
    {
        Attribute a = (Attribute) obj;
        String name = a.getName();
        Boolean isPrivate = a.isPrivate();
        // HashMap.get returns null for an AttributeType that is absent from TYPE_TO_CODE. A new
        // type therefore needs an entry here and in CODE_TO_TYPE.
        Object type = TYPE_TO_CODE.get(a.getType());
        byte[] value = a.getValueAsBytes();
        
        // Fields are written in the fixed order name, isPrivate, type, value, all through the same
        // buffer and channel.
        TaggedValueWriter.write(channel, name, buf, NAME_TAG_BYTES);
        TaggedValueWriter.write(channel, isPrivate, buf, IS_PRIVATE_TAG_BYTES);
        TaggedValueWriter.write(channel, type, buf, TYPE_TAG_BYTES);
        TaggedValueWriter.write(channel, value, buf, VALUE_TAG_BYTES);
    }

    public Object readFrom(Map map, StringBuffer buf) throws KMException {
        Boolean isPrivate = (Boolean) TaggedValueReader.read(
            BooleanWriter.INSTANCE, map, buf, IS_PRIVATE_TAG);
        String name = (String) TaggedValueReader.read(StringCodec.INSTANCE,
            map, buf, NAME_TAG);
        Integer type = (Integer) TaggedValueReader.read(
            IntegerEntryCodec.INSTANCE, map, buf, TYPE_TAG);
        // Code 1 maps back to BINARY and code 2 to STRING; any other code yields null.
        AttributeType attrType = (AttributeType) CODE_TO_TYPE.get(type);
        byte[] value = (byte[]) TaggedValueReader.read(
            ByteArrayCodec.INSTANCE, map, buf, VALUE_TAG);
        return new Attribute(name, value, attrType, isPrivate.booleanValue());
    }

    // Private fields

    private static final Integer BINARY_CODE = new Integer(1);
    private static final Integer STRING_CODE = new Integer(2);

    private static final Map TYPE_TO_CODE = new HashMap();
    
    static { 
        TYPE_TO_CODE.put(AttributeType.BINARY, BINARY_CODE);
        TYPE_TO_CODE.put(AttributeType.STRING, STRING_CODE);
    }

    private static final Map CODE_TO_TYPE = new HashMap();
    
    static { 
        CODE_TO_TYPE.put(BINARY_CODE, AttributeType.BINARY);
        CODE_TO_TYPE.put(STRING_CODE, AttributeType.STRING);
    }

    // Package members.

    static final AttributeSerializer INSTANCE = new AttributeSerializer();
} // End class
