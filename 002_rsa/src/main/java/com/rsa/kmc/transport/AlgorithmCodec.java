/*
 * Serializes an Algorithm as three path-suffixed values (key size, mode and cipher name), each
 * written in turn through ValueWriter. It reads them back from a flat map by appending the same
 * suffixes to the current path through MapPathReader and builds a CipherSpec from them. The
 * private constructor leaves INSTANCE as the only instance.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.KMException;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

public final class AlgorithmCodec
  extends Serializer
{
  private static final String CIPHER_KEY = ".cipher";
  private static final String MODE_KEY = ".mode";
  private static final String KEY_SIZE_KEY = ".keySize";
  /**
   * UTF-8 forms of the suffixes, encoded once and reused on every write.
   */
  private static final byte[] CIPHER_KEY_BYTES = ByteUtils.toUtf8Bytes(".cipher");
  private static final byte[] MODE_KEY_BYTES = ByteUtils.toUtf8Bytes(".mode");
  private static final byte[] KEY_SIZE_KEY_BYTES = ByteUtils.toUtf8Bytes(".keySize");
  static final AlgorithmCodec INSTANCE = new AlgorithmCodec();
  
  private AlgorithmCodec() {}
  
  @Override
  public void writeTo(Object value, WritableByteChannel channel, ByteBuffer buffer)
    throws KMException
  {
    Algorithm algorithm = (Algorithm)value;
    
    Integer keySize = algorithm.getKeySize();
    String mode = algorithm.getMode();
    
    String cipher = algorithm.getName();
    
    ValueWriter.writeValue(channel, keySize, buffer, KEY_SIZE_KEY_BYTES);
    
    ValueWriter.writeValue(channel, mode, buffer, MODE_KEY_BYTES);
    
    ValueWriter.writeValue(channel, cipher, buffer, CIPHER_KEY_BYTES);
  }
  
  @Override
  public Object readFrom(Map map, StringBuilder path)
    throws KMException
  {
    // Each read appends its suffix to path and restores it afterwards, so all three share one base
    // path, e.g. "a" is read as "a.cipher", then "a.mode", then "a.keySize".
    String cipher = (String)MapPathReader.readValue(StringCodec.INSTANCE, map, path, ".cipher");
    
    String mode = (String)MapPathReader.readValue(StringCodec.INSTANCE, map, path, ".mode");
    
    Integer keySize = (Integer)MapPathReader.readValue(IntegerSerializer.INSTANCE, map, path, ".keySize");
    
    return new CipherSpec(cipher, mode, keySize);
  }
}
