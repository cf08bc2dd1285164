/*
 * Serializes a KeyAlias as its byte array under the ".value" suffix. It rebuilds the alias by
 * reading that same suffix with ArmoredBytesCodec, so both directions use one path entry.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyAlias;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class KeyAliasCodec
  extends Serializer
{
  private static final String VALUE_KEY = ".value";
  private static final byte[] VALUE_KEY_BYTES = ByteUtils.toUtf8Bytes(".value");
  static final KeyAliasCodec INSTANCE = new KeyAliasCodec();
  
  private KeyAliasCodec() {}
  
  @Override
  public void writeTo(Object value, WritableByteChannel channel, ByteBuffer buffer)
    throws KMException
  {
    ValueWriter.writeValue(channel, ((KeyAlias)value).toByteArray(), buffer, VALUE_KEY_BYTES);
  }
  
  @Override
  public Object readFrom(Map map, StringBuilder path)
    throws KMException
  {
    // MapPathReader appends ".value" to path for this read and cuts path back before returning.
    byte[] aliasBytes = (byte[])MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, map, path, ".value");
    
    return new KeyAlias(aliasBytes);
  }
}
