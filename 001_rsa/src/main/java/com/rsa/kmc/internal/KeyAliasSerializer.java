/*
 * Serializes a KeyAlias as its raw byte array under the ".value" key, and rebuilds it by reading
 * that key back as bytes through ByteArrayCodec. The single INSTANCE can be shared, since the
 * class holds no per-instance state.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyAlias;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class KeyAliasSerializer extends SerializerBase {

    private static final String VALUE_KEY = ".value";
    
    private static final byte[] VALUE_BYTES = AsciiCodec.toBytes(VALUE_KEY);
    
    static final KeyAliasSerializer INSTANCE = new KeyAliasSerializer();
    
    private KeyAliasSerializer() {
    }
	
    public void writeTo(
			Object obj, 
    		WritableByteChannel out,
    		ByteBuffer buffer) throws KMException {
    	KeyAlias alias = (KeyAlias)obj;
    	
    	// The key bytes written here must match the VALUE_KEY that readFrom looks up.
    	ChannelValueWriter.writeValue(out, alias.toByteArray(), buffer, VALUE_BYTES);
    }

	public Object readFrom(Map tagMap, StringBuffer tagAccumulator) 
			throws KMException {
		byte[] value = (byte[])MapValueReader.readValue(
								ByteArrayCodec.INSTANCE,
								tagMap, 
								tagAccumulator, 
								VALUE_KEY);
		
        return new KeyAlias(value);
	}

}
