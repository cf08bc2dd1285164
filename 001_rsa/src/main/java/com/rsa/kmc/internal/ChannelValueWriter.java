package com.rsa.kmc.internal;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.Attribute;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyState;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * A class which provides a method for writing Java objects to a channel
 * and creating entries in a bytebuffer for them.
 */
public final class ChannelValueWriter {
    
    /** Value key for an array length */
    private static final String LENGTH_KEY = "length";
    
    /** Map of codecs */
    private static final Map writersByType = new HashMap();
    
    static {
        // register each codec by the type of value object it encodes
    	writersByType.put(Integer.class, IntegerEntryCodec.INSTANCE);
    	writersByType.put(String.class, StringCodec.INSTANCE);
    	// This is the runtime class of byte[], so byte arrays use their own codec instead of being
    	// written as element arrays.
    	writersByType.put("".getBytes().getClass(), ByteArrayCodec.INSTANCE);
    	writersByType.put(KeyAlias.class, KeyAliasSerializer.INSTANCE);
    	writersByType.put(Attribute.class, AttributeSerializer.INSTANCE);
    	writersByType.put(Long.class, LongSerializer.INSTANCE);
    	writersByType.put(Boolean.class, BooleanWriter.INSTANCE);
    	writersByType.put(KeyState.class, KeyStateSerializer.INSTANCE);
    	writersByType.put(StateChange.class, StateChangeSerializer.INSTANCE);
    	writersByType.put(CachedKey.class, KeySerializer.KEY_SERIALIZER);
    	writersByType.put(Algorithm.class, AlgorithmSerializer.INSTANCE);
    }
    
	private ChannelValueWriter() {
		super();
	}
    
    /**
     * Writes the specified Java object to the specified channel, using the
     * appropriate codec for the object.
     * 
     * @param channel the channel which the codec needs to write to
     * @param obj the Java object which contains the data which will be written
     * @param bb the bytebuffer that will hold the entries for this object
     * @param key the key that will be used to retrieve the object
     * @throws KMException if writing the object fails
     */
    public static void writeValue(WritableByteChannel channel, Object obj, ByteBuffer bb, byte[] key)
			throws KMException {        
        
        // find the codec
        SerializerBase codec = (SerializerBase)writersByType.get(obj.getClass());
        
        // The buffer holds the key path built so far. The position before this key is remembered
        // so the caller's prefix survives this write.
        int offset = bb.position();
        
        // write the key
        bb.put(key);
        
        if (codec != null) {        	
        	codec.writeTo(obj, channel, bb);
        } else {
        	// Any unregistered type must be an Object[], or the cast throws ClassCastException.
        	// This includes primitive arrays other than byte[].
        	writeArray(obj, channel, bb);
        }
        
        // clear restores the full limit, and the position returns to where this key started, so
        // the next sibling key overwrites this one and keeps the same prefix.
        bb.clear().position(offset);
    }
    
    private static void writeArray(Object value, WritableByteChannel channel, ByteBuffer bb) throws KMException {
		// append a dot to the end of the prefix for array elements
		Object[] objects = (Object[]) value;
    	// An array key becomes a prefix. For example, key "aliases" with two elements yields
    	// "aliases.length", "aliases.0" and "aliases.1".
    	bb.put((byte)'.');
	    int offset = bb.position();
	    // write the array length
	    int length = objects.length;
	    writeValue(channel, new Integer(length), bb, LENGTH_KEY.getBytes());

	    // for each array element, write the object
	    for (int j = 0; j < length; j++) {
	    	// append the element number to the prefix
	    	byte[] subKey = AsciiCodec.encode(Integer.toString(j));
	    	writeValue(channel, objects[j], bb, subKey);
	    	// Rewinds to just after the dot, so each element number replaces the previous one.
	    	bb.clear().position(offset);
	    }
    }
}
